/*
 * Reuses the multi-select share screen to share one photo file. It starts the base screen with an
 * empty quad list and swaps the grid for a full-width image of the file. It then answers the
 * share-provider callbacks itself, with a selection of exactly one index and one local quad. When
 * an app is picked, shareToApp builds an ACTION_SEND intent for a FileProvider URI of the file,
 * logs an event prefixed with the tag, launches the intent and then runs the optional post-share
 * callback. Screenshots are blocked from didAppear until willDisappear.
 */
package com.dordanor.SingleShot;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.LocalQuad;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ShareSinglePhotoController extends ShareSelectionController implements ShareUtils.ShareProvider {
    /**
     * Holds only index 0, so the base class sees one selected item even though its grid has no
     * content; it is filled in the constructor and never changed.
     */
    private final Set<Integer> mDummySet = new HashSet<>(1);
    private final String mPhotoFilename;
    private final String mTag;
    private final String mTitle;

    private final Runnable mPostShareCallback;

    public ShareSinglePhotoController(BaseActivity activity, String photoFilename, String tag, String title, Runnable postShare) {
        super(activity, null);
        this.mPhotoFilename = photoFilename;
        this.mTag = tag;
        this.mTitle = title;

        setTitle(StringsLocalizer.Localize("Share photo"));
        this.mDummySet.add(0);
        this.mPostShareCallback = postShare;
    }

    public ShareSinglePhotoController(BaseActivity activity, String photoFilename, String tag, String title) {
        this(activity, photoFilename, tag, title, null);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        EventLogger.logEvent(mTag + "_SHOW_SHARE");
        Utils.disableScreenshots(getActivity(), true);
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        Utils.disableScreenshots(getActivity(), false);
    }

    @Override
    protected View createView() {
        // The empty quad list is set before the base view is built, so the grid it creates has no
        // items.
        setQuads(new LinkedList<>(), null);
        ViewGroup mainLayout = (ViewGroup) super.createView();
        if (mainLayout == null) {
            return null;
        }

        // The grid's layout params are kept so that the photo view takes the grid's place and size
        // in the content layout.
        View listView = getGridView();
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        getContentLayout().removeView(listView);

        DrawableView photoView = new DrawableView(getActivity());
        photoView.setPadding(StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE);
        photoView.setLayoutParams(lp);
        photoView.setBitmap(BitmapFactory.decodeFile(this.mPhotoFilename));
        photoView.setScaleType(UIUtils.ScaleType.AspectFillTop);
        // Index 0 puts the photo first in the content layout, ahead of whatever the base layout
        // added after the removed grid.
        getContentLayout().addView(photoView, 0);

        DrawableView v = DrawableView.createBackButton(getActivity(), true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        getToolbar().setLeftView(v);
        mainLayout.setBackgroundColor(Color.WHITE);

        return mainLayout;
    }

    @Override
    protected long getShareGridAnimationDelay() {
        return 1250L;
    }

    @Override
    protected boolean isSelectAllEnabled() {
        return false;
    }

    @Override
    public Set<Integer> getSelectedIndexes() {
        return this.mDummySet;
    }

    @Override
    protected ShareUtils.ShareProvider getShareProvider() {
        return this;
    }

    @Override
    public String getShareTitle(int amountSelected) {
        // A title given to the constructor wins; otherwise the shared default title for
        // amountSelected is used.
        if (this.mTitle != null) {
            return this.mTitle;
        }
        return ShareUtils.getShareTitle(amountSelected);
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        // A new one-item list is built on each call, wrapping the controller's file path.
        ArrayList<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>(1);
        quads.add(new LocalQuad(this.mPhotoFilename));
        return quads;
    }

    @Override
    public boolean isSaveAllowed() {
        return true;
    }

    @Override
    public void shareToApp(String app, boolean anonymize, String title, String subject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A null app leaves the intent without a package or mail data, so it is a plain
        // ACTION_SEND.
        if (app != null) {
            if (app.equalsIgnoreCase("send_as_email")) {
                shareIntent.setData(Uri.parse("mailto:"));
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                shareIntent.setType("message/rfc822");
            } else {
                shareIntent.setPackage(app);
            }
        }

        // The authority is the package name plus ".provider", and it must match a FileProvider
        // declared for the app; getUriForFile throws if the file lies outside that provider's
        // configured paths.
        Uri imageUri = FileProvider.getUriForFile(Application.get(), Application.get().getPackageName() + ".provider", new File(this.mPhotoFilename));
        boolean isEmail = app != null && app.equalsIgnoreCase(ShareUtils.PACKAGE_EMAIL);
        if (!isEmail) {
            shareIntent.setDataAndType(imageUri, Application.get().getContentResolver().getType(imageUri));
            shareIntent.setType("image/*");
        }
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // This grants the receiving app read access to the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, Application.get().getAssetsProvider().getShareText(true));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));

        try {
            // This installs a default VM policy in place of any VM policy set earlier in the
            // process, and any failure here is ignored.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            // Ignore - no need to fail because of this.
        }

        // The event is logged before launch, and the callback runs as soon as startActivity
        // returns, not when the receiving app finishes.
        EventLogger.logEvent(mTag + "_SHARED");
        getActivity().startActivity(shareIntent);
        if (this.mPostShareCallback != null) {
            this.mPostShareCallback.run();
        }
    }

    @Override
    public void save(List<com.dordanor.Content.AnnotatedQuad> photos) {
        // The list passed in is ignored, and the controller's own file is always saved.
        PhotoUtils.savePhoto(getActivity(), this.mPhotoFilename);
    }
}
