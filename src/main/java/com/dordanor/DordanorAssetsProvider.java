/*
 * Answers the base Application's app-specific asset and text hooks: icon path, side menu title,
 * share text, benefit bullets and image animation, and a few strings. Some hooks are left empty or
 * return an empty string or null.
 */
package com.dordanor;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VisibilityAwareImageView;

import java.util.Arrays;
import java.util.List;

public class DordanorAssetsProvider implements Application.AssetsProvider {

    @Override
    public String getMainAppIcon() {
        return "main/dordanor";
    }

    @Override
    public String getSideMenuUpgradeTitle(boolean signedUp) {
        // Signed-up users get a bold localized greeting, then a profile prompt on a new line, with
        // the display name passed to String.format as the only argument.
        if (signedUp){
            String hello = StringsLocalizer.localize("Hi %@,");
            String accountHello = String.format("<b>" + hello + "</b>" + System.lineSeparator() + StringsLocalizer.localize("View your profile"), CloudUploader.getUserDisplayName());
            return accountHello;
        } else {
            // Users who are not signed up see different upgrade text depending on whether they are
            // already upgraded.
            if(CloudUploader.isUpgraded()) return StringsLocalizer.localize("Upgrade to get even more");
            return StringsLocalizer.localize("<b>Upgrade</b> your Dordanor account");
        }
    }

    @Override
    public String getShareText(boolean appstoreLink){
        // The link is appended on its own line only when appstoreLink is true.
        return StringsLocalizer.localize("Check out these special memories, scanned and brought to life via Dordanor.") + (appstoreLink ? "\nhttps://app.adjust.com/YOUR_TRACKER_TOKEN?campaign=share_mail_link" : "");
    }

    @Override
    public void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String mainAssetPathPrefix) {
        // Lists the images AssetsUtils finds for the given prefix and hands that list to a fade
        // animation on the view.
        final List<String> allImages = Arrays.asList(AssetsUtils.getAllSubsequentImages(Application.get(), mainAssetPathPrefix));
        UIUtils.imageFadeAnimation(imageView, allImages);
    }

    @Override
    public String[] getBenefitsBullets() {
        // Upgraded users get the unlocked bullet set, and all others get the standard set.
        return CloudUploader.isUpgraded() ? BENEFITS_ULOCKED_BULLETS : BENEFITS_BULLETS;
    }

    @Override
    public void setUpCameraTipStage(final Context context, final int stage, final ConstraintLayout video_layout, final List<View> zoomViews){

    }

    @Override
    public String getSwitchToOneTimeString() {
        return "Enjoy unlimited premium features with a single upfront payment.";
    }

    @Override
    public String getBackupPlanString(){
        return "";
    }

    @Override
    public String getDemoEnhancedPhotoFileName(int index){
        return null;
    }
}
