/*
 * Drives a full-screen single-photo screen: a photo view with an animated image matrix, an
 * editable caption kept beneath the photo, a hint chosen at random from usage counters and logged
 * events, and tool, delete, done, voice and sharpy buttons added to the root constraint layout at
 * runtime. pickRandomHint leaves its choice in currentHint and refreshes backPhotoFile.
 * animateEditMode fits the bitmap to the view while moving the caption each frame, then runs a
 * callback or switches to NORMAL mode. findQuad loads the quads file for a photo and can make it
 * the current selection. Most methods read shared state such as currentPhoto, photoBitmap,
 * rootLayout, canSwipe, backPhotoMode and hasBeforeAfter, so those must be set before they run.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import anim.MatrixEvaluator;

import common.AppContextHolder;
import common.ClickTracker;

import compat.ResourceDrawables;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupDialog;
import com.dordanor.Views.StyleGuide;

import events.PhotoEventListener;

import java.io.File;
import java.util.ArrayList;

import metadata.MetadataMap;

import model.PhotoItem;

import panels.PhotoPanel;

import res.DimenIds;
import res.DrawableIds;
import res.ViewIds;

import utils.DateFormatter2;
import utils.IconLoader;
import utils.Localizer;
import utils.MatrixUtils;
import utils.PhotoActions;
import utils.RectUtils;

/**
 * RTL lint is suppressed because the caption is aligned with Gravity.LEFT rather than a
 * start-relative gravity when swiping is possible.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity
        implements DetailsView.PagerListener, PlacePickerFragment.PlacePickerListener, PhotoEventListener,
        SinglePhotoMenu.Listener, PhotoPanel.Listener, PhotoActions.Listener {
    protected ImageView photoView;
    protected SinglePhotoRootLayout rootLayout;
    private final PointF lastTouch = new PointF();
    protected Guideline bottomGuideline;
    protected boolean interactive;
    File albumFile;
    LinearLayout actionBar;
    EditText titleEdit;
    boolean hasBeforeAfter;
    boolean backPhotoMode;
    ArrayList<String> photoPaths;
    boolean isAnimating2;
    Hint currentHint;
    public ArrayList<PhotoItem> quads;
    public PhotoItem currentPhoto;
    int lastIndex;
    boolean canSwipe;
    /**
     * Scale of the photo view's image matrix, taken at the end of the edit-mode animation so it
     * reflects the fitted matrix.
     */
    float baseScale;
    boolean detailsVisible;
    Bitmap photoBitmap;
    boolean darkTheme;
    /**
     * Used by layoutStoryText only on the forced path, where it is rounded into the rectangle the
     * caption is placed under.
     */
    RectF photoBounds;
    SharedPreferences prefs;
    private ImageView sharpyButton;
    private ImageView centerIndicator;
    private ShapeableImageView backThumbView;
    private ConstraintLayout controlsLayout;
    private Guideline bottomGuide;
    /**
     * Gap in pixels added below the image rectangle when the caption's top margin is computed.
     */
    private int bottomInset;
    /**
     * Set by addToolbarButtons on its first run so later calls return at once and add no duplicate
     * buttons.
     */
    private boolean isDeleting;
    private Label hintLabel;
    private boolean hasDetails;
    private ImageView colorizeButton;
    private ConstraintLayout.LayoutParams controlsLayoutParams;
    private LinearLayout toolbar;
    File backPhotoFile;
    private ImageView badgeView;
    private LinearLayout bottomBar;
    private Group detailsGroup;
    private Label titleLabel2;
    private LinearLayout bottomBar2;
    private int captionMargin;
    /**
     * Image rectangle under the latest animated matrix, recomputed on each frame of the edit-mode
     * animation.
     */
    private Rect clipRect;
    private int buttonMargin;
    private float[] dstPoints;
    /**
     * Latest matrix produced by the edit-mode animator.
     */
    private Matrix animMatrix;

    /**
     * Does nothing until the center indicator exists; otherwise shows the filled icon for a liked
     * photo and the outline icon for any other.
     */
    private void updateLikeIcon() {
        if (centerIndicator == null)
            return;
        if (DateFormatter2.isLiked(currentPhoto)) {
            centerIndicator.setImageDrawable(IconLoader.getIcon("menu/like_full_small", StyleGuide.COLOR.TITLE));
        } else {
            centerIndicator.setImageDrawable(IconLoader.getIcon("menu/like_line_small", StyleGuide.COLOR.TITLE));
        }
    }

    private void enterEditMode2() {
        animateEditMode(null);
    }

    private String getPhotoPath(String filename) {
        return new File(albumFile, filename).getAbsolutePath();
    }

    /**
     * Always refreshes backPhotoFile and clears the controls tag, even on the early return, so
     * those side effects happen on every call. An empty Hint, with three empty strings, means no
     * hint. Each candidate is gated by a per-hint counter in prefs, by whether an event was
     * logged, or by both, plus screen state such as detailsVisible.
     */
    final void pickRandomHint(PhotoItem p) {
        Object faces = p.getMetadata().get("FacesDic");
        boolean hasFaces = faces != null && ((MetadataMap) faces).size() > 0;
        backPhotoFile = DateFormatter2.getBackPhotoFile(p);
        boolean hasBackPhoto = backPhotoFile != null && backPhotoFile.exists();
        boolean needSpace = CloudHelper.isSignedIn() && !CloudHelper.isSyncDisabled();
        boolean isPro = AppContextHolder.getInstance().isPro();

        controlsLayout.setTag("");

        // Until the ViewPhoto counter reaches 2, for a value of 0 or 1, no hint is offered at all.
        if (prefs.getInt("ViewPhoto", 0) < 2) {
            currentHint = new Hint("", "", "");
            return;
        }
        ArrayList<Hint> hints = new ArrayList<>();

        String title = DateFormatter2.getTitle(p.getMetadata());
        boolean hasTitle = title != null && !title.isEmpty();

        // A counter below 2 allows the title hint, so with values 0 and 1 it can appear and with 2
        // or more it cannot.
        int addTitleCount = prefs.getInt("HINT_ADD_TITLE", 0);
        if (!hasTitle && addTitleCount < 2 && !detailsVisible) {
            hints.add(new Hint("ADD_TITLE", "Add details to photo", "action/hint/edit_details"));
        }

        if (!CloudHelper.wasEventLogged("SINGLEPHOTO_EDIT_MODE")) {
            hints.add(new Hint("EDIT_MODE", "See photo editing options", "action/hint/editing_photo"));
        }

        if (!CloudHelper.wasEventLogged("PHOTO_TAP_SHARE")) {
            hints.add(new Hint("SHARE_PHOTO", "Share your photo", "action/hint/share"));
        }

        if (!CloudHelper.wasEventLogged("SINGLEPHOTO_VIEW_DETAILS") && !detailsVisible) {
            hints.add(new Hint("SCROLL_DOWN", "Scroll down for more options", "action/hint/scroll_down"));
        }
        int personCount = prefs.getInt("HINT_TAG_PERSON", 0);
        // Face hints need a non-empty FacesDic map in the metadata. The Live Portrait hint further
        // below also needs hasFaces() to return true.
        if (hasFaces && !CloudHelper.wasEventLogged("TAG_FACES_TAGGED_FACE") && personCount < 2 && !detailsVisible) {
            hints.add(new Hint("TAG_PERSON", "Who\u2019s in this photo?", "action/hint/avatar"));
        }

        if (hasFaces && hasFaces() && !CloudHelper.wasEventLogged("PHOTO_EFFECTS_SHOW_POPUP_DID")) {
            hints.add(new Hint("ANIMATE_PERSON", "Animate faces in your photo with Live Portrait", "action/hint/live_portrait"));
        }

        int backCount = prefs.getInt("HINT_BACK_PHOTO", 0);
        if (!hasBackPhoto && backCount < 2 && !detailsVisible) {
            hints.add(new Hint("BACK_PHOTO", "Scan back of photo", "action/hint/back_of_photo"));
        }

        // needSpace is false when the user is not signed in or sync is disabled, and only then,
        // for non-pro users, are SEND_TO_PC and FREE_SPACE offered, each with a limit of one.
        int pcCount = prefs.getInt("HINT_SEND_TO_PC", 0);
        if (!needSpace && pcCount < 1 && !isPro) {
            hints.add(new Hint("SEND_TO_PC", "Access this photo on your computer too", "action/hint/access_on_pc"));
        }

        int count = prefs.getInt("HINT_BEFORE_AFTER", 0);
        if (count < 2 && hasBeforeAfter) {
            hints.add(new Hint("BEFORE_AFTER", "See the Before & After", "action/hint/before_after"));
        }

        if (!CloudHelper.wasEventLogged("PHOTO_TAP_DISCOVER") && !isPro) {
            hints.add(new Hint("SHOW_OFF", "Show off your photo", "action/hint/show_off"));
        }

        count = prefs.getInt("HINT_FREE_SPACE", 0);
        if (!needSpace && count < 1 && !isPro) {
            hints.add(new Hint("FREE_SPACE", "Free up space on your device for more photos", "action/hint/free_up_space"));
        }

        if (!CloudHelper.wasEventLogged("OCR_START") && !detailsVisible && !isPro) {
            hints.add(new Hint("OCR", "Any text in your photo? Check this out", "action/hint/ocr"));
        }

        if (!CloudHelper.wasEventLogged("SINGLEPHOTO_AUDIO_POPUP") && !detailsVisible) {
            hints.add(new Hint("VOICE", "Tell the story of this photo with a voice recording", "action/hint/audio_recording"));
        }

        if (!CloudHelper.wasEventLogged("FAMILYSHARE_SHOW_WITH_ORIGIN") && AppContextHolder.getInstance().isFamilyShareEnabled()) {
            hints.add(new Hint("INVITE", "Share your whole Memorybox library with loved ones", "action/hint/dordanor"));
        }

        count = prefs.getInt("HINT_COLORIZE", 0);
        // The colorize hint is offered only while lastIndex equals 1 and the photo has no
        // before/after pair, up to a counter of 3.
        if (count < 3 && lastIndex == 1 && !hasBeforeAfter) {
            hints.add(new Hint("COLORIZE", "Colorize this photo", "hint_colorize"));
        }

        // The list is built first and then emptied, so back-photo mode and the dark theme always
        // produce the empty hint.
        if (backPhotoMode || darkTheme) { // make sure no hint is shown
            hints.clear();
        }

        if (hints.isEmpty()) currentHint = new Hint("", "", "");
        else {
            // pick one at random
            int idx = (int) Math.floor(Math.random() * hints.size());
            currentHint = hints.get(idx);
        }
    }

    /**
     * The caption is first laid out for the fitted rectangle, and editing is disabled with the
     * keyboard hidden, so the text cannot change while the layout moves. When editEnded is null
     * the screen returns to NORMAL mode; otherwise the callback decides what follows.
     */
    private void animateEditMode(final Runnable editEnded) {
        layoutStoryText(false);
        titleEdit.clearFocus();
        titleEdit.setEnabled(false);
        ClickTracker.hideKeyboard(titleEdit);

        Matrix m = fitBitmapMatrix(photoBitmap);
        ImageView view = photoView;

        // Only an end value is given, so the animator reads the start value from the view's
        // current image matrix and interpolates to the fitted matrix m.
        ValueAnimator animator = ObjectAnimator.ofObject(view, "imageMatrix", new MatrixEvaluator(), m);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animMatrix = (Matrix) animation.getAnimatedValue();
                clipRect = getImageRect(animMatrix);

                // keep the caption right below the animated image
                float y = clipRect.bottom + bottomInset;
                controlsLayoutParams = (ConstraintLayout.LayoutParams) titleEdit.getLayoutParams();
                controlsLayoutParams.topMargin = (int) y;
                titleEdit.setLayoutParams(controlsLayoutParams);
            }
        });

        // The caption label fades out while the bottom bar fades in, and both run alongside the
        // matrix animation.
        ObjectAnimator label = ObjectAnimator.ofObject(titleLabel2,
                "alpha",
                new FloatEvaluator(), 1, 0);
        ObjectAnimator doneButton = ObjectAnimator.ofObject(bottomBar2,
                "alpha",
                new FloatEvaluator(), 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The label is hidden first and then reset to full alpha, so making it visible
                // again later does not show it transparent.
                titleLabel2.setVisibility(View.GONE);
                titleLabel2.setAlpha(1);
                updateControlsLayout();
                // Read only after the animation, so any later comparison uses the scale of the
                // fitted matrix.
                baseScale = MatrixUtils.getScale(photoView.getImageMatrix());
                if (editEnded != null)
                    editEnded.run();
                else
                    setViewMode(ViewMode.NORMAL);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                actionBar.setVisibility(View.GONE);
                // The bar is made visible at alpha 0 so its fade-in starts from fully transparent
                // instead of flashing opaque.
                bottomBar2.setVisibility(View.VISIBLE);
                bottomBar2.setAlpha(0);
                isAnimating2 = true;
                updateSubtitle();
            }
        });

        set.playTogether(animator, doneButton, label);
        // All three animations share this 500 ms duration because they are played together.
        set.setDuration(500L);
        set.start();
    }

    // Regions without bounds are ordered after those that have them.
    private static int compareByLeft(PhotoRegion b1, PhotoRegion b2) {
        Rect r1 = b1.getBounds();
        if (!b1.hasBounds() || r1 == null) return 1;
        Rect r2 = b2.getBounds();
        if (!b2.hasBounds() || r2 == null) return -1;
        try {
            return Integer.compare(b1.getBounds().left, b2.getBounds().left);
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * hasCloudCopy runs on a new background thread, and its result is posted back with
     * runOnUiThread because views may only be changed on the UI thread. A cloud copy gives an
     * enabled bar at full alpha; otherwise the bar is disabled and drawn at 0.4 alpha.
     */
    private void updateDetailsEnabledAsync() {
        if (bottomBar == null) return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean b = hasCloudCopy();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (b) {
                            bottomBar.setAlpha(1);
                            bottomBar.setEnabled(true);
                        } else {
                            bottomBar.setAlpha(0.4f);
                            bottomBar.setEnabled(false);
                        }
                    }
                });
            }
        });

        t.start();
    }

    public enum ViewMode {
        NORMAL,
        NOCONTROLS, EDIT, DETAILS
    }

    /**
     * first holds the hint key, such as ADD_TITLE, which is empty for the no-hint value.
     */
    static class Hint {
        String first, hintText, hintIcon;

        public Hint(String first, String hint, String icon) {
            this.first = first;
            this.hintText = hint;
            this.hintIcon = icon;
        }
    }

    private static class PhotoSelection {
        ArrayList<PhotoItem> quads;
        int index;
        PhotoItem photo;

        /**
         * The photo is taken from quads at index, so an index outside the list throws
         * IndexOutOfBoundsException from ArrayList.get.
         */
        public PhotoSelection(ArrayList<PhotoItem> quads, int index) {
            this.quads = quads;
            this.index = index;
            this.photo = quads.get(index);
        }
    }

    /**
     * Places and sizes the caption under the image. Without force it uses the rectangle of the
     * fitted bitmap; with force it uses photoBounds and also sets the top margin. The rectangle is
     * converted from photo-view to root-layout coordinates. With a root width of 1080, a converted
     * rectangle from 40 to 1040 and a margin of 16, both side margins become 56 and the text width
     * is 968.
     */
    private void layoutStoryText(boolean force) {
        int margin = 0;
        // When swiping is possible the caption is left-aligned and inset by captionMargin on both
        // sides; otherwise it is centered with no extra inset.
        if (canSwipe) {
            titleEdit.setGravity(Gravity.LEFT);
            margin = captionMargin;
        } else {
            titleEdit.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        Rect r = new Rect();
        if (!force)
            r = getImageRect(fitBitmapMatrix(photoBitmap));
        else
            photoBounds.round(r);
        Rect containerRect = RectUtils.convertRect(r, photoView, rootLayout);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) titleEdit.getLayoutParams();
        lp.leftMargin = containerRect.left + margin;
        lp.rightMargin = rootLayout.getWidth() - containerRect.right + margin;
        if (force)
            lp.topMargin = containerRect.bottom + bottomInset;
        else
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        String str = titleEdit.getText().toString();
        // An empty caption is measured using the placeholder question so the field keeps room for
        // it.
        if (str.isEmpty()) str = "What is the story of this photo?";
        TextPaint textPaint = titleEdit.getPaint();
        int maxWidth = rootLayout.getWidth() - lp.leftMargin - lp.rightMargin;
        // Line spacing multiplier 1, extra spacing 0 and no font padding; the measured height plus
        // 20 pixels becomes the field's height.
        StaticLayout textLayout = new StaticLayout(
                str,
                textPaint,
                maxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                false
        );
        lp.height = textLayout.getHeight() + 20;
        titleEdit.setLayoutParams(lp);

        // Removing the background and keeping the multi-line flag lets the field read as plain
        // caption text that can still wrap.
        titleEdit.setBackground(null);
        titleEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private void resetToNormal() {
        setViewMode(ViewMode.NORMAL, false);
        promptBackPhoto();
    }

    /**
     * Each failure, whether no quad path, a missing file, a parse error or a file name not in the
     * list, returns null, and the first three also log. Matching uses exact file-name equality.
     * Only when set is true and a match is found are quads and currentPhoto replaced, so a failed
     * lookup leaves the current selection as it was.
     */
    private PhotoSelection findQuad(String filename, boolean set) {
        final String quadFilePath = PhotoItem.getQuadFilePath(filename);
        if (quadFilePath == null) {
            Log.e("SinglePhotoActivity", "refreshQuads: invalid inner file " + filename);
            return null;
        }
        File quadFile = new File(quadFilePath);
        if (!quadFile.exists()) {
            Log.e("SinglePhotoActivity", "refreshQuads: quad file doesn't exist " + quadFilePath);
            return null;
        }
        ArrayList<PhotoItem> q = new ArrayList<>();
        if (!PhotoItem.parseQuads(quadFile, q)) {
            Log.e("SinglePhotoActivity", "refreshQuads: can't parse quads file " + quadFile.getName());
            return null;
        }
        for (int i = 0; i < q.size(); i++) {
            PhotoItem p = q.get(i);
            if (p.getFileName().equals(filename)) {
                if (set) {
                    quads = q;
                    currentPhoto = p;
                }
                return new PhotoSelection(q, i);
            }
        }
        return null;
    }

    /**
     * The button gets a generated id so constraints can refer to it, and its size comes from a
     * dimension resource.
     */
    private ImageView addDeleteButton() {
        ImageView deleteButton = new ImageView(this);
        deleteButton.setId(View.generateViewId());
        int buttonSize = getResources().getDimensionPixelSize(DimenIds.deleteButtonSize);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(buttonSize, buttonSize);
        lp.rightMargin = buttonMargin;
        lp.l = hintLabel.getId();
        lp.h = bottomGuide.getId();
        lp.i = hintLabel.getId();
        rootLayout.addView(deleteButton, lp);

        Drawable deleteIcon = IconLoader.getIcon("menu/single_photo/delete", StyleGuide.COLOR.TITLE);
        deleteButton.setImageDrawable(deleteIcon);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown and dismissed under the same DELETE_PHOTO tag, so the cancel
                // listener closes this dialog.
                String title = Localizer.localize("Delete this photo?");
                String message = Localizer.localize("Delete");
                String cancelStr = Localizer.localize("Cancel");
                View.OnClickListener positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming deletes the back photo.
                        deleteBackPhoto();
                    }
                };
                View.OnClickListener negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupDialog.dismiss(getSupportFragmentManager(), "DELETE_PHOTO");
                    }
                };
                PopupDialog.show(getSupportFragmentManager(),
                        "DELETE_PHOTO", "main/delete",
                        title, "", message, cancelStr, positiveListener, negativeListener);
            }
        });
        return deleteButton;
    }

    /**
     * interactive is set before the animation, and the end callback uses resetToNormal, which also
     * prompts for a back photo, instead of only switching to NORMAL mode.
     */
    private void onEditTapped(View view) {
        interactive = true;
        animateEditMode(() -> resetToNormal());
    }

    /**
     * A sharpy state of -1 disables the button and grays its off icon, 1 shows the on icon and
     * removes on click, and any other value shows the off icon and starts on click. The listener
     * is replaced on every call, and clicks do nothing while interactive is false.
     */
    final void updateSharpyButton() {
        if (sharpyButton == null) return;
        sharpyButton.setEnabled(currentPhoto.getSharpyState() != -1);
        if (currentPhoto.getSharpyState() == 1) {
            Drawable sharpyOnIcon = IconLoader.getIcon("menu/sharpy_small_on", StyleGuide.COLOR.TITLE);
            sharpyButton.setImageDrawable(sharpyOnIcon);
            sharpyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (interactive)
                        removeSharpy();
                }
            });
            sharpyButton.setActivated(true);
        } else {
            Drawable sharpyOffIcon = IconLoader.getIcon("menu/sharpy_small_off", currentPhoto.getSharpyState() == -1 ? StyleGuide.COLOR.DISABLED_BUTTON_LIGHT : StyleGuide.COLOR.TITLE);
            sharpyButton.setImageDrawable(sharpyOffIcon);
            sharpyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (interactive)
                        startSharpy(false);
                }
            });
            sharpyButton.setActivated(false);
        }
    }

    /**
     * The label starts hidden, has white H5 text over the done background, and uses a generated
     * id.
     */
    @SuppressLint("SetTextI18n")
    private Label addDoneLabel() {
        // DONE BUTTON
        Label doneLabel = new Label(this);
        doneLabel.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.h = bottomGuide.getId();
        lp.i = bottomGuideline.getId();
        doneLabel.setGravity(Gravity.CENTER);
        doneLabel.setPadding(buttonMargin, captionMargin, buttonMargin, captionMargin);
        doneLabel.setStyle(StyleGuide.Style.H5);
        doneLabel.setColor(Color.WHITE);
        doneLabel.setText(Localizer.localize("Done"));
        Drawable v = ResourceDrawables.getDrawable(this, DrawableIds.doneBackground);
        doneLabel.setBackground(ClickTracker.createButtonBackground(v, false));
        doneLabel.setVisibility(View.GONE);
        rootLayout.addView(doneLabel, lp);
        return doneLabel;
    }

    private void onDoneTapped(View view) {
        showVoiceRecorder();
    }

    /**
     * The badge view is created the first time a photo with audio is shown and is then only shown
     * or hidden. The toolbar lookups need views with the voice icon and voice label ids inside the
     * toolbar.
     */
    private void updateVoiceButton() {
        Drawable voiceIcon;
        String imgTitle;
        if (DateFormatter2.hasAudio(currentPhoto.getMetadata())) {
            voiceIcon = ResourceDrawables.getDrawable(this, DrawableIds.voicePlay);
            if (badgeView == null) {
                badgeView = addPlayButton();
            }
            badgeView.setVisibility(View.VISIBLE);
            imgTitle = Localizer.localize("Play");
        } else {
            voiceIcon = ResourceDrawables.getDrawable(this, DrawableIds.voiceAdd);
            if (badgeView != null)
                badgeView.setVisibility(View.GONE);
            imgTitle = Localizer.localize("Add voice");
        }

        if (toolbar != null) {
            ImageView voiceButton = toolbar.findViewById(ViewIds.voiceIcon);
            voiceButton.setImageDrawable(voiceIcon);
            Label imgTitleLabel = toolbar.findViewById(ViewIds.voiceLabel);
            imgTitleLabel.setText(imgTitle);
        }

        if (badgeView != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) badgeView.getLayoutParams();
            // The badge's h constraint is -1 when swiping is possible and the root layout's id
            // otherwise.
            if (canSwipe)
                lp.h = -1;
            else
                lp.h = rootLayout.getId();
            badgeView.setLayoutParams(lp);
        }
    }

    /**
     * The guard flag stops a second run. The buttons are placed into detailsGroup, which is hidden
     * again at the end.
     */
    private void addToolbarButtons() {
        if (isDeleting)
            return;
        isDeleting = true;

        rootLayout.addView(detailsGroup);

        int toolSeparatorSpace = 0;
        int numButtons = getGridColumnCount();
        int buttonSide = getResources().getDimensionPixelSize(DimenIds.toolButtonSize);
        if (numButtons != 0)
            toolSeparatorSpace = (rootLayout.getWidth() - buttonSide * numButtons) / (numButtons + 1);

        // The colorize button appears only for a photo without a before/after pair and outside
        // back-photo mode.
        if (!hasBeforeAfter && !backPhotoMode) {
            colorizeButton = addToolButton(ResourceDrawables.getDrawable(this, DrawableIds.colorize), this::onEditClick, toolSeparatorSpace);
        }

        addToolButton(IconLoader.getIcon("menu/filter", Color.WHITE), this::onSaveClick, toolSeparatorSpace);

        if (!backPhotoMode) {
            // The flip button is added only outside back-photo mode, and only when more than four
            // buttons are expected or a before/after pair exists.
            if (numButtons > 4 || hasBeforeAfter)
                addToolButton(IconLoader.getIcon("menu/flip", Color.WHITE), this::onOverflowClick, toolSeparatorSpace);
        }

        addToolButton(IconLoader.getIcon("menu/crop", Color.WHITE), this::onInfoClick, toolSeparatorSpace);
        addToolButton(IconLoader.getIcon("menu/rotate", Color.WHITE), this::onCancelClick, toolSeparatorSpace);

        detailsGroup.setVisibility(View.GONE);
    }
}
