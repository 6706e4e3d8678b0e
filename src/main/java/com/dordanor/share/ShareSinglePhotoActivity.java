/*
 * Shows one photo file full screen with a share bar pinned below it. onCreate reads an optional
 * tag, a title and the file name from the launching intent's extras, loads the bitmap and pads the
 * image by the bar's measured height so the bar does not cover it. The activity is both the bar's
 * listener, offering the one file as its only selected item, and its share handler, building an
 * ACTION_SEND intent around a FileProvider content URI. shareTag prefixes every analytics event,
 * and the bar slides in on the first onStart.
 */
package com.dordanor.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import analytics.Analytics;

import app.AppContextHolder;
import app.BaseActivity;
import app.ClickTracker;

import com.dordanor.Core.ImageUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.SelectionActionBar;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;

import items.PhotoFileItem;
import items.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import res.Ids;
import res.Layouts;
import res.Strings;

import results.ActivityResultDispatcher;

import utils.FileUtils2;
import utils.Localizer;
import utils.RectUtils;

public class ShareSinglePhotoActivity extends BaseActivity implements SelectionActionBar.Listener, ShareUtils.ShareHandler {

    public final ActivityResultLauncher<Intent> shareResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ActivityResultDispatcher.handleResult(result);
                }
            }
    );

    /***************************************************************
     * Members:
     **************************************************************/

    private final static String TAG = ShareSinglePhotoActivity.class.getName();

    protected SelectionActionBar shareBar;

    private String photoFileName;
    /**
     * Default analytics prefix, replaced when the intent carries com.dordanor.tag; with the
     * default, events read SINGLE_PHOTO_SHOW_SHARE and SINGLE_PHOTO_SHARED.
     */
    private String shareTag = "SINGLE_PHOTO";
    private String shareTitle = null;

    /**
     * Cleared after the first onStart, so returning from the share target or another app does not
     * replay the slide-in for this instance.
     */
    private boolean pendingEntryAnimation = true;

    @Override
    public ActivityResultLauncher<Intent> getResultLauncher() {
        return shareResultLauncher;
    }

    @Override
    public boolean canShare() { return true; }

    @Override
    public boolean canDelete() { return false; }

    @Override
    public boolean canEdit() { return false; }

    @Override
    public boolean isSelectionMode() { return false; }

    @Override
    public void onClearSelection() {

    }

    @Override
    public List<SelectionActionBar.ActionItem> getActionItems() {
        return ShareUtils.createActionItems(this, null, this, false, true);
    }

    @Override
    public void updateSelection() {

    }

    @Override
    public List<PhotoItem> getAllItems() {
        return null;
    }

    @Override
    public void onSelectAll() {

    }

    @Override
    public List<PhotoItem> getSelectedItems() {
        // Builds a new one-element list on each call, so share actions always see exactly this
        // file as the selection.
        List<PhotoItem> photoItemsList = new ArrayList<>(1);
        photoItemsList.add(new PhotoFileItem(photoFileName));
        return photoItemsList;
    }

    @Override
    public void onItemsShared(List<PhotoItem> detailedPhotos) {
        Analytics.logEvent(shareTag + "_SHARED");
        // Besides the analytics event, the file itself is recorded as shared through FileUtils2.
        FileUtils2.markAsShared(this, photoFileName);
    }

    @Override
    public void onItemsDeleted(List<PhotoItem> detailedPhotosList) {

    }

    @Override
    public void onShareTargetSelected(String targetApp, boolean shareAsMedia, String customText, String customHeader) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        if (targetApp != null) {
            // The send_as_email target matches in any case and turns the intent into an email with
            // an empty recipient array; any other non-null value limits the intent to that
            // package; null leaves the target open.
            if (targetApp.equalsIgnoreCase("send_as_email")) {
                shareIntent.setType("message/rfc822");
                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
            } else {
                shareIntent.setPackage(targetApp);
            }
        }

        File photoFile = new File(photoFileName);
        // The authority is the package name plus .provider and must match a FileProvider declared
        // by the app, or getUriForFile throws IllegalArgumentException; the file must also sit
        // under one of that provider's configured paths.
        Uri photoUri = FileProvider.getUriForFile(
                AppContextHolder.getInstance(),
                AppContextHolder.getInstance().getPackageName() + ".provider",
                photoFile);

        String mimeType = AppContextHolder.getInstance().getContentResolver().getType(photoUri);
        shareIntent.setDataAndType(photoUri, mimeType);

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        // The read grant lets the receiving app open the content URI without access to this app's
        // files.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_TEXT, AppContextHolder.getInstance().getShareTextProvider().getShareText(true));
        String subject = AppContextHolder.getInstance().getLocalizedString(Strings.share_subject);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Reset the VM policy before handing the file to another app
        try {
            // A default-built VmPolicy enables no checks, so any stricter policy set earlier is
            // dropped before the URI leaves the app; failures are ignored so sharing still
            // proceeds.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception ignored) {}

        // Logged when the intent is sent, under the same event name onItemsShared uses.
        Analytics.logEvent(shareTag + "_SHARED");

        // Uses startActivity rather than shareResultLauncher, so this share returns no result to
        // ActivityResultDispatcher.
        startActivity(shareIntent);
    }

    /***************************************************************
     * Activity LifeCycle:
     **************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_share_single_photo);

        getWindow().setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        Intent creationIntent = getIntent();
        Bundle extras = creationIntent.getExtras();
        // getExtras returns null when the intent carries no extras, so callers must always supply
        // at least the file name extra.
        if (extras.containsKey("com.dordanor.tag")) {
            shareTag = extras.getString("com.dordanor.tag");
        }

        shareTitle = extras.getString("com.dordanor.share_title");
        photoFileName = extras.getString("com.dordanor.photo_filename");
        if (photoFileName == null) {
            Log.w(TAG, "onCreate: No file name received");
            finish();
        }

        Bitmap photoBitmap = ImageUtils.loadBitmap(photoFileName);
        if (photoBitmap == null) {
            Log.w(TAG, "onCreate: Unable to load bitmap");
            finish();
        }

        ImageView photoImageView = findViewById(Ids.photo_image);

        photoImageView.setImageBitmap(photoBitmap);

        Toolbar toolbar = findViewById(Ids.toolbar);
        {
            toolbar.setTitle(Localizer.localize("Share photos"), StyleGuide.COLOR.TITLE);
            View backView = DrawableView.createBackButton(this, StyleGuide.COLOR.TITLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar.setLeftView(backView);
        }

        ViewGroup contentView = findViewById(Ids.content_layout);
        shareBar = SelectionActionBar.create(this, this, true);

        shareBar.setId(View.generateViewId());
        shareBar.setupForSharing(this, this, false, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT equals RelativeLayout.TRUE (-1), which switches on alignment to the
        // parent's bottom edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT);
        shareBar.setLayoutParams(params);

        contentView.addView(shareBar);

        shareBar.measure(0, 0);
        // Adds the bar height to the existing bottom padding, for example 24px plus a 168px bar
        // gives 192px, so the photo is laid out above the bar.
        photoImageView.setPadding(photoImageView.getPaddingLeft(), photoImageView.getPaddingTop(), photoImageView.getPaddingRight(), photoImageView.getPaddingBottom() + shareBar.getMeasuredHeight());
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent(shareTag + "_SHOW_SHARE");
        // Switched on here and off in onStop, so it is on only while the activity is visible.
        RectUtils.setActive(this, true);

        if (pendingEntryAnimation) {
            // Measured again here so animateIn gets the bar's current natural height.
            shareBar.measure(0, 0);
            ClickTracker.animateIn(shareBar, shareBar.getMeasuredHeight(), 1250L);
            pendingEntryAnimation = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RectUtils.setActive(this, false);
    }
}
