/*
 * Adds a bottom action bar to the selection screen with share, optional export and save actions,
 * and keeps the bar's count in step with the inherited selectedItems collection. Results from
 * activities started through getResultLauncher go to ActivityResultDispatcher.
 */
package com.dordanor.share;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Views.SelectionActionBar;

import java.util.LinkedList;
import java.util.List;

import results.ActivityResultDispatcher;
import selection.SelectionActivity;

public class ShareSelectionActivity extends SelectionActivity {

    protected SelectionActionBar selectionBar;

    /**
     * Registered while fields initialise, before onCreate, because AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<Intent> shareResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ActivityResultDispatcher.handleResult(result);
                }
            }
    );

    @Override
    public ActivityResultLauncher<Intent> getResultLauncher() {
        return shareResultLauncher;
    }

    @Override
    protected ViewGroup createBottomView() {
        // updateSelection reads this field, so it depends on createBottomView having run first.
        selectionBar = SelectionActionBar.create(this, this, false);
        selectionBar.setId(View.generateViewId());

        List<SelectionActionBar.ActionItem> actionItems = new LinkedList<>();
        actionItems.add(ShareUtils.createShareAction(this, null, true));
        // Only export depends on ShareUtils reporting it available, so the bar holds two or three
        // actions, always in the order share, export, save.
        if (ShareUtils.isExportAvailable(this)) {
            actionItems.add(ShareUtils.createExportAction(this, null, null, true));
        }
        actionItems.add(ShareUtils.createSaveAction(this, null, null, true));

        selectionBar.setupForSelection(this, false, true);
        selectionBar.setActionItems(actionItems);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this turns bottom
        // alignment on.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT);
        selectionBar.setLayoutParams(params);

        updateSelection();
        // measure(0, 0) passes UNSPECIFIED specs, so the bar takes its natural size and its
        // measured height is known before layout.
        selectionBar.measure(0, 0);
        return selectionBar;
    }

    @Override
    public void updateSelection() {
        selectionBar.setNumberOfSelectedItems(selectedItems.size());
    }
}
