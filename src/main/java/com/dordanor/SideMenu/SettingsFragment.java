package com.dordanor.SideMenu;

import android.view.View;

import com.dordanor.Account.UserProfile;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.NataliTaliMemo;

/**
 * The app settings as a side-menu page: the same rows and toggles as the account's settings screen.
 */
public class SettingsFragment extends SideMenuBaseFragment {

    public SettingsFragment() {
    }

    public SettingsFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Settings");
    }

    @Override
    protected NataliTaliMemo createMemo() {
        return UserProfile.createSettingsMemo(requireActivity().getSupportFragmentManager(), requireActivity(), CloudUploader.getInstance());
    }
}
