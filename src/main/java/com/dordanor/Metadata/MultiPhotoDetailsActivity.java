package com.dordanor.Metadata;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import common.ClickTracker;

import com.dordanor.Core.ImageUtils;
import com.dordanor.Details.DatePickerFragment;
import com.dordanor.Details.DatePickerFragment.DatePickerListener;
import com.dordanor.Details.DatePickerFragment.PickedDate;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Details.PlacePickerFragment.PlacePickerListener;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;

import data.MetadataMap;
import data.PlaceValue;

import helpers.DateFormatter;
import helpers.DateFormatter2;
import helpers.GridSpacingDecoration;
import helpers.Localizer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import photos.PhotoItem;

import res.DimenIds;
import res.Drawables;
import res.Ids;
import res.Layouts;

import resutil.ResourceDrawables;

/**
 * Edits the title, date and place of several extracted photos at once. loadPhotos reads every
 * PhotoItem of each shot file into quadsByPath and keeps the selected items in quads; both hold
 * the same objects, so edits made through quads land in the lists that are later written back. The
 * setup methods derive what to show from those items: a thumbnail grid, a story field, and date
 * and place labels marked with "..." when the photos differ. The pickers report back through
 * onDateSelected and onPlaceFetched, and saveChanges applies the picked values, rewrites only the
 * shot files holding a changed item and returns a result flag.
 */
public class MultiPhotoDetailsActivity extends AppCompatActivity implements DatePickerListener, PlacePickerListener {
    // maximum number of thumbnails shown in the grid
    private final static int MAX_NUM_IN_GRID = 6;

    private Label placeLabel;
    /**
     * The date first shown on the date label, restored when the picker returns a date that cannot
     * be formatted.
     */
    private int firstYear, firstMonth, firstDay;

    private EditText storyField;


    /**
     * Only the selected items, in sorted path order; quads.get(0) supplies the default title, date
     * and place.
     */
    private ArrayList<PhotoItem> quads;
    /**
     * Maps a shot file path to every item read from that file, selected or not, so writing a list
     * back keeps the unselected items intact.
     */
    private HashMap<String, ArrayList<PhotoItem>> quadsByPath;

    private Label dateLabel;
    private boolean hasMixedDates;
    /**
     * Side length in pixels of one grid cell, also used as the height of the story field.
     */
    private int thumbSize;

    /**
     * Zero means no valid date has been picked, and saveChanges then leaves all dates untouched.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    /**
     * Starts empty, so saveChanges finds no place_id and skips places until onPlaceFetched stores
     * a fetched place.
     */
    private MetadataMap placeData = new MetadataMap();


    private int computeThumbSize() {
        Point point = ClickTracker.getScreenSize(this);
        int totalPadding = getResources().getDimensionPixelSize(DimenIds.side_padding);

        // Three columns share the width left after both side paddings and 20 px for the two 10 px
        // gaps set in setupPhotoGrid. Example: a 1080 px screen with 40 px padding gives (1080 -
        // 80 - 20) / 3 = 326.
        return (point.x - totalPadding * 2 - 20) / 3;
    }
    private void loadPhotos() {
        ArrayList<String> extractedList = getIntent().getStringArrayListExtra("extractedList");
        if (extractedList.size() == 0) {
            Log.e("dana", "initData: extracted list is empty!");
            finish();
        }

        // Sorting fixes the order of quads, and with it which photo supplies the defaults for the
        // labels and story field.
        extractedList.sort(String::compareTo);

        this.quadsByPath = new HashMap<>();
        this.quads = new ArrayList<>();

        for (String photoPath : extractedList) {
            String quadPath = PhotoItem.getQuadPath(photoPath);
            if (quadPath == null) {
                Log.e("dana", "setData: Can't get the quad path from the extracted path");
                continue;
            }

            ArrayList<PhotoItem> currQuads = new ArrayList<>();
            // Each shot file is read only once; later photos of the same shot reuse the list
            // stored in the map, and the fresh list above is dropped.
            if (!this.quadsByPath.containsKey(quadPath)) {
                File shotFile = new File(quadPath);
                PhotoItem.readQuads(shotFile, currQuads);
                this.quadsByPath.put(quadPath, currQuads);
            }

            currQuads = this.quadsByPath.get(quadPath);
            if (currQuads == null) {
                Log.e("dana", "setData: Can't get the associated quads from the shotQuads hashmap");
                continue;
            }

            // The item added is the same object held in quadsByPath, which is what lets
            // saveChanges persist edits by writing the map's lists. A photo with no matching item
            // is left out.
            for (PhotoItem quad : currQuads) {
                if (quad.getExtractedPath().equals(photoPath)) {
                    quads.add(quad);
                    break;
                }
            }
        }

        // Logs the requested count, which can be larger than quads.size() when photos are skipped
        // above.
        Analytics.logCount("PHOTOS_METADATA", extractedList.size());
    }

    private void setupDateRow() {
        this.dateLabel = findViewById(Ids.id_date);
        dateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // take the date of the first quad
        PhotoItem firstQuad = quads.get(0);
        int y = DateFormatter2.getYear(firstQuad.getMetadata());
        int m = DateFormatter2.getMonth(firstQuad.getMetadata());
        int d = DateFormatter2.getDay(firstQuad.getMetadata());

        // detect whether the quads have different years
        hasMixedDates = false;
        // Only years are compared, so photos sharing a year but differing in month or day are not
        // marked as mixed.
        for (int i=1; i < quads.size(); i++) {
            PhotoItem currPhotoItem = quads.get(i);
            if (y != DateFormatter2.getYear(currPhotoItem.getMetadata())) {
                hasMixedDates = true;
                break;
            }
        }

        // in case 1st quad has no date, take the first other quad that has one
        if (hasMixedDates && y == 0) {
            // Example: years 0, 1995 and 2001 count as mixed, and the label shows 1995 with that
            // photo's month and day, followed by "...".
            for (int i=1; i < quads.size(); i++) {
                PhotoItem currQuad = quads.get(i);
                if (DateFormatter2.getYear(currQuad.getMetadata()) != 0) {
                    y = DateFormatter2.getYear(currQuad.getMetadata());
                    m = DateFormatter2.getMonth(currQuad.getMetadata());
                    d = DateFormatter2.getDay(currQuad.getMetadata());
                    break;
                }
            }
        }
        firstYear = y;
        firstMonth = m;
        firstDay = d;
        updateDateLabel(y, m, d, hasMixedDates);
    }

    private void setupSaveButton() {
        Drawable drawable = ResourceDrawables.getDrawable(this, Drawables.save_button_background);
        Label saveButton = findViewById(Ids.id_save_button);
        saveButton.setBackground(ClickTracker.createIconBackground(drawable, false));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the story field has focus the first tap only hides the keyboard; the next
                // tap saves.
                if(storyField.hasFocus()){
                    ClickTracker.hideKeyboard(v);
                    storyField.clearFocus();
                } else {
                    saveChanges();
                }
            }
        });
    }

    private void setupStoryField() {
        this.storyField = findViewById(Ids.id_story);
        // Sized to one grid row so the field lines up with the thumbnails.
        storyField.getLayoutParams().height = thumbSize;

        String story = DateFormatter2.getTitle(quads.get(0).getMetadata());
        if (story == null) {
            story = "";
        }
        // if all the selected photos have the same title (including no title) then show it
        // otherwise it is confusing
        boolean allTitlesEqual = true;
        for (PhotoItem currPhotoItem : quads) {
            String currTitle = DateFormatter2.getTitle(currPhotoItem.getMetadata());
            if (currTitle == null) {
                currTitle = "";
            }
            if (!currTitle.equals(story)) {
                allTitlesEqual = false;
                break;
            }
        }
        // A shared title is put in the field only when non-empty; an all-empty set falls through
        // to the prompt hint below.
        if (allTitlesEqual && !story.isEmpty()) {
            // all have the same title, show it
            storyField.setText(story);
        } else {
            // different titles, show the stories as a concatenation in the hint
            String fullText = "";
            boolean firstStory = true;
            for (PhotoItem currPhotoItem : quads) {
                String title = DateFormatter2.getTitle(currPhotoItem.getMetadata());
                // Photos without a title are left out of the hint. Example: titles Beach, none and
                // Party give a two-line hint, Beach then Party.
                if (title == null || title.isEmpty()) {
                    continue;
                }
                if (!firstStory) {
                    fullText += "\n";
                }
                firstStory = false;
                fullText += title;
            }
            if (fullText.isEmpty()) {
                // if all photos have empty title, then show an instruction
                if (quads.size() == 1) {
                    fullText = Localizer.localize("What is the story of this photo?");
                } else {
                    fullText = Localizer.localize("What is the story of these photos?");
                }
            }

            storyField.setHint(fullText);
        }
    }

    private void setupPlaceRow() {
        placeLabel = findViewById(Ids.id_place);
        placeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlacePicker();
            }
        });
        // detect if all the quads in the grid have the same place, and if so - show it
        PhotoItem firstQuad = quads.get(0);
        String mutualPlace = DateFormatter2.getPlaceName(firstQuad.getMetadata());
        if (mutualPlace == null) {
            mutualPlace = "";
        }

        // check if all are the same
        boolean hasMixedPlaces = false;
        for (int i=1; i < quads.size(); i++) {
            PhotoItem currPhotoItem = quads.get(i);
            String currPlace = DateFormatter2.getPlaceName(currPhotoItem.getMetadata());
            // A later photo without a place gives null, which never equals the first photo's
            // string, so it counts as mixed even when the first has no place either.
            if (!mutualPlace.equals(currPlace)) {
                hasMixedPlaces = true;
                break;
            }
        }

        // in case 1st quad has no place, take the first other quad that has one
        if (hasMixedPlaces && mutualPlace.isEmpty()) {
            // If no photo has a place, the loop ends on null and updatePlaceLabel shows the
            // add-a-location prompt.
            for (int i=1; i < quads.size(); i++) {
                PhotoItem currQuad = quads.get(i);
                mutualPlace = DateFormatter2.getPlaceName(currQuad.getMetadata());
                if (mutualPlace != null) {
                    break;
                }
            }
        }

        // set the mutual place, or signal an undefined place
        updatePlaceLabel(mutualPlace, hasMixedPlaces);
    }

    private void setupPhotoGrid() {
        RecyclerView photoGrid = findViewById(Ids.id_photo_grid);

        PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(thumbSize);
        GridLayoutManager layoutManager = new GridLayoutManager(this,3, GridLayoutManager.VERTICAL,false);
        photoGrid.setAdapter(photoGridAdapter);
        photoGrid.setLayoutManager(layoutManager);
        // add decoration for item spacing
        photoGrid.addItemDecoration(new GridSpacingDecoration(3, 10, false));
        // setting grid height
        if (quads.size() > 3) {
            // max 2 rows, include extra height
            photoGrid.getLayoutParams().height = (int) (thumbSize * 2.0f + 10.0f);
        } else {
            // 1 row
            photoGrid.getLayoutParams().height = thumbSize;
        }
        // optimization since we know size of grid items, and also we set the layout as suppressed
        photoGrid.setHasFixedSize(true);
        // Layout requests are held back from here on, which relies on the fixed height set above.
        photoGrid.suppressLayout(true);
    }

    private void showDatePicker() {
        storyField.clearFocus();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The picker opens on the last picked date, all zeros before any pick.
        DatePickerFragment datePickerFragment = new DatePickerFragment(true, this, pickedYear, pickedMonth, pickedDay);
        datePickerFragment.show(fragmentManager, "datePickerFragmentTag");
    }


    private void saveChanges() {
        String title = storyField.getText().toString();

        // data to update is title, location and date
        // save title in all the selected shots
        ArraySet<String> changedQuads = new ArraySet<>();
        boolean didSave = false;
        int changedCount = 0;
        boolean wasTitleTagged = false;
        boolean wasPlaceTagged = false;
        boolean wasDateTagged = false;
        for (PhotoItem currPhotoItem : quads) {
            boolean wasChanged = false;

            // An empty field leaves every title as it is, so titles cannot be cleared from this
            // screen.
            if (!title.equals("")) {
                String prevTitle = DateFormatter2.getTitle(currPhotoItem.getMetadata());
                if (prevTitle == null || !prevTitle.equals(title)) {
                    wasChanged = true;
                    DateFormatter2.setTitle(currPhotoItem.getMetadata(), title);

                    // Each analytics event fires at most once per save, however many photos
                    // change.
                    if (!wasTitleTagged) {
                        wasTitleTagged = true;
                        Analytics.logEvent("MULTI_ADD_TITLE");
                    }
                }
            }

            // Year, month and day are written together, so a picked date overrides all three even
            // where only one of them differed.
            if (pickedYear != 0) {
                if (DateFormatter2.getYear(currPhotoItem.getMetadata()) != pickedYear || DateFormatter2.getMonth(currPhotoItem.getMetadata()) != pickedMonth ||
                        DateFormatter2.getDay(currPhotoItem.getMetadata()) != pickedDay) {
                    wasChanged = true;
                    DateFormatter2.setYear(currPhotoItem.getMetadata(), pickedYear);
                    DateFormatter2.setMonth(currPhotoItem.getMetadata(), pickedMonth);
                    DateFormatter2.setDay(currPhotoItem.getMetadata(), pickedDay);

                    if (!wasDateTagged) {
                        wasDateTagged = true;
                        Analytics.logEvent("MULTI_TAG_DATE");
                    }
                }
            }

            // Places are compared by id string, and the whole fetched placeData map is handed to
            // setPlace.
            PlaceValue placeId = (PlaceValue)placeData.get("place_id");
            if (placeId != null) {
                String newPlaceId = placeId.toString();
                String prevPlace = DateFormatter2.getPlaceId(currPhotoItem.getMetadata());
                // null check for the previous place id
                if (prevPlace == null) {
                    prevPlace = "";
                }
                if (!prevPlace.equals(newPlaceId)) {
                    wasChanged = true;
                    DateFormatter2.setPlace(currPhotoItem.getMetadata(), placeData);

                    if (!wasPlaceTagged) {
                        wasPlaceTagged = true;
                        Analytics.logEvent("MULTI_TAG_PLACE");
                    }
                }
            }

            if (wasChanged) {
                changedCount++;
                // Shot paths go into a set, so several changed photos of one shot cause a single
                // rewrite of its file.
                changedQuads.add(currPhotoItem.getShotPath());
            }
        }

        // update all the shots with their versions
        for (String shotPath : quadsByPath.keySet()) {
            if (!changedQuads.contains(shotPath)) {
                continue;
            }

            ArrayList<PhotoItem> quadList = quadsByPath.get(shotPath);
            // Writes the shot's full list, including the unselected items read in loadPhotos, with
            // the edits made through quads.
            PhotoItem.writeQuads(new File(shotPath), quadList);
            didSave = true;
        }

        Analytics.logCount("PHOTOS_METADATA_SAVE", changedCount);

        Intent returnIntent = new Intent();
        // True only when at least one shot file was written.
        returnIntent.putExtra("MultiPhotoDetailsActivity.beenChanges", didSave);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showPlacePicker() {
        storyField.clearFocus();

        FragmentManager fragmentManager = getSupportFragmentManager();
        PlacePickerFragment placePickerFragment = new PlacePickerFragment(false, this, null);
        placePickerFragment.show(fragmentManager, "placePickerFragmentTag");
    }

    private void updateDateLabel(int y, int m, int d, boolean mixedDates) {
        // update date label
        String dateStr = DateFormatter.format(y, m, d, true);
        // A null from DateFormatter.format means there is no date to show, so the label turns into
        // a prompt in the secondary color.
        if (dateStr == null) {
            dateLabel.setText(Localizer.localize("Add a date"));
            dateLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        } else {
            if (mixedDates) {
                // The ellipsis marks that the selected photos differ in year.
                dateStr += "...";
            }
            dateLabel.setText(dateStr);
            dateLabel.setColor(StyleGuide.COLOR.TEXT_ACCENT);
        }
    }

    private void updatePlaceLabel(String placeText, boolean mixedPlaces) {
        // update place label
        if (placeText == null || placeText.isEmpty()) {
            placeLabel.setText(Localizer.localize("Add a location"));
            placeLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        } else {
            if (mixedPlaces) {
                // The ellipsis marks that the selected photos differ in place.
                placeText += "...";
            }
            placeLabel.setText(placeText);
            placeLabel.setColor(StyleGuide.COLOR.TEXT_ACCENT);
        }
    }

    class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {

        final int thumbSize;

        public PhotoGridAdapter(int thumbSize) {
            this.thumbSize = thumbSize;
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            public PhotoViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is a square ImageView of thumbSize, center-cropped, with a gray background
            // until the bitmap arrives.
            ImageView imageView = new ImageView(MultiPhotoDetailsActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(thumbSize, thumbSize);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundColor(Color.GRAY);// shown until the image has been loaded
            return new PhotoViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            // Loading the thumbnail runs on a new thread for each bind, and the bitmap is set back
            // on the UI thread.
            final File photoFile = quads.get(position).getPhotoFile();

            // off the ui thread
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap thumbnail = ImageUtils.loadThumbnail(photoFile);

                    // set imageView from the ui thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = (ImageView) holder.itemView;
                            imageView.setImageBitmap(thumbnail);
                        }
                    });
                }
            })).start();
        }

        @Override
        public int getItemCount() {
            // Caps the grid at two rows of three even when more photos are selected; saving still
            // covers all of quads.
            return Math.min(quads.size(), MAX_NUM_IN_GRID);
        }
    }


    @Override
    public void onDateSelected(PickedDate date) {
        this.pickedYear = date.year;
        this.pickedMonth = date.month;
        this.pickedDay = date.day;

        // check that date is valid
        String dateStr = DateFormatter.format(pickedYear, pickedMonth, pickedDay, true);
        // A date that cannot be formatted resets the pick to zeros, so saveChanges skips dates,
        // and the label returns to the initially derived date.
        if (dateStr == null) {
            pickedYear = 0;
            pickedMonth = 0;
            pickedDay = 0;

            updateDateLabel(firstYear, firstMonth, firstDay, hasMixedDates);
        } else {

            // The picked date applies to every photo, so the mixed marker is dropped.
            updateDateLabel(pickedYear, pickedMonth, pickedDay, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_multi_photo_details);

        if (getSupportActionBar() != null) {
            getSupportActionBar().k();
        }

        loadPhotos();

        // nothing to show without photos
        if (quads.isEmpty()) {
            // The setup methods read quads.get(0), so they must not run on an empty list.
            finish();
            return;
        }

        setupSaveButton();


        // compute thumb size (required by grid and title field)
        thumbSize = computeThumbSize();

        setupPhotoGrid();
        setupStoryField();
        setupDateRow();
        setupPlaceRow();
    }

    @Override
    public void onPlaceFetched(MetadataMap placeData) {
        if (placeData == null) {
            Log.e("dana", "placeFetched: fetchedPlace is null");
            return;
        }

        // A place without a name is rejected before placeData is replaced, so the previous pick
        // stays in effect.
        final PlaceValue name = (PlaceValue)placeData.get("name");
        if (name == null) {
            Log.e("dana", "placeFetched: Can't find place name");
            return;
        }

        this.placeData = placeData;

        // update UI (from the ui thread)
        final String placeText = name.toString();
        // Posted with runOnUiThread so the label is updated on the UI thread whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlaceLabel(placeText, false);
            }
        });
    }
}
