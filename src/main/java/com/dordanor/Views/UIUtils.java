package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.WebViewController;
import com.github.florent37.viewtooltip.ViewTooltip;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Static helpers for views: unit conversion, system bar sizes, touch backgrounds, drawable
 * layout, keyboard handling, tooltips and the top card of the albums screen.
 */
public final class UIUtils {

    /** Id given to back buttons made by {@link DrawableView#createBackButton}, so a screen can press them on system back. */
    public static final int BACK_VIEW_ID = View.generateViewId();

    private static final String TAG = "UIUtils";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int SHADOW_COLOR = 0x33000000;
    private static final long TOOLTIP_DURATION_MS = 4000;
    private static final long IMAGE_FADE_INTERVAL_MS = 2500;
    private static final long IMAGE_FADE_DURATION_MS = 600;
    private static final long SUBTITLES_POLL_MS = 100;
    private static final float TABLET_MIN_WIDTH_DP = 600;
    private static final float DEFAULT_STATUS_BAR_DP = 24;

    private UIUtils() {}

    /**
     * How a drawable is placed into a rectangle (see {@link #scaleInRect}).
     */
    public enum ScaleType {
        /** Scales to cover the whole rect, keeping the ratio, centred. */
        AspectFill,
        /** Scales to fit inside the rect, keeping the ratio, centred. */
        AspectFit,
        /** Like AspectFill, but the top edges line up instead of the centres. */
        AspectFillTop,
        /** Natural size, centred. */
        Center,
        /** Natural size, in the top-left corner. */
        TopLeft
    }

    /**
     * Test used by {@link #BFS(View, BFSCondition)}.
     */
    public interface BFSCondition {
        boolean matches(View view);
    }

    /**
     * A screen that shows top cards made by {@link #createTopCard}. The card asks it for a new
     * card once it was used.
     */
    public interface TopCardContainer {
        void updateTopCard();
        boolean getTopCardsUpdatesPaused();
        void setTopCardsUpdatesPaused(boolean paused);
    }

    ////////////////////////////// Units //////////////////////////////

    public static float dpToPx(float dp, Context context) {
        // A null context falls back to the application's display metrics.
        Context c = context != null ? context : Application.get();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel; any non-zero size gives at least one pixel.
     */
    public static int dpToPxi(float dp, Context context) {
        float px = dpToPx(dp, context);
        int res = Math.round(px);
        // Example: 0.3 px rounds to 0 but gives 1, and -0.2 px gives -1; 2.5 px rounds to 3.
        if (res == 0 && px != 0) res = px > 0 ? 1 : -1;
        return res;
    }

    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Smallest width, so the answer does not change with rotation.
        return config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    ////////////////////////////// System bars //////////////////////////////

    private static int systemDimension(String name) {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for a resource the system does not define, which ends as 0 here.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight() {
        int height = systemDimension("status_bar_height");
        // Falls back to 24 dp at the system density, e.g. 66 px at density 2.75.
        return height > 0 ? height : Math.round(DEFAULT_STATUS_BAR_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Height of the soft navigation bar under the activity's content, or 0 if it has none.
     */
    public static int getNavBarHeight(Activity activity) {
        if (activity == null) return getNavBarHeight();
        // A BaseActivity that reports no soft navigation gets 0 without asking its window.
        if (activity instanceof BaseActivity && !((BaseActivity) activity).getHasSoftNav()) return 0;

        View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        WindowInsets insets = decor != null ? decor.getRootWindowInsets() : null;
        if (insets != null) {
            // From Android 11 the typed insets API is used, before it the older system window
            // inset.
            int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            // A zero inset, or no insets because the window has no decor yet or it is not
            // attached, falls back to the system dimension.
            if (bottom > 0) return bottom;
        }

        return systemNavBarHeight(activity);
    }

    /**
     * Navigation bar height of the current activity (or of the system when none is shown).
     */
    public static int getNavBarHeight() {
        BaseActivity current = BaseActivity.getCurrentActivity();
        if (current != null) return getNavBarHeight(current);
        // Without a current activity there is no window to ask, so only the system setting and
        // dimension are used.
        return hasSoftNav(null) ? systemNavBarHeight(Application.get()) : 0;
    }

    private static int systemNavBarHeight(Context context) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int height = systemDimension(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height");
        // Devices without a landscape value use the portrait one.
        return height > 0 ? height : systemDimension("navigation_bar_height");
    }

    /**
     * Whether the device draws its navigation keys on screen.
     */
    public static boolean hasSoftNav(Activity activity) {
        // The activity serves only as the context for the menu key check.
        Context context = activity != null ? activity : Application.get();
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // The system setting wins when it exists; otherwise a device with neither a menu nor a
        // back key is taken to draw its keys on screen.
        if (id > 0) return res.getBoolean(id);

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Top offset that keeps a view clear of the status bar the window draws under.
     */
    public static int getWindowTopMargin(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity) activity).getWindowLayout() != null) {
            // The window layout's own status bar height takes precedence over the system value.
            return ((BaseActivity) activity).getWindowLayout().getStatusBarHeight();
        }
        return getStatusBarHeight();
    }

    public static void setLightStatusBar(Window window, boolean light) {
        if (window == null) return;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(light);
    }

    /**
     * Lets the window content run under the status and navigation bars (and makes both bars
     * see-through), or puts it back between them.
     */
    public static void layoutOverSystemBars(Window window, boolean over) {
        if (window == null) return;
        // Going over the bars also clears their colours; going back only restores fitting and
        // leaves the colours as they are.
        WindowCompat.setDecorFitsSystemWindows(window, !over);
        if (over) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    ////////////////////////////// Backgrounds //////////////////////////////

    private static ColorStateList rippleColor(boolean dark) {
        return ColorStateList.valueOf(dark ? StyleGuide.COLOR.TOUCH_INDICATOR_DARK : StyleGuide.COLOR.TOUCH_INDICATOR_LIGHT);
    }

    public static Drawable createRippleBackground(Drawable background) {
        return createRippleBackground(background, true);
    }

    /**
     * @param dark true for a dark ripple (for light backgrounds), false for a light one.
     */
    public static Drawable createRippleBackground(Drawable background, boolean dark) {
        return createRippleBackground(background, null, dark);
    }

    public static Drawable createRippleBackground(Drawable background, Drawable mask) {
        return createRippleBackground(background, mask, true);
    }

    /**
     * A touch ripple over {@code background}. The ripple stays inside {@code mask} when given,
     * otherwise inside the background; with neither it spreads freely from the touch point.
     */
    public static Drawable createRippleBackground(Drawable background, Drawable mask, boolean dark) {
        return new RippleDrawable(rippleColor(dark), background, mask);
    }

    /**
     * A solid colour background with a touch ripple; the ripple is light on dark colours.
     */
    public static Drawable createRippleColorBackground(int color) {
        // A colour under half opacity always gets the dark ripple, whatever its hue; e.g.
        // 0x40000000 black does.
        boolean darkRipple = Color.alpha(color) < 0x80 || isLightColor(color);
        return new RippleDrawable(rippleColor(darkRipple), new ColorDrawable(color), null);
    }

    private static boolean isLightColor(int color) {
        // Weighted brightness in 0..1: white is 1.0, pure green 0.587, pure red 0.299, so only
        // fairly bright colours count as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6;
    }

    /**
     * Fills the drawable's shape with {@code color}.
     */
    public static void setColorToDrawable(Drawable drawable, int color) {
        if (drawable == null) return;
        // mutate() so the new colour does not reach other drawables sharing this one's state, such
        // as other copies of the same resource.
        Drawable d = drawable.mutate();
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        } else if (d instanceof ShapeDrawable) {
            ((ShapeDrawable) d).getPaint().setColor(color);
            // Changing the paint directly does not redraw, hence the explicit invalidate.
            d.invalidateSelf();
        } else if (d instanceof ColorDrawable) {
            ((ColorDrawable) d).setColor(color);
        } else {
            // Any other drawable is tinted: SRC_IN keeps its alpha shape and replaces its colours.
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * A view painting a soft shadow that fades along {@code orientation}; the caller sizes it.
     */
    public static View createShadowView(Context context, GradientDrawable.Orientation orientation) {
        View view = new View(context);
        // Fades from black at 0x33 alpha (51 / 255, about 20%) to fully transparent.
        view.setBackground(new GradientDrawable(orientation, new int[]{SHADOW_COLOR, Color.TRANSPARENT}));
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }

    ////////////////////////////// Layout //////////////////////////////

    /**
     * Sets the drawable's bounds inside the rect (l, t, r, b) as {@code scaleType} asks. A
     * drawable without a natural size fills the rect.
     */
    public static void scaleInRect(int l, int t, int r, int b, Drawable drawable, ScaleType scaleType) {
        if (drawable == null) return;
        int w = r - l;
        int h = b - t;
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        // Without a natural size (a ColorDrawable reports -1) or with an empty rect, the drawable
        // just fills the rect.
        if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0) {
            drawable.setBounds(l, t, r, b);
            return;
        }

        float dw, dh;
        // A null scale type is sized like AspectFit and centred.
        switch (scaleType == null ? ScaleType.AspectFit : scaleType) {
            case AspectFill:
            case AspectFillTop: {
                // Example: a 200×100 drawable in a 100×100 rect. Fill scales by max(0.5, 1) = 1 to
                // 200×100 with left at -50; fit scales by min(0.5, 1) = 0.5 to 100×50 with top at
                // 25.
                float scale = Math.max((float) w / iw, (float) h / ih);
                dw = iw * scale;
                dh = ih * scale;
                break;
            }
            case AspectFit: {
                float scale = Math.min((float) w / iw, (float) h / ih);
                dw = iw * scale;
                dh = ih * scale;
                break;
            }
            // Center and TopLeft keep the natural size, which may overflow the rect.
            default:
                dw = iw;
                dh = ih;
                break;
        }

        float left, top;
        if (scaleType == ScaleType.TopLeft) {
            left = l;
            top = t;
        } else if (scaleType == ScaleType.AspectFillTop) {
            // AspectFillTop crops only below and at the sides.
            left = l + (w - dw) / 2;
            top = t;
        } else {
            left = l + (w - dw) / 2;
            top = t + (h - dh) / 2;
        }
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(left + dw), Math.round(top + dh));
    }

    /**
     * Gives the drawable its natural size, centred on (x, y).
     */
    public static void layoutCenterToPoint(Drawable drawable, int x, int y) {
        if (drawable == null) return;
        int w = Math.max(drawable.getIntrinsicWidth(), 0);
        int h = Math.max(drawable.getIntrinsicHeight(), 0);
        // Right and bottom are left + w and top + h rather than x + w / 2, so an odd size is kept:
        // w = 5 at x = 10 gives 8 to 13.
        drawable.setBounds(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
    }

    /**
     * Lays out an already measured child at its measured size, centred in its parent.
     */
    public static void layoutCenterInParent(View child) {
        // Only positions the child: it must already be measured, and the parent already sized.
        View parent = (View) child.getParent();
        if (parent == null) return;
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        int left = (parent.getWidth() - w) / 2;
        int top = (parent.getHeight() - h) / 2;
        child.layout(left, top, left + w, top + h);
    }

    /**
     * Breadth-first search of the view tree under {@code root} (root included).
     * @return the first view that matches, or null.
     */
    public static View BFS(View root, BFSCondition condition) {
        // Breadth order returns the shallowest match; at equal depth the earlier child wins.
        if (root == null || condition == null) return null;
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (condition.matches(view)) return view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Whether the raw screen point lies inside the view.
     */
    public static boolean isPointInView(View view, int rawX, int rawY) {
        if (view == null) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom edges are excluded: a point exactly getWidth() pixels right of the left
        // edge is outside.
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    ////////////////////////////// Text //////////////////////////////

    /**
     * Sets {@code text} on the label with {@code drawable} (when not null) drawn after it.
     */
    public static void addDrawableToText(TextView label, String text, Drawable drawable) {
        if (text == null) text = "";
        if (drawable == null) {
            label.setText(text);
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Two spaces: the drawable replaces only the last one, and the first keeps a gap after the
        // text.
        ssb.append("  ");
        ssb.setSpan(new StyleGuide.DrawableSpan(drawable), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(ssb);
    }

    public static Spanned htmlToSpanned(String html) {
        // Null in, null out.
        if (html == null) return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    ////////////////////////////// Tooltips //////////////////////////////

    public static ViewTooltip.TooltipView animateToolTip(View anchor, ViewTooltip.Position position, String text) {
        return animateToolTip(anchor, position, text, null);
    }

    /**
     * Shows a tooltip pointing at {@code anchor}. It hides itself after a few seconds or on tap,
     * and then runs {@code onHidden}.
     * @return the shown tooltip, or null when the anchor is not on screen.
     */
    public static ViewTooltip.TooltipView animateToolTip(View anchor, ViewTooltip.Position position, String text, final Runnable onHidden) {
        // A detached anchor gets no tooltip, and onHidden is then never run.
        if (anchor == null || !anchor.isAttachedToWindow()) return null;

        Context context = anchor.getContext();
        return ViewTooltip.on(anchor)
                .position(position)
                .text(text)
                .color(StyleGuide.COLOR.PRIMARY)
                .textColor(Color.WHITE)
                .corner(dpToPxi(StyleGuide.CORNER_RADIUS_SMALL, context))
                .clickToHide(true)
                .autoHide(true, TOOLTIP_DURATION_MS)
                .onHide(new ViewTooltip.ListenerHide() {
                    @Override
                    public void onHide(View view) {
                        if (onHidden != null) onHidden.run();
                    }
                })
                .show();
    }

    ////////////////////////////// Media //////////////////////////////

    /**
     * Shows the timed captions of the video inside {@code videoContainer} (a caption entry has
     * "Start" and "End" in ms and its "Text") in a label along the bottom of the container.
     */
    public static void addSubtitlesToVideo(ViewGroup videoContainer, final JSONArray subtitles) {
        final android.widget.VideoView videoView = (android.widget.VideoView) BFS(videoContainer, new BFSCondition() {
            @Override
            public boolean matches(View view) {
                return view instanceof android.widget.VideoView;
            }
        });
        // Nothing is added when the container holds no VideoView or there are no captions.
        if (videoView == null || subtitles == null) return;

        Context context = videoContainer.getContext();
        final Label label = new Label(context);
        label.setStyle(StyleGuide.Style.H5);
        label.setColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(dpToPx(2, context), 0, 0, Color.BLACK);
        int pad = StyleGuide.SIZEI.PADDING_EDGE;
        label.setPadding(pad, pad, pad, pad);
        // INVISIBLE rather than GONE, so the label keeps its height and showing a caption does not
        // move the layout.
        label.setVisibility(View.INVISIBLE);

        if (videoContainer instanceof FrameLayout) {
            // Only a FrameLayout gets the label pinned to the bottom; other containers get plain
            // parameters and place it by their own rules.
            videoContainer.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            videoContainer.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int mShownIndex = -1;
            private boolean mWasAttached;

            @Override
            public void run() {
                // Stops for good once the label was taken out of its container or left its window.
                if (label.getParent() == null) return;
                // Before the first attach the label keeps polling, so captions can start once the
                // container is shown.
                if (!label.isAttachedToWindow()) {
                    if (mWasAttached) return;
                    handler.postDelayed(this, SUBTITLES_POLL_MS);
                    return;
                }
                mWasAttached = true;

                int index = AssetsUtils.getSubtitleForPosition(subtitles, videoView.getCurrentPosition());
                // The label is only changed when the caption index changes, not on every 100 ms
                // poll.
                if (index != mShownIndex) {
                    mShownIndex = index;
                    // A negative index means no caption at this position.
                    JSONObject entry = index >= 0 ? subtitles.optJSONObject(index) : null;
                    String text = entry != null ? entry.optString(AssetsUtils.JsonKeys.TEXT, "") : "";
                    if (TextUtils.isEmpty(text)) {
                        label.setVisibility(View.INVISIBLE);
                    } else {
                        label.setText(StringsLocalizer.Localize(text));
                        label.setVisibility(View.VISIBLE);
                    }
                }
                handler.postDelayed(this, SUBTITLES_POLL_MS);
            }
        });
    }

    /**
     * Cross-fades the image view through the given asset images, over and over, while it is on
     * screen.
     */
    public static void imageFadeAnimation(final VisibilityAwareImageView imageView, final List<String> assetImages) {
        if (imageView == null || assetImages == null || assetImages.isEmpty()) return;

        final Context context = imageView.getContext();
        // The first image appears at once; the cycle starts with the second.
        imageView.setImageBitmap(AssetsUtils.loadImageFromAssets(context, assetImages.get(0)));
        // A single image is shown without any animation.
        if (assetImages.size() < 2) return;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int mIndex = 0;
            private boolean mWasAttached;

            @Override
            public void run() {
                // Stops for good once the view has left the window it was shown in.
                if (imageView.getParent() == null) return;
                // A view that has not been attached yet keeps being polled; once it has been
                // attached, detaching ends the loop.
                if (imageView.isAttachedToWindow()) mWasAttached = true;
                else if (mWasAttached) return;
                // While attached but not shown, the index does not advance; the view is checked
                // again after the interval.
                if (!imageView.isShown()) {
                    handler.postDelayed(this, IMAGE_FADE_INTERVAL_MS);
                    return;
                }

                // Each round waits IMAGE_FADE_INTERVAL_MS, then fades out and in over 300 ms each,
                // so a new image appears about every 3.1 s.
                mIndex = (mIndex + 1) % assetImages.size();
                final Bitmap next = AssetsUtils.loadImageFromAssets(context, assetImages.get(mIndex));
                final Runnable self = this;
                imageView.animate().alpha(0).setDuration(IMAGE_FADE_DURATION_MS / 2).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (next != null) imageView.setImageBitmap(next);
                        imageView.animate().alpha(1).setDuration(IMAGE_FADE_DURATION_MS / 2).start();
                        // The next round is scheduled only once the fade has ended, so two fades
                        // never overlap.
                        handler.postDelayed(self, IMAGE_FADE_INTERVAL_MS);
                    }
                }).start();
            }
        }, IMAGE_FADE_INTERVAL_MS);
    }

    /**
     * Downloads the file at {@code url} into the cache folder (blocking, call off the main
     * thread). A file fetched before is reused.
     * @return the local file, or null if it could not be fetched.
     */
    public static File getFileFromUrl(URL url) {
        if (url == null) return null;
        String name = url.getPath();
        // Last path segment; a path ending in "/" gives an empty name, and the file is then told
        // apart by the hash alone.
        name = name.substring(name.lastIndexOf('/') + 1);
        File folder = new File(Application.get().getCacheDir(), "downloads");
        if (!folder.exists() && !folder.mkdirs()) return null;
        // The hash of the whole URL keeps two downloads with the same file name apart, e.g.
        // ".../a/pic.png" becomes "<hash>_pic.png".
        File file = new File(folder, Integer.toHexString(url.toString().hashCode()) + "_" + name);
        // An empty file is never taken as a cached download; it is fetched again.
        if (file.exists() && file.length() > 0) return file;

        HttpURLConnection connection = null;
        // The body is written to a ".part" file and only renamed when complete, so an interrupted
        // download never looks cached.
        File temp = new File(folder, file.getName() + ".part");
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            // Any status outside 200 to 299 counts as failure, e.g. 404 / 100 = 4 and 304 / 100 =
            // 3; 204 / 100 = 2 passes.
            if (connection.getResponseCode() / 100 != 2) return null;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return temp.renameTo(file) ? file : null;
        } catch (Exception e) {
            Log.w(TAG, "Unable to download " + url + ": " + e.getMessage());
            // The partly written file is removed so the next attempt starts from scratch.
            temp.delete();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Loads a bitmap from {@code url} (blocking, call off the main thread).
     * @return the bitmap, or null if it could not be fetched or decoded.
     */
    public static Bitmap getBitmapFromURL(String url) {
        if (TextUtils.isEmpty(url)) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setDoInput(true);
            // Same 2xx rule as getFileFromUrl; decodeStream gives null for data it cannot decode,
            // which the caller sees as failure.
            if (connection.getResponseCode() / 100 != 2) return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to load bitmap " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    ////////////////////////////// Dialogs //////////////////////////////

    /**
     * Explains that a permission is missing and offers to open the app's settings page.
     * @param forSaving whether the missing permission is the one for saving photos.
     */
    public static void showPermissionDialog(final BaseActivity activity, boolean forSaving) {
        // A dialog cannot be shown for a finishing activity, so none is built.
        if (activity == null || activity.isFinishing()) return;
        EventLogger.logEvent("PERMISSION_DIALOG_SHOWN", "ForSaving", String.valueOf(forSaving));

        String message = forSaving ?
                "You didn’t allow the required permission for saving photos" :
                "Please grant the app permissions in order to continue";

        new AlertDialog.Builder(activity)
                .setMessage(StringsLocalizer.Localize(message))
                .setPositiveButton(StringsLocalizer.Localize("Fix this"), (dialog, which) -> Utils.goToPermissionPage(activity))
                .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                .show();
    }

    ////////////////////////////// Top card //////////////////////////////

    /**
     * Builds the card view for a top card description (keys "Identifier", "Content", "URL",
     * "Icon"). Tapping it opens its link and asks {@code container} for the next card; its close
     * button drops it.
     * @return the card, or null when {@code cardInfo} is null.
     */
    public static TopCardView createTopCard(JSONObject cardInfo, final BaseMainActivity activity, final TopCardContainer container) {
        if (cardInfo == null || activity == null) return null;

        final TopCardView card = new TopCardView(activity);
        // A card without an identifier still gets one, so the key used for logging and the caches
        // is never empty.
        card.setKey(cardInfo.optString("Identifier", "Unknown"));
        card.setText(StringsLocalizer.Localize(cardInfo.optString("Content", "")));
        card.setLink(cardInfo.optString("URL", ""));
        // Always closable, so cards made here never show the arrow.
        card.showCloseBtn(true);

        String icon = cardInfo.optString("Icon", "");
        if (!TextUtils.isEmpty(icon)) card.loadIconFromUrl(icon);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("TOP_CARD_TAPPED", "CardIdentifier", card.getKey());
                // The card is opened and dropped before the container is asked for the next one.
                onTopCardClicked(card, activity);
                if (container != null) container.updateTopCard();
            }
        });
        return card;
    }

    /**
     * Handles a tap on a top card: marks it read, drops it from the cached cards and opens its
     * link (an app deep link, or a web page).
     */
    public static void onTopCardClicked(TopCardView card, Activity activity) {
        if (card == null) return;
        String key = card.getKey();
        // The link is read from the cached top cards and notifications, not from the view, and
        // before the card is marked read and deleted below.
        String link = findTopCardLink(key);

        CloudUploader uploader = CloudUploader.getInstance();
        // Runs even when there is no link or no activity, so a card that only informs is still
        // used up by a tap.
        uploader.markNotificationAsRead(key);
        uploader.deleteTopCard(key);

        if (TextUtils.isEmpty(link) || activity == null) return;

        String scheme = Application.getDeeplinkScheme();
        // A link starting with the app's deep link scheme is handled inside the app, and only by a
        // BaseMainActivity; any other link opens in the web view, and an activity that is neither
        // opens nothing.
        if (activity instanceof BaseMainActivity && scheme != null && link.startsWith(scheme)) {
            ((BaseMainActivity) activity).handleDordanorDeepLink(link, scheme);
        } else if (activity instanceof AppCompatActivity) {
            WebViewController.showUrl((AppCompatActivity) activity, link);
        }
    }

    /**
     * The "URL" of the cached top card or notification with this identifier.
     */
    private static String findTopCardLink(String key) {
        if (key == null) return null;
        CloudUploader uploader = CloudUploader.getInstance();
        JSONArray[] lists = new JSONArray[]{uploader.getCachedTopCards(), uploader.getNotifications()};
        for (JSONArray list : lists) {
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject card = list.optJSONObject(i);
                // Entries without an "Identifier" never match, since key is not null here. Top
                // cards are searched before notifications and the first match wins.
                if (card != null && key.equals(card.optString("Identifier", null))) {
                    // Null when the matching entry has no "URL".
                    return card.optString("URL", null);
                }
            }
        }
        return null;
    }
}
