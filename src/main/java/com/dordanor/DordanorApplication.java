/*
 * Supplies this app's fixed configuration to the base Application: its name, save folder, main
 * activity class, deep-link scheme, assets provider, auto-tint level and default subscription
 * SKUs.
 */
package com.dordanor;

import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;

/**
 * Application wrapper for Dordanor
 */
public class DordanorApplication extends Application {

    @Override
    public String getUnLocalizedName(){
        return "Dordanor";
    }

    @Override
    public boolean isMiniApp(){
        return false;
    }

    @Override
    public String getSaveFolderName() {
        return "Dordanor Scans";
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass(){
        return MainActivity.class;
    }

    @Override
    public String getDefaultSKUs(String lang, boolean forPreviousUpgrader) {
        // Picks one of three fixed comma-separated SKU strings from the default user prefs.
        // FreeTrialYear equal to 1 is checked first and wins over SpecialPlan equal to 1. A
        // missing key reads as 0, which leads to the last string.
        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (prefs.getInt("FreeTrialYear", 0) == 1) {
            return "cloud_yearly_12usd_1y_free,android_onetime_2years,1";
        } else if (prefs.getInt("SpecialPlan", 0) == 1) {
            return "cloud_yearly_10usd_7days,android_onetime_2years,1";
        } else {
            return "cloud_monthly_10usd_notrial_120521,cloud_yearly_40usd_3days_090820,android_onetime_2years,2";
        }
    }

    @Override
    protected AssetsProvider createAssetsProvider(){
        return new DordanorAssetsProvider();
    }

    protected String getDeeplinkSchemeName() {
        return "dordanor";
    }

    public String getAdjustAppToken() {
        return "YOUR_ADJUST_APP_TOKEN";
    }

    public String getAdjustSubscribeEventToken() {
        return "YOUR_ADJUST_EVENT_TOKEN";
    }

    @Override
    public double defaultAutoTintLevel() { return 1.0;}

}
