package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.CameraNew.CameraTipsDialog;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.SingleShot.ExtractedPhotoView;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VisibilityAwareImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's Application class. A flavour (e.g. DordanorApplication) names itself, its main
 * activity, its deep-link scheme, its store products and its assets; this class starts the shared
 * services and answers for the running app through {@link #get()}.
 */
public abstract class Application extends android.app.Application {

    /**
     * Flavour-specific texts, images and hooks.
     */
    public interface AssetsProvider {
        /**
         * What a paid plan brings, one line each.
         */
        String[] BENEFITS_BULLETS = {
                "Unlimited albums",
                "Automatic backup of all your photos to the cloud",
                "Your photos on all your devices and on your computer",
                "Save photos in full resolution",
                "Share photos without a watermark",
                "All filters and color enhancements",
                "A private photo site to share with your family",
                "Video slideshows of your albums",
                "Sort and organize your photos your way",
                "Free up space on this device",
        };

        /**
         * What a plan still adds for users who have already unlocked the app's features.
         */
        String[] BENEFITS_ULOCKED_BULLETS = {
                "Automatic backup of all your photos to the cloud",
                "Your photos on all your devices and on your computer",
                "A private photo site to share with your family",
                "Video slideshows of your albums",
                "Free up space on this device",
        };

        /** Icon path of the app's main icon, for popups. */
        String getMainAppIcon();

        /** Title of the side menu's profile/upgrade header. */
        String getSideMenuUpgradeTitle(boolean signedUp);

        /** Text sent along with shared photos, with or without the store link. */
        String getShareText(boolean appstoreLink);

        /** Animates the benefits images found under the asset path prefix. */
        void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String mainAssetPathPrefix);

        /** The benefit lines to show for the current user. */
        String[] getBenefitsBullets();

        /** Sets up one stage of the camera tips over the tips video layout. */
        void setUpCameraTipStage(Context context, int stage, ConstraintLayout videoLayout, List<View> zoomViews);

        String getSwitchToOneTimeString();

        String getBackupPlanString();

        /** The enhanced photo shown at a demo stage, or null for none. */
        String getDemoEnhancedPhotoFileName(int index);
    }

    /**
     * Set the first time the tips are shown. Nothing here clears it.
     */
    private static final String PREF_CAMERA_BLOCKER_TIPS_SHOWN = "CameraBlockerTipsShown";

    private static Application sInstance;
    private AssetsProvider mAssetsProvider;

    public Application() {
        // Setting the instance here lets get() answer between construction and onCreate.
        sInstance = this;
    }

    /**
     * The running application.
     */
    public static Application get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        StringsLocalizer.Init(this);
        StyleGuide.initialize(this);
        CloudUploader.init();
    }

    // Flavour
    ///////////

    /** The app's name as used internally (not translated). */
    public abstract String getUnLocalizedName();

    /** A small single-purpose app of the family rather than the full scanner. */
    public abstract boolean isMiniApp();

    /** Folder under Pictures that saved photos go to. */
    public abstract String getSaveFolderName();

    protected abstract Class<? extends BaseMainActivity> getMainActivityClass();

    /**
     * The store products to offer: comma-separated SKUs followed by the number of subscription
     * products among them, e.g. "monthly,yearly,onetime,2".
     */
    public abstract String getDefaultSKUs(String lang, boolean forPreviousUpgrader);

    protected abstract AssetsProvider createAssetsProvider();

    /** The deep-link scheme without "://", e.g. "dordanor". */
    protected abstract String getDeeplinkSchemeName();

    public abstract String getAdjustAppToken();

    public abstract String getAdjustSubscribeEventToken();

    /** Strength of the automatic tint correction applied to new scans. */
    public abstract double defaultAutoTintLevel();

    /**
     * A viewer of someone else's shared photos (family share) that cannot change them.
     */
    public boolean isReadOnly() {
        return false;
    }

    public AssetsProvider getAssetsProvider() {
        // Created on first use and kept for the life of the process.
        if (mAssetsProvider == null) {
            mAssetsProvider = createAssetsProvider();
        }
        return mAssetsProvider;
    }

    // Statics
    ///////////

    /**
     * Asks the VM to free memory now, e.g. after a screen change.
     */
    public static void gc() {
        // System.gc() is only a request; the VM may ignore it.
        System.gc();
    }

    /**
     * The deep-link prefix, e.g. "dordanor://"; commands are appended to it.
     */
    public static String getDeeplinkScheme() {
        return get().getDeeplinkSchemeName() + "://";
    }

    /**
     * A dimension resource in whole pixels.
     */
    public static int getDimension(int dimenResId) {
        return get().getResources().getDimensionPixelSize(dimenResId);
    }

    /**
     * The name the app reports to the server and support tools, e.g. "Dordanor".
     */
    public static String getInternalAppName() {
        // Spaces are removed, so "Photo Scan" becomes "PhotoScan".
        return get().getUnLocalizedName().replace(" ", "");
    }

    /**
     * The app's name as shown to the user (its label).
     */
    public static String getLocalizedName() {
        Application app = get();
        ApplicationInfo info = app.getApplicationInfo();
        // Lookup order: the label resource, then the plain label, then the internal name. A label
        // resource that can't be read falls through.
        if (info != null && info.labelRes != 0) {
            try {
                return app.getString(info.labelRes);
            } catch (Exception ignored) {
            }
        }
        if (info != null && info.nonLocalizedLabel != null) {
            return info.nonLocalizedLabel.toString();
        }
        return app.getUnLocalizedName();
    }

    /**
     * A string resource run through the app's own translations.
     */
    public String getLocalizedString(int stringResId) {
        return StringsLocalizer.Localize(getString(stringResId));
    }

    // Store products
    //////////////////

    /**
     * Puts the SKUs to offer for the origin into skusOut and returns how many of them are
     * subscription products (the rest, e.g. the one-time plan, follow them).
     */
    public int fillSKUsList(String origin, boolean onBoardMode, ArrayList<String> skusOut) {
        // "monthly,yearly,onetime,2" gives the SKUs monthly, yearly and onetime, with a count of
        // 2.
        List<String> tokens = skuTokens();
        int productsCount = tokens.size();
        if (!tokens.isEmpty()) {
            try {
                // Without a trailing number the count is the number of tokens. A string that is
                // only "3" leaves no SKUs, and the result is 0.
                productsCount = Integer.parseInt(tokens.get(tokens.size() - 1));
                tokens = tokens.subList(0, tokens.size() - 1);
            } catch (NumberFormatException ignored) {
                // No trailing count: every SKU is a product.
            }
        }
        skusOut.addAll(tokens);
        // The count is clamped to the SKU list. "a,b,5" returns 2 and "a,-1" returns 0.
        return Math.max(0, Math.min(productsCount, tokens.size()));
    }

    /**
     * The one-time (non-subscription) product offered for the origin, or null when none is.
     */
    public String onetimeProductSKU(String origin, boolean onBoardMode) {
        ArrayList<String> skus = new ArrayList<>();
        int productsCount = fillSKUsList(origin, onBoardMode, skus);
        for (String sku : skus) {
            // A SKU containing "onetime" in any case wins. Otherwise the last SKU is taken if it
            // lies past the subscription count.
            if (sku.toLowerCase().contains("onetime")) return sku;
        }
        // When every SKU is a subscription, there is no one-time product.
        return productsCount < skus.size() ? skus.get(skus.size() - 1) : null;
    }

    private List<String> skuTokens() {
        // A user who bought the one-time unlock before but has no account is a previous upgrader.
        boolean previousUpgrader = CloudUploader.isUpgraded() && !CloudUploader.isLoggedIn();
        String skus = getDefaultSKUs(StringsLocalizer.getLang(), previousUpgrader);
        List<String> tokens = new ArrayList<>();
        // A null string yields no SKUs. Blank and space-only tokens are dropped, so "a, ,b" gives
        // a and b.
        if (skus == null) return tokens;
        for (String token : Arrays.asList(skus.split(","))) {
            token = token.trim();
            if (!token.isEmpty()) tokens.add(token);
        }
        return tokens;
    }

    // Photos
    //////////

    /**
     * Every file that belongs to an extracted photo: the photo and its thumbnails.
     */
    public List<String> getQuadFileList(String extractedFile) {
        List<String> files = new ArrayList<>();
        if (extractedFile == null) return files;
        files.add(extractedFile);
        // Only names ending in lower-case ".jpg" get thumbnails. "p1.jpg" adds "p1_thumb.jpg" and
        // "p1_thumb2.jpg"; "p1.JPG" adds none.
        if (extractedFile.endsWith(".jpg")) {
            String base = extractedFile.substring(0, extractedFile.length() - ".jpg".length());
            files.add(base + "_thumb.jpg");
            files.add(base + "_thumb2.jpg");
        }
        return files;
    }

    /**
     * The flavour's extra processing of each captured or edited photo, or null when it has none
     * (the scanner keeps photos as cropped).
     */
    public QuadPostProcessor getQuadPostProcessor(QuadPostProcessor.QuadProcessingListener listener, boolean showPostProcessingView) {
        return null;
    }

    /**
     * The view of the full-screen photo viewer.
     */
    public View createExtractedPhotoView(BaseActivity activity, ExtractedPhotoController controller) {
        return new ExtractedPhotoView(activity, controller);
    }

    // Navigation
    //////////////

    public boolean showCameraBlockerTips(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        return showCameraBlockerTips(activity, onDismissListener, false);
    }

    /**
     * Before the very first scan the scanning tips are shown and the camera waits for them to be
     * closed. Returns true when the tips were shown (the listener then runs on dismiss), false when
     * the caller can go on at once.
     * @param fromHelp Whether the user opened the tips from the help menu.
     */
    public boolean showCameraBlockerTips(Activity activity, DialogInterface.OnDismissListener onDismissListener, boolean fromHelp) {
        // The tips are a DialogFragment, so a FragmentActivity is needed. Otherwise the caller
        // goes on without them.
        if (!(activity instanceof FragmentActivity)) return false;
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // Showing a dialog after the state was saved throws. Returning false here leaves the flag
        // unset, so the tips come next time.
        if (fragmentActivity.getSupportFragmentManager().isStateSaved()) return false;

        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (prefs.getBoolean(PREF_CAMERA_BLOCKER_TIPS_SHOWN, false)) return false;
        // The flag is stored before showing, so the tips appear only once even if the dialog is
        // never closed. fromHelp changes only the logged origin.
        prefs.put(PREF_CAMERA_BLOCKER_TIPS_SHOWN, true);
        prefs.flush();

        EventLogger.logEvent("CAMERA_BLOCKER_TIPS_SHOWN", "Origin", fromHelp ? "Help" : "Camera");
        CameraTipsDialog dialog = new CameraTipsDialog();
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        dialog.show(fragmentActivity.getSupportFragmentManager(), "CAMERA_TIPS");
        return true;
    }

    /**
     * Opens a link: in the running main activity when that is the caller, otherwise by starting
     * the main activity with it (deep links) or the matching app (web and store links).
     */
    public void startDeepLink(Activity activity, String url) {
        // The literal text "null" counts as no link.
        if (url == null || url.trim().isEmpty() || url.equalsIgnoreCase("null")) return;

        // The main activity handles the link itself; no Intent is started.
        if (activity instanceof BaseMainActivity) {
            ((BaseMainActivity) activity).handleDeepLink(url);
            return;
        }

        // With no activity the application context is used. Starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, added below.
        Context context = activity != null ? activity : this;
        Intent intent;
        if (url.toLowerCase().startsWith(getDeeplinkScheme())) {
            intent = new Intent(context, getMainActivityClass());
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // CLEAR_TOP with SINGLE_TOP sends the link to the running main activity through
            // onNewIntent. Screens above it are closed, and no second copy is stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the link, the failure is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            EventLogger.debugLog("startDeepLink failed: " + e);
        }
    }
}
