package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

/**
 * A message panel shown over the current screen as a controller on the activity's stack: a
 * message box in the middle (the same content as {@link PopupMessageDialogFragment#show}), a
 * short message that goes away by itself, or a menu memo sliding up from the bottom.
 * <p>
 * The screen beneath stays visible behind a dimmed shade; tapping the shade or pressing back
 * closes the popup. A memo given to {@link #showFromBottom} is closed by its own action listener
 * with {@code getControllerStack().pop()}.
 */
public class PopupMessageController extends Controller {

    /**
     * Delay before showAutoDisappearingMessage closes the popup by itself.
     */
    private static final long AUTO_DISAPPEAR_MS = 3000;
    private static final long SLIDE_DURATION_MS = 250;

    private String mIconName;
    private String mCaption;
    private String mText;
    private String mOkText;
    private String mCancelText;
    private View.OnClickListener mOkListener;
    private NataliTaliMemo mMemo;
    private boolean mMakeSmall;
    private boolean mShowFromBottom;
    /**
     * Set by close() or afterPop, so a later close (the timer after a tap or back) does nothing.
     */
    private boolean mClosed;
    private View mPanel;
    /**
     * Only set for showAutoDisappearingMessage; finished when the popup closes or is popped.
     */
    private Promise<Object> mHidePromise;

    private PopupMessageController(BaseActivity activity) {
        super(activity);

        // An overlay: the screen beneath stays drawn and keeps its window state.
        setScreenOverlay(true);
        setDrawsStatusBar(false);

        // Copies the window state of the screen beneath, so showing the overlay leaves full
        // screen, the bars and keep-screen-on as they were. With no stack or no top controller,
        // the defaults stay.
        Controller below = activity.getControllerStack() != null ? activity.getControllerStack().getTopController() : null;
        if (below != null) {
            // Full screen is only ever switched on here; a screen beneath that is not full screen
            // leaves the setting untouched.
            if (below.isFullScreen()) setFullScreen(true);
            setNavigationBarColor(below.getNavigationBarColor());
            setToolbarVisible(below.getToolbarVisible());
            setKeepScreenOn(below.isKeepScreenOn());
        }
    }

    /**
     * A message box with an icon, an optional caption, the text, an optional action button
     * (okButtonText; null for none) and a cancel link. Either choice closes the box first; the OK
     * choice then calls okListener.
     */
    public static PopupMessageController show(BaseActivity activity, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener) {
        PopupMessageController popup = new PopupMessageController(activity);
        popup.mIconName = iconName;
        popup.mCaption = caption;
        popup.mText = text;
        popup.mOkText = okButtonText;
        popup.mCancelText = cancelButtonText;
        popup.mOkListener = okListener;

        popup.push(ControllerStack.fadeTransition());
        return popup;
    }

    /**
     * Slides the memo up from the bottom, as a menu. The memo's own listener handles its actions
     * and closes the popup with {@code getControllerStack().pop()}.
     */
    public static PopupMessageController showFromBottom(BaseActivity activity, NataliTaliMemo memo) {
        PopupMessageController popup = new PopupMessageController(activity);
        popup.mMemo = memo;
        popup.mShowFromBottom = true;

        popup.push(ControllerStack.fadeTransition());
        return popup;
    }

    /**
     * A small message (with an icon, unless iconName is null) that closes itself after three
     * seconds, or earlier when tapped. The returned promise finishes when it closes.
     */
    public static Promise<Object> showAutoDisappearingMessage(BaseActivity activity, String iconName, String text) {
        final PopupMessageController popup = new PopupMessageController(activity);
        // A null listener: this memo has no actions, so only the timer or a tap on the shade
        // closes it.
        popup.mMemo = new NataliTaliMemo(activity, autoDisappearingMemo(iconName, text), null);
        popup.mMakeSmall = true;

        // Pushed before the timer starts. Without a stack nothing is shown, but the timer still
        // runs and close() still finishes the promise.
        popup.push(ControllerStack.fadeTransition());

        // The timer keeps the popup alive until it fires; by then close() may already have run and
        // returns at once.
        popup.mHidePromise = Promise.runLater(AUTO_DISAPPEAR_MS, new Runnable() {
            @Override
            public void run() {
                popup.close();
            }
        });

        return popup.mHidePromise;
    }

    /**
     * Only text passes through safeString; iconName goes into the JSON as it is, so it must be a
     * plain icon name with no quote or backslash. Without an icon the box gets less spacing.
     */
    private static String autoDisappearingMemo(String iconName, String text) {
        if (iconName != null) {
            return String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                    "{ \"Type\" : \"SmallSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" }, " +
                    "{ \"Type\" : \"SmallSpace\" } " +
                    "] }", iconName, NataliTaliMemo.safeString(text));
        }

        return String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                "{ \"Type\" : \"BigSpace\" } " +
                "] }", NataliTaliMemo.safeString(text));
    }

    /**
     * With no controller stack the popup is never shown, and the caller still gets the popup back.
     */
    private void push(ControllerStack.Transition transition) {
        BaseActivity activity = getActivity();
        if (activity.getControllerStack() == null) return;
        activity.getControllerStack().push(this, transition);
    }

    /**
     * Takes the popup off the stack (once): a pop when it is on top, otherwise it just goes.
     */
    private void close() {
        if (mClosed) return;
        mClosed = true;

        // Finished before the stack checks, so the caller's promise completes even when the popup
        // was never pushed or has already gone.
        if (mHidePromise != null) mHidePromise.finish(null);

        ControllerStack stack = getControllerStack();
        // Already popped or never pushed: nothing left to remove.
        if (stack == null || !stack.contains(this)) return;

        // A pop only when on top; a popup buried under later controllers is removed without
        // disturbing them.
        if (isTopController()) stack.pop();
        else stack.remove(this);
    }

    @Override
    public void afterPop() {
        super.afterPop();
        // Closed by back or by the memo's own pop: the timer has nothing left to do.
        mClosed = true;
        if (mHidePromise != null) mHidePromise.finish(null);
    }

    @Override
    public boolean isOpaque() {
        // Not opaque, so the stack keeps drawing the screen beneath the shade.
        return false;
    }

    @Override
    protected View createView() {
        Context context = getActivity();
        // The shade's bottom padding keeps the panel above the navigation bar; 0 when there is no
        // window layout.
        int navHeight = getWindowLayout() != null ? getWindowLayout().getNavigationHeight() : 0;

        FrameLayout shade = new FrameLayout(context);
        shade.setPadding(0, 0, 0, navHeight);
        shade.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        // A clickable shade keeps touches away from the screen beneath.
        shade.setClickable(true);

        LinearLayout panel;
        if (mShowFromBottom) {
            // The bottom menu spans the full width and rounds only its top corners, sitting on the
            // bottom edge.
            panel = new LayoutWithRounded(context, false);
            panel.setGravity(Gravity.CENTER);
            panel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            panel = new LinearLayout(context);
            // The centred box is clipped to a rounded rectangle on all four corners, with the same
            // radius as the bottom sheet.
            panel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getContext().getResources().getDimension(R.dimen.topcard_corner_radius));
                }
            });
            panel.setClipToOutline(true);
            panel.setGravity(Gravity.CENTER);
            panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // Phones show the normal box with the default margin on each side.
            int margin = (int) context.getResources().getDimension(R.dimen.default_margin);
            boolean tablet = UIUtils.isTablet(context);
            if (mMakeSmall || tablet) {
                // A fraction of the screen width on each side, as in PopupMessageDialogFragment.
                margin = (int) (context.getResources().getDisplayMetrics().widthPixels * (tablet ? (mMakeSmall ? .35f : .25f) : .25f));
            }
            p.leftMargin = margin;
            p.rightMargin = margin;
            panel.setLayoutParams(p);
        }
        panel.setTag("Panel");
        // Taps on the panel itself do not reach the shade.
        panel.setClickable(true);
        shade.addView(panel);

        // Only show() gets here with no memo; the other two factories set mMemo before pushing.
        if (mMemo == null) mMemo = createMessageMemo(context);

        panel.addView(mMemo);
        // The panel draws the background; the memo's own would cover the rounded corners.
        mMemo.setBackground(null);

        // Any tap outside the panel closes; close() ignores repeats.
        shade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Kept so willAppear can slide the bottom menu in.
        mPanel = panel;
        return shade;
    }

    /**
     * The message box memo, built from the fields the same way as PopupMessageDialogFragment does.
     */
    private NataliTaliMemo createMessageMemo(Context context) {
        // Like the dialog, the button appears only when it has a text.
        String okField = mOkText == null ? "" : String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", NataliTaliMemo.safeString(mOkText));

        // The caption and its spacing appear only when the caption is non-empty; the cancel text
        // is always shown.
        String memoText = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                String.format("{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" },", mIconName) +
                (mCaption != null && mCaption.length() > 0 ?
                        String.format("{ \"Type\" : \"SmallSpace\" }," +
                                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption)) : "") +
                "{ \"Type\" : \"MidSpace\" }," +
                String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" },{ \"Type\" : \"SmallSpace\" }, %s", NataliTaliMemo.safeString(mText), okField) +
                "{ \"Type\" : \"BigSpace\" }," +
                String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, ", NataliTaliMemo.safeString(mCancelText)) +
                "{ \"Type\" : \"BigSpace\" } ] }";

        // Any action tag closes the popup; only "OK" (in any case) also calls the listener.
        return new NataliTaliMemo(context, memoText, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Closed first, so the listener runs with the screen beneath on top again.
                close();
                if (tag.equalsIgnoreCase("OK") && mOkListener != null) {
                    // The listener gets a null view and must not rely on its argument.
                    mOkListener.onClick(null);
                }
            }
        });
    }

    @Override
    public void willAppear() {
        super.willAppear();

        // The stack fades the shade in; a bottom menu also rises into place.
        if (mShowFromBottom && mPanel != null && !isReappearing()) {
            // Skipped when the popup reappears after something above it is popped, so the menu
            // rises only the first time.
            final View panel = mPanel;
            // Starts a third of the screen height lower, e.g. 800 px on a 2400 px screen, then
            // rises over 250 ms.
            panel.setTranslationY(panel.getResources().getDisplayMetrics().heightPixels / 3.0f);
            panel.animate().translationY(0).setDuration(SLIDE_DURATION_MS).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * A vertical LinearLayout that paints itself as a card with rounded corners inside its padding
     * (so the padding stays see-through) and clips its children to that card. With allCorners all
     * four corners are rounded (a floating tip); otherwise only the top two (a sheet that sits on
     * the bottom edge). The card colour is the light background; a plain background set on the
     * layout is drawn behind it.
     */
    public static class LayoutWithRounded extends LinearLayout {
        private final boolean mAllCorners;
        private final float mRadius;
        private final Paint mCardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mClipPath = new Path();
        private final RectF mCardRect = new RectF();
        /**
         * Two radii (x, y) per corner, four corners.
         */
        private final float[] mRadii = new float[8];

        public LayoutWithRounded(Context context, boolean allCorners) {
            super(context);
            mAllCorners = allCorners;
            mRadius = context.getResources().getDimension(R.dimen.topcard_corner_radius);
            mCardPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            setOrientation(VERTICAL);
            setWillNotDraw(false);

            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline follows the card inside the padding, not the view bounds.
                    int l = getPaddingLeft();
                    int t = getPaddingTop();
                    int r = view.getWidth() - getPaddingRight();
                    int b = view.getHeight() - getPaddingBottom();
                    // Square bottom corners: the outline runs on below the view.
                    outline.setRoundRect(l, t, r, mAllCorners ? b : b + Math.round(mRadius), mRadius);
                }
            });
        }

        /**
         * Rebuilt on every draw, so size and padding changes need no extra hook.
         */
        private void updateClipPath() {
            mCardRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            float bottom = mAllCorners ? mRadius : 0;
            // Corner order: top-left, top-right, bottom-right, bottom-left.
            mRadii[0] = mRadii[1] = mRadii[2] = mRadii[3] = mRadius;
            // Zero radii square the bottom corners of a sheet.
            mRadii[4] = mRadii[5] = mRadii[6] = mRadii[7] = bottom;
            mClipPath.reset();
            mClipPath.addRoundRect(mCardRect, mRadii, Path.Direction.CW);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            updateClipPath();
            // The card is painted before the children, so they draw on top of it.
            canvas.drawPath(mClipPath, mCardPaint);

            // Save and restore keep the clip from reaching anything drawn after the children.
            int save = canvas.save();
            canvas.clipPath(mClipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
