/*
 * Shows the details popup for a photo's or album's metadata dictionary. On each start it fills a
 * JSON asset template with title, header, description, date, place and people text, builds a memo
 * view from it and puts that in a plain FrameLayout root, replacing the memo shown before. Memo
 * commands do one of three things: clear metadata keys and rebuild; open a sub-controller on the
 * same model that rebuilds the memo when it pops; or, on SAVE, dismiss the dialog. Call setPhoto
 * and setModel before the fragment starts, because recreateMemo reads mPhoto, mData, mIsAlbum and
 * mPath.
 */
package com.dordanor.Metadata.Controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dd.plist.NSDictionary;
import com.dordanor.Album.VoiceRecordingView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Entry controller for the details view popup
 */

public class PhotoDetailsController extends BaseController implements VoiceRecordingView.VoiceRecordingCallback
{
    /**
     * Fragment tag this controller must be shown under, because the SAVE command finds the dialog
     * to dismiss by this tag.
     */
    public static final String DETAILS_FRAGMENT_TAG = "DETAILS";

    /**
     * Cover bitmap, already scaled by setPhoto, or null when there is no cover.
     */
    private Bitmap mPhoto;
    private File mPath;
    /**
     * Memo currently attached to the root, kept so the next rebuild can remove it; null before the
     * first rebuild.
     */
    private NataliTaliMemo mOldMemo;
    private Set<String> mPeopleSuggestions;
    private boolean mScrollToBottom;
    private VoiceRecordingView mAudioRecordingView;

    public PhotoDetailsController() {}

    public void setPhoto(Activity activity, Bitmap photo)
    {
        if (photo != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Target width is 80% of the display width, and the height keeps the photo's aspect
            // ratio. Example: 1080 px display gives 864 px; a 1000x750 photo gives 864 / 1000 *
            // 750 = 648 px.
            int newWidth = (int) (size.x * 0.8f);
            int newHeight = (int) ((float) newWidth / photo.getWidth() * photo.getHeight());
            photo = Algo.createScaledBitmap(photo, newWidth, newHeight, true);
        }
        mPhoto = photo;
    }

    public void setModel(NSDictionary data, boolean isAlbum, File path)
    {
        super.setModel(data, isAlbum);
        mPath = path;
    }

    protected void recreateMemo()
    {
        final FrameLayout root = (FrameLayout) getView();
        String json = loadMemoJson();
        // Created on the thread running recreateMemo (onStart, so the main thread). Posting
        // through it delays a rebuild until the current onAction call has returned.
        final Handler mainHandler = new Handler();
        final NataliTaliMemo newMemo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String command) {
                // Clear commands change the model, rebuild and return early, so they never reach
                // the controller-opening branches below.
                if (command.contains("CLEAR")) {
                    if (command.equalsIgnoreCase("TITLE_CLEAR")) {
                        clearField("Title");
                    }
                    if (command.equalsIgnoreCase("DATE_CLEAR")) {
                        // A date range is stored under six keys, and all of them are removed so no
                        // partial range is left.
                        clearField("Year");
                        clearField("ToYear");
                        clearField("Month");
                        clearField("ToMonth");
                        clearField("Day");
                        clearField("ToDay");
                    }
                    if (command.equalsIgnoreCase("LOCATION_CLEAR")) {
                        clearField("Place");
                    }
                    if (command.equalsIgnoreCase("NAMES_CLEAR")) {
                        clearField("Friends");
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recreateMemo();
                        }
                    });
                    return;
                }

                // Each command matches at most one branch; an unrecognised command leaves this
                // null and nothing opens.
                BaseController controller = null;

                if (command.equalsIgnoreCase("TITLE")) {
                    controller = new PhotoDescriptionController();
                    ((PhotoDescriptionController) controller).setTitle(StringsLocalizer.Localize(mIsAlbum ? "Add a title" : "Add a description"));
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_ADD_TITLE" : "METADATA_PHOTO_ADD_TITLE");
                }

                if (command.equalsIgnoreCase("DATE")) {
                    controller = new AlbumDateController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_DATE" : "METADATA_PHOTO_TAG_DATE");
                }

                if (command.equalsIgnoreCase("LOCATION")) {
                    controller = new PlacePickerController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_PLACE" : "METADATA_PHOTO_TAG_PLACE");
                }

                if (command.equalsIgnoreCase("NAMES")) {
                    controller = new PeoplePickerController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAGGED_PEOPLE" : "METADATA_PHOTO_TAGGED_PEOPLE");
                }

                if (command.equalsIgnoreCase("SAVE")) {
                    // This throws if the dialog was not added under DETAILS_FRAGMENT_TAG, since
                    // the lookup result is used unchecked.
                    DialogFragment detailsDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);
                    detailsDialog.dismiss();
                    return;
                }

                if (controller != null) {
                    controller.setModel(mData, mIsAlbum);
                    // After the sub-popup closes, the memo is rebuilt so it shows whatever the
                    // sub-controller changed in the model.
                    controller.setAfterPopupListener(new AfterPopListener() {
                        @Override
                        public void onAfterPop() {
                            recreateMemo();
                        }
                    });
                    // The command string doubles as the sub-controller's fragment tag.
                    controller.show(getActivity().getSupportFragmentManager(), command);
                }
            }
        });

        // Only albums get a 200dp voice recording view; for photos mAudioRecordingView stays
        // unset.
        if (mIsAlbum) {
            mAudioRecordingView = new VoiceRecordingView((BaseActivity) getActivity(), false);
            mAudioRecordingView.setModel(mPath, mData);
            mAudioRecordingView.setCallback(this);
            newMemo.addCustomView(mAudioRecordingView, false, false, UIUtils.dpToPxi(200, getActivity()), true, true);
        }

        addCoverToMemo(newMemo);

        if (mOldMemo != null) {
            root.removeView(mOldMemo);
        }

        // The flag is never reset, so once scrollToBottom() has been called every later rebuild
        // also scrolls down.
        if (mScrollToBottom) {
            newMemo.scrollToBottom();
        }

        root.addView(newMemo);
        mOldMemo = newMemo;
    }

    /**
     * Returns null when the asset cannot be loaded. Otherwise the arguments are substituted by
     * position, so their order must match the placeholders in the asset. The title prompt here is
     * passed unlocalized.
     */
    private String loadMemoJson()
    {
        String json = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/details_container.json");
        if (json == null) {
            return null;
        }

        return String.format(json,
                NataliTaliMemo.safeString(getTitle()),
                NataliTaliMemo.safeString(getHeader()),
                getSubHeader(),
                mIsAlbum ? "Add a title" : "Add a description",
                NataliTaliMemo.safeString(getDescription()),
                NataliTaliMemo.safeString(getDate()),
                NataliTaliMemo.safeString(getLocation()),
                NataliTaliMemo.safeString(getPeople()));
    }

    protected String getTitle()
    {
        return mIsAlbum ? "Album details" : "Photo details";
    }

    protected String getSubHeader()
    {
        return "";
    }

    protected String getHeader()
    {
        return String.format("What is the story of this %s?", mIsAlbum ? "album" : "photo");
    }

    protected String getLocation()
    {
        return MetadataUtils.getLocation(mData);
    }

    protected String getPeople()
    {
        List<String> people = MetadataUtils.getPeople(mData);
        return peopleSetToString(people);
    }

    /**
     * Joins names with ", " and trims the trailing separator. ["Ann","Bob"] gives "Ann, Bob", an
     * empty list gives "" because the delete is skipped at length 0, and null gives null.
     */
    static String peopleSetToString(List<String> people)
    {
        if (people == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String person : people) {
            builder.append(person).append(", ");
        }

        if (builder.length() > 1) {
            builder.delete(builder.length() - 2, builder.length());
        }

        return builder.toString();
    }

    protected String getDescription()
    {
        return getDescription(mData);
    }

    /**
     * Reads the "Title" key as the description text; null when the key is absent.
     */
    static String getDescription(NSDictionary data)
    {
        return data.containsKey("Title") ? (String)data.get("Title").toJavaObject() : null;
    }

    protected String getDate()
    {
        return getDate(mData);
    }

    protected String getDate(NSDictionary data)
    {
        return Formatter.formatDateRangeAndReturnNullIfEmpty(data);
    }

    /**
     * Removes the key from the model dictionary itself, so the next memo rebuild reads the field
     * as absent.
     */
    protected void clearField(String field)
    {
        mData.remove(field);
    }

    /**
     * Cover height follows the bitmap's aspect ratio at full display width, capped at a quarter of
     * the display height. Example: an 864x648 bitmap gives factor 0.75; on a 1080x2400 display the
     * target is 810, the cap is 600, so 600 is used.
     */
    protected void addCoverToMemo(NataliTaliMemo memo)
    {
        if (mPhoto == null) {
            return;
        }

        float heightFactor = (float) mPhoto.getHeight() / (float) mPhoto.getWidth();
        int width = getActivity().getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        int targetHeight = (int) (heightFactor * width);
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(mPhoto);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);

        memo.addCustomView(imageView, true, true, Math.min(targetHeight, maxHeight / 4), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // recreateMemo casts getView() to FrameLayout, so the root must stay a FrameLayout.
        return new FrameLayout(getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        recreateMemo();
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public Set<String> getPeopleSuggestions()
    {
        return mPeopleSuggestions;
    }

    public void setPeopleSuggestions(Set<String> peopleSuggestions)
    {
        mPeopleSuggestions = peopleSuggestions;
    }

    public void scrollToBottom()
    {
        mScrollToBottom = true;
    }

    @Override
    public void onRecordingChanged()
    {
        if (mAudioRecordingView != null) {
            mAudioRecordingView.refreshContent();
        }
    }

    @Override
    public boolean onBack()
    {
        if (mAudioRecordingView != null) {
            if (mAudioRecordingView.onBackPressed()) {
            }
        }
        return true;
    }
}
