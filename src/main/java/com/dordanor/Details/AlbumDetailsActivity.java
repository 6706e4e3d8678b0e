/*
 * Shows an album's metadata editor that moves between a main fragment and date or place picker
 * fragments, driven by the state held in AlbumDetailsViewModel. onCreate loads the metadata map
 * from the metadata file's folder into the view model, sets the state to MAIN and observes it, so
 * each state change runs onStateChanged, which toggles the header views and replaces the fragment.
 * A global layout listener feeds keyboard visibility into the view model, and onDoneClicked reads
 * it to choose between collapsing the keyboard and saving. Saving compares the edited map with the
 * stored one, writes or deletes the file, broadcasts whether anything changed and closes the
 * activity.
 */
package com.dordanor.Details;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.ViewModelProvider;

import broadcast.LocalBroadcaster;

import common.AppContextHolder;
import common.ClickTracker;

import com.dordanor.Core.FileUtils;
import com.dordanor.Details.AlbumDetailsViewModel.DetailsState;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;

import data.MetadataMap;

import helpers.DateFormatter2;
import helpers.IconLoader;

import java.io.File;

import photos.MetadataStore;

import res.Anims;
import res.Drawables;
import res.Ids;
import res.Layouts;

import resutil.ResourceDrawables;

public class AlbumDetailsActivity extends AppCompatActivity
{
    private AlbumDetailsViewModel viewModel;
    private ImageView backButton;
    private Label dateLabel;
    private ImageView doneButton;
    private Label placeLabel;

    //region Private methods
    private void onStateChanged(AlbumDetailsViewModel.DetailsState state)
    {
        // Only these three states have a fragment to show; SAVE and any other state leave the
        // screen as it is.
        if (state == AlbumDetailsViewModel.DetailsState.MAIN || state == DetailsState.PLACE || state == DetailsState.DATE)
        {
            //collapse keyboard
            ClickTracker.hideKeyboard(findViewById(Ids.id_content));

            //load new fragment
            updateVisibility(state);
            // mClass is the fragment class bound to the state, so a new state needs its own class
            // and a place in the condition above.
            showStateFragment(state.mClass);
        }
    }

    private void onDoneClicked(FragmentContainerView detailsContainer, File metadataFile, View view)
    {
        // The flag is written by onLayoutChanged; before the first layout pass it can be null,
        // which is treated as no keyboard.
        Boolean showedKeyboard = viewModel.getKeyboardShown().f();
        if (showedKeyboard != null && showedKeyboard)//keyboard is shown
        {
            //collapse keyboard
            ClickTracker.hideKeyboard(view);
            // Clearing focus ends editing in the fragment, so this tap does not save; a second
            // tap, with the keyboard gone, takes the save path.
            detailsContainer.clearFocus();
        }
        else
        {
            //update viewModel state
            viewModel.setState(DetailsState.SAVE);

            //save and exit
            boolean changed = saveMetadata(metadataFile);

            //send broadcast
            Intent intent = new Intent();
            // Any receiver registered for this action reads the metadataChanged boolean, so the
            // action string and extra name must match on both sides.
            intent.setAction("com.dordanor.broadcast.DETAILS_RESULT");
            intent.putExtra("metadataChanged", changed);
            LocalBroadcaster.getInstance(AppContextHolder.getAppContext()).sendBroadcast(intent);

            finish();
        }
    }

    private void onLayoutChanged(View root)
    {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int screenHeight = root.getRootView().getHeight();

        // r.bottom is the bottom of the visible window area, so the height below it is what the
        // soft keyboard covers. Example: a 2000 px screen with r.bottom 1200 gives 800 px, above
        // 300 px (15%), so the keyboard counts as shown; r.bottom 1900 gives 100 px, so it does
        // not.
        int keypadHeight = screenHeight - r.bottom;
        boolean keyboardShown = keypadHeight > screenHeight * 0.15; //treated as keyboard when over 15% of the screen

        //update viewModel keyboardShown
        viewModel.setKeyboardShown(keyboardShown);
    }

    private void showStateFragment(Class<? extends Fragment> fClass)
    {
        //get animations
        int exit = Anims.details_exit;
        // The observer runs after the state has changed, so the new state picks the enter
        // animation: one for MAIN, a shared one for both pickers.
        int enter = viewModel.getState().f() == DetailsState.MAIN ? Anims.details_enter_main : Anims.details_enter_picker;

        //load fragment animation
        getSupportFragmentManager().p().w(enter, exit).u(Ids.id_details_container, fClass, null).z(true).k();
    }

    private boolean saveMetadata(File metadataFile)
    {
        //check if metadata was changed
        MetadataMap currentData = viewModel.getMetadata();
        // The stored copy is reloaded from the file's folder, so edits are judged only by the
        // final content of the map, not by whether anything was touched.
        MetadataMap originalData = MetadataStore.load(metadataFile.getParent());
        // Nothing is written when the maps match, and the broadcast then reports metadataChanged
        // as false.
        if (DateFormatter2.isEqual(originalData, currentData)) return false;

        //save to file
        if (currentData.size() == 0)
        {
            // A map emptied by the user removes the file instead of writing an empty one.
            FileUtils.deleteFile(metadataFile, true);
        }
        else
        {
            FileUtils.writeMetadata(currentData, metadataFile);
        }


        return true;
    }

    private void updateVisibility(DetailsState state)
    {
        backButton.setVisibility(state == DetailsState.MAIN ? View.GONE : View.VISIBLE);
        dateLabel.setVisibility(state == DetailsState.MAIN ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(state == DetailsState.DATE ? View.VISIBLE : View.GONE);
        // The remove-place label appears only on the place screen, and only when the metadata
        // holds a place name to remove.
        placeLabel.setVisibility(state == DetailsState.PLACE && DateFormatter2.getPlaceName(viewModel.getMetadata()) != null ? View.VISIBLE : View.GONE);
    }
    //endregion

    @Override
    public void onBackPressed()
    {
        DetailsState currentState = viewModel.getState().f();
        if (currentState == null)
        {
            Log.w("dana", "onBackPressed: state is null, should not happen");
            super.onBackPressed();
            return;
        }

        // Back from a picker returns to MAIN, and the observer swaps the fragment back; back from
        // MAIN or SAVE leaves the activity without saving.
        switch (currentState)
        {
            case DATE:
            case PLACE:
                viewModel.setState(DetailsState.MAIN);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //load view
        setContentView(Layouts.activity_album_details);

        //setup toolbar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().k();
        }
        getWindow().setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        //get view model
        viewModel = new ViewModelProvider(this).get(AlbumDetailsViewModel.class);

        //find ui elements
        backButton = findViewById(Ids.id_back_button);
        // dateLabel is the view with the save-button id; its click runs onDoneClicked, the
        // save-and-exit path.
        dateLabel = findViewById(Ids.id_save_button);
        doneButton = findViewById(Ids.id_done_button);
        placeLabel = findViewById(Ids.id_remove_place);
        FragmentContainerView detailsContainer = findViewById(Ids.id_details_container);

        //set backgrounds and icons
        backButton.setBackground(ClickTracker.createRippleBackground(null));
        backButton.setImageDrawable(IconLoader.getIcon("navigation/back", StyleGuide.COLOR.TITLE));
        doneButton.setBackground(ClickTracker.createIconBackground(IconLoader.getIcon("item/done", StyleGuide.COLOR.TITLE), false));
        Drawable dateDrawable = ResourceDrawables.getDrawable(this, Drawables.save_button_background);
        dateLabel.setBackground(ClickTracker.createIconBackground(dateDrawable, false));
        Drawable locationDrawable = ResourceDrawables.getDrawable(this, Drawables.remove_place_background);
        placeLabel.setBackground(ClickTracker.createIconBackground(locationDrawable, false));

        //get metadata
        Bundle extras = getIntent().getExtras();
        File metadataFile = (File)extras.get("metadataFile");
        // A missing metadata file yields an empty map, so the view model always holds a non-null
        // map for the fragments and saveMetadata.
        MetadataMap metadata = MetadataStore.load(metadataFile.getParent());
        if (metadata == null)
        {
            metadata = new MetadataMap();
        }
        viewModel.setMetadata(metadata);

        //get album file
        File albumFile = (File)extras.get("albumFile");
        viewModel.setAlbumFile(albumFile);

        //setup viewModel default state
        viewModel.setState(DetailsState.MAIN);

        //set observe on viewModel state
        viewModel.getState().i(this, this::onStateChanged);

        //set click listeners
        dateLabel.setOnClickListener(v -> onDoneClicked(detailsContainer, metadataFile, v));
        // This button only records SAVE, a state onStateChanged ignores, so the tap hides the
        // keyboard without swapping fragments.
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClickTracker.hideKeyboard(v);
                viewModel.setState(DetailsState.SAVE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewModel.setState(DetailsState.MAIN);
            }
        });
        placeLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removing the key edits the view model's map in place; the change reaches the
                // file only when saveMetadata runs.
                viewModel.getMetadata().remove("Place");
                viewModel.setState(DetailsState.MAIN);
            }
        });

        //set layout listeners
        final View contentView = findViewById(Ids.id_content);
        // Fires after each layout pass, including when the keyboard opens or closes, so the view
        // model's keyboard flag keeps up with it.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(contentView));
    }


}
