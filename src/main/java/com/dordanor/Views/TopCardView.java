package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;

/**
 * A "top card": a short message from the server shown above the albums and in the notification
 * centre, with an icon on the left and, on the right, either a close button or (when the card
 * leads somewhere and cannot be closed) an arrow. Tapping the card is handled by whoever created
 * it (see UIUtils.createTopCard); the close button is handled here: the card is marked read,
 * dropped from the cached cards, and the screen showing it is asked for the next one.
 */
public class TopCardView extends LinearLayout {

    private static final String TAG = "TopCardView";
    private static final float PADDING_DP = 14;
    private static final float ICON_SIZE_DP = 48;
    private static final float SIDE_BUTTON_SIZE_DP = 32;
    private static final float MIN_HEIGHT_DP = 72;

    private final ImageView mIconView;
    private final Label mTextLabel;
    private final DrawableView mCloseButton;
    private final DrawableView mArrowView;

    private String mKey = "";
    private String mLink = "";
    private String mIconUrl;
    private boolean mShowCloseBtn = true;

    public TopCardView(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIUtils.dpToPxi(PADDING_DP, context);
        setPadding(padding, padding, padding / 2, padding);
        setMinimumHeight(UIUtils.dpToPxi(MIN_HEIGHT_DP, context));
        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, context));
        setClickable(true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int iconSize = UIUtils.dpToPxi(ICON_SIZE_DP, context);
        mIconView = new ImageView(context);
        mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Hidden until an icon is set, so a card without one gives its text the full width.
        mIconView.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        addView(mIconView, iconParams);

        mTextLabel = new Label(context);
        mTextLabel.setColor(StyleGuide.COLOR.TEXT_BODY);
        mTextLabel.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1: the text takes whatever width the icon and the side button
        // leave.
        addView(mTextLabel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        int sideSize = UIUtils.dpToPxi(SIDE_BUTTON_SIZE_DP, context);

        mCloseButton = DrawableView.createIconButton(context, true, "navigation/close_small", StyleGuide.COLOR.TEXT_SECONDARY);
        mCloseButton.setPadding(0, 0, 0, 0);
        mCloseButton.setContentDescription(StringsLocalizer.Localize("Close"));
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        LayoutParams closeParams = new LayoutParams(sideSize, sideSize);
        // Pinned to the top so that, on a multi-line message, the close button stays beside the
        // first line instead of the middle.
        closeParams.gravity = Gravity.TOP;
        addView(mCloseButton, closeParams);

        mArrowView = DrawableView.createWithIcon(context, "action/arrow_right", StyleGuide.COLOR.TEXT_SECONDARY);
        mArrowView.setVisibility(GONE);
        // The arrow points to the reading end, so it is mirrored in right-to-left languages.
        if (StyleGuide.isRTLLanguage()) mArrowView.setScaleX(-1);
        addView(mArrowView, new LayoutParams(sideSize, sideSize));
    }

    /** Shows or hides the close button; without it a card with a link shows an arrow instead. */
    public void showCloseBtn(boolean show) {
        mShowCloseBtn = show;
        updateSideButton();
    }

    /** The card's message; markup tags are allowed. */
    public void setText(String text) {
        mTextLabel.setText(StyleGuide.formatString(getContext(), text != null ? text : "", StyleGuide.COLOR.TEXT_BODY));
    }

    /** The card's identifier, which the server and the caches know it by. */
    public void setKey(String key) {
        // Never null, so getKey can be logged and used as a cache key without checks.
        mKey = key != null ? key : "";
    }

    public String getKey() {
        return mKey;
    }

    /** Where the card leads when tapped; empty for a card that only informs. */
    public void setLink(String link) {
        // Updates the side button at once, so the arrow follows the link whichever of setLink and
        // showCloseBtn is called first.
        mLink = link != null ? link : "";
        updateSideButton();
    }

    /**
     * Shows the card's icon. An http(s) address is taken from the top card cache when it was
     * fetched with the cards (a gif plays, on Android 9 and later), otherwise it is downloaded in
     * the background. Anything else is an app icon name. Empty hides the icon.
     */
    public void loadIconFromUrl(String url) {
        // Recorded before any loading starts, so a download that finishes after the card was given
        // another icon can tell it is stale and is dropped.
        mIconUrl = url;

        if (TextUtils.isEmpty(url)) {
            mIconView.setImageDrawable(null);
            mIconView.setVisibility(GONE);
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            setIcon(IconFactory.getIconDrawable(url));
            return;
        }

        CloudUploader uploader = CloudUploader.getInstance();

        // ImageDecoder exists from Android 9 (API 28); older versions go straight to the still
        // bitmap cache and then the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            File gif = uploader.getCachedGif(url);
            if (gif != null && gif.exists()) {
                try {
                    setIcon(ImageDecoder.decodeDrawable(ImageDecoder.createSource(gif)));
                    return;
                } catch (Exception e) {
                    // A gif that fails to decode is not fatal: the still bitmap cache and then the
                    // download are tried next.
                    Log.w(TAG, "Unable to decode " + gif + ": " + e.getMessage());
                }
            }
        }

        Bitmap cached = uploader.getCachedBitmap(url);
        // A recycled bitmap cannot be drawn, so it counts as a cache miss and the icon is fetched
        // again.
        if (cached != null && !cached.isRecycled()) {
            mIconView.setImageBitmap(cached);
            mIconView.setVisibility(VISIBLE);
            return;
        }

        final String requested = url;
        new Promise<Bitmap>() {
            @Override
            protected Bitmap execute() {
                return UIUtils.getBitmapFromURL(requested);
            }
        }.runAsync().onSuccess(new Promise.SuccessCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The card may have been given another icon meanwhile.
                if (bitmap == null || !requested.equals(mIconUrl)) return;
                mIconView.setImageBitmap(bitmap);
                mIconView.setVisibility(VISIBLE);
            }
        });
    }

    private void setIcon(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
        mIconView.setVisibility(drawable != null ? VISIBLE : GONE);
        // Animated drawables, such as a decoded gif, stay on their first frame until started.
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }

    private void updateSideButton() {
        mCloseButton.setVisibility(mShowCloseBtn ? VISIBLE : GONE);
        // The close button and the arrow are never both shown; with the close button hidden and no
        // link, neither is.
        mArrowView.setVisibility(!mShowCloseBtn && !TextUtils.isEmpty(mLink) ? VISIBLE : GONE);
    }

    private void onClose() {
        EventLogger.logEvent("TOP_CARD_CLOSED", "CardIdentifier", mKey);

        CloudUploader uploader = CloudUploader.getInstance();
        // Marked read and deleted before the screen is asked for the next card, so the refresh
        // runs after these cache changes.
        uploader.markNotificationAsRead(mKey);
        uploader.deleteTopCard(mKey);

        // The screen showing top cards replaces this one with the next card (or none).
        BaseActivity activity = getContext() instanceof BaseActivity ? (BaseActivity) getContext() : null;
        ControllerStack stack = activity != null ? activity.getControllerStack() : null;
        Controller top = stack != null ? stack.getTopController() : null;

        // Only a top controller that is a TopCardContainer can refill the slot; anywhere else the
        // card just hides itself.
        if (top instanceof UIUtils.TopCardContainer) {
            ((UIUtils.TopCardContainer) top).updateTopCard();
        } else {
            setVisibility(GONE);
        }
    }
}
