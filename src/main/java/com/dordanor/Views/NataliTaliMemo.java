/*
 * Builds a scrollable Android form screen from a JSON description. The constructor parses the
 * JSON, and init turns each object in its "Scroll" array into a view through createItem, which
 * picks one of the create* factories by the "Type" string and stacks the results in a vertical
 * LinearLayout inside a ScrollView. Optional "Title", "Top" and "Bottom" keys add a toolbar and
 * nested instances of this class pinned above and below it, and onLayout then moves the
 * ScrollView's edges between them or centers it vertically. Clickable views carry a String tag,
 * and one shared listener forwards that tag to the caller's OnActionListener, so tags are the
 * contract between the JSON and the caller. Editable fields built by createEditText are registered
 * in mTextEditors, which drives keyboard focus handling, the enabled state of one tracked action
 * button and text lookup by tag.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.WebViewController;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RelativeLayout root that owns the ScrollView, the optional title bar and the nested top and
 * bottom instances. All child views are built in code from JSON, and the root also acts as the
 * factory for every item type.
 */
public class NataliTaliMemo extends RelativeLayout {
    /**
     * Chosen only by whether the "CenterVertically" key is present. ALIGN_TO_CENTER also makes
     * init wrap the ScrollView in a centering RelativeLayout, and makes onLayout center the
     * content instead of stacking it under the title.
     */
    private enum VerticalAlignment {ALIGN_TO_TOP, ALIGN_TO_CENTER}

    /**
     * Parsed by stringToAlignment, where only "Left" gives ALIGN_TO_LEFT. Any other value, "Right"
     * included, falls back to ALIGN_TO_CENTER.
     */
    private enum HorizontalAlignment {ALIGN_TO_LEFT, ALIGN_TO_CENTER}

    /**
     * In dp. init multiplies it by the screen density, so at density 2.0 mControlsMargin becomes
     * 30 px.
     */
    private static final float CONTROLS_MARGIN = 15f;
    /**
     * Shrinks the dp heights of the named space items. HugeSpace becomes round(42 * 0.7) = 29 dp,
     * and SmallSpace becomes round(10 * 0.7) = 7 dp.
     */
    private static final float SPACE_SCALE = 0.7f;

    /**
     * Created once by the first init call and reused by refreshContent. Its scroll listener and
     * padding therefore survive a content refresh, while the LinearLayout inside it is replaced
     * each time.
     */
    ScrollView mScrollView;
    /**
     * Kept so that refreshContent rebuilds with the same alignment and onLayout knows which
     * positioning branch to run.
     */
    VerticalAlignment mVerticalAlignment;
    /**
     * The vertical column that holds every generated item. It is the ScrollView's only child and
     * is swapped for a fresh LinearLayout on each init.
     */
    LinearLayout mTableView;
    /**
     * mTitleView is set by addTitleBar, and mTopView and mBottomView hold the nested instances.
     * onLayout reads their heights to place the ScrollView between them.
     */
    View mTitleView, mBottomView, mTopView;
    /**
     * The editor that currently has focus, or null. The delayed check in the focus listener reads
     * it to tell whether another editor took focus within 100 ms.
     */
    View mFocusedView;
    float mScreenDensity;
    /**
     * Shared click handler created in the constructor. It reads the clicked view's tag as a String
     * and passes it to the caller. Card actions reuse it through a throwaway view.
     */
    View.OnClickListener mOnClickListener;
    /**
     * When true, init halves mTextMargin with integer division: 30 px becomes 15 px and 45 px
     * becomes 22 px.
     */
    boolean mSmallTextMargins;

    /**
     * Pixel margins derived from CONTROLS_MARGIN in init. mControlsMargin pads most rows, and
     * mTextMargin pads plain text and left-aligned table fields.
     */
    int mControlsMargin, mTextMargin;

    /**
     * Created lazily by the first editable createEditText call, so it stays null when the screen
     * has no editable field. Callers check for null before iterating. Non-editable editors are
     * never added.
     */
    ArrayList<EditText> mTextEditors;

    /**
     * The button whose enabled state follows the editors. Only one is tracked, so a later
     * ActionButton with EnabledOnlyWhenEditorsNotEmpty replaces an earlier one.
     */
    DordanorButton mButtonToEnableDisable;

    /**
     * mHasToolbar is set to true by addTitleBar and is reported through hasToolbar().
     */
    boolean mHasToolbar, mLoadingAsset;

    /**
     * Set by createCardsView. With several Deck items only the last one is kept, and the card
     * helpers (moveToNextCard and the text-field accessors) act on it.
     */
    CardsPagerView mCardsView;

    /**
     * Stores the bar color chosen in addTitleBar so the host can match its own chrome through
     * getToolbarColor.
     */
    int mToolbarColor;

    /**
     * Stored so refreshContent and setScrollViewHorzPadding can reapply the same left and right
     * ScrollView padding.
     */
    private int mScrollViewHorzPadding = 0;

    /**
     * mBlockAnim is set in the constructor and cleared when an editor is tapped. mHiding, once set
     * by setHiding, makes afterKeyboardHide return at once. mApplyStrangeScrollFix, set by
     * addCustomView, turns on the scroll compensation in onLayout.
     */
    boolean mAnimInProgress, mBlockAnim, mHiding, mApplyStrangeScrollFix;

    /**
     * Created by the first PhoneField and shared by every later one. getSelectedCountryCode reads
     * the selection from it.
     */
    CountryCodePickerController mCountryCodePicker;

    /**
     * Draws a single 1 dp horizontal line, either along the top edge or through the vertical
     * middle of the view.
     */
    private static class SeperatorView extends View {
        private boolean mLineOnTop, mSmall;

        private Paint mBorderPaint;

        public SeperatorView(Context context, boolean lineOnTop, boolean small, int color) {
            super(context);

            // A color of 0 means "use the default". Passing fully transparent black therefore
            // yields the separator color instead.
            if (color == 0) color = StyleGuide.COLOR.SEPARATOR;

            mLineOnTop = lineOnTop;
            mSmall = small;

            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(color);
            mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With a 20 dp view at density 2 (40 px), a centered line is drawn at y = 20, and a
            // top line at y = 0.
            int theY = mLineOnTop ? 0 : getHeight() / 2;

            // The small variant spans the middle third regardless of padding. A width of 300 px
            // gives a line from x = 99 to x = 198.
            if (mSmall) {
                int x1 = (int) (getWidth() * 0.33);
                int x2 = (int) (getWidth() * 0.66);
                canvas.drawLine(x1, theY, x2, theY, mBorderPaint);
            }
            else {
                // The full line respects the side padding that createLineSeperator sets when side
                // margins are requested.
                int x1 = getPaddingLeft();
                int x2 = getWidth() - getPaddingRight();
                canvas.drawLine(x1, theY, x2, theY, mBorderPaint);
            }
        }
    }

    /**
     * Draws a bitmap stretched into the padded area and then a white frame around it. The caller
     * pre-scales the bitmap to the target width so the stretch keeps its proportions.
     */
    private static class BorderedImageView extends View {
        private Bitmap mBitmap;
        private Paint mBorderPaint = new Paint();
        private int mBorderWidth;

        public BorderedImageView(Context context, boolean border) {
            super(context);

            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(Color.WHITE);
            // The border is 5 dp, so 10 px at density 2. It is set to 0 when no border is wanted,
            // and that width is then used for the stroke and for the inset in onDraw.
            mBorderWidth = (int) (getResources().getDisplayMetrics().density * 5f);
            if (border == false)
                mBorderWidth = 0;
            mBorderPaint.setStrokeWidth(mBorderWidth);
        }

        public void setBitmap(Bitmap bmp) {
            mBitmap = bmp;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null)
                canvas.drawBitmap(mBitmap, null, new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), null);

            // The stroke is centered on the rectangle's edges, so the rectangle is inset by half
            // the stroke width. With a 10 px stroke the rectangle moves in 5 px and the whole
            // frame stays inside the padded area.
            canvas.drawRect(getPaddingLeft() + mBorderWidth / 2, getPaddingTop() + mBorderWidth / 2, getWidth() - getPaddingRight() - mBorderWidth / 2, getHeight() - getPaddingBottom() - mBorderWidth / 2, mBorderPaint);
        }
    }

    /**
     * Escapes double quotes so the text can be placed inside a JSON string literal. null becomes
     * "", and say "hi" becomes say \"hi\".
     */
    public static String safeString(String str) {
        if (str == null) return "";

        return str.replace("\"", "\\\"");
    }

    /**
     * A null or empty jsonStr returns right after super(), leaving an empty layout with every
     * field null. Any parse or build error is caught below, so a partial screen stays in whatever
     * state it reached.
     */
    public NataliTaliMemo(final Context context, String jsonStr, final OnActionListener clickListener) {
        super(context);

        if (TextUtils.isEmpty(jsonStr)) {
            Log.d("omer", "bad json: " + "Empty!");
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);

            // Only the presence of the key matters. "CenterVertically": "NO" still centers the
            // content.
            mVerticalAlignment = json.isNull("CenterVertically") ? VerticalAlignment.ALIGN_TO_TOP : VerticalAlignment.ALIGN_TO_CENTER;
            // A value counts as true only when it is "YES" in any case. stringToBoolean rejects
            // "true" and "1".
            mSmallTextMargins = json.isNull("SmallTextMargins") ? false : stringToBoolean(json.getString("SmallTextMargins"));

            // View tags are cast to String, so every view wired to this listener must carry a
            // String tag. A listener of type OnActionListenerWithData also receives this instance,
            // which lets the caller read fields back through getTextFromTextField.
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        if (clickListener instanceof OnActionListenerWithData)
                            ((OnActionListenerWithData) clickListener).doActionWithData(NataliTaliMemo.this, (String) view.getTag());
                        else
                            clickListener.onAction((String) view.getTag());
                    }
                }
            };

            // Fills the parent by default. onLayout then divides that space between the title, the
            // top and bottom sections and the ScrollView.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // init must run before the title, top and bottom sections. addTitleBar replaces
            // mScrollView's layout params, and the BELOW rule at the end reads those params, so
            // both need mScrollView to exist.
            init(mVerticalAlignment, json.getJSONArray("Scroll"), mOnClickListener);

            // Setting mBlockAnim and then calling afterKeyboardHide puts the editors into their
            // resting state: not focusable, so no keyboard opens on launch. With two or more
            // editors, touch focus comes back after 100 ms.
            mBlockAnim = true;
            afterKeyboardHide();

            if (!json.isNull("Title")) {
                JSONObject o = json.getJSONObject("Title");

                // Defaults when a key is missing: close button shown, primary-colored bar, no save
                // button, centered text.
                boolean showClose = !o.isNull("ShowClose") ? stringToBoolean(o.getString("ShowClose")) : true;
                boolean primaryColor = !o.isNull("PrimaryColor") ? stringToBoolean(o.getString("PrimaryColor")) : true;
                boolean showSave = !o.isNull("ShowSave") ? stringToBoolean(o.getString("ShowSave")) : false;
                HorizontalAlignment align = !o.isNull("Align") ? stringToAlignment(o.getString("Align")) : HorizontalAlignment.ALIGN_TO_CENTER;

                // The title is left-aligned only for "Align": "Left". addTitleBar ignores that
                // request when the close button is shown.
                addTitleBar(o.getString("Text"), primaryColor, showClose, showSave, align == HorizontalAlignment.ALIGN_TO_LEFT ? true : false, mOnClickListener);
            }

            // The "Bottom" array is wrapped as {"Scroll": [...]} and built by a nested instance
            // with the same click listener. Its actions reach the same caller, but its editors sit
            // in the nested instance's own mTextEditors.
            if (!json.isNull("Bottom")) {
                JSONObject buttonsJson = new JSONObject();
                buttonsJson.put("Scroll", json.getJSONArray("Bottom"));

                NataliTaliMemo nataliTali = new NataliTaliMemo(context, buttonsJson.toString(), clickListener);
                // The generated id lets RelativeLayout rules refer to the nested view.
                nataliTali.setId(View.generateViewId());
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The color name goes through StyleGuide.stringToColor, the same parser every
                // other color key uses.
                if (!json.isNull("BottomBg"))
                    nataliTali.setBackgroundColor(stringToColor(json.getString("BottomBg")));

                // Pinned to the bottom edge. onLayout then sets the ScrollView's bottom to this
                // view's top, so the content scrolls above it.
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                nataliTali.setLayoutParams(p);
                this.addView(nataliTali);
                mBottomView = nataliTali;
            }

            // Built the same way as "Bottom", wrapped in {"Scroll": [...]} and given the same
            // listener, but pinned to the top edge.
            if (!json.isNull("Top")) {
                JSONObject topJson = new JSONObject();
                topJson.put("Scroll", json.getJSONArray("Top"));
                NataliTaliMemo nataliTali = new NataliTaliMemo(context, topJson.toString(), clickListener);
                nataliTali.setId(View.generateViewId());
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!json.isNull("TopBg"))
                    nataliTali.setBackgroundColor(stringToColor(json.getString("TopBg")));
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                nataliTali.setLayoutParams(p);
                this.addView(nataliTali);
                mTopView = nataliTali;

                // The id is regenerated here, and the BELOW rule below uses the value from this
                // call.
                mTopView.setId(View.generateViewId());
            }

            // Puts the ScrollView under the top section in the first layout pass. In top-aligned
            // mode onLayout also moves its top edge below the top section and the title.
            if (mTopView != null)
                ((RelativeLayout.LayoutParams) mScrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, mTopView.getId());
        }
        catch (Exception e) {
            Log.d("omer", "bad json: " + "\n" + e.toString() + ":" + jsonStr);
            e.printStackTrace();
        }
    }

    /**
     * Runs the normal RelativeLayout pass first, then moves mScrollView's edges directly with
     * setTop and setBottom. These bounds last until the next layout pass, which recomputes them.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Top-aligned mode: the ScrollView starts below the top section and the title. A 100 px
        // top section and a 112 px title give newTop = 212.
        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_TOP) {
            int newTop = 0;
            if (mTopView != null) newTop = mTopView.getHeight();
            if (mTitleView != null) newTop += mTitleView.getHeight();

            // The ScrollView's top never moves up past where the normal layout already placed it.
            if (newTop < mScrollView.getTop()) newTop = mScrollView.getTop();

            int currentScrollY = mScrollView.getScrollY();
            int currentTop = mScrollView.getTop();

            mScrollView.setTop(newTop);

            // When the top edge moved while the content was scrolled, adding newTop to the scroll
            // offset keeps the visible content from jumping. This only happens after addCustomView
            // has set mApplyStrangeScrollFix.
            if (currentScrollY != 0 && currentTop != newTop && mApplyStrangeScrollFix) {
                //we moved our top... can fix the current scroll
                mScrollView.scrollTo(0, currentScrollY + newTop);
            }

            // Ends the ScrollView where the bottom section begins, so the last items are not
            // hidden behind it.
            if (mBottomView != null)
                mScrollView.setBottom(mBottomView.getTop());

            mScrollView.setClipToPadding(false);
        }

        // Center mode. The space left after padding and the top and bottom sections is split
        // evenly above and below the content. With a 1000 px view, a 100 px bottom section, no top
        // section and 400 px of content: height = 900 and top2 = (900 - 400) / 2 = 250, so the
        // content spans 250 to 650.
        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_CENTER) {
            int height = bottom - top;
            height -= getPaddingTop();
            height -= getPaddingBottom();
            if (mBottomView != null) height -= mBottomView.getHeight();

            int top2 = 0;
            int topViewHeight = 0;

            if (mTopView != null) {
                height -= mTopView.getHeight();
                top2 += mTopView.getHeight();
                topViewHeight = mTopView.getHeight();
            }

            int contentHeight = mScrollView.getHeight();
            top2 += (height - contentHeight) / 2;

            // When the content is taller than the available space, top2 is zero or negative and
            // the normal layout is kept, so the ScrollView can scroll.
            if (top2 > 0) {
                mScrollView.setTop(top2);
                mScrollView.setBottom(mScrollView.getTop() + contentHeight + topViewHeight);
            }
        }
    }

    /**
     * Rebuilds only the scroll content from a new "Scroll" array. The title, top and bottom
     * sections built by the constructor stay unchanged. Errors are logged and leave the current
     * content in place.
     */
    public void refreshContent(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            // The vertical padding is read before init and written back after it, together with
            // the stored horizontal padding.
            int paddingTop = mScrollView.getPaddingTop();
            int paddingBottom = mScrollView.getPaddingBottom();

            init(mVerticalAlignment, json.getJSONArray("Scroll"), mOnClickListener);

            mScrollView.setPadding(mScrollViewHorzPadding, paddingTop, mScrollViewHorzPadding, paddingBottom);
            // Flags this view for a fresh layout so onLayout positions the new content.
            forceLayout();
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
        }
    }

    private int stringToColor(String colorName) {
        return StyleGuide.stringToColor(colorName);
    }


    /**
     * The color name "none", in any case, returns the icon untinted. Any other name is parsed as a
     * tint.
     */
    private Drawable iconWithColor(String icon, String color) {
        if (color.equalsIgnoreCase("none"))
            return IconFactory.getIconDrawable(icon);

        return IconFactory.getIconDrawable(icon, stringToColor(color));
    }

    /**
     * Only "Left", in any case, maps to left alignment. Every other string, "Right" included,
     * gives center.
     */
    private HorizontalAlignment stringToAlignment(String str) {
        if (str.equalsIgnoreCase("Left"))
            return HorizontalAlignment.ALIGN_TO_LEFT;

        return HorizontalAlignment.ALIGN_TO_CENTER;
    }

    /**
     * Only "YES", in any case, is true. "true", "1" and "" are all false.
     */
    private boolean stringToBoolean(String str) {
        if (str.equalsIgnoreCase("YES"))
            return true;

        return false;
    }


    /**
     * Dispatches on the case-insensitive "Type" value. It returns null for an unknown type, and
     * for a "Text" item with empty text, so no row is added. A missing required key throws a
     * JSONException up to the caller. bgForPadding is the background color behind the label of a
     * labeled separator.
     */
    private View createItem(JSONObject object, int bgForPadding, OnClickListener listener) throws Exception {
        String t = object.getString("Type");

        // "Placeholder" and "Tag" are required. "Icon" adds a submit button on the right, and
        // "LeftIcon" a decorative one on the left.
        if (t.equalsIgnoreCase("EmailField")) {
            String icon = object.optString("Icon", null);
            String defaultText = (!object.isNull("Text") ? object.getString("Text") : "");
            HorizontalAlignment align = !object.isNull("Align") ? stringToAlignment(object.getString("Align")) : HorizontalAlignment.ALIGN_TO_LEFT;
            String leftIcon = object.optString("LeftIcon", null);

            return createEmailField(object.getString("Placeholder"), defaultText, icon, leftIcon, object.getString("Tag"), align, listener);
        }
        else if (t.equalsIgnoreCase("frame")) {
            // Frames recurse into createItem for their own "Frame" array, so they can nest.
            return createFrame(object, listener);
        }
        else if (t.equalsIgnoreCase("OTPField")) {
            // Unlike EmailField, "Icon" is required here, and its submit button is always added.
            String icon = object.getString("Icon");
            String defaultText = (!object.isNull("Text") ? object.getString("Text") : "");

            return createOTPField(object.getString("Placeholder"), defaultText, icon, object.getString("Tag"), listener);
        }
        else if (t.equalsIgnoreCase("PhoneField")) {
            String icon = object.optString("Icon", null);
            String defaultText = (!object.isNull("Text") ? object.getString("Text") : "");

            return createPhoneNumberField(object.getString("Placeholder"), defaultText, icon, object.getString("Tag"), listener);
        }
        else if (t.equalsIgnoreCase("TextField")) {
            String defaultText = (!object.isNull("Text") ? object.getString("Text") : "");
            boolean editable = !object.isNull("Editable") ? stringToBoolean(object.getString("Editable")) : true;
            HorizontalAlignment align = !object.isNull("Align") ? stringToAlignment(object.getString("Align")) : HorizontalAlignment.ALIGN_TO_LEFT;

            return createTextField(object.getString("Placeholder"), defaultText, object.getString("Tag"), editable, align, object.optString("ImeOption", null));
        }
        else if (t.equalsIgnoreCase("Text")) {
            String text = object.getString("Text");
            String style = object.isNull("Style") ? "" : object.getString("Style");
            int color = object.isNull("Color") ? 0 : stringToColor(object.getString("Color"));
            String link = object.isNull("Link") ? null : object.getString("Link");
            if (color == 0 && !object.isNull("TextColor")) color = stringToColor(object.getString("TextColor"));
            HorizontalAlignment align = object.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(object.getString("Align"));
            // The item is clickable only when it has a "Tag". A "Link" replaces the tag listener
            // with one that opens the URL.
            boolean hasTag = !object.isNull("Tag");
            String tag = !object.isNull("Tag") ? object.getString("Tag") : "";

            String icon;

            if (text == null || text.length() == 0)
                return null;

            int iconColor = 0;
            if (!object.isNull("IconColor")) iconColor = stringToColor(object.getString("IconColor"));
            icon = object.optString("Icon", null);

            OnClickListener l = hasTag ? listener : null;

            if (link != null) {
                final String theLink = link;
                boolean shouldUseExternalBrowser = object.optBoolean("External", false);
                // Links outside the two listed dordanor.com prefixes always open in the external
                // browser, even when "External" is false. Only links under those prefixes can use
                // the in-app web view.
                if (link.startsWith("https://www.dordanor.com") == false && link.startsWith("https://dordanor.com") == false) shouldUseExternalBrowser = true;

                // Copied into final locals so the anonymous listener can capture the values.
                final boolean fExternal = shouldUseExternalBrowser;

                l = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(fExternal, theLink);
                    }
                };
            }

            // "Padding": "YES" doubles the horizontal text padding in createClickableText.
            boolean padding = object.isNull("Padding") ? false : stringToBoolean(object.getString("Padding"));

            return createClickableText(text, style, color, align, tag, l, icon, iconColor, padding);
        }
        else if (t.equalsIgnoreCase("Seperator") || t.equalsIgnoreCase("Separator")) {
            return createLineSeperator(object.isNull("Text") ? null : object.getString("Text"),
                    object.isNull("Padding") ? true : stringToBoolean(object.getString("Padding")),
                    object.isNull("Margins") ? false : stringToBoolean(object.getString("Margins")),
                    object.isNull("Small") ? false : stringToBoolean(object.getString("Small")),
                    object.isNull("Color") ? StyleGuide.COLOR.SEPARATOR : stringToColor(object.getString("Color")), bgForPadding);
        }
        else if (t.equalsIgnoreCase("HugeSpace")) {
            // Heights in dp after scaling: Huge 29, Big round(22.4) = 22, Mid round(12.6) = 13,
            // Small 7. createSpace then converts them to pixels.
            return createSpace(Math.round(42f * SPACE_SCALE));
        }
        else if (t.equalsIgnoreCase("BigSpace")) {
            return createSpace(Math.round(32f * SPACE_SCALE));
        }
        else if (t.equalsIgnoreCase("MidSpace")) {
            return createSpace(Math.round(18f * SPACE_SCALE));
        }
        else if (t.equalsIgnoreCase("SmallSpace")) {
            return createSpace(Math.round(10f * SPACE_SCALE));
        }
        else if (t.equalsIgnoreCase("Image")) {
            // "Image" may be an absolute file path, an asset name, an http URL or an .mp4 asset.
            // "MaxHeight" is a fraction of the screen height, and 0 means no cap.
            String image = object.getString("Image");
            String icon = object.optString("Icon", null);
            String b = object.optString("WithBorder", "");
            boolean border = stringToBoolean(b);
            float maxHeight = (float) object.optDouble("MaxHeight", 0.0);
            String keepRatioStr = object.optString("KeepRatio", "");
            boolean keepRatio = stringToBoolean(keepRatioStr);
            String tag = object.isNull("Tag") ? "" : object.getString("Tag");

            return createImage(image, border, icon, maxHeight, keepRatio, tag);
        }
        else if (t.equalsIgnoreCase("Video")) {
            return createVideo(object);
        }
        else if (t.equalsIgnoreCase("Icon")) {
            return createIcon(object);
        }
        else if (t.equalsIgnoreCase("Table")) {
            // Each string in "Texts" becomes one equal-width cell in a single row.
            ArrayList<String> texts = new ArrayList<String>();
            JSONArray a = object.getJSONArray("Texts");
            for (int t2 = 0; t2 < a.length(); t2++)
                texts.add(a.getString(t2));

            return createTable(texts, object.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(object.getString("Align")), object.isNull("ExtraSideMargins") ? false : stringToBoolean(object.getString("ExtraSideMargins")));
        }
        else if (t.equalsIgnoreCase("ButtonsTable")) {
            return createButtonsTable(object, listener);
        }
        else if (t.equalsIgnoreCase("Bullet")) {
            // The color parser gets a fallback of 0. createBullet then tints the icon with the
            // primary color, and 0 is passed on as the text color.
            String icon = object.isNull("Icon") ? null : object.getString("Icon");
            int color = object.isNull("Color") ? 0 : StyleGuide.stringToColor(object.getString("Color"), 0);
            String tag = object.optString("Tag", null);

            return createBullet(icon, object.getString("Text"), color, tag, listener);
        }
        else if (t.equalsIgnoreCase("ActionButton")) {
            // "TextColor" and "IconColor" default to the string "WHITE", which goes through the
            // normal color parser. "Disabled": "YES" creates the button dimmed and not clickable.
            boolean needsTextInBothEditors = object.isNull("EnabledOnlyWhenEditorsNotEmpty") ? false : stringToBoolean(object.getString("EnabledOnlyWhenEditorsNotEmpty"));
            boolean fullWidth = object.isNull("FullWidth") ? false : stringToBoolean(object.getString("FullWidth"));
            int color = object.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(object.getString("Color"));
            String icon = object.isNull("Icon") ? null : object.getString("Icon");
            String iconColor = object.optString("IconColor", "WHITE");
            String textColor = object.optString("TextColor", "WHITE");
            boolean enabled = !stringToBoolean(object.optString("Disabled", "NO"));

            return createActionBtn(object.getString("Text"), textColor, object.getString("Tag"), needsTextInBothEditors, fullWidth, color, icon, iconColor, listener, enabled);
        }
        else if (t.equalsIgnoreCase("StaticTextField")) {
            String icon = object.isNull("Icon") ? null : object.getString("Icon");
            String tag = object.isNull("Tag") ? "" : object.getString("Tag");
            String cancelTag = !object.isNull("TagForClear") ? object.getString("TagForClear") : "";

            return createStaticTextField(icon, object.isNull("Placeholder") ? null : object.getString("Placeholder"), object.isNull("Text") ? null : object.getString("Text"), tag, cancelTag, listener);
        }
        else if (t.equalsIgnoreCase("Button")) {
            String icon = object.isNull("Icon") ? null : object.getString("Icon");
            String webImage = object.isNull("WebImage") ? null : object.getString("WebImage");
            boolean inverseColors = object.isNull("InverseColors") ? false : stringToBoolean(object.getString("InverseColors"));
            String action = object.isNull("Action") ? null : object.getString("Action");
            String link = object.isNull("Link") ? null : object.getString("Link");
            int iconColor = object.isNull("IconColor") ? 0 : stringToColor(object.getString("IconColor"));
            int color = object.isNull("Color") ? StyleGuide.COLOR.TEXT_BODY : stringToColor(object.getString("Color"));
            // "TextColor" is read only when present. Otherwise the text uses the same value as
            // "Color".
            int textColor = object.optString("TextColor", null) != null ? stringToColor(object.getString("TextColor")) : color;

            String tag = object.isNull("Tag") ? "" : object.getString("Tag");
            HorizontalAlignment align = object.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(object.getString("Align"));
            boolean highMargins = object.isNull("ExtraHigh") ? false : stringToBoolean(object.getString("ExtraHigh"));
            boolean sideMargins = object.isNull("ExtraSideMargins") ? false : stringToBoolean(object.getString("ExtraSideMargins"));
            boolean iconOnRight = object.isNull("IconOnRight") ? false : stringToBoolean(object.getString("IconOnRight"));
            boolean iconOnTop = object.isNull("IconOnTop") ? false : stringToBoolean(object.getString("IconOnTop"));
            boolean hasArrow = object.isNull("Arrow") ? false : stringToBoolean(object.getString("Arrow"));
            String style = object.isNull("Style") ? "" : object.getString("Style");
            String badge = object.isNull("Badge") ? null : object.getString("Badge");

            // Inverse-colored buttons get the taller padding unless "ExtraHigh" is set explicitly.
            if (inverseColors && object.isNull("ExtraHigh")) highMargins = true;

            if (action != null)
                return createTwoComponentsButton(icon, object.getString("Text"), textColor, tag, style, action, highMargins, sideMargins, listener);
            else if (link != null) {
                boolean shouldUseExternalBrowser = object.optBoolean("External", false);
                // The same prefix rule as for Text items forces links outside the two prefixes
                // into the external browser.
                if (link.startsWith("https://www.dordanor.com") == false && link.startsWith("https://dordanor.com") == false) shouldUseExternalBrowser = true;

                return createLinkButton(icon, object.getString("Text"), textColor, iconColor, align, style, link, highMargins, shouldUseExternalBrowser);
            }
            else
                return createGeneralButton(icon, webImage, object.getString("Text"), align, tag, iconColor, textColor, style, inverseColors, highMargins, sideMargins, iconOnRight, iconOnTop, badge, hasArrow, listener);
        }
        else if (t.equalsIgnoreCase("Deck"))
        {
            // Keeps a reference in mCardsView, which the card helper methods need.
            return createCardsView(object.getJSONArray("Cards"));
        }
        else if (t.equalsIgnoreCase("PINField")) {
            // The "Tag" is set on the view itself so getTextFromTextField and findInnerViewWithTag
            // can find it.
            final PinCodeView view = new PinCodeView(getContext());
            view.setPadding(mControlsMargin * 2, 0, mControlsMargin * 2, 0);

            view.setTag(object.getString("Tag"));

            return view;
        }

        return null;
    }


    /**
     * Sets up the density-based margins, creates the ScrollView on the first call, and fills a new
     * table from the JSON array. The ScrollView is reused on later calls, while the table is
     * always replaced.
     */
    private void init(VerticalAlignment align, JSONArray o, OnClickListener listener) {
        mScreenDensity = getContext().getResources().getDisplayMetrics().density;

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(new DisplayMetrics());

        // At density 3.0 both margins become 45 px. With small text margins, mTextMargin drops to
        // 22.
        mControlsMargin = mTextMargin = (int) (mScreenDensity * CONTROLS_MARGIN);
        if (mSmallTextMargins) mTextMargin /= 2;

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        RelativeLayout parent = this;

        // In center mode the ScrollView goes inside a full-size RelativeLayout with centered
        // gravity, instead of being a direct child of this view.
        if (align == VerticalAlignment.ALIGN_TO_CENTER) {
            RelativeLayout wrapperRelativeLayout = new RelativeLayout(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wrapperRelativeLayout.setLayoutParams(lp);
            wrapperRelativeLayout.setGravity(Gravity.CENTER);
            addView(wrapperRelativeLayout);

            parent = wrapperRelativeLayout;
        }

        // Created only once, so listeners and padding set on it survive refreshContent.
        if (mScrollView == null) {
            ScrollView scrollView = new ScrollView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setPadding(mScrollViewHorzPadding, 0, mScrollViewHorzPadding, 0);
            mScrollView = scrollView;
            mScrollView.setLayoutParams(lp);
            parent.addView(mScrollView);

            mScrollView.setForegroundGravity(Gravity.CENTER);
        }

        // A ScrollView accepts only one direct child, so the old table must be removed before the
        // new one is added.
        if (mTableView != null)
            mScrollView.removeView(mTableView);

        LinearLayout newTableView = new LinearLayout(getContext());
        newTableView.setOrientation(LinearLayout.VERTICAL);
        newTableView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(newTableView);
        mScrollView.setScrollContainer(true);

        // Clipping is turned off on the table, the ScrollView and this view, so content such as
        // elevation shadows drawn past a child's bounds is not cut at any of the three levels.
        newTableView.setClipChildren(false);
        newTableView.setClipToPadding(false);
        newTableView.setClipToOutline(false);

        mScrollView.setClipChildren(false);
        mScrollView.setClipToPadding(false);
        mScrollView.setClipToOutline(false);

        setClipChildren(false);
        setClipToPadding(false);
        setClipToOutline(false);

        mTableView = newTableView;

        // A throw from one item ends the whole loop, so the items after a malformed entry are not
        // added. Items that return null are skipped without stopping the loop.
        try {
            for (int n = 0; n < o.length(); n++) {
                View v = createItem(o.getJSONObject(n), StyleGuide.COLOR.BACKGROUND_LIGHT, listener);

                if (v != null)
                    mTableView.addView(v);
            }
        }
        catch (Exception e) {
            Log.d("omer", "invalid json" + ":" + e.toString());
            Log.d("omer", o.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the selection from the picker that the phone-number fields create and share.
     */
    public String getSelectedCountryCode() {
        return mCountryCodePicker.getSelectedCode();
    }

    public void moveToNextCard() {
        if (mCardsView != null) {
            // Editors are made non-focusable before the deck advances.
            clearFocus();
            mCardsView.nextCard();
        }
    }

    /**
     * Writes only to editors inside the card deck. Without a deck this call does nothing.
     */
    public void setTextOnTextField(String tag, String text) {
        if (mCardsView != null) {
            mCardsView.setEditorText(tag, text);
        }
    }

    /**
     * Looks in the card deck first, then among the registered editors with a case-insensitive tag
     * match, where the last match wins. Finally it uses findViewWithTag, which needs an exact
     * equals match and searches the whole hierarchy, nested top and bottom sections and
     * non-editable fields included. The view found there is cast to TextView.
     */
    public String getTextFromTextField(String tag) {
        if (mCardsView != null) {
            String text = mCardsView.getEditorText(tag);
            if (text != null) return text;
        }

        if (mTextEditors == null) return null;

        TextView editText = null;

        for (int n = 0; n < mTextEditors.size(); n++) {
            // The loop keeps going after a match, so the last editor with that tag is the one
            // read.
            if (((String) mTextEditors.get(n).getTag()).equalsIgnoreCase(tag)) editText = mTextEditors.get(n);
        }

        if (editText == null) {
            editText = (TextView) findViewWithTag(tag);
        }

        if (editText != null) {
            return editText.getText().toString();
        }

        return null;
    }

    /**
     * Localizes the text, formats it through StyleGuide and wraps it in a TextView. An optional
     * icon is drawn inline before the text, and a ripple background is added when a listener is
     * given.
     */
    View createClickableText(String text, String style, int color, HorizontalAlignment align, String tag, OnClickListener listener, String icon, int iconColor, boolean padding) {
        text = StringsLocalizer.Localize(text);

        int ySpace = 0;

        // Only clickable text gets 8 dp of vertical padding, which gives it a larger touch area.
        if (listener != null)
            ySpace = (int) (8f * mScreenDensity);

        int xSpace = mTextMargin;
        if (padding) xSpace *= 2;

        TextView tv = new TextView(getContext());
        tv.setGravity(align == HorizontalAlignment.ALIGN_TO_CENTER ? Gravity.CENTER : Gravity.LEFT);
        tv.setText(StyleGuide.formatString(getContext(), text, style, color));
        tv.setPadding(xSpace, ySpace, xSpace, ySpace);
        // For right-to-left languages, "left" alignment means right gravity.
        if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage()) tv.setGravity(Gravity.RIGHT);

        // The three placeholder characters "abc" are covered by the icon span, and the two spaces
        // leave a gap before the text. The icon needs bounds, which getTintedDrawable sets for
        // IconFactory icons.
        if (icon != null) {
            Drawable iconDrawable = getTintedDrawable(icon, iconColor);
            SpannableString spannableString = new SpannableString("abc" + "  ");
            spannableString.setSpan(new CenteredImageSpan(iconDrawable), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(TextUtils.concat(spannableString, StyleGuide.formatString(getContext(), text, style, color)));
        }

        if (listener != null) {
            // The tag is set only on clickable text, because the shared listener reads it.
            tv.setTag(tag);
            tv.setClickable(true);
            tv.setOnClickListener(listener);

            tv.setBackground(UIUtils.createRippleBackground(null, new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT), true));
        }

        return tv;
    }

    /**
     * Converts the dp height to pixels. At density 2, a HugeSpace of 29 dp becomes 58 px. The view
     * only takes up space, so drawing is skipped.
     */
    View createSpace(int height) {
        View view = new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * height)));
        view.setWillNotDraw(true);

        return view;
    }

    /**
     * Three sources, chosen by the icon string: an http(s) URL downloaded and clipped to a circle,
     * a ".png" drawable resource, or an IconFactory name tinted with "Color". "CircleColor" puts a
     * filled circle behind the icon and sets the row height from "IconRefSize".
     */
    View createIcon(JSONObject json) throws Exception {
        final ImageView img = new ImageView(getContext());

        int padding = (int) (mScreenDensity * 10f);

        int color = json.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(json.getString("Color"));
        int bgColor = json.isNull("BgColor") ? 0 : stringToColor(json.getString("BgColor"));
        boolean bigMargin = stringToBoolean(json.optString("BigMargins", ""));
        final String icon = json.optString("Icon", "");

        img.setBackgroundColor(bgColor);

        int circleColor = json.isNull("CircleColor") ? 0 : stringToColor(json.getString("CircleColor"));

        int iconRefSize = json.optInt("IconRefSize", 0);

        // A circle enlarges the reference size by 10%, so 40 becomes 44.
        if (circleColor != 0) iconRefSize = (int) (iconRefSize * 1.1);

        // "BigMargins": "YES" triples the 10 dp vertical padding to 30 dp.
        if (bigMargin) padding *= 3;

        try {
            if (icon.toLowerCase().startsWith("http")) {
                final int fIconRefSize = iconRefSize;
                // The Handler is tied to the thread building the view, so the posted runnable
                // below sets the bitmap on that thread rather than on the download thread.
                final Handler mHandler = new Handler();

                Thread vvv = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("omer", "start load");
                            URL url = new URL(icon);
                            Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
                            // The downloaded bitmap is scaled to a square of IconRefSize dp and
                            // clipped to a circle. When IconRefSize is absent (0) the scale call
                            // throws, the catch below logs it, and the image stays empty.
                            int fiSize = (int) (fIconRefSize * mScreenDensity);
                            final Bitmap clippedBmp = getclip(Bitmap.createScaledBitmap(bmp, fiSize, fiSize, true));

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    img.setImageBitmap(clippedBmp);
                                    Log.d("omer", "end load");
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

                vvv.start();
            }
            else if (icon.endsWith(".png")) {
                String resId = icon.replace(".png", "");
                // The file name without ".png" is looked up as a drawable resource in this app's
                // package. The lookup returns 0 when no such drawable exists.
                img.setImageResource(getContext().getResources().getIdentifier(resId, "drawable", getContext().getPackageName()));

                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (img.getMaxHeight() * mScreenDensity) + (padding * 2)));
            }
            else {
                Drawable iconDrawable = getTintedDrawable(icon, color);

                img.setImageDrawable(iconDrawable);

                if (color != 0)
                    iconDrawable.setTint(color);

                // The row height is the icon's height plus padding above and below.
                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconDrawable.getMinimumHeight() + (padding * 2)));
            }

            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setPadding(mControlsMargin, padding, mControlsMargin, padding);

            // With a circle, the row height is set again from the reference size, replacing the
            // heights set above.
            if (circleColor != 0) {
                img.setBackground(new ColorCircleDrawable(circleColor));
                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (iconRefSize * mScreenDensity) + (padding * 2)));
            }

            return img;
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
            return null;
        }
    }

    /**
     * Builds the plain separator row: 20 dp tall with vertical margins, otherwise 1 dp, with the
     * line drawn through the middle.
     */
    View createLineSeperator(boolean verticalMargins, boolean sideMargins, boolean smallLine, int color) {
        SeperatorView seperatorView = new SeperatorView(getContext(), false, smallLine, color);
        int height = (int) (mScreenDensity * (verticalMargins ? 20 : 1));
        seperatorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        if (sideMargins)
            seperatorView.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        return seperatorView;
    }

    /**
     * A null text gives a plain separator. Otherwise a 25 dp row shows a full-width line with the
     * label centered over it.
     */
    View createLineSeperator(String text, boolean verticalMargins, boolean sideMargins, boolean smallLine, int color, int backColor) {
        if (text == null) return createLineSeperator(verticalMargins, sideMargins, smallLine, color);

        text = StringsLocalizer.Localize(text);

        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * 25)));

        SeperatorView seperatorView = new SeperatorView(getContext(), false, false, color);
        seperatorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * 25)));
        layout.addView(seperatorView);

        TextView tv = new TextView(getContext());
        tv.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_SECONDARY));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (mScreenDensity * 20));
        lp.gravity = Gravity.CENTER;
        tv.setLayoutParams(lp);
        tv.setPadding((int) (10 * mScreenDensity), 0, (int) (10 * mScreenDensity), 0);
        // The label's background is the item's bgForPadding color, so it hides the line behind the
        // text. Inside a frame this color is white, at top level it is BACKGROUND_LIGHT.
        tv.setBackgroundColor(backColor);

        layout.addView(tv);

        return layout;
    }

    /**
     * Resolves the asset to a file path, builds the looping video view, and reads the video's
     * pixel size to get the height-to-width ratio. 1920 x 1080 gives 0.5625. The layout is done by
     * layoutImageOrVideo.
     */
    private View createVideo(JSONObject json) throws JSONException, IOException {
        String url = json.getString("Video");
        String icon = json.optString("Icon", null);
        boolean border = stringToBoolean(json.optString("WithBorder", ""));
        float maxHeight = (float) json.optDouble("MaxHeight", 0.0);
        boolean keepRatio = stringToBoolean(json.optString("KeepRatio", ""));
        String tag = json.isNull("Tag") ? "" : json.getString("Tag");
        String subtitlesAsset = !json.isNull("Captions") ? json.getString("Captions") : "";

        // The video view and the metadata retriever both read this resolved file path.
        String absolutePath = FileUtils.pathForAsset(url, getContext());

        View view = createVideo(absolutePath, subtitlesAsset);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(absolutePath);
        // If the width or height metadata is missing, parseInt throws, and createItem passes the
        // exception up.
        int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        retriever.release();

        view.setTag(tag);
        return layoutImageOrVideo(view, (float) height / (float) width, true, border, icon, maxHeight);
    }

    /**
     * Inflates the video layout, rounds the video's corners by 5 dp through its outline, and loops
     * playback once it is prepared. A "Captions" asset adds subtitles to the same layout.
     */
    private View createVideo(String absolutePath, String subtitlesAsset) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.video_with_subtitles, null);
        android.widget.VideoView videoView = view.findViewById(R.id.video);
        videoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPxi(5, view.getContext()));
            }
        });

        videoView.setClipToOutline(true);

        videoView.setVideoURI(Uri.parse("file://" + absolutePath));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });

        if (!TextUtils.isEmpty(subtitlesAsset)) {
            String subtitlesJSON = AssetsUtils.loadJsonFromAssets(getContext(), subtitlesAsset);
            try {
                UIUtils.addSubtitlesToVideo(view, new JSONArray(subtitlesJSON));
            }
            catch (JSONException e) {
                Log.w("NataliTaliMemo", "Error loading subtitles for video: " + e.getMessage());
            }
        }
        return view;
    }

    /**
     * An .mp4 name becomes a video. Otherwise the bitmap comes from an absolute file path, then
     * from the app's assets, and finally from an http download when both fail. Any error returns
     * null, so the row is skipped.
     */
    View createImage(final String finalImageName, boolean border, String icon, float maxHeight, boolean keepRatio, String tag) {
        View imageOrVideoView;
        float ratio;

        if (finalImageName.endsWith(".mp4")) {
            try {
                String absolutePath = FileUtils.pathForAsset(finalImageName, getContext());

                imageOrVideoView = createVideo(absolutePath, null);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(absolutePath);
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();

                // Height divided by width, which layoutImageOrVideo uses to size the row.
                ratio = (float) height / (float) width;
            }
            catch (Exception e) {
                return null;
            }
        }
        else {
            Bitmap bmp = null;

            try {
                File f = new File(finalImageName);
                // Only absolute paths are tried as files. Relative names go straight to the assets
                // lookup.
                if (f.isAbsolute()) bmp = BitmapFactory.decodeFile(finalImageName);
            }
            catch (Exception e) {
            }

            if (bmp == null) {
                try {
                    String img = finalImageName;

                    // A name without ".png" or ".jpg" gets ".jpg" added: "photo" becomes
                    // "photo.jpg", while "photo.png" is used as is.
                    if (!img.endsWith(".png") && !img.endsWith(".jpg"))
                        img += ".jpg";

                    InputStream bitmap = getContext().getAssets().open(img);
                    bmp = BitmapFactory.decodeStream(bitmap);
                    bitmap.close();
                }
                catch (Exception e) {
                }
            }

            try {
                // When no local bitmap was found the ratio defaults to 1, so a remote image first
                // gets a square placeholder row.
                ratio = bmp == null ? 1.0f : (float) bmp.getHeight() / (float) bmp.getWidth();

                // Available width is the screen width minus the side margins on both sides. 1080
                // px minus 2 * 45 px gives 990 px.
                int width = getContext().getResources().getDisplayMetrics().widthPixels - (mControlsMargin * 2);

                View view;
                final int finalWidth = width;

                if (border) {
                    view = new BorderedImageView(getContext(), border);
                    view.setPadding(mControlsMargin, 0, mControlsMargin, 0);

                    if (bmp != null) {
                        ((BorderedImageView) view).setBitmap(Bitmap.createScaledBitmap(bmp, width, (int) (width * ratio), true));
                    }
                }
                else {
                    view = new DrawableView(getContext());
                    view.setClipToOutline(true);
                    view.setPadding(mControlsMargin, 0, mControlsMargin, 0);
                    ((DrawableView) view).setClipToPadding(true);
                    if (bmp != null) {
                        ((DrawableView) view).setBitmap(Bitmap.createScaledBitmap(bmp, width, (int) (width * ratio), true));
                    }
                    ((DrawableView) view).setScaleType(UIUtils.ScaleType.AspectFill);

                    // KeepRatio switches the scale type to AspectFit, so the whole image stays
                    // visible inside the row.
                    if (keepRatio)
                        ((DrawableView) view).setScaleType(UIUtils.ScaleType.AspectFit);
                }

                final View finalImg = view;

                // Only names starting with "http" are downloaded, and only when local decoding
                // failed. The separator color shows as a placeholder until the download finishes.
                if (bmp == null && finalImageName.toLowerCase().startsWith("http")) {
                    finalImg.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                    final Handler mainThreadHandler = new Handler();

                    Thread vvv = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(finalImageName);
                                Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
                                float theRatio = (float) bmp.getHeight() / (float) bmp.getWidth();
                                // The download is scaled to the same width as local images. Its
                                // own ratio is used here, but the row height set from the
                                // placeholder ratio stays unchanged.
                                final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, finalWidth, (int) (finalWidth * theRatio), true);

                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes the placeholder color once the bitmap has
                                        // arrived.
                                        finalImg.setBackground(null);

                                        if (finalImg instanceof DrawableView) {
                                            ((DrawableView) finalImg).setBitmap(scaledBmp);
                                            ((DrawableView) finalImg).setScaleType(UIUtils.ScaleType.AspectFill);
                                        }
                                        else if (finalImg instanceof ImageView) {
                                            ((ImageView) finalImg).setImageBitmap(scaledBmp);
                                            ((ImageView) finalImg).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        else if (finalImg instanceof BorderedImageView) {
                                            ((BorderedImageView) finalImg).setBitmap(scaledBmp);
                                            // Only the bordered view is invalidated here, which
                                            // makes onDraw run again with the new bitmap.
                                            finalImg.invalidate();
                                        }
                                    }
                                });
                            }
                            catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });

                    vvv.start();
                }

                imageOrVideoView = finalImg;
            }
            catch (Exception e) {
                return null;
            }
        }

        try {
            // The tag is set before wrapping, so it stays on the image or video view itself and
            // not on the icon wrapper.
            imageOrVideoView.setTag(tag);
            return layoutImageOrVideo(imageOrVideoView, ratio, false, border, icon, maxHeight);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Despite its name, width holds the row height: available width times ratio. 990 px * 0.5625
     * gives 556 px. A positive maxHeight caps it at that fraction of the screen height, so 0.3 of
     * 2000 px gives a cap of 600.
     */
    private View layoutImageOrVideo(View imageOrVideoView, float ratio, boolean isVideo, boolean border, String icon, float maxHeight) {
        int width = (int) (((getContext().getResources().getDisplayMetrics().widthPixels - (mControlsMargin * 2)) * ratio));

        if (maxHeight > 0) {
            int maxHeightPixels = (int) (getContext().getResources().getDisplayMetrics().heightPixels * maxHeight);
            if (width > maxHeightPixels) width = maxHeightPixels;
        }

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);

        // Images without a border get a top margin. Bordered images rely on their border for
        // spacing instead.
        if (!border)
            lParams.setMargins(0, mControlsMargin, 0, 0);

        imageOrVideoView.setLayoutParams(lParams);

        // For video, the inner video and captions views get the width that matches the (possibly
        // capped) height. A ratio of 1.0 capped to 600 px gives them 600 px of width.
        if (isVideo) {
            int videoWidth = (int) (width / ratio);
            imageOrVideoView.findViewById(R.id.video).getLayoutParams().width = videoWidth;
            imageOrVideoView.findViewById(R.id.captions).getLayoutParams().width = videoWidth;
        }

        // Overlays a round icon badge, centered at the bottom, in a RelativeLayout taller by the
        // radius plus two margins. The diameter is 1.5 times the icon's larger side, but at least
        // 60 dp: a 48 px icon at density 2 gives 72 px, raised to 120.
        if (icon != null) {
            Drawable iconDrawable = getTintedDrawable(icon, 0);
            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(iconDrawable);
            iconView.setScaleType(ImageView.ScaleType.CENTER);

            int diameter = (int) (Math.max(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight()) * 1.5);
            int minPad = (int) (60 * mScreenDensity);
            if (diameter < minPad) diameter = minPad;
            int radius = diameter / 2;
            // Equal corner radii of half the size make the rounded rectangle a circle.
            ShapeDrawable circleDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
            circleDrawable.getPaint().setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            iconView.setBackground(circleDrawable);

            RelativeLayout rLayout = new RelativeLayout(getContext());
            rLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, radius + width + (mControlsMargin * 2)));

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(diameter, diameter);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iconView.setLayoutParams(iconParams);

            rLayout.addView(imageOrVideoView);
            rLayout.addView(iconView);

            imageOrVideoView = rLayout;
        }

        return imageOrVideoView;
    }

    /**
     * Reuses createGeneralButton with the tag "__". A non-empty tag keeps the row clickable (see
     * the tag check near the end of createGeneralButton). The URL then opens either through an
     * ACTION_VIEW intent or in the in-app web view.
     */
    View createLinkButton(String icon, String text, int textColor, int iconColor, HorizontalAlignment align, String style, String link, boolean highMargin, final boolean shouldUseExternalBrowser) {
        // A text color of 0 falls back to the body text color.
        View view = createGeneralButton(icon, null, text, align, "__", iconColor, textColor == 0 ? StyleGuide.COLOR.TEXT_BODY : textColor, style, false, highMargin, false, false, false, null, false, new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (shouldUseExternalBrowser) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        getContext().startActivity(browserIntent);
                    }
                    else {
                        // The in-app path casts the context to AppCompatActivity, so this view
                        // must be hosted by one.
                        WebViewController.showUrl((AppCompatActivity) getContext(), link);
                    }
                }
                catch (Exception e) {
                    // Failures such as no app able to handle the intent are logged instead of
                    // thrown.
                    Log.d("omer", e.toString());
                }
            }
        });

        return view;
    }

    View createCardsView(JSONArray cardArray) {
        // Card actions reach the shared tag listener through a throwaway View that carries the
        // tag. The caller therefore receives card actions as plain tag strings, like any other
        // click.
        mCardsView = new CardsPagerView(getContext(), cardArray, new Card.OnCardActionListener() {
            @Override
            public void onAction(String tag, String value) {
                if (mOnClickListener != null) {
                    View fakeView = new View(getContext());
                    fakeView.setTag(tag);
                    mOnClickListener.onClick(fakeView);
                }
            }
        });

        mCardsView.setElevation(-100);

        return mCardsView;
    }

    /**
     * Enables the tracked button only when every registered editor has text. With no editors the
     * button stays enabled. With two editors and one empty, it is drawn at 50% alpha and ignores
     * clicks.
     */
    void enableDisableButton() {
        if (mButtonToEnableDisable == null) return;

        boolean enabled = true;

        if (mTextEditors != null)
            for (EditText e : mTextEditors) {
                if (e.getText().length() == 0)
                    enabled = false;
            }

        mButtonToEnableDisable.setAlpha(enabled ? 1.0f : 0.5f);
        mButtonToEnableDisable.setClickable(enabled);
    }

    /**
     * Builds a centered button inside a padded row. fullWidth stretches it with the gradient
     * background and 5 dp corners. The tag goes to the shared listener on click.
     */
    View createActionBtn(String text, String buttonTextColor, String tag, boolean needsTextInBothEditors, boolean fullWidth, int color, String icon, String iconColor, OnClickListener listener, boolean enabled) {
        String finalText = StringsLocalizer.Localize(text);

        LinearLayout wrapperLayout = new LinearLayout(getContext());
        wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
        wrapperLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        wrapperLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // fullWidth replaces the side padding set just above with 6 dp on the sides and the
        // bottom.
        if (fullWidth) wrapperLayout.setPadding((int) (6 * mScreenDensity), 0, (int) (6 * mScreenDensity), (int) (6 * mScreenDensity));

        DordanorButton btn = new DordanorButton(getContext());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        btn.setAllCaps(false);
        btn.setColor(stringToColor(buttonTextColor));

        btn.setText(StyleGuide.formatString(getContext(), finalText, stringToColor(buttonTextColor)));
        btn.setLayoutParams(lParams);
        btn.setClickable(true);
        btn.setOnClickListener(listener);
        btn.setTag(tag);

        btn.setMinimumWidth((int) (180 * mScreenDensity));

        if (icon != null) {
            // The icon sits to the left of the text, and the two spaces added to the text put a
            // gap between them.
            btn.setCompoundDrawablesWithIntrinsicBounds(iconWithColor(icon, iconColor), null, null, null);
            btn.setText("  " + btn.getText());
        }

        GradientDrawable mDefaultBG = null;

        if (fullWidth) {
            GradientDrawable drawable = (GradientDrawable) getContext().getDrawable(R.drawable.gradient_btn_bg);
            // mutate gives this button its own copy of the drawable, so the corner radius change
            // does not alter other users of the same resource.
            mDefaultBG = (GradientDrawable) drawable.mutate();
            mDefaultBG.setCornerRadius(5 * mScreenDensity);

            btn.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                    mDefaultBG,
                    null));
        }

        // Tracks this button and sets its state now. Editors added after it update it through
        // their text watchers, which call enableDisableButton.
        if (needsTextInBothEditors) {
            mButtonToEnableDisable = btn;
            enableDisableButton();
        }

        // "Disabled" is applied after the editor check, so it overrides the initial state computed
        // above.
        if (enabled == false) {
            btn.setAlpha(0.5f);
            btn.setClickable(false);
        }

        btn.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));

        btn.setClipToOutline(false);
        // Removing the state list animator keeps the elevation fixed instead of letting the
        // default button animation change it on press.
        btn.setStateListAnimator(null);
        wrapperLayout.setClipChildren(false);
        wrapperLayout.setClipToOutline(false);
        wrapperLayout.setClipToPadding(false);
        wrapperLayout.addView(btn);

        return wrapperLayout;
    }

    /**
     * Works by making every registered editor non-focusable in touch and non-touch modes. A
     * focused editor loses focus that way.
     */
    @Override
    public void clearFocus() {
        if (mTextEditors != null)
            for (EditText et : mTextEditors) {
                et.setFocusable(false);
                et.setFocusableInTouchMode(false);
            }
    }

    /**
     * Hides the keyboard and sets mHiding. From then on afterKeyboardHide returns immediately, and
     * nothing shown here clears the flag.
     */
    public void setHiding() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        clearFocus();

        mHiding = true;
    }

    /**
     * Returns the editors to their resting state after the keyboard closes: focused view cleared,
     * editors made non-focusable, and the tracked button re-evaluated.
     */
    void afterKeyboardHide() {
        if (mHiding) return;

        mFocusedView = null;
        animateYTo(0);

        if (mTextEditors != null)
            for (EditText et : mTextEditors) {
                et.setFocusable(false);
                et.setFocusableInTouchMode(false);
            }

        mTableView.clearFocus();

        // With two or more editors, touch focus is restored after 100 ms. A single editor stays
        // non-focusable until its click listener enables it again.
        if (mTextEditors != null && mTextEditors.size() > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (EditText et : mTextEditors)
                        et.setFocusableInTouchMode(true);
                }
            }, 100);
        }

        enableDisableButton();
    }

    /**
     * Uses a default corner value of 32 for the editor's border drawable.
     */
    EditText createEditText(String placehold, String value, String tag, final boolean editable) {
        return createEditText(placehold, value, tag, editable, 32);
    }

    /**
     * Builds a single-line editor that starts non-focusable. Editable ones are registered in
     * mTextEditors and get focus and the keyboard only on click. Non-editable ones hide the cursor
     * and are not registered, so they do not take part in the button check or the focus reset.
     */
    EditText createEditText(String placehold, String value, String tag, final boolean editable, int radius) {
        // A null placeholder is passed on as null instead of being localized.
        placehold = placehold != null ? StringsLocalizer.localize(placehold) : placehold;

        final EditTextBackEvent editText = new EditTextBackEvent(getContext());
        editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, radius));
        editText.setHint(StyleGuide.formatString(getContext(), placehold, "", StyleGuide.COLOR.TEXT_SECONDARY));
        editText.setSingleLine();
        editText.setPadding((int) (10 * mScreenDensity), 0, 0, 0);

        editText.setText(StyleGuide.formatString(getContext(), value, "", StyleGuide.COLOR.TEXT_ACCENT));
        editText.setClickable(editable);
        editText.setTag(tag);
        // The base input type only turns off suggestions. Callers such as the phone, e-mail and
        // OTP builders set their own type afterwards.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f * StyleGuide.TEXT_SCALE);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);

        if (editable == false) editText.setCursorVisible(false);
        else {
            if (mTextEditors == null)
                mTextEditors = new ArrayList<EditText>();

            mTextEditors.add(editText);

            // On tap: clear mBlockAnim, allow touch focus, take focus, then ask for the keyboard.
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBlockAnim = false;
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-checks whether the tracked action button should be enabled.
                enableDisableButton();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key resets the focus state. Returning false lets the default IME
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    afterKeyboardHide();
                }

                enableDisableButton();

                return false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // is the field in focus?
                if (!hasFocus) {
                    mFocusedView = null;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFocusedView != null) // someone is focused!
                                return;

                            //unfocus everyone!

                            animateYTo(0);
                        }
                    }, 100);

                    return;
                }

                // Records the focused editor, then measures its position through
                // makeSureEditTextIsVisible.
                mFocusedView = view;
                ((EditTextBackEvent) view).makeSureEditTextIsVisible();
            }
        });

        return editText;
    }

    /**
     * Wraps a 50 dp editor in a padded horizontal row. Certain tag values switch on password
     * masking, e-mail or coupon keyboards.
     */
    View createTextField(String placehold, String text, String tag, boolean editable, HorizontalAlignment align, String imeOption) {
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));

        EditText editText = createEditText(placehold, text, tag, editable);
        editText.setLayoutParams(lp);
        editText.setPadding((int) (10 * mScreenDensity), 0, (int) (10 * mScreenDensity), 0);

        // The option name is upper-cased and read by reflection as a static int field of
        // EditorInfo, so "ime_action_done" gives IME_ACTION_DONE. Unknown names are ignored.
        if (imeOption != null) {
            try {
                editText.setImeOptions(EditorInfo.class.getField(imeOption.toUpperCase()).getInt(null));
            }
            catch (Exception e) {
            }
        }

        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
            editText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }

        // Matched case-insensitively: "PASSWORD" masks the text, "MAIL" asks for an e-mail
        // keyboard, and "COUPON" forces ASCII with capital letters.
        if (tag != null) {
            if (tag.equalsIgnoreCase("PASSWORD"))
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

            if (tag.equalsIgnoreCase("MAIL"))
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            if (tag.equalsIgnoreCase("COUPON")) {
                editText.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_URI);
            }
        }

        l.addView(editText);
        return l;
    }

    /**
     * Builds a rounded row with a country-code label that opens the picker, a weighted phone
     * editor, and an optional submit icon. Done and the icon both hide the keyboard and send the
     * click to the listener.
     */
    View createPhoneNumberField(String placehold, String text, final String icon, final String tag, final OnClickListener listener) {
        final float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        Paint clipPaint = new Paint();
        clipPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStrokeWidth((1 * mScreenDensity));
        final Path clipPath = new Path();

        // The overridden draw clips the children to a rounded rectangle inset by the side margin,
        // then strokes the same outline on top.
        final LinearLayout l = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                canvas.restore();

                // The outline is stroked after restore, so the clip does not cut off half of the
                // line.
                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, clipPaint);
            }
        };
        l.setBackgroundColor(Color.TRANSPARENT);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        // Width 0 with weight 1 gives the editor all the space the label and icon do not use.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (50 * mScreenDensity));
        lp.weight = 1;

        final EditText editText = createEditText(placehold, text, tag, true, 0);
        editText.setLayoutParams(lp);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding((int) (10 * mScreenDensity), 0, (int) (10 * mScreenDensity), 0);
        editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 14));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The listener receives the editor as the clicked view, so the editor's tag is
                // what reaches the caller.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);

                    return true;
                }

                return false;
            }
        });

        LinearLayout.LayoutParams countryCodeLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        countryCodeLabelParams.weight = 0;

        final Label countryCodeLabel = new Label(getContext());
        countryCodeLabel.setLayoutParams(countryCodeLabelParams);
        countryCodeLabel.setGravity(Gravity.CENTER);
        countryCodeLabel.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        countryCodeLabel.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 27));
        // Shows "+1 " until the picker updates the label.
        countryCodeLabel.setText(StyleGuide.formatString(getContext(), "+1 "));
        countryCodeLabel.setClickable(true);
        countryCodeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // The picker is shown through the support fragment manager, so the context must be
                // a FragmentActivity.
                mCountryCodePicker.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "COUNTRY");
            }
        });

        if (mCountryCodePicker == null)
            mCountryCodePicker = new CountryCodePickerController();

        mCountryCodePicker.setCountryCodeLabel((Activity) getContext(), countryCodeLabel);

        // The initial text must be non-null, and createItem passes "" when none is given. If the
        // picker recognizes a code of length 3, the first three characters are dropped from the
        // displayed number.
        if (text.length() > 1) {
            String code = mCountryCodePicker.findCountryCodeOfNumber(text);

            if (code != null) {
                String fixedText = text.substring(code.length());
                editText.setText(StyleGuide.formatString(getContext(), fixedText, "", StyleGuide.COLOR.TEXT_ACCENT));
            }
        }

        l.addView(countryCodeLabel);
        l.addView(editText);

        if (icon != null) {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) (50 * mScreenDensity), ViewGroup.LayoutParams.MATCH_PARENT);
            lp2.gravity = Gravity.END;
            lp2.weight = 0;

            ImageView iconView = new ImageView(getContext());
            // A tint of -1 is opaque white as an ARGB int, drawn over the primary-colored
            // background.
            iconView.setImageDrawable(getTintedDrawable(icon, -1));
            iconView.setTag(tag);
            iconView.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setLayoutParams(lp2);
            iconView.setClickable(true);
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(view);
                }
            });

            l.addView(iconView);
        }

        return l;
    }


    /**
     * Builds a full-height icon aligned to the editor's bottom edge. The editor must already have
     * an id. A right icon is 50 dp, white on the primary color, and forwards clicks. A left icon
     * is 60 dp, title-colored on a bordered white background.
     */
    ImageView createIconForTextField(final EditText editText, final String icon, String tag, boolean leftSide, final OnClickListener listener) {
        Drawable iconDrawable = getTintedDrawable(icon, leftSide ? StyleGuide.COLOR.TITLE : Color.WHITE);
        int width = (int) (leftSide ? 60 * mScreenDensity : 50 * mScreenDensity);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.addRule(leftSide ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rp.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());

        ImageView iconView = new ImageView(getContext());
        iconView.setImageDrawable(iconDrawable);
        iconView.setTag(tag);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setLayoutParams(rp);
        iconView.setBackgroundColor(leftSide ? Color.WHITE : StyleGuide.COLOR.PRIMARY);

        // The left icon's bordered background replaces the plain color set just above.
        if (leftSide)
            iconView.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 11));

        if (listener != null) {
            iconView.setClickable(true);
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the keyboard before forwarding the click, so the listener runs with
                    // the keyboard closed.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    listener.onClick(view);
                }
            });
        }

        return iconView;
    }

    /**
     * Builds a six-slot one-time-code field. It shows "******", fills the slots from the left as
     * digits are typed, and removes the last digit on delete. The required icon and Done both
     * submit through the listener.
     */
    View createOTPField(String placeholder, String text, String icon, String tag, final OnClickListener listener) {
        final float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        Paint clipPaint = new Paint();
        clipPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStrokeWidth((1 * mScreenDensity));
        final Path clipPath = new Path();

        final RelativeLayout l = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                canvas.restore();

                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, clipPaint);
            }
        };
        l.setBackgroundColor(Color.TRANSPARENT);
        l.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));
        // Leaves 50 dp on the right for the submit icon.
        if (icon != null) lp.setMargins(0, 0, (int) (50 * mScreenDensity), 0);

        final EditText editText = createEditText(placeholder, text, tag, true, 0);
        ((EditTextBackEvent) editText).setOTPMode();
        editText.setId(View.generateViewId());
        editText.setLayoutParams(lp);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setTextSize(30);
        editText.setText("******");
        editText.setCursorVisible(false);
        editText.setGravity(Gravity.CENTER);

        editText.addTextChangedListener(new TextWatcher() {
            // mIgnoreTextChanges stops the setText call inside onTextChanged from running this
            // logic again. mOTPText holds the last normalized six-character value.
            boolean mIgnoreTextChanges;
            CharSequence mOTPText = editText.getText();

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mIgnoreTextChanges) return;

                mIgnoreTextChanges = true;
                StringBuilder sb;

                // Seven or more characters means a digit was appended. The stars are stripped and
                // the rest is kept: "******4" becomes "4", then "4*****". An eighth character is
                // cut by the substring below: "1234567" keeps "123456".
                if (editText.getText().length() >= 7) {
                    sb = new StringBuilder(s.toString().replaceAll("[*]", ""));
                }
                else {
                    // Fewer characters means a deletion. The last stored digit is removed:
                    // "45****" with a backspace becomes "4", then "4*****".
                    sb = new StringBuilder(mOTPText.toString().replaceAll("[*]", ""));
                    if (sb.length() >= 1) sb.deleteCharAt(sb.length() - 1);
                }

                while (sb.length() < 6) {
                    sb.append('*');
                }

                mOTPText = sb.substring(0, 6);

                // Writes the normalized value back. The flag above makes the resulting callback
                // return early.
                editText.setText(mOTPText);
                mIgnoreTextChanges = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);

                    return true;
                }

                return false;
            }
        });

        // The icon is added before the editor, so the editor is drawn on top of it.
        l.addView(createIconForTextField(editText, icon, tag, false, listener));
        l.addView(editText);

        return l;
    }

    /**
     * Builds a rounded e-mail row with an optional right submit icon with a ripple and an optional
     * left icon. The editor's margins leave room for them.
     */
    View createEmailField(String placeholder, String text, String icon, String leftIcon, String tag, HorizontalAlignment align, final OnClickListener listener) {
        final float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        Paint clipPaint = new Paint();
        clipPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStrokeWidth((1 * mScreenDensity));
        final Path clipPath = new Path();

        final RelativeLayout l = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                canvas.restore();

                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), radius, radius, clipPaint);
            }
        };
        l.setBackgroundColor(Color.TRANSPARENT);
        l.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));
        // Margins are applied only when a right icon exists. The 60 dp left margin is added only
        // when there is also a left icon.
        if (icon != null) lp.setMargins(leftIcon != null ? (int) (60 * mScreenDensity) : 0, 0, (int) (50 * mScreenDensity), 0);

        final EditText editText = createEditText(placeholder, text, tag, true, 0);
        editText.setId(View.generateViewId());
        editText.setLayoutParams(lp);
        editText.setPadding((int) (10 * mScreenDensity), 0, (int) (10 * mScreenDensity), 0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
        }

        // The Done action is set only when the right icon exists. The editor action listener below
        // submits through the listener on Done.
        if (icon != null)
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);

                    return true;
                }

                return false;
            }
        });

        if (icon != null) {
            View iconView = createIconForTextField(editText, icon, tag, false, listener);
            iconView.setBackground(UIUtils.createRippleBackground(iconView.getBackground()));
            l.addView(iconView);
        }

        if (leftIcon != null) {
            // With a left icon, the editor's border drawable is rebuilt with a different corner
            // value.
            editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 4));
            l.addView(createIconForTextField(editText, leftIcon, tag, true, null));
        }

        // Added last, so the editor is drawn above both icons.
        l.addView(editText);

        return l;
    }

    /**
     * Returns the table's height from the last measure pass, so it is 0 before the first layout.
     */
    public int getTableHeight() {
        return mTableView.getMeasuredHeight();
    }

    /**
     * ".png" names are loaded as drawable resources of this package, without a tint or bounds.
     * Other names come from IconFactory, tinted when the color is non-zero and given their
     * intrinsic bounds, which the image spans need in order to size and draw them.
     */
    Drawable getTintedDrawable(String name, int color) {
        if (name.endsWith(".png")) {
            String resId = name.replace(".png", "");
            int id = getContext().getResources().getIdentifier(resId, "drawable", getContext().getPackageName());
            return getContext().getDrawable(id);
        }
        else {
            Drawable iconDrawable = IconFactory.getIconDrawable(name);
            if (color != 0) iconDrawable.setTint(color);

            int h = iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), h);

            return iconDrawable;
        }
    }

    /**
     * Builds an icon column 50 dp wide next to a text button. Text before the first "<br>" becomes
     * a heading: "Title<br>Body" becomes "<h3>Title</h3>Body". Right-to-left layouts reverse the
     * order and let the text take the extra width.
     */
    View createBullet(String icon, String text, int color, String tag, OnClickListener listener) {
        try {
            // A color of 0 tints the icon with the primary color, while the text gets 0 passed to
            // the formatter.
            Drawable iconDrawable = getTintedDrawable(icon, color == 0 ? StyleGuide.COLOR.PRIMARY : color);

            text = StringsLocalizer.Localize(text);

            if (text.contains("<br>")) text = "<h3>" + text.replaceFirst("<br>", "</h3>");

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLp.gravity = Gravity.TOP | Gravity.START;

            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int) (50 * mScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
            iconLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(iconDrawable);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setLayoutParams(iconLp);

            Button textView = new Button(getContext());
            textView.setLinkTextColor(StyleGuide.COLOR.TEXT_BODY);

            textView.setAllCaps(false);
            textView.setPadding(mControlsMargin, 0, mControlsMargin * 2, 0);
            textView.setBackgroundColor(0);
            textView.setText(StyleGuide.formatString(getContext(), text, "", color));
            textView.setLayoutParams(textLp);
            textView.setGravity(Gravity.TOP | Gravity.START);

            if (StyleGuide.isRTLLanguage()) {
                iconLp.gravity = Gravity.START;
                textLp.weight = 1;

                layout.addView(textView);
                layout.addView(iconView);

                textView.setPadding(mControlsMargin * 2, 0, mControlsMargin, 0);
            }
            else {
                layout.addView(iconView);
                layout.addView(textView);
            }

            // Only a tagged bullet text is clickable and sends its tag to the listener.
            if (tag != null) {
                textView.setClickable(true);
                textView.setOnClickListener(listener);
                textView.setTag(tag);
            }

            return layout;
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
        }

        return null;
    }

    /**
     * Builds a horizontal (or, with "Vertical", a vertical) group of cells from "Buttons" inside a
     * shared rounded clip and border. Each cell is a text field, an icon or a text button. Each
     * cell gets a corner value for its border drawable that depends on its position and the
     * vertical and partial flags.
     */
    View createButtonsTable(JSONObject item, OnClickListener listener) throws Exception {
        JSONArray buttons = item.getJSONArray("Buttons");
        int borderColor = item.isNull("BorderColor") ? 0 : StyleGuide.stringToColor(item.getString("BorderColor"), 0);
        boolean withSpaces = item.isNull("WithSpaces") ? false : stringToBoolean(item.getString("WithSpaces"));
        boolean wideMargins = item.isNull("WideMargins") ? false : stringToBoolean(item.getString("WideMargins"));
        boolean noSideMargins = item.isNull("NoSideMargins") ? false : stringToBoolean(item.getString("NoSideMargins"));
        boolean vertical = item.isNull("Vertical") ? false : stringToBoolean(item.getString("Vertical"));
        // Only the presence of "IconOnTop" matters. The value is not read.
        boolean iconOnTop = !item.isNull("IconOnTop");
        boolean borderPartialColor = item.isNull("BorderPartial") ? false : stringToBoolean(item.getString("BorderPartial"));

        // The margin is 15 dp, doubled by "WideMargins". "NoSideMargins" sets it to 0 and wins
        // when both are given.
        int margin = mControlsMargin;
        if (wideMargins) margin *= 2;
        if (noSideMargins) margin = 0;

        final float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        Paint clipPaint = new Paint();
        // In partial mode the outer border is transparent. A borderColor of 0 also draws no
        // visible outer line.
        clipPaint.setColor(borderPartialColor ? Color.TRANSPARENT : borderColor);
        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStrokeWidth((1 * mScreenDensity));
        final Path clipPath = new Path();

        final int margins = margin;
        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(margins, 0, canvas.getWidth() - margins, canvas.getHeight(), radius, radius, Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                canvas.restore();

                canvas.drawRoundRect(margins, 0, canvas.getWidth() - margins, canvas.getHeight(), radius, radius, clipPaint);
            }
        };

        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setPadding(margin, 0, margin, 0);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Horizontal cells have width 0 and equal weight, so they share the width evenly. Vertical
        // cells are full width and wrap their content height.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLp.gravity = Gravity.CENTER;
        buttonLp.weight = 33;

        if (vertical) {
            buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.gravity = Gravity.CENTER;
            buttonLp.weight = 33;
        }

        for (int e = 0; e < buttons.length(); e++) {
            // The first cell, or a lone cell, gets one corner value. Later cells get another,
            // which depends on orientation. Partial mode chooses its own pair of values.
            int corners = buttons.length() > 1 && e > 0 ? (vertical ? 13 : 14) : 15;

            if (borderPartialColor) {
                if (buttons.length() > 1 && e > 0)
                    corners = vertical ? 2 : 1;
                else
                    corners = 0;
            }

            try {
                JSONObject o = buttons.getJSONObject(e);
                String type = o.getString("Type");
                int btnBgColor, btnColor, iconColor;

                // Text-field cells are 50 dp tall and take an equal share of the row. They skip
                // the background, tag and listener setup below.
                if (type.equalsIgnoreCase("TextField")) {
                    String text = o.isNull("Text") ? "" : o.getString("Text");
                    boolean editable = o.isNull("Editable") ? true : stringToBoolean(o.getString("Editable"));
                    String placeholder = o.getString("Placeholder");
                    String tag2 = o.getString("Tag");

                    EditText editText = createEditText(placeholder, text, tag2, editable, corners);
                    editText.setGravity(Gravity.CENTER);

                    HorizontalAlignment nAlign = o.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(o.getString("Align"));
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (50 * mScreenDensity));
                    lp.gravity = Gravity.CENTER;
                    lp.weight = 33;

                    if (nAlign == HorizontalAlignment.ALIGN_TO_LEFT) {
                        editText.setPadding(mTextMargin, 0, mTextMargin, 0);
                        // Left-aligned cells use the side that text starts from, which is right
                        // for right-to-left languages.
                        editText.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                        editText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    }

                    editText.setLayoutParams(lp);
                    layout.addView(editText);
                    continue;
                }

                String tag = o.isNull("Tag") ? "" : o.getString("Tag");

                if (o.isNull("BgColor")) btnBgColor = 0;
                else btnBgColor = stringToColor(o.getString("BgColor"));

                if (o.isNull("Color")) btnColor = 0;
                else btnColor = stringToColor(o.getString("Color"));

                // The icon color falls back to the text color.
                if (o.isNull("IconColor")) iconColor = btnColor;
                else iconColor = stringToColor(o.getString("IconColor"));

                boolean highMargins = o.isNull("ExtraHigh") ? false : stringToBoolean(o.getString("ExtraHigh"));

                boolean iconButton = type.equalsIgnoreCase("Icon");

                View btn;

                if (iconButton) {
                    ImageView iconView = new ImageView(getContext());

                    iconView.setScaleType(ImageView.ScaleType.CENTER);
                    if (!o.isNull("Icon")) iconView.setImageDrawable(getTintedDrawable(o.getString("Icon"), iconColor));

                    // Icon cells get wide padding when they have text, and tight padding
                    // otherwise. "ExtraHigh" adds a margin above and below.
                    int defaultX = !o.isNull("Text") ? mControlsMargin * 2 : mControlsMargin / 4;
                    int defY = mControlsMargin / 4 + (highMargins ? mControlsMargin : 0);

                    iconView.setPadding(defaultX, defY, defaultX, defY);
                    btn = iconView;
                }
                else {
                    Button theBtn = new Button(getContext());

                    if (!o.isNull("Icon")) {
                        Drawable iconDrawable = getTintedDrawable(o.getString("Icon"), iconColor);

                        // The icon goes on the text's start side: left, or right for right-to-left
                        // languages. Without text it moves above. In vertical groups the side
                        // padding is halved and a 15 dp gap is added.
                        if (iconOnTop == false) {
                            theBtn.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

                            if (StyleGuide.isRTLLanguage())
                                theBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);

                            int defaultX = !o.isNull("Text") ? mControlsMargin * 2 : mControlsMargin / 4;
                            int defY = highMargins ? mControlsMargin : 0;

                            if (vertical) {
                                defaultX /= 2;
                                theBtn.setCompoundDrawablePadding((int) (15 * mScreenDensity));
                            }

                            theBtn.setPadding(defaultX, defY, defaultX, defY);

                            if (o.isNull("Text"))
                                theBtn.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
                        }
                        else {
                            // An icon above the text gets 32 dp of padding above and below and a
                            // 10 dp gap to the text.
                            int iconPadding = (int) (32 * mScreenDensity);
                            theBtn.setCompoundDrawablePadding((int) (10 * mScreenDensity));
                            theBtn.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
                            theBtn.setPadding((int) (10 * mScreenDensity), iconPadding, (int) (10 * mScreenDensity), iconPadding);
                        }
                    }

                    theBtn.setAllCaps(false);

                    if (!o.isNull("Text"))
                        theBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(o.getString("Text")), "", btnColor));

                    int gravity = (StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);

                    theBtn.setGravity(vertical ? (gravity | Gravity.CENTER_VERTICAL) : (Gravity.CENTER));

                    btn = theBtn;
                }

                // A non-zero border color gives each cell a bordered background with a ripple.
                // Partial mode insets it by 5 dp at the top and bottom. "Badge" is added to that
                // drawable.
                if (borderColor != 0) {
                    BorderDrawable bg = BorderDrawable.create(getContext(), btnBgColor, borderColor, corners);

                    if (borderPartialColor) bg.inset(0, (int) (5 * mScreenDensity), 0, (int) (5 * mScreenDensity));

                    String badgeName = o.isNull("Badge") ? null : o.getString("Badge");

                    if (badgeName != null) {
                        Drawable badge = getTintedDrawable(badgeName, 0);
                        bg.addBadge(badge);
                    }

                    btn.setBackground(UIUtils.createRippleBackground(bg));
                }
                else {
                    btn.setBackground(UIUtils.createRippleColorBackground(btnBgColor));
                }

                btn.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                btn.setLayoutParams(buttonLp);
                btn.setTag(tag);
                btn.setClickable(true);

                // A "Link" opens the URL through an ACTION_VIEW intent instead of calling the
                // shared tag listener.
                if (!o.isNull("Link")) {
                    final String _url = o.getString("Link");

                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                                getContext().startActivity(browserIntent);
                            }
                            catch (Exception e) {
                                Log.d("omer", e.toString());
                            }
                        }
                    });
                }
                else
                    btn.setOnClickListener(listener);

                layout.addView(btn);

                // With spaces, the cell's background is replaced by a fill with 2 dp corners,
                // dropping the ripple or border set above. A transparent spacer half a margin wide
                // goes between cells, but not after the last one.
                if (withSpaces) {
                    float rad = mScreenDensity * 2f;

                    float[] radii = new float[]{rad, rad, rad, rad, rad, rad, rad, rad};
                    RoundRectShape rr = new RoundRectShape(radii, null, null);
                    ShapeDrawable bg = new ShapeDrawable(rr);
                    bg.getPaint().setColor(btnBgColor);

                    btn.setBackground(bg);

                    int total = buttons.length();

                    if (e < total - 1) {
                        int spWidth = mControlsMargin / 2;
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(spWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        lp2.gravity = Gravity.CENTER;
                        lp2.weight = 1;

                        View space = new View(getContext());
                        space.setBackgroundColor(Color.TRANSPARENT);
                        space.setLayoutParams(lp2);
                        layout.addView(space);
                    }
                }
            }
            catch (Exception ex) {
                continue;
            }
        }

        return layout;
    }

    /**
     * Builds a card: the page background is filled first, then a rounded rectangle in "BgColor"
     * (white by default) with an optional shadow. Children drawn by super.draw are clipped to the
     * card. Items come from createItem with white as their bgForPadding.
     */
    View createFrame(JSONObject item, OnClickListener listener) throws Exception {
        final int margin = mControlsMargin;
        final int topMargin = (int) (1 * mScreenDensity);
        final int bottomMargin = (int) (3 * mScreenDensity);
        final int color = item.isNull("BgColor") ? Color.WHITE : stringToColor(item.getString("BgColor"));

        final float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;

        final Paint bgPaint = new Paint();
        bgPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        bgPaint.setStyle(Paint.Style.FILL);

        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        boolean shadow = item.isNull("Shadow") ? true : stringToBoolean(item.getString("Shadow"));

        // The shadow is 1 dp of blur and 1 dp of downward offset in translucent black. It is on by
        // default, and "Shadow": "NO" turns it off.
        if (shadow)
            paint.setShadowLayer(1 * mScreenDensity, 0, 1 * mScreenDensity, 0x3F000000);

        final Path clipPath = new Path();

        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);

                canvas.drawRoundRect(margin, topMargin, canvas.getWidth() - margin, canvas.getHeight() - bottomMargin, radius, radius, paint);

                clipPath.reset();
                clipPath.addRoundRect(margin, topMargin, canvas.getWidth() - margin, canvas.getHeight() - bottomMargin, radius, radius, Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                canvas.restore();
            }
        };

        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding matches the card's inset, so the children sit inside the rounded rectangle.
        layout.setPadding(margin, topMargin, margin, bottomMargin);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONArray items = item.getJSONArray("Frame");
        for (int e = 0; e < items.length(); e++) {
            JSONObject newitem = items.getJSONObject(e);
            View created = createItem(newitem, Color.WHITE, listener);
            if (created != null)
                layout.addView(created);
        }

        // A software layer makes the shadow layer on the card's rounded rectangle render.
        layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        layout.setBackgroundColor(Color.WHITE);
        layout.setClipToOutline(true);
        layout.setClipChildren(true);

        return layout;
    }

    /**
     * Builds one row of equal-weight, non-interactive text cells. "ExtraSideMargins" adds 90 dp of
     * padding on each side.
     */
    View createTable(ArrayList<String> items, HorizontalAlignment align, boolean sideMargins) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLp.gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;

        if (sideMargins)
            layout.setPadding((int) (90f * mScreenDensity), 0, (int) (90f * mScreenDensity), 0);
        buttonLp.weight = 33;

        for (int e = 0; e < items.size(); e++) {
            String text = items.get(e);

            text = StringsLocalizer.Localize(text);
            Button textView = new Button(getContext());

            textView.setAllCaps(false);
            textView.setPadding(mControlsMargin, 0, mControlsMargin, mControlsMargin);
            textView.setBackgroundColor(0);
            textView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(text)));
            textView.setLayoutParams(buttonLp);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            if (align == HorizontalAlignment.ALIGN_TO_CENTER)
                textView.setGravity(Gravity.CENTER);
            else textView.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);

            layout.addView(textView);
        }

        return layout;
    }

    /**
     * Builds a row with an optional leading icon, a main label and an action label at the trailing
     * edge in bold primary color. Both labels send the same tag. A trailing period is dropped:
     * "Forgot password." becomes "Forgot password".
     */
    View createTwoComponentsButton(String icon, String text, int textColor, String tag, String style, String extra, boolean highMargins, boolean sideMargins, OnClickListener listener) {
        // The vertical padding is 10 dp with high margins and 1 dp otherwise.
        int extraSpace = highMargins ? 10 : 1;
        int height = (int) (mScreenDensity * extraSpace);

        int ms = mControlsMargin;
        if (sideMargins) ms *= 2;
        final int margin = ms;

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setPadding(margin, height, margin, height);

        if (icon != null) {
            try {
                Drawable iconDrawable = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);

                int w = iconDrawable.getMinimumWidth();
                w = Math.max(w, (int) (30 * mScreenDensity));

                // The icon column is the icon's width, at least 30 dp, plus a margin on each side.
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(w + mControlsMargin * 2, ViewGroup.LayoutParams.MATCH_PARENT);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(iconDrawable);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setLayoutParams(lp2);

                layout.addView(iconView);
            }
            catch (Exception e) {

            }
        }

        text = StringsLocalizer.Localize(text);
        String extraText = StringsLocalizer.Localize(extra);

        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams aLabelLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        aLabelLp.addRule(!StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);

        Button mainLabel = new Button(getContext());
        mainLabel.setAllCaps(false);
        mainLabel.setBackgroundColor(0);
        mainLabel.setPadding(StyleGuide.isRTLLanguage() ? mControlsMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : mControlsMargin, 0);
        mainLabel.setText(StyleGuide.formatString(getContext(), text, style, textColor));
        mainLabel.setLayoutParams(labelParams);
        mainLabel.setGravity(Gravity.CENTER_VERTICAL);

        if (StyleGuide.isRTLLanguage())
            mainLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        layout.addView(mainLabel);

        Button actionLabel = new Button(getContext());
        actionLabel.setAllCaps(false);
        actionLabel.setBackgroundColor(0);
        actionLabel.setPadding(0, 0, 0, 0);
        actionLabel.setText(StyleGuide.formatString(getContext(), extraText, "b", StyleGuide.COLOR.PRIMARY));
        actionLabel.setLayoutParams(aLabelLp);
        actionLabel.setGravity(Gravity.CENTER_VERTICAL | (StyleGuide.isRTLLanguage() ? Gravity.LEFT : Gravity.RIGHT));

        layout.addView(actionLabel);

        // The id is assigned before the rules below refer to it. The main label then fills the
        // space before the action label, on the side that depends on text direction.
        actionLabel.setId(View.generateViewId());

        labelParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, actionLabel.getId());
        aLabelLp.addRule(RelativeLayout.ALIGN_TOP, mainLabel.getId());
        aLabelLp.addRule(RelativeLayout.ALIGN_BOTTOM, mainLabel.getId());

        actionLabel.setTag(tag);
        actionLabel.setClickable(true);
        actionLabel.setOnClickListener(listener);

        mainLabel.setTag(tag);
        mainLabel.setClickable(true);
        mainLabel.setOnClickListener(listener);

        return layout;
    }

    /**
     * Clips a bitmap to a circle. An opaque circle with a radius of half the width is drawn, and
     * SRC_IN then keeps bitmap pixels only where that circle is. A square input gives a round
     * avatar, and taller inputs are cut by the width-based radius.
     */
    static Bitmap getclip(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(bitmap.getWidth() / 2,
                bitmap.getHeight() / 2,
                bitmap.getWidth() / 2,
                paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds a horizontal clickable row that carries the tag. The icon is placed beside, inline
     * with, above or to the right of the text. "WebImage" replaces a side icon with a downloaded
     * round bitmap. A badge wraps the row in a FrameLayout. Any exception returns null.
     */
    View createGeneralButton(String icon, final String webImage, String text, HorizontalAlignment align, String tag, int iconColor, int color, String style, boolean inverseColors, boolean highMargins, boolean sideMargins, boolean iconOnRight, boolean iconOnTop, String badge, boolean hasArrow, OnClickListener listener) {
        try {
            int aspace = 0;
            // "ExtraHigh" adds the small padding dimension above and below the row.
            if (highMargins) aspace = (int) getContext().getResources().getDimension(R.dimen.padding_small);

            LinearLayout layout = new LinearLayout(getContext());

            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackgroundColor(inverseColors ? StyleGuide.COLOR.PRIMARY : Color.TRANSPARENT);
            layout.setPadding(0, aspace, 0, aspace);
            layout.setHorizontalGravity(Gravity.RIGHT);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;

            text = StringsLocalizer.Localize(text);
            int defaultMargin = mControlsMargin;

            if (sideMargins) defaultMargin *= 2;

            Button textView = new Button(getContext());

            textView.setAllCaps(false);
            textView.setPadding(StyleGuide.isRTLLanguage() ? defaultMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : defaultMargin, 0);
            textView.setBackgroundColor(0);

            int theColor = inverseColors ? Color.WHITE : color;
            // Text containing "<a>" is formatted with color 0 instead of the button color.
            if (text.contains("<a>")) theColor = 0;

            textView.setText(StyleGuide.formatString(getContext(), text, style, theColor));
            textView.setLayoutParams(lp);
            textView.setGravity(align == HorizontalAlignment.ALIGN_TO_LEFT ? Gravity.CENTER_VERTICAL : Gravity.CENTER);

            if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage())
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            // A separate icon column is used only for a left-aligned button with its icon not on
            // top or right. Every other case adds the text alone here, and the later blocks place
            // the icon.
            if (icon == null || iconOnTop || iconOnRight || align == HorizontalAlignment.ALIGN_TO_CENTER) {
                int x = mControlsMargin;
                layout.setPadding(x, aspace, x, aspace);
                layout.addView(textView);
            }
            else {
                Drawable iconDrawable = getTintedDrawable(icon, inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                if (iconColor != 0)
                    iconDrawable.setTint(iconColor);

                // The icon column is at least 30 dp plus two margins. At density 2 with a 30 px
                // margin that is 60 + 60 = 120 px.
                int iconWidth = Math.max(iconDrawable.getMinimumWidth(), (int) (30 * mScreenDensity));
                int x = iconWidth + mControlsMargin * 2;

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(x, ViewGroup.LayoutParams.MATCH_PARENT);
                final ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(iconDrawable);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setLayoutParams(lp2);

                if (StyleGuide.isRTLLanguage()) {
                    lp.weight = 1;
                    layout.addView(textView);
                    layout.addView(iconView);
                }
                else {
                    layout.addView(iconView);
                    layout.addView(textView);
                }

                final Handler mainThreadHandler = new Handler();

                // The web image is downloaded only in this branch, so it needs an "Icon" and left
                // alignment. The downloaded bitmap is scaled to a square of iconWidth and clipped
                // to a circle.
                if (webImage != null && webImage.length() > 0) {
                    Thread vvv = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(webImage);
                                Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
                                final Bitmap clippedBmp = getclip(Bitmap.createScaledBitmap(bmp, iconWidth, iconWidth, true));

                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iconView.setImageBitmap(clippedBmp);
                                    }
                                });
                            }
                            catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });

                    vvv.start();
                }
            }

            // A centered button puts the icon inline before the text through an ImageSpan, and
            // tightens the row's vertical padding to 5 dp.
            if (icon != null && !iconOnTop && !iconOnRight && align == HorizontalAlignment.ALIGN_TO_CENTER) {
                layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                Drawable iconDrawable = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);
                SpannableString spannableString = new SpannableString("abc" + "  ");
                ImageSpan span = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                textView.setText(TextUtils.concat(spannableString, StyleGuide.formatString(getContext(), text, style, inverseColors ? Color.WHITE : color)));

                layout.setPadding(mControlsMargin, (int) (5 * mScreenDensity), mControlsMargin, (int) (5 * mScreenDensity));
            }

            // The text view does not take clicks, so taps reach the row, which carries the tag and
            // listener.
            textView.setClickable(false);

            layout.setTag(tag);
            layout.setClickable(true);
            layout.setOnClickListener(listener);

            // The ripple wraps the row's current background. The light color only acts as the
            // ripple's mask.
            RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                    layout.getBackground(),
                    new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT));
            layout.setBackground(drawable);

            // Icons on top or on the right are attached to the text view as compound drawables,
            // with the text's padding removed.
            if (iconOnTop || iconOnRight) {
                Drawable iconDrawable = getTintedDrawable(icon, inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                if (iconColor != 0)
                    iconDrawable.setTint(iconColor);

                textView.setPadding(0, 0, 0, 0);

                if (iconOnRight) {
                    textView.setCompoundDrawablePadding(mControlsMargin);
                    if (StyleGuide.isRTLLanguage()) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    }
                    else textView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                }
                else {
                    textView.setGravity(Gravity.CENTER);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
                    textView.setCompoundDrawablePadding((int) (mScreenDensity * 8));
                }
            }

            // The arrow call sets all four compound slots, so an icon placed by the block above is
            // replaced.
            if (hasArrow) {
                textView.setCompoundDrawablePadding(0);
                if (icon == null)
                    textView.setPadding(0, 0, 0, 0);

                if (StyleGuide.isRTLLanguage())
                    textView.setCompoundDrawablesWithIntrinsicBounds(getTintedDrawable("action/arrow_left", inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null, null, null);
                else
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable("action/arrow_right", inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null);
            }

            // A badge returns the wrapper early, so the empty-tag check and the elevation below
            // are not applied on this path.
            if (badge != null) {
                FrameLayout wrapper = new FrameLayout(getContext());

                ImageView img = new ImageView(getContext());
                Drawable i = getTintedDrawable(badge, 0);
                img.setImageDrawable(i);
                img.setPadding(0, (int) (-2 * mScreenDensity), (int) (-2 * mScreenDensity), 0);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));

                wrapper.addView(layout);
                wrapper.addView(img);

                if (StyleGuide.isRTLLanguage()) {
                    ((IconFactory.IconDrawable) i).setFlipHorz(true);
                    img.setPadding((int) (-2 * mScreenDensity), (int) (-2 * mScreenDensity), 0, 0);
                    img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
                }

                return wrapper;
            }

            // An empty tag makes the row non-clickable. The tag must be non-null, and createItem
            // passes "" when none is given.
            if (tag.length() == 0) layout.setClickable(false);
            layout.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));

            return layout;
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
            return null;
        }
    }

    /**
     * Builds a white tappable row with a leading icon, the text (or the placeholder when the text
     * is empty), an optional clear button, and a separator below. The text sends "Tag" and the
     * clear button sends "TagForClear" through the same listener.
     */
    View createStaticTextField(String icon, String placeHolder, String text, String tag, String clearTag, OnClickListener listener) {
        try {
            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setBackgroundColor(Color.WHITE);

            layout.setPadding(0, 0, 0, 0);

            Drawable iconDrawable = getTintedDrawable(icon, StyleGuide.COLOR.ELEMENT);

            int width = iconDrawable.getMinimumWidth();
            width = Math.max(width, (int) (40 * mScreenDensity));

            // The icon cell is square: the icon's width, at least 40 dp, plus a margin on each
            // side.
            int x = width + mControlsMargin * 2;
            int y = width + mControlsMargin * 2;

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(x, y);
            lp2.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            ImageView iconView = new ImageView(getContext());
            iconView.setPadding(0, 0, 0, 0);
            iconView.setImageDrawable(iconDrawable);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setLayoutParams(lp2);

            layout.addView(iconView);
            iconView.setId(View.generateViewId());

            placeHolder = StringsLocalizer.Localize(placeHolder);

            Button textView = new Button(getContext());

            textView.setAllCaps(false);
            textView.setPadding(StyleGuide.isRTLLanguage() ? mControlsMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : mControlsMargin, 0);
            textView.setBackgroundColor(0);
            textView.setGravity(Gravity.CENTER_VERTICAL | (StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            layout.addView(textView);
            textView.setTag(tag);
            textView.setClickable(true);
            textView.setOnClickListener(listener);

            RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, iconView.getId());
            tp.addRule(RelativeLayout.CENTER_VERTICAL);

            // With text, a clear button is added at the trailing edge. It becomes invisible when
            // there is no clear tag, but still takes its space, so the text's width stays the
            // same.
            if (text != null && text.length() != 0) {
                iconDrawable = getTintedDrawable("item/field/cancel", StyleGuide.COLOR.ELEMENT);

                width = iconDrawable.getMinimumWidth();
                width = Math.max(width, (int) (30 * mScreenDensity));

                x = width + mControlsMargin * 2;
                y = width + mControlsMargin * 2;

                lp2 = new RelativeLayout.LayoutParams(x, y);
                lp2.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                lp2.addRule(RelativeLayout.CENTER_VERTICAL);

                final ImageView clearButton = new ImageView(getContext());
                clearButton.setImageDrawable(iconDrawable);
                clearButton.setScaleType(ImageView.ScaleType.CENTER);
                clearButton.setLayoutParams(lp2);
                clearButton.setId(View.generateViewId());
                layout.addView(clearButton);

                clearButton.setClickable(true);
                clearButton.setTag(clearTag);
                clearButton.setOnClickListener(listener);

                tp.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, clearButton.getId());

                if (clearTag.equalsIgnoreCase("")) clearButton.setVisibility(INVISIBLE);

                textView.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
            }
            else {
                // Without text, the label stretches to the parent's trailing edge and shows the
                // placeholder in the element color.
                tp.addRule((StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT));
                textView.setText(StyleGuide.formatString(getContext(), placeHolder, "", StyleGuide.COLOR.ELEMENT));
            }

            textView.setLayoutParams(tp);

            LinearLayout subEditLayout = new LinearLayout(getContext());
            subEditLayout.setOrientation(LinearLayout.VERTICAL);

            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A 10 dp separator row with its line along the top sits under the field.
            SeperatorView seperatorView = new SeperatorView(getContext(), true, false, 0);
            seperatorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * 10)));

            subEditLayout.addView(layout);
            subEditLayout.addView(seperatorView);

            return subEditLayout;
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
            return null;
        }
    }

    public void addCustomView(View view, boolean padMargins, boolean padEnds, int height, boolean atBottom) {
        addCustomView(view, padMargins, padEnds, height, atBottom, false);
    }

    // scroll change listeners require API 23
    public void setOnScrollListener(View.OnScrollChangeListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mScrollView != null)
                mScrollView.setOnScrollChangeListener(listener);
        }
    }

    public int getViewScrollY() {
        if (mScrollView != null)
            return mScrollView.getScrollY();

        return 0;
    }

    public void setScrollViewHorzPadding(int padding) {
        mScrollViewHorzPadding = padding;

        if (mScrollView != null)
            mScrollView.setPadding(padding, mScrollView.getPaddingTop(), padding, mScrollView.getPaddingBottom());
    }

    /**
     * Inserts a caller-built view at a given height, at the end of the table or at its top. For
     * the top position, padEnds puts a margin-high spacer above it. This also turns on the scroll
     * compensation in onLayout.
     */
    public void addCustomView(View view, boolean padMargins, boolean padEnds, int height, boolean atBottom, boolean drawSeperator) {
        if (padMargins)
            view.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        mApplyStrangeScrollFix = true;

        if (atBottom)
            mTableView.addView(view);
        else {
            mTableView.addView(view, 0);

            if (padEnds) {
                View space = new View(getContext());
                space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mControlsMargin));
                // Inserted at index 0 after the view, so the spacer ends up above it.
                mTableView.addView(space, 0);
            }
        }

        // The separator is appended at the end of the table even when the view was inserted at the
        // top.
        if (drawSeperator) {
            SeperatorView seperatorView = new SeperatorView(getContext(), true, false, 0);
            seperatorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * 10)));
            mTableView.addView(seperatorView);
        }
    }

    /**
     * Adds a 56 dp bar at the top. An optional close button on the left sends "CLOSE" and an
     * optional checkmark on the right sends "SAVE", both through the listener. The title is
     * centered with 60 dp side padding when either button exists.
     */
    private void addTitleBar(String text, boolean color, boolean hasX, boolean hasCheckmark, boolean isLeft, OnClickListener listener) {
        try {
            FrameLayout frameLayout = new FrameLayout(getContext());

            int height = UIUtils.dpToPxi(56, getContext());

            mHasToolbar = true;

            // The primary color gives a white title and icons. The light variant uses the title
            // color and adds a bottom separator.
            mToolbarColor = color ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.BACKGROUND_LIGHT;

            frameLayout.setBackgroundColor(color ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.BACKGROUND_LIGHT);
            frameLayout.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR, getContext()));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            // Close
            if (hasX) {
                Drawable x = getTintedDrawable("item/controllers/close", color ? Color.WHITE : StyleGuide.COLOR.TITLE);
                int width = x.getMinimumWidth();
                width = Math.max(width, (int) (30 * mScreenDensity)) + mControlsMargin * 2;

                FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);

                ImageView img = new ImageView(getContext());
                img.setPadding(0, 0, 0, 0);
                img.setImageDrawable(x);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setLayoutParams(lpp);

                frameLayout.addView(img);

                img.setTag("CLOSE");
                img.setClickable(true);
                img.setOnClickListener(listener);
            }

            // Checkmark
            if (hasCheckmark) {
                Drawable x = getTintedDrawable("navigation/top_bar/done_stroke", color ? Color.WHITE : StyleGuide.COLOR.TITLE);
                int width = x.getMinimumWidth();
                width = Math.max(width, (int) (30 * mScreenDensity)) + mControlsMargin * 2;

                FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);

                ImageView img = new ImageView(getContext());
                img.setPadding(0, 0, 0, 0);
                img.setImageDrawable(x);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setLayoutParams(lpp);

                frameLayout.addView(img);

                img.setTag("SAVE");
                img.setClickable(true);
                img.setOnClickListener(listener);
            }

            text = StringsLocalizer.Localize(text);

            Button textView = new Button(getContext());

            textView.setAllCaps(false);
            textView.setPadding(0, 0, 0, 0);
            textView.setBackgroundColor(0);

            int x = (int) (5 * mScreenDensity);
            if (hasX || hasCheckmark) x = (int) (60 * mScreenDensity);

            textView.setPadding(x, 0, x, 0);
            textView.setSingleLine();

            SpannableString spannableString = new SpannableString(text);
            StyleGuide.Style.SCREEN_TITLE.apply(spannableString, color ? Color.WHITE : StyleGuide.COLOR.TITLE);
            textView.setText(spannableString);

            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            textView.setClickable(false);

            // Left alignment applies only without a close button, because the close button
            // occupies the left edge.
            if (isLeft && !hasX) {
                textView.setPadding((int) (15 * mScreenDensity), (int) (24 * mScreenDensity), x, 0);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            }

            // The title goes in at index 0, so the buttons are drawn above it and get touches
            // first where they overlap.
            frameLayout.addView(textView, 0);

            if (!color) {
                View separator = new View(getContext());
                separator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * mScreenDensity), Gravity.BOTTOM));
                separator.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                frameLayout.addView(separator);
            }

            frameLayout.setId(View.generateViewId());

            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameLayout.setLayoutParams(rp);

            RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Replaces the ScrollView's layout params with plain full-size ones, dropping earlier
            // rules. onLayout then moves its top below the title, and the constructor adds the
            // BELOW rule for a top section afterwards.
            mScrollView.setLayoutParams(rp2);

            mTitleView = frameLayout;
            addView(frameLayout);
        }
        catch (Exception e) {
            Log.d("omer", e.toString());
        }
    }

    public int getToolbarColor() {
        return mToolbarColor;
    }

    public boolean hasToolbar() {
        return mHasToolbar;
    }

    public void scrollToBottom() {
        // Posted so the scroll runs after any pending layout has measured the new content.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void scrollToTop() {
        if (mScrollView == null) return;

        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Searches only the scroll content. The title and the nested top and bottom sections are not
     * included.
     */
    public View findInnerViewWithTag(Object o) {
        return mScrollView.findViewWithTag(o);
    }

    /**
     * An external link opens through an ACTION_VIEW intent. An internal one opens in the in-app
     * web view, which needs an AppCompatActivity context.
     */
    private void openLink(boolean external, String link) {
        if (external) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            getContext().startActivity(browserIntent);
        }
        else {
            WebViewController.showUrl((AppCompatActivity) getContext(), link);
        }
    }

    void animateYTo(int val) {
    }

    /**
     * EditText that reports the back key to afterKeyboardHide, re-measures its position on each
     * tap, and keeps the caret at the end in OTP mode.
     */
    private class EditTextBackEvent extends EditText {

        private boolean mOTPMode;

        public EditTextBackEvent(Context context) {
            super(context);
        }

        public void setOTPMode() {
            mOTPMode = true;
        }

        /**
         * Measures how far the field's window position, plus 50 dp for the keyboard, lies below
         * half the root view's height. With a 2000 px root at density 2 and y = 1300, y becomes
         * 1400 and diff is -400. Only negative values are passed to animateYTo.
         */
        public void makeSureEditTextIsVisible() {
            Rect rect = new Rect();

            int[] location = new int[2];
            int activityHeight = getRootView().getHeight();

            getLocationInWindow(location);

            // Subtracting the current translation gives the position the field would have without
            // any vertical shift applied.
            int y = location[1] - (int) getTranslationY();

            // also add something for keyboard
            y += (int) (50 * mScreenDensity);

            int diff = (activityHeight / 2) - y;

            if (diff < 0) {
                animateYTo(diff);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mBlockAnim = false;
                makeSureEditTextIsVisible();
            }

            return super.onTouchEvent(event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The reset is posted so it runs after the back key has finished closing the keyboard.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        afterKeyboardHide();
                    }
                });

            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            if (mOTPMode) {
                // Moves the caret back to the end whenever the selection changes, which the OTP
                // slot logic depends on.
                setSelection(getText().length());
            }
        }
    }

    /**
     * Listener that can also receive the source instance. The shared click listener calls
     * doActionWithData directly with this view. A plain onAction call arrives with a null source.
     */
    public abstract static class OnActionListenerWithData implements OnActionListener {
        @Override
        public void onAction(String tag) {
            doActionWithData(null, tag);
        }

        public abstract void doActionWithData(NataliTaliMemo from, String tag);
    }

    public interface OnActionListener {
        void onAction(String tag);
    }

    /**
     * The "Type" strings for the Deck and PINField items, matched case-insensitively by
     * createItem.
     */
    public static class ViewTypes {
        public static final String CARDS_PAGER = "Deck";
        public static final String PIN_FIELD = "PINField";

        private ViewTypes() {
        }
    }

    /**
     * Image span that draws its icon vertically centered on the text instead of on the baseline.
     * It reports the drawable's right bound as its width and copies the paint's font metrics, so
     * the icon does not change the line height.
     */
    public class CenteredImageSpan extends ImageSpan {
        private Drawable mDrawableRef;

        public CenteredImageSpan(Drawable drawable) {
            super(drawable);
            mDrawableRef = drawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            Rect drawable = mDrawableRef.getBounds();
            if (fontMetricsInt != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();

                fontMetricsInt.ascent = fmPaint.ascent;
                fontMetricsInt.descent = fmPaint.descent;
                fontMetricsInt.top = fmPaint.top;
                fontMetricsInt.bottom = fmPaint.bottom;
            }
            // The drawable's right bound serves as its width, so the bounds set by
            // getTintedDrawable determine how much space the icon takes.
            return drawable.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = mDrawableRef;
            canvas.save();

            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int drHeight = b.getIntrinsicHeight();

            // Centers the icon against the text, then lifts it by a tenth of the ascent, which is
            // negative. With bottom 60, bounds bottom 40, height 40, descent 10 and ascent -40:
            // 20, plus (40 - 10 - 40) / 2 = -5, plus -4, gives a shift of 11.
            int transY = bottom - mDrawableRef.getBounds().bottom;
            transY += (drHeight - fmPaint.descent + fmPaint.ascent) / 2;
            transY += (int) (fmPaint.ascent * 0.1);

            canvas.translate(x, transY);

            mDrawableRef.draw(canvas);
            canvas.restore();
        }
    }
}
