/*
 * Shows every album's photos in a three-column grid with a search row on top, and lets the user
 * select photos and then act on them through menu options, including deletion. A background thread
 * fills the shared albums list under a lock on that list. It posts to the UI handler, which
 * rebuilds the search index and reapplies the current query. The Filter turns the query into
 * filteredItems, a list of album/photo-subset pairs that drives every section count and bind.
 * Selection lives in the adapter's selectedPhotos list, and each change ends in
 * updateSelectionTitle.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.AppContextHolder;
import ch.ClickTracker;

import com.amazonaws.util.StringUtils;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Views.AlertDialogFragment;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.MenuOptions;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.familyshare.R;

import dh.MetadataOptions;
import g.ResourceDrawables;
import gh.Analytics;
import hh.Album;
import hh.AlbumStore;
import hh.PhotoItem;
import kh.ResultDispatcher;
import r6.MetadataMap;
import r6.MetadataValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import th.ControlsView;
import th.DateFormatter;
import th.DateFormatter2;
import th.IconLoader;
import th.Localizer;
import th.ThumbnailHandle;
import th.ThumbnailLoader;

/**
 * Owns the albums list that the loader thread writes and the UI thread reads, plus the views that
 * the adapter and the empty-state logic update.
 */
public class SelectPhotosActionActivity extends MultiSelectActivity {

	/**
	 * Sectioned grid adapter: adapter position 0 is the search row, then each filteredItems entry
	 * contributes a header followed by its photos. It also owns the search index, the suggestion
	 * popup and the photo selection.
	 */
	private class PhotoGridAdapter extends ControlsView{
		// search for album or photos
		private final ConcurrentHashMap<Album, List<String>> albumTerms = new ConcurrentHashMap<>();
		private final ConcurrentHashMap<PhotoItem, List<String>> photoTerms = new ConcurrentHashMap<>();
		/**
		 * Kept in the order the photos were selected. getSelectedPhotos hands this same list out,
		 * so menu actions see the live selection.
		 */
		private final LinkedList<PhotoItem> selectedPhotos = new LinkedList<>();
		/**
		 * Once set, the suggestion popup is never rebuilt, and the focus listener shows the popup
		 * instead of the inline hint container.
		 */
		private boolean searchPopupShown = false;
		private SearchHolder searchHolder;
		private PopupWindow suggestionPopup;
		private final ThumbnailLoader thumbnailLoader = new ThumbnailLoader(getClass().getName());
		/**
		 * Both checkbox icons are loaded once and shared by every cell.
		 */
		Drawable checkedIcon = IconLoader.getIcon("item/controllers/checkbox_on", -1);
		Drawable uncheckedIcon = IconLoader.getIcon("item/controllers/checkbox_off", -1);
		/**
		 * Toggles the tapped photo in and out of the selection and repaints only that cell,
		 * without notifying the adapter. The PhotoItem comes from the tag that bindPhotoItem set
		 * on the cell.
		 */
		private final OnClickListener photoClickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				PhotoItem photoItem = (PhotoItem)v.getTag(R.id.photo);
				boolean select;

				if(selectedPhotos.contains(photoItem)){
					selectedPhotos.remove(photoItem);
					select = false;
				}
				else{
					selectedPhotos.add(photoItem);
					select = true;
					// The event is logged only when a photo is selected, never when it is
					// deselected.
					Analytics.logEvent("ALLPHOTOS_SELECT_PHOTO");
				}

				// UI
				v.findViewById(R.id.overlay).setAlpha(select ? 1.0f : 0.0f);
				DrawableView indicator = (DrawableView)v.findViewById(R.id.select_indicator);
				indicator.setDrawable(select ? checkedIcon : uncheckedIcon);
				updateSelectionTitle();
			}
		};

		/**
		 * Each pair holds an album and either null, which means show all of its photos, or the
		 * subset of photos that matched. publishResults replaces the whole list, and every
		 * section, count and bind method reads it.
		 */
		private List<Pair<Album, List<PhotoItem>>> filteredItems = new LinkedList<>();
		/**
		 * performFiltering runs on the Filter's worker thread and publishResults runs on the UI
		 * thread. Each new filter call supersedes requests that have not run yet.
		 */
		private final Filter searchFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraints) {
				// match query terms against the indexed album and photo terms
				if(!StringUtils.a(constraints)){
					Analytics.logEvent("ALLPHOTOS_SEARCH_PERFORM", "term", constraints);
				}
				// Commas become spaces before splitting. For example, "Paris, 2019" becomes "paris
				// 2019" and splits into "paris", "" and "2019"; the empty token is skipped by the
				// isEmpty checks below.
				String query = constraints.toString().toLowerCase().replaceAll(",", " ").trim();
				String[] terms = query.length() > 0 ? query.split(" ") : new String[0];
				List<Pair<Album, List<PhotoItem>>> results = new LinkedList<>();

				List<Album> albums;
				// The albums are copied under the lock so the loader thread can keep adding albums
				// while this thread iterates.
				synchronized (SelectPhotosActionActivity.this.albums) {
					albums = new LinkedList<>(SelectPhotosActionActivity.this.albums);
				}

				// An empty query keeps every album whole, including albums that have no photos.
				if (terms.length == 0) {
					for (Album album : albums) {
						results.add(new Pair<Album, List<PhotoItem>>(album, null));
					}
					FilterResults out = new FilterResults();
					out.values = results;
					return out;
				}

				// The match is a substring test of any keyword against any term, so a query
				// matches if any one word matches. For example, keyword "20" matches term "2019".
				// An album whose own terms match is kept whole, and its photos are not checked.
				albums:
				for (Album album : albums) {
					// Albums added after the last index rebuild have no entry yet, so they can
					// only match through nothing and are dropped.
					List<String> searchableTerms = albumTerms.get(album); // grab from index
					if (searchableTerms != null && searchableTerms.size() > 0) {
						for (String term : searchableTerms) {
							for (String keyword : terms) {
								if (!TextUtils.isEmpty(keyword)) {
									if (term.contains(keyword)) {
										results.add(new Pair<Album, List<PhotoItem>>(album, null));
										continue albums;
									}
								}
							}
						}
					}

					// match individual photos of the album
					List<PhotoItem> filteredPhotos = new LinkedList<>();

					// Otherwise only the photos that have a matching term are kept, and the album
					// appears only if at least one of its photos matched.
					photos:
					for (PhotoItem photo : album.getPhotos()) {
						searchableTerms = photoTerms.get(photo); // grab from index
						if (searchableTerms != null && searchableTerms.size() > 0) {
							for (String term : searchableTerms) {
								for (String keyword : terms) {
									if (!TextUtils.isEmpty(keyword)) {
										if (term.contains(keyword)) {
											filteredPhotos.add(photo);
											continue photos;
										}
									}
								}
							}
						}
					}

					if (filteredPhotos.size() > 0) {
						results.add(new Pair<>(album, filteredPhotos));
					}
				}

				FilterResults out = new FilterResults();
				out.values = results;
				return out;

			}

			// Runs on the UI thread. It swaps in the new list, recomputes the sections and
			// refreshes the loading and empty views.
			@Override
			protected void publishResults(CharSequence constraints, FilterResults results) {
				//noinspection unchecked
				filteredItems = (List<Pair<Album, List<PhotoItem>>>) results.values;
				// notify changes
				notifySectionsChanged();
				updateEmptyState();
			}
		};

		/**
		 * Clicking puts the localized word in the box, which fires the TextWatcher; that clears
		 * favoritesMode and filters by the word. The flag is set again afterwards, and the
		 * favorites-marker filter is issued last, so it supersedes the word filter.
		 */
		private Label createFavoritesLabel(final Context context){
			final String favorites = Localizer.localize("Favorites");
			return createLabel(context, favorites, new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchHolder.searchBox.setText(favorites);
					searchHolder.searchBox.clearFocus();
					if(overlayView != null){
						overlayView.requestFocus();
					}
					searchHolder.favoritesMode = true;
					// The marker is the same string that collectSearchTerms adds for favorite
					// items, so only favorites match.
					searchFilter.filter("\uD83D\uDC96");
				}
			});
		}

		/**
		 * No explicit filter call is needed, because setText fires the TextWatcher, which filters
		 * by the term.
		 */
		private Label createTermLabel(Context context, final String term){
			return createLabel(context, term, new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchHolder.searchBox.setText(term);
					searchHolder.searchBox.clearFocus();
					if(overlayView != null){
						overlayView.requestFocus();
					}
				}
			});
		}

		/**
		 * Shared builder for hint and suggestion labels, with uniform padding on all sides.
		 */
		private Label createLabel(Context context, String term, OnClickListener onClickListener){
			Label label = new Label(context);
			label.setText(term);
			label.setGravity(Gravity.START);
			int padding = (int) context.getResources().getDimension(R.dimen.drawable_padding);
			label.setPadding(padding, padding, padding , padding);
			label.setOnClickListener(onClickListener);
			return label;
		}

		/**
		 * Gathers lowercased terms from the title, the place name, people names, the year or year
		 * range, and a favorites marker. Suggestions keep only the first value seen for each of
		 * the keys "Place", "Friends" and "Year", so there are at most three. A null map skips the
		 * suggestions.
		 */
		private List<String> collectSearchTerms(MetadataMap metadata, HashMap<String, String> searchSuggestions){
			List<String> outList = new LinkedList<>();

			MetadataValue untypedValue = metadata.get("Title");
			if(untypedValue != null){
				outList.add(untypedValue.toString().toLowerCase());
			}

			untypedValue = metadata.get("Place");
			// A place counts only when it is a nested map; its "name" entry becomes the term.
			if(untypedValue instanceof MetadataMap){
				untypedValue = ((MetadataMap)untypedValue).get("name");
				if(untypedValue != null){
					outList.add(untypedValue.toString().toLowerCase());
					if(searchSuggestions != null){
						if(!searchSuggestions.containsKey("Place")){
							searchSuggestions.put("Place", untypedValue.toString());
						}
					}
				}
			}

			// get searchable people names
			List<String> people = Album.getPeopleNames(metadata);
			if(people.size() > 0){
				// Every name becomes a term, but only the first name seen overall becomes the
				// "Friends" suggestion.
				for(int i = 0; i  < people.size(); i++){
					outList.add(people.get(i).toLowerCase());
					if(searchSuggestions != null){
						if(!searchSuggestions.containsKey("Friends")){
							searchSuggestions.put("Friends", people.get(i));
						}
					}
				}
			}

			// get searchable years
			int year = DateFormatter2.getInt(metadata, "Year");
			// A year of zero or less adds no year terms at all.
			if(year > 0){
				int toYear = DateFormatter2.getInt(metadata, "ToYear");
				if(toYear > 0){
					// The range is inclusive: Year 2018 with ToYear 2020 adds "2018", "2019" and
					// "2020". A ToYear below Year adds nothing here.
					for(int y = year; y <= toYear; y++){
						outList.add(String.valueOf(y));
					}
				}
				else{
					outList.add(String.valueOf(year));
				}

				// Add only first year to search hints
				if(searchSuggestions != null){
					if(!searchSuggestions.containsKey("Year")){
						searchSuggestions.put("Year", String.valueOf(year));
					}
				}
			}

			// Add favorites flag
			if (DateFormatter2.isFavorite(metadata)) {
				// This marker is the term that the favorites query searches for.
				outList.add("\uD83D\uDC96");
			}

			return outList;
		}

		/**
		 * Rebuilds both term maps under the albums lock, then may build the suggestion popup once.
		 * Albums without photos are indexed but contribute no suggestions.
		 */
		private void buildSearchIndex(){
			albumTerms.clear();
			photoTerms.clear();
			HashMap<String, String> searchSuggestions = new HashMap<>();
			synchronized (albums){
				for(Album album : albums){
					// index album
					albumTerms.put(album, collectSearchTerms(album.getMetadata(), (album.getPhotos().size() > 0) ? searchSuggestions : null));

					// index photos
					for(PhotoItem photo : album.getPhotos()){
						// Photo suggestions share the map with album suggestions, so whichever
						// value is seen first for a key wins.
						photoTerms.put(photo, collectSearchTerms(photo.getMetadata(), searchSuggestions));
					}
				}
			}

			// build the suggestions popup once, after loading is done or when all suggestion kinds are present
			if(!searchPopupShown)
				if(searchHolder != null){
				// The popup is built once there is at least one suggestion and either loading has
				// finished or all three suggestion kinds are already present.
				if(searchSuggestions.size() > 0 && (!loading || searchSuggestions.size() == 3)){
					searchPopupShown = true;

					// Initialize view with background and set size
					Context context = searchHolder.itemView.getContext();
					Drawable bg = ResourceDrawables.getDrawable(AppContextHolder.get(), R.drawable.search_box_bg);
					// mutate keeps the inset and bounds changes from affecting other users of the
					// same drawable resource.
					bg = Objects.requireNonNull(bg).mutate();
					// The negative top inset pulls the background up by the search corner radius.
					// This matches the negative yOffset used in showAsDropDown, so the popup
					// overlaps the rounded box.
					InsetDrawable insetDrawable = new InsetDrawable(bg, 0, (int)-context.getResources().getDimension(R.dimen.corner_radius_search), 0, 0);

					LinearLayout view = new LinearLayout(searchHolder.hintContainer.getContext());
					view.setOrientation(LinearLayout.VERTICAL);

					// add hint labels to the view
					view.addView(createFavoritesLabel(searchHolder.hintContainer.getContext()));
					for(String label : searchSuggestions.values()){
						view.addView(createTermLabel(searchHolder.hintContainer.getContext(), label));
					}

					// add background and measure
					view.setBackground(insetDrawable);
					// The width is fixed to the search row's width and the height is left
					// unspecified, so getMeasuredHeight gives the list's natural height for the
					// popup.
					view.measure(
							View.MeasureSpec.makeMeasureSpec(searchHolder.itemView.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

					// create the popup
					suggestionPopup = new PopupWindow(view, searchHolder.itemView.getWidth(), view.getMeasuredHeight(), false);
					// The popup window's own background is transparent, so only the inset drawable
					// on the view shows.
					suggestionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			}
		}

		/**
		 * Called after albums load. It rebuilds the index, then reruns the current query, using
		 * the favorites marker instead of the box text while favoritesMode is on. If the search
		 * row has not been created yet, no filter runs and filteredItems stays unchanged.
		 */
		private void applyFilter(){
			// rebuild index, get values
			buildSearchIndex();
			if(searchHolder != null){
				CharSequence term = null;
				if(searchHolder.searchBox != null){
					term = searchHolder.searchBox.getText();
				}
				String searchTerm = searchHolder.favoritesMode ? "\uD83D\uDC96" : (term != null ? term.toString().toLowerCase() : "");

				// and apply filter
				searchFilter.filter(searchTerm);
			}

		}

		/**
		 * Uses raw screen coordinates because the event arrives at the overlay, not at the box.
		 * Clearing focus triggers the focus listener, which hides the hints or the popup.
		 */
		private void handleTouch(MotionEvent e) {
			if (searchHolder.searchBox != null){
				int x = (int)e.getRawX();
				int y = (int)e.getRawY();
				if (!ClickTracker.isTouchInside(searchHolder.searchBox, x, y))
				{
					searchHolder.searchBox.clearFocus();
				}
			}
		}

		/**
		 * One leading row: the search bar at position 0.
		 */
		@Override
		protected int getLeadingItemCount(){
			return 1;
		}

		/**
		 * Computes each photo's adapter position by walking the full albums list. The count starts
		 * at 1 for the search row, and each earlier album with photos adds its header plus its
		 * photos. Example: album A has 3 photos and album B has 2; B's second photo lands at 1 + 4
		 * + 1 + 1 = 7.
		 */
		public void findSelectedPositions(PhotoItem item, SparseArray<PhotoItem> selectedPositions, Set<Integer> sectionsToUpdate){
			String uid = item.getAlbumId();
			int increment = 1; // header search
			for(Album album : albums){
				if(album.getId().equals(uid)){
					selectedPositions.put(increment + album.getPhotos().indexOf(item) + 1, item);
					// Records B's header position (5 in the example) so removePhotos can refresh
					// or remove that header.
					sectionsToUpdate.add(increment);
					break;
				}
				else
					if(album.getPhotos().size() > 0){
						increment += album.getPhotos().size() + 1;
					}
			}
		}

		@Override
		public int getSectionCount() {
			return filteredItems.size();
		}

		@Override
		public int getItemCountInSection(int position) {
			Pair<Album, List<PhotoItem>> photos = filteredItems.get(position);
			// A null subset means the whole album is shown.
			return (photos.second != null) ? photos.second.size() : photos.first.getPhotos().size();
		}

		@Override
		public String getItemKey(int sectionPosition, int relativePosition) {
			// The key is looked up in filteredItems, so it matches the sections shown.
			Pair<Album, List<PhotoItem>> photos = filteredItems.get(sectionPosition);
			return (photos.second != null ? photos.second.get(relativePosition)
					: photos.first.getPhotos().get(relativePosition)).getId();
		}

		@Override
		public int getItemViewType(int position) {
			// This value is reserved for the search row, and createViewHolder checks for the same
			// value.
			if (position == 0) {
				// search bar
				return -2147483647;
			}
			return super.getItemViewType(position);
		}

		/**
		 * Each cell's height is set to one column width, so the grid cells come out roughly
		 * square.
		 */
		@Override
		public PhotoHolder onCreateSectionItem(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPhotoColumnWidth()));
			DrawableView photoView = (DrawableView)v.findViewById(R.id.photo);
			photoView.setScaleType(ClickTracker.ScaleMode.AspectFill);
			// When the view discards a drawable whose data is a ThumbnailHandle, the handle is
			// released.
			photoView.setCleanupHandler(new DrawableView.CleanupHandler() {
				@Override
				public void onCleanup(Drawable drawable, Object data) {
					if(data instanceof ThumbnailHandle){
						((ThumbnailHandle)data).release();
					}
				}
			});
			photoView.getAnimator().setInterpolator(new DecelerateInterpolator());
			DrawableView selectIndicator = (DrawableView) v.findViewById(R.id.select_indicator);
			// The checkbox indicator fades over 150 ms with deceleration when its drawable
			// changes.
			selectIndicator.setFadeOut(true);
			ObjectAnimator animator = selectIndicator.getAnimator();
			animator.setDuration(150);
			animator.setInterpolator(new DecelerateInterpolator());
			PhotoHolder photoHolder = new PhotoHolder(v);
			// Every photo cell shares one listener, which reads the photo from the cell's tag.
			photoHolder.itemView.setOnClickListener(photoClickListener);
			return photoHolder;
		}

		@Override
		public AlbumHolder onCreateSectionHeader(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_title, parent, false);
			return new AlbumHolder(v);
		}

		@Override
		public void onBindSectionHeader(ControlsView.ViewHolder untypedHolder, int position) {
			bindAlbumHeader((AlbumHolder) untypedHolder, position);
		}

		@Override
		public void onBindSectionItem(ControlsView.ViewHolder holder, int sectionPosition, int relativePosition) {
			bindPhotoItem((PhotoHolder) holder, sectionPosition, relativePosition);
		}

		@Override
		public void onBindViewHolder(ControlsView.ViewHolder holder, int position){
			// The search row is never rebound, so its text, focus and listeners survive scrolling.
			if(position != 0){
				super.onBindViewHolder(holder, position);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			onBindViewHolder((ControlsView.ViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createViewHolder(parent, viewType);
		}

		/**
		 * For the search row type, this inflates the bar, wires its listeners and stores the
		 * holder in searchHolder; the rest of the adapter and the activity read it from there.
		 * Other types go to the superclass.
		 */
		@Override
		public ControlsView.ViewHolder createViewHolder(ViewGroup parent, int viewType){
			if(viewType == -2147483647){
				// here SearchHolder will be returned
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View v = inflater.inflate(R.layout.search_bar, parent, false);
				searchHolder = new SearchHolder(v);
				final EditText searchBox = searchHolder.searchBox;

				// Setup search box properties
				searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconLoader.getIcon("item/field/search", StyleGuide.COLOR.PRIMARY), null, null, null);
				searchBox.setHint(Localizer.localize("Search photos"));
				searchBox.setTypeface(StyleGuide.FONT.DEFAULT);
				searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.FONT_SCALE * 13.0f);
				searchBox.setSingleLine();
				searchBox.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				// Action handler when user clicks on search key or keyboard return
				searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						ClickTracker.hideKeyboard(v);
						searchBox.clearFocus();
						if(overlayView != null){
							overlayView.requestFocus();
						}
						return true;
					}
				});

				searchBox.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// reset favorites flag
						searchHolder.favoritesMode = false;
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The search-begin event is logged once per activity instance.
						if(!searchStarted){
							Analytics.logEvent("ALLPHOTOS_SEARCH_BEGIN");
							searchStarted = true;
						}

						// Filtering runs on every keystroke.
						searchFilter.filter(s.toString().toLowerCase());
					}
				});

				View deleteView = v.findViewById(R.id.delete);
				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting empty text runs the watcher and filters with an empty query,
						// which shows every album again.
						searchBox.setText("");
					}
				});

				searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(final View v, boolean hasFocus) {
						// The selection bar is hidden while the search box has focus.
						setSelectionBarVisible(!hasFocus);
						// once the suggestions popup is built, it replaces the inline hints
						if(searchPopupShown){
							searchHolder.hintContainer.setVisibility(View.GONE);
							if(hasFocus){
								int yOffset = (int)-v.getContext().getResources().getDimension(R.dimen.corner_radius_search);
								suggestionPopup.showAsDropDown(searchHolder.itemView, 0, yOffset);
							}
							else{
								// check if focus restored within short period of time
								searchHolder.itemView.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!searchBox.hasFocus()) {
											ClickTracker.hideKeyboard(searchBox);
											suggestionPopup.dismiss();
										}
									}
								}, 100);
							}
						}
						else{
							if(hasFocus){
								searchHolder.hintContainer.setVisibility(View.VISIBLE);
								searchHolder.itemView.requestLayout();
							}
							else{
								// check if focus restored within short period of time
								searchHolder.itemView.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!searchBox.hasFocus()) {
											ClickTracker.hideKeyboard(searchBox);
											searchHolder.hintContainer.setVisibility(View.GONE);
										}
									}
								}, 100);
							}
						}
					}
				});

				// The rules label is disabled, so its click listener never fires, and it is shown
				// in the secondary text color.
				Label rules = createTermLabel(parent.getContext(), Localizer.localize("Search by names, locations or years"));
				rules.setEnabled(false);
				rules.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
				rules.setGravity(Gravity.START);
				searchHolder.hintContainer.addView(rules, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				Label favHighlight = createFavoritesLabel(parent.getContext());
				searchHolder.hintContainer.addView(favHighlight, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				return searchHolder;
			}
			else
				return super.createViewHolder(parent, viewType);
		}

		/**
		 * The subtitle count is the number of photos shown, which is the subset size when a query
		 * is active. The first section gets one vertical margin on top and every later one gets
		 * two.
		 */
		public void bindAlbumHeader(AlbumHolder holder, int sectionPosition){
			Pair<Album, List<PhotoItem>> photos = filteredItems.get(sectionPosition);
			Album selectedAlbum = photos.first;
			List<PhotoItem> topPhotos = photos.second != null ? photos.second : selectedAlbum.getPhotos();
			holder.bindText(selectedAlbum.getTitle(), DateFormatter.formatSubtitle(selectedAlbum.getMetadata(), topPhotos.size(), true, false).toString(), selectedAlbum.isRecentlyAdded());
			holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
					sectionPosition == 0 ? verticalMargin : 2 * verticalMargin,
					holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());
		}

		/**
		 * Binds selection state, the favorite badge and the thumbnail. The view's tag is set to
		 * the thumbnail path so an asynchronous result can be matched against it.
		 */
		public void bindPhotoItem(PhotoHolder holder, int sectionPosition, int relativePosition){
			Pair<Album, List<PhotoItem>> photos = filteredItems.get(sectionPosition);
			final PhotoItem photoItem = photos.second != null ?
					photos.second.get(relativePosition) : photos.first.getPhotos().get(relativePosition);
			final String path = photoItem.getThumbnailPath();
			holder.itemView.setTag(R.id.photo, photoItem);
			boolean selected = selectedPhotos.contains(photoItem);
			holder.overlay.setAlpha(selected ? 1.0f : 0.0f);
			holder.selectIndicator.setDrawable(selected ? checkedIcon : uncheckedIcon);
			holder.favoriteIcon.setVisibility(DateFormatter2.isPhotoFavorite(photoItem) ? View.VISIBLE : View.GONE);

			final DrawableView photoView = holder.photoView;
			photoView.setTag(path);
			photoView.setThumbnail(thumbnailLoader.load(path, new ThumbnailLoader.Callback() {
				@Override
				public void onLoaded(String key, ThumbnailHandle item) {
					// A recycled cell may have been rebound to another photo before the thumbnail
					// arrives; the result is applied only if the path still matches.
					if(photoView.getTag().equals(path)) {
						photoView.setThumbnail(item, true);
					}
				}
			}), false);
		}

		/**
		 * The thumbnail size limit is a quarter of the window width. The index is built at once
		 * even though albums may still be loading; applyFilter rebuilds it later.
		 */
		private PhotoGridAdapter() {
			// Initialize thumbnail loader
			int div = 4;
			thumbnailLoader.setMaxSize(getWindow().getDecorView().getWidth() / div);
			thumbnailLoader.start();
			filteredItems = new LinkedList<>();
			buildSearchIndex();
		}
	}

	/**
	 * Caches the child views once per cell, so binding does no view lookups.
	 */
	private static class PhotoHolder extends ControlsView.ViewHolder {
		private final DrawableView photoView;
		private final View overlay;
		private final DrawableView selectIndicator;
		private final ImageView favoriteIcon;

		private PhotoHolder(View v) {
			super(v);
			photoView = (DrawableView) v.findViewById(R.id.photo);
			overlay = v.findViewById(R.id.overlay);
			selectIndicator = (DrawableView)v.findViewById(R.id.select_indicator);
			favoriteIcon = (ImageView) v.findViewById(R.id.favorite);
			// Read the icon
			favoriteIcon.setImageDrawable(IconLoader.getIcon("action/favorites", -1));
		}
	}

	private static class AlbumHolder extends ControlsView.ViewHolder {
		private final Label titleLabel;
		private final Label subtitleLabel;

		/**
		 * Line separators in the title become a middle-dot separator so the title fits on one
		 * line. Recently added albums get a trailing icon.
		 */
		private void bindText(String title, String subtitle, boolean recentlyAdded){
			ClickTracker.setTextWithIcon(titleLabel, title.replaceAll(System.lineSeparator(), " \u00b7 "),
					recentlyAdded ? IconLoader.getIcon("action/record_indication_album", StyleGuide.COLOR.TITLE) : null);
			subtitleLabel.setText(subtitle);
		}

		private AlbumHolder(View v) {
			super(v);
			// Left or right alignment follows the layout direction from StyleGuide.
			int align = StyleGuide.isRightToLeft() ? Gravity.RIGHT : Gravity.LEFT;
			((LinearLayout)v.findViewById(R.id.title_bar)).setGravity(align);
			titleLabel = (Label)v.findViewById(R.id.title);
			titleLabel.setGravity(align);
			subtitleLabel = (Label)v.findViewById(R.id.subtitle);
			subtitleLabel.setGravity(align);
		}
	}

	private static class SearchHolder extends ControlsView.ViewHolder {
		private final EditText searchBox;
		private final LinearLayout hintContainer;
		/**
		 * True while the favorites filter is active. Any text change resets it.
		 */
		private boolean favoritesMode = false;

		private SearchHolder(View v) {
			super(v);
			searchBox = (EditText) v.findViewById(R.id.search_box);
			hintContainer = (LinearLayout) v.findViewById(R.id.hintContainer);
		}
	}

	private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			// Header rows span all three grid columns; every other row takes one column.
			return adapter.isHeader(position) ? 3 : 1;
		}
	}

	/**
	 * Set by the back button. The loader thread checks it between albums, so it stops loading and
	 * posts nothing further.
	 */
	private boolean cancelled = false;
	/**
	 * Written by the loader thread and read on the UI thread. Every access that may overlap with
	 * loading synchronizes on this list.
	 */
	private final List<Album> albums = new ArrayList<>();
	/**
	 * Stays true until the loader's final post. It controls the loading view, the empty label and
	 * when the suggestion popup may be built.
	 */
	private boolean loading = true;

	private Handler handler;
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private View loadingView;
	private Label emptyLabel;
	private View overlayView;
	private int verticalMargin;

	private PhotoGridAdapter adapter;

	private boolean searchStarted = false;

	// Text
	private final String titleText = Localizer.localize("Select photos");
	private final String selectedManyFormat = Localizer.localizePlural("%d photos selected");
	private final String selectedOneText = Localizer.localizePlural("1 photo selected");

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * activity is started. Every result goes to ResultDispatcher.
	 */
	public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			ResultDispatcher.handleResult(result);
		}
	});

	@Override
	public ActivityResultLauncher<Intent> getResultLauncher(){
		return resultLauncher;
	}

	/**
	 * Positions are computed before any album is changed, because they depend on the current photo
	 * counts. Next come store deletion, in-memory removal, header updates, and removal notices in
	 * descending order. Finally the sections are recomputed and the selection is cleared.
	 */
	private void removePhotos(List<PhotoItem> photoItems){
		// Safely remove photo from grid view, with animations
		SparseArray<PhotoItem> selectedPositions = new SparseArray<>();
		Set<Integer> sectionsToUpdate = new HashSet<>();
		for(PhotoItem item : photoItems){
			adapter.findSelectedPositions(item, selectedPositions, sectionsToUpdate);
		}

		// delete the photos
		AlbumStore.deletePhotos(photoItems);

		List<Integer> sortedPositions = new LinkedList<>();

		// remove the photos from their albums
		for(int i = 0; i < selectedPositions.size(); i++){
			int position = selectedPositions.keyAt(i);
			sortedPositions.add(position);
			PhotoItem item = selectedPositions.valueAt(i);
			// The photo is dropped from the in-memory album, found through its album id.
			findAlbum(item.getAlbumId()).getPhotos().remove(item);
		}

		// update albums; empty albums are removed as well
		for(int position : sectionsToUpdate){
			// Maps the header's adapter position to a section index, which is then used as an
			// index into albums.
			int sectionPosition = adapter.getSectionIndex(position);
			Album.updateCache(albums.get(sectionPosition).getFile(), null);
			// After deletion, if album becomes empty then delete album as well
			if(albums.get(sectionPosition).getPhotos().size() == 0){
				// A header whose album is now empty is removed along with the photos.
				sortedPositions.add(position);
			}
			else{
				adapter.notifyItemChanged(position);
			}
		}

		// notify removals in reverse order
		Collections.sort(sortedPositions);
		Collections.reverse(sortedPositions);

		for(int position : sortedPositions){
			adapter.notifyItemRemoved(position);
		}

		// The sections are recomputed after the notices so the adapter's layout matches the
		// changed albums.
		adapter.recomputeSections();
		adapter.selectedPhotos.clear();
		updateSelectionTitle();
	}

	/**
	 * Linear search by album id under the lock. Returns null when no album has the id.
	 */
	private Album findAlbum(String id) {
		synchronized (albums) {
			for (Album album : albums) {
				if (album.getId().equals(id)) {
					return album;
				}
			}
		}
		return null;
	}

	/**
	 * Splits the padded width into three columns. Example: measured width 1080 with 30 px padding
	 * on each side gives interPaddings of 60, so each column is (1080 - 60 - 60) / 3 = 320.
	 */
	private int getPhotoColumnWidth() {
		// This computes photo width depending on total width of recycler view excluding margins and paddings
		int horizontalPadding = recyclerView.getPaddingLeft(); // paddings are symmetrical
		int interPaddings = horizontalPadding * Math.max(2, 0);
		return (recyclerView.getMeasuredWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight() - interPaddings) / 3;
	}

	/**
	 * Loads album files on a new thread, adding each album under the lock. With staggered set, a
	 * refilter is posted after every album so the grid fills in as loading proceeds. The last post
	 * clears loading and refilters once more; when the load is cancelled, that post is skipped.
	 */
	private void loadPhotos(final boolean staggered){
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						File[] albumFiles = AlbumStore.getInstance().listAlbumFiles(true);
						synchronized (albums) {
							// The list is cleared before the first file is loaded, so a reload
							// starts from an empty list.
							albums.clear();
						}
						for (File albumFile : albumFiles) {
							if (cancelled) {
								return;
							}
							Album album = Album.load(albumFile);
							synchronized (albums) {
								albums.add(album);
							}
							if (staggered && !cancelled) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										adapter.applyFilter();
										updateEmptyState();
									}
								});
							}
						}

						if (cancelled) {
							return;
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								loading = false;
								adapter.applyFilter();
								updateEmptyState();
							}
						});
					}
				}).start();
	}

	/**
	 * Does nothing until createContentView has found the views. Otherwise it counts the rows after
	 * the search row; zero rows shows the loading view while loading, or the empty label once
	 * loading is done.
	 */
	private void updateEmptyState(){
		if(loadingView == null){
			return;
		}

		adapter.notifySectionsChanged();

		int albumPositions = adapter.getLeadingItemCount();
		int sectionPositionsCount = adapter.getItemCount() - albumPositions;

		// Show loading view while loading with no albums yet
		loadingView.setVisibility((loading && (sectionPositionsCount == 0)) ? View.VISIBLE : View.GONE);
		recyclerView.setVisibility(View.VISIBLE);

		// Set no results label if no albums and we are done
		boolean emptyResults = !loading && (sectionPositionsCount == 0);
		emptyLabel.setVisibility(emptyResults ? View.VISIBLE : View.GONE);

		// move up text label if search is present
		//noinspection ConstantConditions
		if(adapter.searchHolder != null){
			((RelativeLayout.LayoutParams)emptyLabel.getLayoutParams()).topMargin = adapter.searchHolder.itemView.getHeight();
		}
	}

	@Override
	public List<PhotoItem> getSelectedPhotos() {
		// Returns the live selection list, not a copy.
		return adapter.selectedPhotos;
	}

	@Override
	public List<MenuOptions.Option> getMenuOptions() {
		ArrayList<MenuOptions.Option> menu = new ArrayList<>();

		// Upload to cloud
		if(!AppContextHolder.get().isReadOnly()) {
			menu.add(MenuOptions.createUploadOption(this, uploadCallback));
		}

		menu.add(MenuOptions.createSetPrimaryOption(this));

		// Share
		menu.add(ShareUtils.createShareOption(this, null, null, true));

		// Download option
		if (AppContextHolder.get().isDownloadAllowed()) {
			menu.add(MenuOptions.createDownloadOption(this));
		}

		// Add to album option
		menu.add(MenuOptions.createAddToAlbumOption(this));

		if(!AppContextHolder.get().isReadOnly()) {
			// Metadata menu item
			menu.add(MetadataOptions.createOption(this, null, this));

			// Delete option
			menu.add(MenuOptions.createDeleteOption(this));
		}

		return menu;
	}

	/**
	 * Clears the selection and reloads without staggering, so the grid is refiltered once after
	 * the whole load finishes.
	 */
	@Override
	public void refresh() {
		adapter.selectedPhotos.clear();
		loadPhotos(false);
		updateSelectionTitle();
	}

	/**
	 * Wires the toolbar, grid, overlay and empty views and adds the content to the parent. It
	 * returns the RecyclerView, not the inflated root.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected ViewGroup createContentView(ViewGroup parent){
		// Inflate layout
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.select_photos, parent, false);

		// Layout properties
		int bgColor = StyleGuide.COLOR.BACKGROUND_LIGHT;
		contentView.setBackgroundColor(bgColor);
		toolbar = (Toolbar)contentView.findViewById(R.id.toolbar);
		toolbar.setup();
		toolbar.setBackgroundColor(bgColor);
		toolbar.setIncludeStatusBar(false);
		View backView = DrawableView.createBackButton(this, StyleGuide.COLOR.TITLE);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before leaving, so the loader thread stops between albums.
				cancelled = true;
				onBackPressed();
			}
		});
		toolbar.setLeftView(backView);
		toolbar.setShouldDisplayElevationShadow(true);

		recyclerView = (RecyclerView)contentView.findViewById(R.id.recycler_view);
		adapter = new PhotoGridAdapter();
		recyclerView.setAdapter(adapter);
		// Each cell gets half the grid padding on every side, so neighbouring cells end up a full
		// padding apart.
		final int padding = (int) getResources().getDimension(R.dimen.grid_padding) / 2;
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				outRect.set(padding, padding, padding, padding);
			}
		});

		overlayView = contentView.findViewById(R.id.overlay);
		// Returning false lets the touch continue. A touch outside the search box clears its
		// focus, and focus then moves to the overlay.
		overlayView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				adapter.handleTouch(event);
				overlayView.requestFocus();
				return false;
			}
		});

		emptyLabel = (Label)contentView.findViewById(R.id.no_results);
		emptyLabel.setText(Localizer.localize("Sorry, we couldn\u2019t find any relevant results."));
		GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
		layoutManager.setSpanSizeLookup(new SpanSizeLookup());
		recyclerView.setLayoutManager(layoutManager);
		// 10 dp of horizontal padding, which getPhotoColumnWidth subtracts when sizing the cells.
		int horizontalPadding = (int)ClickTracker.dpToPx(10, this);
		recyclerView.setPadding(horizontalPadding, recyclerView.getPaddingTop(), horizontalPadding, recyclerView.getPaddingBottom());

		loadingView = contentView.findViewById(R.id.loading);

		updateEmptyState();
		// attach scroll listener
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// hide keyboard when dragging starts
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					ClickTracker.hideKeyboard(recyclerView);
				}

				// The selection bar shows only when scrolling has stopped and the search box does
				// not have focus.
				setSelectionBarVisible(newState == RecyclerView.SCROLL_STATE_IDLE && !adapter.searchHolder.searchBox.hasFocus());
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The toolbar is raised whenever the list can still scroll up, meaning it is not
				// at the top.
				toolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
			}
		});

		// Add to view
		parent.addView(contentView);
		// Focus starts on the overlay, so the search box does not take focus and open the hints on
		// launch.
		overlayView.requestFocus();

		return recyclerView;
	}

	/**
	 * The handler must exist before loadPhotos, because the loader thread posts to it.
	 * verticalMargin is read before any header is bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set dimensions
		verticalMargin = (int)getResources().getDimension(R.dimen.activity_vertical_margin);

		// Initialize handler
		handler = new Handler();

		loadPhotos(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
	}

	@Override
	protected void onStop(){
		// The keyboard is hidden through the focused view, or through a new view when nothing has
		// focus.
		View v = getCurrentFocus();
		if(v == null){
			v = new View(this);
		}
		ClickTracker.hideKeyboard(v);
		super.onStop();
	}

	@Override
	public void confirmDelete(final List<PhotoItem> photoItems) {
		String title = null;
		String message = null;
		int count = photoItems.size();
		// The count selects singular or plural wording: one photo gives the single-photo title and
		// button text.
		title = count == 1 ? "Delete this photo?" : "Delete photos?";

		// Additional warning message if applicable
		if ( !AppContextHolder.get().isLocalOnly() &&
				(CloudHelper.isBackupEnabled() ||
				(CloudHelper.isSyncEnabled()) &&
				!CloudHelper.isSyncPaused() ) ) {
			message = count == 1 ? "The backup copy of this photo will also be deleted." : "The backup copy of these photos will also be deleted.";
		}

		String deleteText = count == 1 ? Localizer.localize("Delete photo")
				: String.format(Localizer.localize("Delete %d photos"), photoItems.size());
		AlertDialogFragment.showConfirmation(
				getSupportFragmentManager(), "DELETE_CONFIRM",
				"main/delete",
				title, message,
				deleteText, "Cancel",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion and grid updates run only after the user confirms, followed by
						// a done message.
						removePhotos(photoItems);
						AlertDialogFragment.showMessage(SelectPhotosActionActivity.this, "main/done", "Deleted");
					}
				});
	}

	@Override
	public void updateSelectionTitle() {
		// 0 shows the plain title, 1 the single-photo text, and any other count the plural format;
		// for example, 5 formats "%d photos selected" with 5. The selection bar gets the same
		// count.
		int count = adapter.selectedPhotos.size();
		selectionBar.setNumberOfSelectedItems(count);
		toolbar.setTitleText(count == 0 ? titleText : (count == 1 ? selectedOneText :
				String.format(selectedManyFormat, count)), StyleGuide.COLOR.PRIMARY);
	}
}
