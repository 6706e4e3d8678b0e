/*
 * Turns strings marked up with angle-bracket tags into styled Spannable text, and holds the app's
 * shared fonts, pixel sizes, colors, elevations and action-button styling. The static block calls
 * initialize, which loads the three typefaces and converts dp sizes to pixels; the Style constants
 * later read those typefaces and the current TEXT_SCALE each time they build a span. formatString
 * copies the text into a SpannableStringBuilder and runs a fixed sequence of tag passes, each
 * adding spans over the whole tag including its markup. A final pass deletes every remaining tag,
 * which shrinks those spans onto the visible text. The order of the passes decides which color
 * wins where spans overlap.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyleGuide {
	// Setting styles
	public static float TEXT_SCALE;
	
	/**
	 * Multiplies the system font scale in setSyetemFontScale; with no call TEXT_SCALE equals this
	 * value, so an H3 heading is 18 * 0.85 = 15.3 units.
	 */
	private static final float BASE_TEXT_SCALE = 0.85f;
	
	public static float CORNER_RADIUS_BIG = 15;
	public static float CORNER_RADIUS_SMALL = 8;
	
	private static final String H3_END = "</h3>";
	
	// Parsing tags
	private static final Pattern PATTERN_H = Pattern.compile("<h>(.*)</h>", Pattern.DOTALL);
	/**
	 * Like PATTERN_H, the heading patterns are greedy and DOTALL, so one match runs from the first
	 * opening tag to the last closing tag, across line breaks. formatString uses them with a
	 * single find, which gives one span.
	 */
	private static final Pattern PATTERN_H2 = Pattern.compile("<h2>(.*)</h2>", Pattern.DOTALL);
	private static final Pattern PATTERN_H3 = Pattern.compile("<h3>(.*)</h3>", Pattern.DOTALL);
	private static final Pattern PATTERN_H4 = Pattern.compile("<h4>(.*)</h4>", Pattern.DOTALL);
	private static final Pattern PATTERN_H5 = Pattern.compile("<h5>(.*)</h5>", Pattern.DOTALL);
	
	private static final Pattern PATTERN_SC = Pattern.compile("<sc>(.*)</sc>", Pattern.DOTALL);
	private static final Pattern PATTERN_S = Pattern.compile("<s>(.*)</s>", Pattern.DOTALL);
	/**
	 * Lazy, so each <bs>…</bs> pair matches on its own; formatString loops over every match.
	 */
	private static final Pattern PATTERN_BS = Pattern.compile("<bs>(.*?)</bs>", Pattern.DOTALL);
	private static final Pattern PATTERN_F = Pattern.compile("<f>(.*)</f>", Pattern.DOTALL);
	
	/**
	 * Lazy like <bs>, so every bold pair gets its own span.
	 */
	public static final Pattern PATTERN_B = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
	private static final Pattern PATTERN_U = Pattern.compile("<u>(.*?)</u>", Pattern.DOTALL);
	private static final Pattern PATTERN_A = Pattern.compile("<a>(.*)</a>", Pattern.DOTALL);
	private static final Pattern PATTERN_R = Pattern.compile("<r>(.*?)</r>", Pattern.DOTALL);
	private static final Pattern PATTERN_GRAY = Pattern.compile("<g>(.*)</g>", Pattern.DOTALL);
	/**
	 * formatString does not read the groups; it cuts the address from the matched text up to the
	 * first '>'.
	 */
	private static final Pattern PATTERN_LINK = Pattern.compile("<href=(.*)>(.*)</href>", Pattern.DOTALL);
	/**
	 * Matches a self-closing tag such as <icon=name/> or <icon=name />; group 1 is the icon name
	 * and is lazy, so spaces before the slash are left out of it.
	 */
	private static final Pattern PATTERN_ICON = Pattern.compile("<icon=(.+?)\\s*[/]>", Pattern.DOTALL);
	/**
	 * Group 1 is the color name and cannot contain '>'; stringToColor resolves it.
	 */
	private static final Pattern PATTERN_COLOR = Pattern.compile("<color=([^>]*)>(.*)</color>", Pattern.DOTALL);
	
	// Custom tags
	private static final Pattern PATTERN_SCREEN_TITLE = Pattern.compile("<screen_title>(.*)</screen_title>", Pattern.DOTALL);
	private static final Pattern PATTERN_ITEM = Pattern.compile("<item>(.*)</item>", Pattern.DOTALL);
	private static final Pattern PATTERN_REMARK = Pattern.compile("<remark>(.*)</remark>", Pattern.DOTALL);
	private static final Pattern PATTERN_REMARK_BOLD = Pattern.compile("<remark_bold>(.*)</remark_bold>", Pattern.DOTALL);
	
	/**
	 * Matches tags by exact name length: one, two or four characters, a six-underscore-five shape,
	 * or the closing href tag.
	 */
	private static final Pattern PATTERN_TAGS = Pattern.compile("(</.>|<.>)|<..>|</..>|<....>|</....>|<......_.....>|</......_.....>|</href>", Pattern.DOTALL);
	/**
	 * Matches any bracketed run without an inner '>', known or not; the last step of formatString
	 * deletes every such match.
	 */
	public static final Pattern PATTERN_TAG = Pattern.compile("<[^>]+>", Pattern.DOTALL);

	/**
	 * This declaration must stay above the static block. Static initializers run in text order, so
	 * a later "= false" would reset the flag after initialize had set it.
	 */
	private static boolean		sInitialized										= false;
	
	static {
		// Runs on first use of StyleGuide, so fonts and sizes exist before any Style builds a
		// span. Nested classes such as SIZE and TYPEFACE initialize on their own, so reading them
		// before StyleGuide loads yields 0 or null.
		initialize(Application.get());
		TEXT_SCALE = BASE_TEXT_SCALE;
	}

	/**
	 * Elevations in dp scaled by 0.7. For example BUTTON_RAISED is 0.7 * 2 = 1.4 dp and DIALOG is
	 * 0.7 * 24 = 16.8 dp. Callers convert them to pixels, as styleAsActionButton does.
	 */
	public static final class ELEVATION_DP {
		private static final float	SCALE_FACTOR				= 0.7f;
		private static final float elevationValue(float dp) {return SCALE_FACTOR * dp;}

		public static final float	SWITCH				= elevationValue(1);
		public static final float	SEARCH_BAR_OFF		= elevationValue(2);
		public static final float	CARD				= elevationValue(1);
		public static final float	REFRESH_INDICATOR	= elevationValue(3);
		public static final float	SEARCH_BAR_ON		= elevationValue(3);
		public static final float	APP_BAR				= elevationValue(4);
		public static final float	FLOATING_ACTION		= elevationValue(5);
		public static final float	SNACKBAR			= elevationValue(5);
		public static final float	BOTTOM_NAVIGATION_BAR = elevationValue(8);
		public static final float	MENU				= elevationValue(8);
		public static final float	CARD_PICKED			= elevationValue(8);
		public static final float	BUTTON_RAISED		= elevationValue(2);
		public static final float	SUB_MENU			= elevationValue(9);
		public static final float	FLOATING_ACTION_PRESSED = elevationValue(12);
		public static final float	NAV_DRAWER			= elevationValue(16);
		public static final float	RIGHT_DRAWER		= elevationValue(16);
		public static final float	MODAL_BOTTOM_SHEET	= elevationValue(16);
		public static final float	DIALOG				= elevationValue(24);
		public static final float	PICKER				= elevationValue(24);
	}

	/**
	 * Synchronized and guarded by sInitialized, so the work happens once. The static block has
	 * already run it with the application context before any outside call can reach it, so later
	 * calls return at once and their context is not used. A null context falls back to the
	 * application.
	 */
	synchronized public static void initialize(Context context) {
		if (sInitialized) return;

		if (null == context) context = Application.get();
        
        context.getAssets();
        TYPEFACE.DEFAULT = ResourcesCompat.getFont(context, R.font.dordanor_font);
        TYPEFACE.DEFAULT_BOLD = ResourcesCompat.getFont(context, R.font.dordanor_font_bold); 
        TYPEFACE.DEFAULT_SEMI_BOLD = ResourcesCompat.getFont(context, R.font.dordanor_font_semibold);
		
		// PADDING is 16 dp in pixels and PADDING_EDGE is half of it; at density 2 that is 32 px
		// and 16 px.
		SIZE.PADDING = UIUtils.dpToPx(SIZE_DP.EDGE_PADDING, context);
		SIZE.PADDING_EDGE = SIZE.PADDING / 2;
		SIZE.STATUS_BAR = UIUtils.dpToPx(24, context);
		SIZE.NAVIGATION_BAR = UIUtils.dpToPx(56, context);

		// The integer copies halve with integer division, so an odd pixel count loses its
		// remainder, for example 33 / 2 = 16.
		SIZEI.PADDING = UIUtils.dpToPxi(SIZE_DP.EDGE_PADDING, context);
		SIZEI.PADDING_EDGE = SIZEI.PADDING / 2;
		SIZEI.STATUS_BAR = UIUtils.dpToPxi(24, context);
		SIZEI.NAVIGATION_BAR = UIUtils.dpToPxi(56, context);

		sInitialized = true;
	}

	/**
	 * Letter spacing in ems, passed to Paint.setLetterSpacing by CustomTypefaceSpan; FANCY
	 * tightens text by 0.02 em.
	 */
	@SuppressWarnings("unused")
	public static final class KERNING {
		public static final float DEFAULT				= 0.00f;
		public static final float DEFAULT_BOLD			= 0.00f;
		public static final float FANCY					= -0.02f;
	}

	/**
	 * Line descents in dp that CustomTypefaceSpan chooses by typeface when it is built with a line
	 * spacing of 0.
	 */
	public static final class LINE_SPACING {
		public static final float DEFAULT				= 5;
		public static final float DEFAULT_SEMI_BOLD		= 6;
		public static final float DEFAULT_BOLD			= 7;
	}
	
	public static final class SIZE_DP {
		public static final float	EDGE_PADDING			= 16;
		public static final float	CONTROLS_MARGIN			= 15;

		public static final float	SPACE_SUPER_SMALL		= 2;
		public static final float	CORNER_RAD_BTN			= 50;
		public static final float	FLOATING_ACTION			= 56;
		public static final float	FLOATING_ACTION_SMALL	= 40;
	}
	
	/**
	 * Float pixel sizes written by initialize; each stays 0 until StyleGuide itself has been
	 * initialized.
	 */
	public static final class SIZE {
		public static float PADDING;
		public static float PADDING_EDGE;
		public static float STATUS_BAR;
		public static float NAVIGATION_BAR;
	}

	public static final class SIZEI {
		public static int PADDING;
		public static int PADDING_EDGE;
		public static int STATUS_BAR;
		public static int NAVIGATION_BAR;
	}

	public static final class TYPEFACE {
		public static Typeface DEFAULT;
		public static Typeface DEFAULT_BOLD;
		public static Typeface DEFAULT_SEMI_BOLD;
	}

	/**
	 * Each int is read from resources once, when this class first initializes, and stays fixed
	 * after that.
	 */
	public static final class COLOR {
		private static final float LIGHT_STATUS_SAT = 0.1f;
		private static final float LIGHT_STATUS_VIB = 0.6f;

		private static int getColor(int resourceId){
			Resources r = Application.get().getResources();
			return r.getColor(resourceId);
		}
		
		/**
		 * A color counts as light when its HSV saturation is below 0.1 and its value is at least
		 * 0.6. Light gray 0xFFCCCCCC (s 0, v 0.8) passes; pure red (s 1) fails.
		 */
		public static boolean isLightStatusColor(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			return hsv[1] < LIGHT_STATUS_SAT && hsv[2] >= LIGHT_STATUS_VIB;
		}
		
		public static final int PRIMARY = getColor(R.color.primary);

		public static final int BACKGROUND_LIGHT = getColor(R.color.background_light);
		public static final int BACKGROUND_DARK = getColor(R.color.background_dark);

		public static final int TITLE = getColor(R.color.title);
		public static final int TEXT_BODY = getColor(R.color.text_body);
		public static final int TEXT_SECONDARY = getColor(R.color.text_secondary);
		public static final int TEXT_ACCENT = getColor(R.color.text_accent);

		public static final int ELEMENT = getColor(R.color.elements);

		public static final int SEPARATOR = getColor(R.color.separator);
		/**
		 * Same value as SEPARATOR, so stringToColor accepts both spellings.
		 */
		public static final int SEPERATOR = SEPARATOR;

		public static final int BLACK_TRANSPARENT = getColor(R.color.black_transparent);
		public static final int BACKGROUND_TRANSPARENT = getColor(R.color.background_transparent);

		public static final int POPUP_BACKGROUND = getColor(R.color.popup_background);
		public static final int POPUP_ICON = getColor(R.color.popup_icon);

		public static final int TOUCH_INDICATOR_LIGHT = getColor(R.color.touch_indicator_light);
		public static final int TOUCH_INDICATOR_DARK = getColor(R.color.touch_indicator_dark);

		/**
		 * styleAsActionButton compares against this 0 to choose the gradient drawable;
		 * stringToColor("transparent") also returns it.
		 */
		public static final int TRANSPARENT = 0;
		public static final int WHITE = 0xFFFFFFFF;
	}

	/**
	 * Text with no "</" is not parsed: the whole string gets H3 with bodyColor passed through
	 * unchanged, and <br> stays literal. Any closing tag sends it through the full formatter
	 * instead.
	 */
	public static Spannable formatStringForButton(Context context, CharSequence text, int bodyColor) {
		if (!text.toString().contains("</"))
			return Style.H3.apply(new SpannableStringBuilder(text), bodyColor);
		else {
			return StyleGuide.formatString(context, text, bodyColor);
		}
	}
	
	/**
	 * Same split as formatStringForButton, but plain text gets REGULAR instead of H3.
	 */
	public static Spannable formatStringForTitle(Context context, CharSequence text, int bodyColor) {
		if (!text.toString().contains("</"))
			return Style.REGULAR.apply(new SpannableStringBuilder(text), bodyColor);
		else
			return StyleGuide.formatString(context, text, bodyColor);
	}
	
	/**
	 * With no wrapping tag and bodyColor 0, regular text uses COLOR.TEXT_BODY and no color span
	 * covers the whole result.
	 */
	public static Spannable formatString(Context context, CharSequence text){
		return formatString(context, text, null, 0);
	}

	public static Spannable formatString(Context context, CharSequence text, int bodyColor){
		return formatString(context, text, null, bodyColor);
	}

	/**
	 * Returns null for null text. Otherwise it returns the builder with spans set and every tag
	 * removed; tag, when given, styles the whole text as if it were wrapped in that tag.
	 */
	public static Spannable formatString(Context context, CharSequence text, CharSequence tag, int bodyColor){

		if (text == null)
			return null;

		// With tag "H3" and text "Hi", text becomes "<h3>Hi</h3>", so the H3 pass later styles all
		// of it.
		if (tag != null && tag.length()>0) {
			String lowerTag = tag.toString().toLowerCase();
			text = "<"+lowerTag+">"+ text.toString() +"</"+lowerTag+">";
		}

		// The replacements run before the builder is made, so span indices refer to the final
		// text. <brs> becomes "\n#brs#\n", a marker that the loop below turns into a thin spacer
		// line.
		text = text.toString().replaceAll("<br>", "\n").toString().replaceAll("<brs>", "\n#brs#\n").toString().replaceAll("<tab>", "  ");
		int regularColor = (bodyColor == 0) ? COLOR.TEXT_BODY : bodyColor;
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		// The base span covers the whole text only for no tag, "u" or "regular"; other wrapping
		// tags rely on their own style. Spans added later are applied after this one where they
		// overlap.
		if (TextUtils.isEmpty(tag) || tag.toString().equalsIgnoreCase("u") || tag.toString().equalsIgnoreCase("regular"))
			Style.REGULAR.apply(ssb, regularColor);

		Matcher m = PATTERN_ICON.matcher(ssb);
		// The text changes length on each replacement, so a fresh matcher is made each time. start
		// is read from the old matcher first, giving the position just past the inserted space.
		// For example "a<icon=x/>b" becomes "a b" with the icon span on index 1.
		for (int start = 0; m.find(start); start = m.start() + 1, m = PATTERN_ICON.matcher(ssb)) {
			String substring = ssb.subSequence(m.start(), m.end()).toString();
			String iconName = m.group(1);
			ssb.replace(m.start(), m.end(), " ");
			// m.start() still holds the match position after replace, so the span lands on the
			// single inserted space.
			ssb.setSpan(new DrawableSpan(IconFactory.getIconDrawable(iconName)), m.start(), m.start() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Headings use Style.apply without a color, so they take COLOR.TITLE, not bodyColor.
		m = PATTERN_H.matcher(ssb);
		if (m.find())
			Style.H.apply(ssb, m.start(0), m.end(0));

		m = PATTERN_H2.matcher(ssb);
		if (m.find())
			Style.H2.apply(ssb, m.start(0), m.end(0));
		
		m = PATTERN_H3.matcher(ssb);
		if (m.find())
			Style.H3.apply(ssb, m.start(0), m.end(0));

		m = PATTERN_H4.matcher(ssb);
		if (m.find())
			Style.H4.apply(ssb, m.start(0), m.end(0));

		m = PATTERN_H5.matcher(ssb);
		if (m.find())
			Style.H5.apply(ssb, m.start(0), m.end(0));

		// SC also upper-cases its range in place, tags included; the final strip removes the
		// upper-cased tags just the same.
		m = PATTERN_SC.matcher(ssb);
		if (m.find())
			Style.SC.apply(ssb, m.start(0), m.end(0));

		// Change <#brs#> into line break with style:
		int indexTabs = ssb.toString().indexOf("#brs#", 0);
		
		// For "a<brs>b" the text is "a\n#brs#\nb" and the marker is at index 2. It becomes five
		// spaces (same length, so indices hold), and EXTRA_S covers indices 1 to 8, the newline,
		// spaces and newline. A literal "#brs#" in the input is treated the same. If one sits at
		// index 0 the span start is -1, setSpan throws, and the loop stops, leaving later markers
		// as they are.
		while(indexTabs >= 0){
			int indexTabsEnd = indexTabs + 5;
			
			try{
				ssb.replace(indexTabs, indexTabsEnd, "     ");
				Style.EXTRA_S.apply(ssb, indexTabs-1, indexTabs+6);
				indexTabs = ssb.toString().indexOf("#brs#", indexTabs+1);
			}
			catch(Exception e){
				break;
			}
		}
		
		m = PATTERN_S.matcher(ssb);
		if (m.find()) {
			Style.S.apply(ssb, m.start(0), m.end(0));
		}

		// The spans leave the text unchanged, so one matcher can keep scanning; the icon loop
		// above, by contrast, changes the text and has to restart.
		m = PATTERN_BS.matcher(ssb);
		while (m.find()) {
			Style.BS.apply(ssb, m.start(0), m.end(0));
		}
		
		m = PATTERN_B.matcher(ssb);
		while (m.find())
			Style.B.apply(ssb, m.start(0), m.end(0));
		
		m = PATTERN_F.matcher(ssb);
		if (m.find())
			Style.F.apply(ssb, m.start(0), m.end(0));
		
		m = PATTERN_U.matcher(ssb);
		while (m.find())
			Style.U.apply(ssb, m.start(0), m.end(0));
		
		// Applied once, from the first <a> to the last </a>, in regular type, underlined and in
		// COLOR.PRIMARY.
		m = PATTERN_A.matcher(ssb);
		if (m.find()) {
			Style.A.apply(ssb, m.start(0), m.end(0));

		}
		
		m = PATTERN_SCREEN_TITLE.matcher(ssb);
		if (m.find()) {
			Style.SCREEN_TITLE.apply(ssb, m.start(0), m.end(0));
		}
		
		m = PATTERN_ITEM.matcher(ssb);
		if (m.find()) {
			Style.ITEM.apply(ssb, m.start(0), m.end(0));
		}
		
		m = PATTERN_REMARK.matcher(ssb);
		if (m.find()) {
			Style.REMARK.apply(ssb, m.start(0), m.end(0));
		}
		
		m = PATTERN_REMARK_BOLD.matcher(ssb);
		if (m.find()) {
			Style.REMARK_BOLD.apply(ssb, m.start(0), m.end(0));
		}
		
		// Search for link tag:
		m = PATTERN_LINK.matcher(ssb);
		// For a tag body of five characters, link.length() + 7 = 12 characters get size 0: the six
		// of "<href=", the five, and the '>'. The final strip deletes those characters, after
		// which the zero-size span covers nothing. Only the first link is handled.
		if (m.find()) {
			String link = ssb.subSequence(m.start(0), m.end(0)).toString();
			link = link.substring(6, link.indexOf(">"));
			
			// Create text-link span and shrink the "<href=...>" part to zero size:
			ssb.setSpan(new URLSpan("https://"+link), m.start(0), m.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new AbsoluteSizeSpan(0, true), m.start(0), m.start(0)+link.length()+7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}	

		// Search for color tag:
		m = PATTERN_COLOR.matcher(ssb);
		// An unknown name falls back to white through stringToColor; "<color=primary>x</color>"
		// gives COLOR.PRIMARY.
		if (m.find()) {
			String color = ssb.subSequence(m.start(1), m.end(1)).toString();
			int colorValue = StyleGuide.stringToColor(color);
			ssb.setSpan(new ForegroundColorSpan(colorValue), m.start(0), m.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}	

		// Replace the header end tag with a small empty line:
		indexTabs = ssb.toString().indexOf(H3_END);
		// Only a "</h3>" with text after it at an index above 0 is replaced. "<h3>T</h3>body"
		// (index 5, length 14) qualifies; "<h3>T</h3>" alone does not, and is stripped later. The
		// replacement is also five characters long, and the 8-unit TextSizeSpan with descent 0
		// makes the middle line a small gap.
		if( indexTabs > 0 && indexTabs < ssb.length()-H3_END.length()){
			ssb.replace(indexTabs, indexTabs+H3_END.length(), "\n   \n");
			ssb.setSpan(new TextSizeSpan(8,0), indexTabs, indexTabs+H3_END.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (bodyColor != 0) {
			// Added after the <a> and <color> spans and before <r> and <g>, so with a nonzero
			// bodyColor only the later two keep their own color.
			ssb.setSpan(new ForegroundColorSpan(bodyColor), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		m = PATTERN_R.matcher(ssb);
		while (m.find()) {
			Style.R.apply(ssb, m.start(0), m.end(0));
		}

		m = PATTERN_GRAY.matcher(ssb);
		if (m.find()) {
			ssb.setSpan(new ForegroundColorSpan(COLOR.TEXT_SECONDARY), m.start(0), m.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Strip all remaining tags
		m = PATTERN_TAG.matcher(ssb);
		// Each deletion changes the text, so reset rescans from the start. A lone '<' with no '>'
		// stays in the text.
		while (m.find()) {
			ssb.replace(m.start(), m.end(), "");
			m.reset(ssb);
		}
		
		return ssb;
	}

	/**
	 * For scale 1.3, TEXT_SCALE becomes 1.105. Spans already built keep their old size; only later
	 * formatting picks up the change.
	 */
	public static void setSyetemFontScale(float scale) {
		TEXT_SCALE = scale * BASE_TEXT_SCALE;
	}
	
	/**
	 * Sets a fixed text size scaled by density and, through chooseHeight, the line's descent;
	 * formatString uses it with line spacing 0 to make a short gap line.
	 */
	public static final class TextSizeSpan extends MetricAffectingSpan
		implements LineHeightSpan.WithDensity {
	    
		private float mSize;
		private float mLineSpacing;
		
		public TextSizeSpan(float size, float lineSpacing){
	    	mSize = size;
			mLineSpacing = lineSpacing;
	    }
	
	    @Override
	    public void updateMeasureState(TextPaint ds) {
	        // Size 8 at density 2.0 gives 16 px; measure and draw use the same value so widths
	        // match.
	        ds.setTextSize(ds.density * mSize);
	    }
	
	    @Override
	    public void updateDrawState(TextPaint ds) {
	    	ds.setTextSize(ds.density * mSize);
	    }
	    
		@Override
	    public void chooseHeight(CharSequence text, int start,
	            int end, int istartv, int v,
	            Paint.FontMetricsInt fm,
	            TextPaint paint) {
			
	        // A spacing of 0 sets the descent to 0. A negative spacing leaves the metrics
	        // unchanged.
	        if (mLineSpacing >= 0) {
	            fm.descent = Math.round(mLineSpacing * paint.density);
	        }
	    }
		
		/**
		 * Uses dpToPxi with the application context in place of the paint's density.
		 */
		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
	        if (mLineSpacing >= 0) {
	            fm.descent = UIUtils.dpToPxi(mLineSpacing, Application.get());
	        }
	    }
	}
	
	/**
	 * Applies typeface, letter spacing, and optionally color and size to both measuring and
	 * drawing, and sets each line's descent to control spacing. The Style constants build one of
	 * these per apply call.
	 */
	public static class CustomTypefaceSpan extends MetricAffectingSpan
		implements LineHeightSpan.WithDensity {
	    private boolean mAppliesColor;
		private int mColor;

		private boolean mAppliesSize;
		private float mSize;

		private Typeface mTypeface;
		private float mLetterSpacing;

		private float mLineSpacing;
		/**
		 * A scratch object reused on each chooseHeight call.
		 */
		private Paint.FontMetricsInt mFontMetricsInt = new Paint.FontMetricsInt();
		
		/**
		 * Creates the span with desired lineSpacing, typeface and color.
		 *
		 * @param type         The desired typeface
		 * @param letterSpacing The desired letter spacing
		 * @param color        The desired color
		 * @param size         The desired size
		 * @param lineSpacing  The desired line spacing
		 */
		public CustomTypefaceSpan(Typeface type, float letterSpacing, int color, float size, float lineSpacing) {
			mTypeface = type;
			mLetterSpacing = letterSpacing;
			mColor = color;
			mAppliesColor = true;
			mSize = size;
			mAppliesSize = true;
			mLineSpacing = lineSpacing;
		}

		/**
		 * Creates the span with desired typeface, size and color.
		 *
		 * @param type         The desired typeface
		 * @param letterSpacing The desired letter spacing
		 * @param color        The desired color
		 * @param size         The desired size
		 */
		public CustomTypefaceSpan(Typeface type, float letterSpacing, int color, float size) {
			this(type, letterSpacing, color, size, 0);
		}

		/**
		 * Creates the span with desired letter spacing and typeface.
		 *
		 * @param type The desired typeface
		 * @param letterSpacing The desired letter spacing
		 */
		public CustomTypefaceSpan(Typeface type, float letterSpacing) {
			// Color and size flags are cleared after delegating, so the paint keeps the color and
			// size it already has.
			this(type, letterSpacing, 0, 0);
			mAppliesColor = false;
			mAppliesSize = false;
		}

		/**
		 * Bits set in the current typeface's style but missing from mTypeface are faked. Going
		 * from BOLD_ITALIC (3) to NORMAL (0) gives fakeStyle 3, so bold and a -0.25 skew are both
		 * faked. Going to a BOLD typeface gives fakeStyle 2, so only the skew is faked.
		 */
		private void applyCustomTypeFace(TextPaint paint) {
			if (paint == null) return;

			Typeface oldTypeface = paint.getTypeface();
			int oldStyle = ((oldTypeface == null) ? 0 :
			    oldTypeface.getStyle());
			int fakeStyle = oldStyle & ~mTypeface.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0) {
			    paint.setFakeBoldText(true);
			}

			if ((fakeStyle & Typeface.ITALIC) != 0) {
			    paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(mTypeface);
			paint.setLetterSpacing(mLetterSpacing);
			paint.setSubpixelText(true);

			if (mAppliesColor) {
				paint.setColor(mColor);
			}

			if (mAppliesSize) {
				// Size is density-independent. H3 at TEXT_SCALE 0.85 is 15.3, which is 45.9 px at
				// density 3.
				paint.setTextSize(mSize * paint.density);
			}
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			applyCustomTypeFace(paint);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint);
		}

		public int getColor() {
			return mColor;
		}

		public void setColor(int color) {
			mColor = color;
		}
		
		@Override
	    public void chooseHeight(CharSequence text, int start,
	            int end, int istartv, int v,
	            Paint.FontMetricsInt fm,
	            TextPaint paint) {
			// A nonzero spacing sets the descent to spacing × density. With spacing 0, a line
			// starting at text index 0 gets the paint's own font descent back; other lines are
			// left unchanged.
			if (mLineSpacing != 0) {
				fm.descent = Math.round(mLineSpacing * paint.density);
				
        	} else if (start == 0) {
        		paint.getFontMetricsInt(mFontMetricsInt);
        		fm.descent =mFontMetricsInt.descent;
			} 
	    }
		
		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
			float lineSpacing = mLineSpacing;
			
			// With no explicit spacing, the typeface decides: DEFAULT gives 5 dp,
			// DEFAULT_SEMI_BOLD 6 dp, and any other typeface 7 dp.
			if(lineSpacing == 0){
				if (mTypeface == TYPEFACE.DEFAULT)
					lineSpacing = LINE_SPACING.DEFAULT;
				else if (mTypeface == TYPEFACE.DEFAULT_SEMI_BOLD)
					lineSpacing = LINE_SPACING.DEFAULT_SEMI_BOLD;
				else
					lineSpacing = LINE_SPACING.DEFAULT_BOLD;
			}
			
			fm.descent = UIUtils.dpToPxi(lineSpacing, Application.get());
		}
	}

	/**
	 * Each constant adds its spans over a range. The overloads fill in defaultColor() when no
	 * color is given and the whole text when no range is given. Aliases such as S, REMARK_BOLD and
	 * SCREEN_TITLE must stay below the constant they copy, since static fields initialize in text
	 * order and an earlier alias would be null.
	 */
	public abstract static class Style {
		public static final Style REGULAR = new RegularTextStyle();
		/**
		 * A separate instance that builds the same spans as REGULAR.
		 */
		public static final Style REGULAR_LIGHT = new RegularTextStyle();
		public static final Style H = new Style() {
			@Override
			protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, TEXT_SCALE * 36), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TITLE;}
		};

		public static final Style H2 = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, TEXT_SCALE * 25, LINE_SPACING.DEFAULT_BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TITLE;}
		};

		public static final Style H3 = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, TEXT_SCALE * 18), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TITLE;}
		};

		public static final Style H4 = new Style(){
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD, KERNING.DEFAULT_BOLD, bodyColor, 16*TEXT_SCALE, LINE_SPACING.DEFAULT_SEMI_BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TITLE;}
		};

		public static final Style H5 = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, TEXT_SCALE * 16), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TITLE;}
		};

		public static final Style SC = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    // Size is in dip: 12 * 0.85 = 10.2, which rounds to 10. Upper-casing happens only
			    // when the Spannable is also Editable.
			    ssb.setSpan(new AbsoluteSizeSpan(Math.round(12 * TEXT_SCALE), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (ssb instanceof Editable) {
					Editable ssbEditable = (Editable) ssb;
					ssbEditable.replace(start, end, ssbEditable.subSequence(start, end).toString().toUpperCase());
				}
			    return ssb;
			}
		};

		public static final Style EXTRA_S = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
				// Transparent color, size 4 × scale and descent 8 × scale (3.4 and 6.8 at the base
				// scale) make the spacer line nearly invisible and short.
				ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, Color.TRANSPARENT, TEXT_SCALE * 4, TEXT_SCALE * 8), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		public static final Style BS = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, 11 * TEXT_SCALE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		public static final Style REMARK = new Style() {
			@Override public Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT, bodyColor, 11 * TEXT_SCALE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		public static final Style REMARK_BOLD = BS;
		public static final Style S = REMARK;

		public static final Style B = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, bodyColor, 13 * StyleGuide.TEXT_SCALE, 7.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		public static final Style F = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    // REGULAR supplies font, size and bodyColor, and the underline is added on top;
			    // the default color is TEXT_SECONDARY.
			    REGULAR.apply(ssb, bodyColor, start, end);
			    ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.TEXT_SECONDARY;}
		};

		public static final Style A = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    REGULAR.apply(ssb, bodyColor, start, end);
			    ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    // Set after REGULAR's span, so it applies over bodyColor and the link reads in
			    // PRIMARY.
			    ssb.setSpan(new ForegroundColorSpan(COLOR.PRIMARY), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.PRIMARY;}
		};

		public static final Style R = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new ForegroundColorSpan(COLOR.PRIMARY), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}

			@Override public int defaultColor() {return COLOR.PRIMARY;}
		};

		public static final Style U = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		public Spannable apply(Spannable ssb) {
			return apply(ssb, defaultColor());
		}

		public int defaultColor() {return COLOR.TEXT_BODY;}

		public static final Style SCREEN_TITLE = B;
		public static final Style ITEM = new Style() {
			@Override protected Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
			    ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD, KERNING.DEFAULT_BOLD, bodyColor, 15 * StyleGuide.TEXT_SCALE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    return ssb;
			}
		};

		/**
		 * Wraps the text in a new builder, so the caller's CharSequence is not changed.
		 */
		Spannable apply(CharSequence text, int bodyColor) {
			if (null == text) return null;
			return apply(new SpannableStringBuilder(text), bodyColor);
		}

		public Spannable apply(Spannable ssb, int bodyColor) {
			if (null == ssb) return null;
			return apply(ssb, bodyColor, 0, ssb.length());
		}

		public Spannable apply(Spannable ssb, int start, int end) {
			return apply(ssb, defaultColor(), start, end);
		}

		/**
		 * Only null is checked; setSpan throws if start or end fall outside the text.
		 */
		public Spannable apply(Spannable ssb, int bodyColor, int start, int end) {
			if (null == ssb) return null;
			return apply_internal(ssb, bodyColor, start, end);
		}

		protected abstract Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end);

		private static class RegularTextStyle extends Style {
			@Override public Spannable apply_internal(Spannable ssb, int bodyColor, int start, int end) {
				// Regular text uses the semi-bold face at 13 × scale with a 7.5 dp descent;
				// REGULAR, REGULAR_LIGHT, F and A all draw on it.
				ssb.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD, KERNING.DEFAULT, bodyColor, StyleGuide.TEXT_SCALE * 13, 7.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return ssb;
			}
		}
	}
	
	public static Drawable createTouchIndicator(boolean dark) {
		return UIUtils.createRippleBackground(null, null, dark);
	}
	
	/**
	 * Applies H3 type, the localized text and textColor, then the shared pill background,
	 * elevation and padding.
	 */
	public static Label createActionButton(Context context, String text, int backgroundColor, int textColor) {
		Label button = new Label(context);

		button.setStyle(Style.H3);
		button.setText(StringsLocalizer.Localize(text));
		button.setColor(textColor);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		styleAsActionButton(button, backgroundColor);

		return button;
	}

	public static Label createActionButton(Context context, String text) {
		return createActionButton(context, text, COLOR.PRIMARY, Color.WHITE);
	}

	/**
	 * A nonzero backgroundColor gets a rounded shape in that color. TRANSPARENT switches to the
	 * gradient drawable resource. Either way the background is wrapped in a ripple using
	 * TOUCH_INDICATOR_DARK.
	 */
	public static void styleAsActionButton(Label label, int backgroundColor) {
		Context context = label.getContext();

		float radius = UIUtils.dpToPx(50, context);

		Drawable background;

		if (backgroundColor != COLOR.TRANSPARENT) {
			// Eight radii, an x and a y for each corner. A 50 dp radius turns any normal button
			// height into a pill.
			background = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
			((ShapeDrawable) background).getPaint().setColor(backgroundColor);
		} else {
			background = label.getContext().getDrawable(R.drawable.gradient_btn_bg);
		}

		label.setBackground(new RippleDrawable(ColorStateList.valueOf(COLOR.TOUCH_INDICATOR_DARK), background, null));

		// ELEVATION_DP.BUTTON_RAISED is 1.4 dp, converted here to pixels.
		label.setElevation(UIUtils.dpToPx(ELEVATION_DP.BUTTON_RAISED, context));
		label.setGravity(Gravity.CENTER);

		// The cast drops the fraction of each dimension in pixels.
		int sidePadding = (int) context.getResources().getDimension(R.dimen.text_horizontal_padding);
		int heightPadding = (int) context.getResources().getDimension(R.dimen.text_vertical_padding);

		label.setPadding(sidePadding, heightPadding, sidePadding, heightPadding);

		label.setClipToOutline(false);
	}

	public static boolean isRTLLanguage() {
		// Only language codes starting with "he" or "ar" count as right-to-left.
		return StringsLocalizer.getLang().startsWith("he") || StringsLocalizer.getLang().startsWith("ar");
	}

	/**
	 * True only for a right-to-left language when the manifest lacks the RTL support flag. If the
	 * package lookup fails, the flag is treated as absent.
	 */
	public static boolean shouldFixForRTL() {
		boolean hasFlag = false;

		try {
			hasFlag = (Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(), PackageManager.GET_META_DATA).applicationInfo.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		return isRTLLanguage() && !hasFlag;
	}

	public static int stringToColor(String colorName) {
		return stringToColor(colorName, COLOR.WHITE);
	}

	/**
	 * Looks up a COLOR field whose name matches in upper case, so "primary" gives COLOR.PRIMARY.
	 * Locale.ENGLISH keeps letters like 'i' mapping to 'I' in every locale. Any exception,
	 * including a missing field, a null name or a non-int field, returns errorColor.
	 */
	public static int stringToColor(String colorName, int errorColor) {
		int result = 0;

		try {
			result = COLOR.class.getDeclaredField(colorName.toUpperCase(Locale.ENGLISH)).getInt(COLOR.class);
		} catch (Exception e) {
			result = errorColor;
		}

		return result;
	}

	/**
	 * Replaces its characters with a drawable drawn at its intrinsic size, which is fixed once in
	 * the constructor.
	 */
	public static class DrawableSpan extends ReplacementSpan {


		private final Drawable mDrawable;

		public DrawableSpan(final Drawable drawable) {
			mDrawable = drawable;
			mDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
		}

		@Override
		public int getSize(final Paint paint, final CharSequence text,
		                   final int start, final int end,
		                   final Paint.FontMetricsInt fm) {
			final Rect bounds = mDrawable.getBounds();
			// Ascent is set to the drawable's height with descent 0, so the icon sits on the
			// baseline and the line grows tall enough to hold it.
			if (fm != null) {
				fm.ascent = -bounds.height();
				fm.descent = 0;
				fm.top = fm.ascent;
				fm.bottom = 0;
			}
			return bounds.width();
		}

		@Override
		public void draw(final Canvas canvas, final CharSequence text,
		                 final int start, final int end,
		                 final float x, final int top, final int y, final int bottom,
		                 final Paint paint) {
			final Rect bounds = mDrawable.getBounds();
			final int save = canvas.save();
			// Moves the origin so the drawable's bottom meets the baseline y; the saved state is
			// restored so the shift does not affect later drawing.
			canvas.translate(x, y - bounds.height());
			mDrawable.draw(canvas);
			canvas.restoreToCount(save);
		}

	} // DrawableSpan

}
