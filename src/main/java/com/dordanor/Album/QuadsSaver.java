/*
 * Saves a list of annotated quads to external storage, either as the plain image or as a new image
 * with a white frame and a caption of title, date, place and friends under the photo. saveQuads
 * asks for write permission and then calls saveQuadsWithPermissions, which may first show a
 * one-time popup asking whether to include details. The popup stores the choice in
 * mSaveWithMetadata and calls saveQuadsWithPermissions again. Each quad is then saved by saveQuad
 * in its own Promise, and the joined promise drives a loading screen followed by a "Saved"
 * message.
 */
package com.dordanor.Album;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuadsSaver {
    BaseMainActivity mContext;

    /**
     * Set to true either by the "AlwaysSaveWithMeta" preference or by the ADDMETA button, and
     * never set back to false in this class, so once on it applies to every later save made
     * through this instance.
     */
    boolean mSaveWithMetadata;

    /**
     * Set as soon as the popup is shown, before the user answers, so the call back into
     * saveQuadsWithPermissions from the popup skips the popup instead of showing it again; it also
     * suppresses the popup for later saves by the same instance.
     */
    boolean mAddMetadataPopupAlreadyShown;

    public QuadsSaver(BaseMainActivity context) {
        mContext = context;
    }

    /**
     * Only the keys Title, Year, Place and Friends count as metadata; other keys are ignored, and
     * null metadata counts as none.
     */
    private boolean quadHasMetadata(NSDictionary quad_metadata) {
        if (quad_metadata == null) {
            return false;
        }

        return (quad_metadata.containsKey("Title") || quad_metadata.containsKey("Year")
                || quad_metadata.containsKey("Place")|| quad_metadata.containsKey("Friends")) ? true : false;
    }

    /**
     * The already-shown check comes first, so once the popup has been shown, the preference is no
     * longer read here. A preference value of 1 turns metadata saving on silently and skips the
     * popup. Otherwise the popup is needed only if at least one quad has metadata; an empty list
     * returns false.
     */
    private boolean needToShowAddMetadataPopup(List<AnnotatedQuad> quads) {
        if (mAddMetadataPopupAlreadyShown) {
            return false;
        }

        if (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1) {
            mSaveWithMetadata = true;
            return false;
        }

        for (AnnotatedQuad quad : quads) {
            if (quadHasMetadata(quad.getMetadata())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The saved name swaps every ".jpg" for "_with_meta.jpg", e.g. "IMG_1.jpg" becomes
     * "IMG_1_with_meta.jpg"; a name without ".jpg" is used unchanged. Only the new framed bitmap
     * is recycled here, and the caller still owns the input bitmap. Returns the result of the
     * external-storage save.
     */
    boolean savePhotoWithMetadata(Bitmap bitmap, String name, NSDictionary metadata) {
        int quad_width = bitmap.getWidth();
        int quad_height = bitmap.getHeight();

        String new_name = name.replace(".jpg", "_with_meta.jpg");

        // Caption text scales with the shorter side of the photo: 1200x800 gives 800 / 20 = 40 px.
        float textSize = Math.min(quad_width, quad_height) / 20f;

        /* Prepare texts */

        String date_str = Formatter.formatDate(metadata);
        // A date line appears only when Year is present, whatever formatDate returns.
        if (!metadata.containsKey("Year"))
            date_str = null;

        String title_str = metadata.containsKey("Title") ? metadata.get("Title").toString() : "";
        // The length is taken before the date, place and friends are appended, so the
        // title-coloured span later covers only the original title characters.
        int title_str_length = title_str.length();

        boolean showDate = false;

        if (date_str != null) {
            if (title_str.length() > 0) {
                title_str = String.format("%s\n%s", title_str, date_str);
            } else {
                title_str = date_str;
            }

            showDate = true;
        }

        /* Prepare place; a description takes precedence over the name */

        String place_str = null;
        // Description is read after name, so when both exist the description wins.
        if (metadata.containsKey("Place")) {
            NSDictionary place = (NSDictionary) metadata.get("Place");
            if (place.containsKey("name"))
                place_str = place.get("name").toString();
            if (place.containsKey("description"))
                place_str = place.get("description").toString();
        }

        if (place_str != null) {
            if (showDate) {
                // With a date shown, the place goes on the date's line after a "・" separator, e.g.
                // "Trip\n2019・Paris"; otherwise it starts its own line.
                title_str = String.format("%s・%s", title_str, place_str);
            } else if (title_str.length() > 0) {
                title_str = String.format("%s\n%s", title_str, place_str);
            } else {
                title_str = place_str;
            }
        }

        /* Prepare friends tag list */

        String friends_str = null;
        if (metadata.containsKey("Friends")) {
            NSArray people = (NSArray) metadata.get("Friends");
            // Builds "With A, B, C" with a localized prefix; an empty array leaves friends_str
            // null. Each entry is cast to a dictionary and read by its "name" key.
            if (people.count() > 0) {
                NSDictionary dict = (NSDictionary) people.objectAtIndex(0);
                String name_str = (String) dict.get("name").toJavaObject();
                String withText = StringsLocalizer.localize("With");
                friends_str = withText + " " + name_str;

                for (int i = 1; i < people.count(); i++) {
                    dict = (NSDictionary) people.objectAtIndex(i);
                    name_str = (String) dict.get("name").toJavaObject();
                    friends_str = String.format("%s, %s", friends_str, name_str);
                }
            }
        }

        if (friends_str != null) {
            if (title_str.length() > 0) {
                title_str = String.format("%s\n%s", title_str, friends_str);
            } else {
                title_str = friends_str;
            }
        }

        SpannableStringBuilder str = new SpannableStringBuilder(title_str);

        // The body-coloured span covers the whole text, and the spans set after it restyle the
        // title and friends ranges on top of it.
        str.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT,
                        0, StyleGuide.COLOR.TEXT_BODY, textSize, 0.5f * textSize),
                0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        str.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT,
                        0, StyleGuide.COLOR.TITLE, textSize, 0.5f * textSize),
                0, title_str_length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The friends range is measured from the end of the text, which works because the friends
        // line is always the last part appended.
        if (friends_str != null) {
            str.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT,
                            0, StyleGuide.COLOR.TEXT_BODY, 0.75f * textSize, 0.5f * textSize),
                    str.length() - friends_str.length(), str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        /* Frame around the photo, with the text and the logo below it */
        double offset = Math.min(quad_width, quad_height) * (double) 0.015f;

        // offset is 1.5% of the shorter side (800 px gives 12). The logo is 3.75 * offset tall (45
        // px), and its width keeps the drawable's intrinsic aspect ratio.
        double logo_real_height = 1.25 * (3.0 * offset);
        Drawable logo_drawable = mContext.getDrawable(R.drawable.dordanor_logo_grey);
        double logo_real_width = logo_drawable.getIntrinsicWidth() * logo_real_height / logo_drawable.getIntrinsicHeight();

        // The photo gets an offset margin on each side, e.g. 1200 + 2 * 12 = 1224 px wide.
        int final_width = (int) (quad_width + offset * 2);

        TextPaint textPaint = new TextPaint();

        // Text wraps to the frame width minus a 3 * offset inset on each side.
        StaticLayout staticLayout = new StaticLayout(str, textPaint,
                (int) (final_width - 2.0 * (3.0 * offset)), Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);

        // Height is the top offset, the photo, a 3 * offset gap, the text, and 6 * offset more for
        // the logo and bottom margin: with offset 12 and an 800 px photo, 108 + 800 + 12 + text
        // height.
        int final_height = (int) (3.0 * (3.0 * offset) + quad_height + offset  + staticLayout.getHeight());

        Bitmap newBitmap = Bitmap.createBitmap(final_width, final_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        // DST_OVER paints white beneath the still-transparent bitmap, filling the whole
        // background.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        canvas.drawBitmap(bitmap, new Rect(0, 0, quad_width, quad_height),
                new Rect((int) offset, (int) offset,
                        (int) (offset + quad_width), (int) (offset + quad_height)),
                new Paint());

        // The logo sits at the left for right-to-left languages and at the right otherwise, inset
        // 3 * offset from that edge and offset above the bottom.
        if (StyleGuide.isRTLLanguage()) {
            logo_drawable.setBounds((int) (3 * offset), (int) (final_height - offset - logo_real_height),
                    (int) (3 * offset + logo_real_width), (int) (final_height - offset));
        } else {
            logo_drawable.setBounds((int) (final_width - 3 * offset - logo_real_width), (int) (final_height - offset - logo_real_height),
                    (int) (final_width - 3 * offset), (int) (final_height - offset));
        }

        logo_drawable.draw(canvas);

        /* Draw text in canvas */
        canvas.translate((int) (3f * offset), (int) (3f * offset + offset + quad_height));
        // After the translate, the layout's origin is 3 * offset in from the left and 3 * offset
        // below the photo.
        staticLayout.draw(canvas);

        boolean result = PhotoUtils.saveBitmapToExternalStorage(newBitmap, new_name);
        newBitmap.recycle();

        return result;
    }

    /**
     * The popup layout is built as a JSON string, and the button tags ADDMETA and NOMETA are the
     * action titles handled below. The Settings hint is added only when the app is not read-only,
     * and the closing BigSpace and brackets are appended last so the JSON stays well-formed in
     * both cases.
     */
    private void showAddMetadataPopup(final List<AnnotatedQuad> quads) {
        String jsonStr = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"" + "How photos with details should be saved?" + "\", \"Style\" : \"h3\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", " +
                "\"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save with added details\", " +
                "\"Icon\" : \"item/metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\"," +
                " \"Style\" : \"item\", \"Tag\" : \"ADDMETA\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save without details\", " +
                "\"Icon\" : \"item/no_metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\"," +
                " \"Style\" : \"item\", \"Tag\" : \"NOMETA\" } ] },";

        if (!Application.get().isReadOnly())
            jsonStr += "{ \"Type\" : \"MidSpace\" }, " +
                    "{ \"Type\" : \"Text\", \"Text\" : \"You can always change it later in Settings\" }, ";
        jsonStr += "{ \"Type\" : \"BigSpace\" } ] }";

        Handler h = new Handler();

        // Marked before the popup is shown, so either button's call back into
        // saveQuadsWithPermissions goes straight to saving.
        mAddMetadataPopupAlreadyShown = true;

        NataliTaliMemo memo = new NataliTaliMemo(mContext, jsonStr, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String actionTitle) {
                // The popup is dismissed by its tag for any action, and only the two known tags
                // resume the save. NOMETA leaves mSaveWithMetadata as it was.
                PopupMessageDialogFragment.dismiss(mContext.getSupportFragmentManager(), "ADDMETADATA");

                if (actionTitle.equalsIgnoreCase("ADDMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_ON");
                    mSaveWithMetadata = true;
                    saveQuadsWithPermissions(quads);
                }

                if (actionTitle.equalsIgnoreCase("NOMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_OFF");
                    saveQuadsWithPermissions(quads);
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(mContext.getSupportFragmentManager(), memo, "ADDMETADATA");
        EventLogger.logEvent("SHARE_SAVEMETA_POPUP");
    }

    /**
     * Expects write permission to be granted already, and saveQuads is the entry point that asks
     * for it. Individual Boolean results are not inspected here. The success callback counts one
     * SaveCount per batch, not per quad, and logs the number of quads.
     */
    public void saveQuadsWithPermissions(final List<AnnotatedQuad> quads) {
        if (needToShowAddMetadataPopup(quads)) {
            showAddMetadataPopup(quads);
            return;
        }

        List<Promise> promises = new ArrayList<>();

        for (final AnnotatedQuad quad : quads) {
            // Each quad is saved in its own Promise started with runAsync, and all of them are
            // joined so one loader covers the whole batch.
            Promise<Boolean> promise = new Promise<Boolean>() {
                @Override
                protected Boolean execute() {
                    return saveQuad(quad);
                }
            }.runAsync();
            promises.add(promise);
        }

        Promise<Boolean> joinPromise = Promise.join(promises);

        showSaveLoaderForPromise(
                joinPromise.onSuccess(new Promise.SuccessCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                Library.getDefaultUserPrefs().increment("SaveCount", 1);
                                EventLogger.logEvent("SHARE_CAMERA_ROLL", quads.size());
                            }
                        }));
    }

    /**
     * The granted callback ignores the changed flag and always continues, and a denial only shows
     * the permission dialog without saving anything.
     */
    public void saveQuads(final List<AnnotatedQuad> quads) {
        mContext.requestPermissionsIfNeeded(new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }

            @Override
            public void onGrantedPermissions(boolean changed) {
                saveQuadsWithPermissions(quads);
            }

            @Override
            public void onDeniedPermissions(boolean changed) {
                UIUtils.showPermissionDialog(mContext, true);
            }
        });
    }

    /**
     * Pressing back cancels the promise. On completion, the loader is dismissed, then after
     * another 300 ms an auto-disappearing "Saved" message appears, and when it succeeds the
     * activity's onSuccessfulExport(false) is called.
     */
    private void showSaveLoaderForPromise(final Promise promise) {
        final LoadingFragment loadingFragment = new LoadingFragment();

        final String finishedText = StringsLocalizer.Localize("Saving...");
        final String finishTitle = StringsLocalizer.Localize("Saved");

        loadingFragment.setText(finishedText);
        loadingFragment.setBackDisabled(false);
        loadingFragment.setBackListener(new LoadingFragment.BackListener() {
            @Override
            public void onBack() {
                promise.cancel();
            }
        });

        final long startTime = System.currentTimeMillis();

        // If the activity's state is already saved, the loader is not shown, but the completion
        // callback still runs, and the isAdded check below skips dismissing a fragment that was
        // never added.
        if (!mContext.getSupportFragmentManager().isStateSaved()) {
            loadingFragment.show(mContext.getSupportFragmentManager(), "SAVING");
        }

        promise.onCompletion(new Promise.Callback<Boolean>() {
            @Override
            public void run() {
                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;

                final Handler handler = new Handler();

                // The runnable may run directly or later through the first handler, and the
                // "Saved" message is always posted 300 ms after the dismissal.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (loadingFragment.isAdded()) {
                            loadingFragment.dismissAllowingStateLoss();
                        }

                        if (finishTitle != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PopupMessageDialogFragment.showAutoDisappearingMessage
                                            (mContext, "main/done", finishTitle)
                                            .onSuccess(new Promise.SuccessCallback() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    if (mContext.onSuccessfulExport(false)) {
                                                    }
                                                }
                                            });
                                }
                            }, 300L);
                        }
                    }
                };

                // Keep the loading screen visible for at least one second
                if (elapsedTime >= 1000L) {
                    // Example: a save finishing after 400 ms has its dismissal posted 600 ms
                    // later, so the loader stays up for one second.
                    runnable.run();
                } else {
                    Handler h = new Handler();
                    h.postDelayed(runnable, 1000L - elapsedTime);
                }
            }
        });
    }

    /**
     * Returns false for a null quad. A file copy is used only when saveOnlyOriginalFile is set and
     * no framed version is wanted. Otherwise the image is decoded with TurboJpeg and saved again,
     * either framed or plain.
     */
    public boolean saveQuadToPublicStorage(AnnotatedQuad quad, boolean saveOnlyOriginalFile) {
        if (quad == null)
            return false;

        File extractedFile = new File(quad.getExtractedFile());
        // A framed version needs both the user's choice and metadata on this particular quad, so
        // quads without details save plainly even when the option is on.
        boolean saveQuadWithMeta = mSaveWithMetadata && quadHasMetadata(quad.getMetadata());

        if (saveOnlyOriginalFile && !saveQuadWithMeta) {
            return PhotoUtils.saveImageToExternalStorage(extractedFile);
        } else {
            Bitmap bitmap = TurboJpeg.decodeFile(extractedFile);

            // Only the file's name, without its directory, is passed on as the saved name.
            String extractedFilename = new File(quad.getExtractedFile()).getName();

            boolean savingResult;

            if (saveQuadWithMeta)
                savingResult = savePhotoWithMetadata(bitmap,
                        extractedFilename, quad.getMetadata());
            else
                savingResult = PhotoUtils.saveBitmapToExternalStorage(bitmap, extractedFilename);

            // The decoded bitmap is recycled after either save path, since savePhotoWithMetadata
            // recycles only its own framed copy.
            bitmap.recycle();

            return savingResult;
        }
    }

    /**
     * Returns false when the image is neither on disk nor can be downloaded. When the
     * SAVE_FULL_RES lock check returns true, saveOnlyOriginalFile is false, so the image goes
     * through the decode-and-save path instead of a file copy.
     */
    private boolean saveQuad(AnnotatedQuad quad) {
        String quadImageFile = quad.getExtractedFile();

        boolean fileExists = FileUtils.pathExists(quadImageFile);

        boolean isLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, mContext);

        if (!fileExists) {
            // A missing file is fetched synchronously through CloudUploader before saving; a
            // failed download ends this quad with false.
            fileExists = CloudUploader.getInstance().downloadFileSync(quadImageFile, null, false);
        }

        if (!fileExists) {
            return false;
        }

        return saveQuadToPublicStorage(quad, !isLocked);
    }

}
