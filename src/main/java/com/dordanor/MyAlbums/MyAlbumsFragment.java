/*
 * Shows the user's albums in a two-column grid, or an empty-state screen when there are none: a
 * looping how-to video with Scan, Computer and Accessories footer buttons for normal users, or a
 * banner for family-share viewers. The adapter reports results through onAlbumsLoaded, which
 * crossfades between the grid and the empty container and then refreshes the top card. While the
 * fragment is started, a one-second Timer polls the cloud sync status and swaps the toolbar's
 * center between the title and a spinning sync indicator. Local broadcast receivers for new logos,
 * album refreshes and album deletions are registered in onAttach and unregistered in onDetach. The
 * top card is rebuilt only when its WidgetId changes, and it is hidden for an hour after
 * onTopCardUpdated.
 */
package com.dordanor.MyAlbums;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import albums.AlbumOpener;

import analytics.Analytics;

import broadcast.LocalBroadcasts;

import com.dordanor.Account.Entitlements;
import com.dordanor.Account.Paywall;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Core.FileUtils;
import com.dordanor.MultiSelect.SelectPhotosActionActivity;
import com.dordanor.Views.Alerts;
import com.dordanor.Views.BottomMenu;
import com.dordanor.Views.ControlsView;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.familyshare.R;

import resources.ResourceDrawables;

import shell.AppContextHolder;
import shell.ClickTracker;
import shell.MainShell;
import shell.SideMenu;

import storage.Settings;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AssetReader;
import utils.Callbacks;
import utils.IconLoader;
import utils.Localizer;
import utils.RectUtils;

public class MyAlbumsFragment extends Fragment
implements
	AlbumsAdapter.Listener,
	ClickTracker.Listener
{

	/**
	 * Created in onCreateView; the span lookup and every lifecycle callback read it, so none of
	 * them may run before the view is built.
	 */
	private MyAlbumsAdapter adapter;

	private RecyclerView recyclerView;

	/**
	 * Either a BottomMenu built from inline JSON (viewer mode) or the inflated empty_album layout;
	 * both start hidden and transparent until onAlbumsLoaded picks which one to show.
	 */
	protected ViewGroup emptyContainer;
	protected ViewGroup topCardContainer;
	/**
	 * The card currently shown; reloadTopCard compares its WidgetId with the new card's to skip
	 * identical rebuilds, and onAlbumsLoaded resets it to force a rebuild into the other host.
	 */
	private JSONObject topCardData;
	/**
	 * Stays zero until onTopCardUpdated sets it, so the one-hour hiding window does not apply on
	 * first load.
	 */
	private long lastUpdateMillis;

	private VideoView howtoVideo;
	/**
	 * Playback position saved by pauseVideo and restored by resumeVideo, so the how-to video
	 * continues where it stopped.
	 */
	private int videoPosition = 0;

	/**
	 * Assigned only by createAlbum, so it is null until the first scan is started.
	 */
	private BroadcastReceiver cameraDoneReceiver;

	/**
	 * Held in a final field so that the same instance passed to registerReceiver can later be
	 * passed to unregisterReceiver.
	 */
	private final BroadcastReceiver albumDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra key must match the one used by the sender; getSerializableExtra yields
			// null when the extra is absent.
			File albumFile = (File) intent.getSerializableExtra("com.dordanor.baseAlbumController.albumFile");
			onAlbumDeleted(albumFile);
		}
	};

	/**
	 * Starts true to match the footer's initial untranslated position, so the first idle scroll
	 * state does not start an animation.
	 */
	private boolean footerShown = true;
	private ViewGroup footer;

	private View titleView;
	private TextView centerSpacer;

	/**
	 * The coupon image, if one exists, replaces titleView, so the center views must be set again
	 * for the change to show; any exception is swallowed and leaves the previous title in place.
	 */
	private final BroadcastReceiver newLogoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity a = MyAlbumsFragment.this.getActivity();
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							loadCouponImage();
							toolbar.setCenterViews(titleView, centerSpacer);
						} catch (Exception ignored) {}
					}
				});
			}
		}
	};
	/**
	 * Polling restarts only when the fragment is at least STARTED, because only onStop cancels the
	 * timer; a timer started while stopped would keep running until the next onStart replaced it.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity a = MyAlbumsFragment.this.getActivity();
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
							startSyncPolling();
						}
					}
				});
			}
		}
	};

	private ImageView searchButton;

	/**
	 * Receivers registered here stay active while the fragment is detached from its view, and
	 * onDetach unregisters all three.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("CloudUploader.NEW_LOGO");
		LocalBroadcasts.getInstance(context).registerReceiver(newLogoReceiver, filter);

		LocalBroadcasts.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("CloudUploader.REFRESH_ALBUMS"));

		LocalBroadcasts.getInstance(context).registerReceiver(albumDeletedReceiver, new IntentFilter("MyAlbumsFragment.AlbumDeleted"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//inflate view hierarchy
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.my_albums, container, false);
		FragmentActivity mainActivity = requireActivity();

		recyclerView = view.findViewById(R.id.recycler_view);
		// Two columns; the span lookup below decides which items use both.
		GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 2);
		// With two columns, an item of view type -4 gets span 2 and fills its row, while other
		// items get span 1, so two albums share each row.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// items of view type -4 span the full row
				if (adapter.getItemViewType(position) != -4) {
					return 1;
				}
				return 2;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		// Lets RecyclerView skip a full relayout when adapter contents change, because the list's
		// own size does not depend on them.
		recyclerView.setHasFixedSize(true);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		adapter = new MyAlbumsAdapter(requireActivity(), this);
		recyclerView.setAdapter(adapter);

		footer = view.findViewById(R.id.footer);

		// Family-share viewers get no footer, scan button or how-to video; their empty state is a
		// static message with an app banner.
		if(AppContextHolder.get().isFamilyShareViewer()) {
			footer.setVisibility(View.GONE);
			// The action listener does nothing, so items in this menu trigger no action.
			emptyContainer = new BottomMenu(mainActivity, "{ \"Scroll\" : [ { \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.26\", \"Type\" : \"Image\", \"Image\" : \"Images/my_albums_empty_dordanor_share.png\" },{\"Type\" : \"HugeSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"No shared photos in this account\", \"Color\" : \"TEXT_SECONDARY\" }] }", new BottomMenu.ActionListener() {
				@Override
				public void onAction(String s) {
				}
			});
			addEmptyBanner((BottomMenu) emptyContainer);
		}

		else {
			//inflate empty album
			emptyContainer = (ViewGroup) inflater.inflate(R.layout.empty_album, view, false);
			Label confirmButton = emptyContainer.findViewById(R.id.confirm);
			confirmButton.setText(Localizer.localize("Start scanning"));
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createAlbum();
				}
			});

			//setup empty album options
			ViewGroup computer = footer.findViewById(R.id.computer);
			// Computer opens the desktop-access page under the web base URL.
			setupActionButton(computer,
					R.drawable.computer,
					Localizer.localize("Computer"),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Analytics.log("SENDTODESKTOP_SHOW_FROM_BUTTON");
							String res = AppContextHolder.getWebBaseUrl();
							String url = res + "desktopaccess";
							AppContextHolder.get().openUrl(MyAlbumsFragment.this.getActivity(), url);
						}
					});

			ViewGroup accessories = footer.findViewById(R.id.accessories);
			setupActionButton(accessories,
					R.drawable.ic_candy,
					Localizer.localize("Accessories"),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Analytics.log("SEND_TO_AMAZON", "Origin", "lite_album_page");
							RectUtils.openStore(MyAlbumsFragment.this.requireActivity(), RectUtils.getAccessoriesUrl());
						}
					});

			// The Scan footer button and the empty-state confirm button both lead to createAlbum.
			ViewGroup scan = footer.findViewById(R.id.new_album);
			setupActionButton(scan,
					R.drawable.ic_add_dark,
					Localizer.localize("Scan"),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							createAlbum();
						}
					});
			setupHowToVideo();
		}

		// The empty container fills the space below the toolbar inside the RelativeLayout root.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, io.intercom.android.R.id.toolbar);
		emptyContainer.setLayoutParams(lp);
		emptyContainer.setClipToPadding(false);

		// May be null when the empty container's layout has no top-card slot; reloadTopCard checks
		// for this before using it.
		topCardContainer = emptyContainer.findViewById(R.id.topcard_container);

		// The toolbar must be assigned before setupToolbar, which reads this.toolbar.
		toolbar = view.findViewById(io.intercom.android.R.id.toolbar);
		setupToolbar();

		toolbar.setElevation(0);
		toolbar.setShouldDisplayElevationShadow(true);

		view.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		view.addView(emptyContainer);
		// Both content views start hidden and at alpha 0, so nothing flashes before the adapter
		// reports whether albums exist.
		emptyContainer.setAlpha(0);
		emptyContainer.setVisibility(View.GONE);

		recyclerView.setAlpha(0);
		recyclerView.setVisibility(View.GONE);

		footer.setVisibility(View.GONE);

		// The footer slides out while the list is scrolling and returns when it comes to rest.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				setFooterVisible(newState == RecyclerView.SCROLL_STATE_IDLE);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView,dx,dy);
				// Elevation is 20 only when the list can still scroll up, meaning content has
				// moved under the toolbar; at the top it is flat.
				toolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);

			}
		});

		return view;
	}

	/**
	 * Refreshes widgets from the cloud at most once every five minutes. For example, with the last
	 * check at time 0, a call at 4 minutes only reloads the card, while a call at 5 minutes
	 * triggers a refresh and reloads the card in its callback. The refresh is also skipped when
	 * the fragment was visible at its last onStop or isBusy is true.
	 */
	private void refreshIfStale() {
		long nowTicks = System.currentTimeMillis();
		if (!visibleOnStop &&
				!isBusy() &&
				nowTicks - lastCheckMillis >= 5 * 60 * 1000) {
			// The timestamp is set before the request starts, so calls made while it is in flight
			// take the else branch; it is set again when the result arrives.
			lastCheckMillis = nowTicks;
			CloudHelper.getInstance().getWidgets().refresh(new Callbacks.ResultCallback() {
				@Override
				public void onResult(Object obj) {
					lastCheckMillis = System.currentTimeMillis();
					reloadTopCard();
				}
			});
		} else {
			reloadTopCard();
		}
	}

	private CloudHelper cloud() {
		return CloudHelper.getInstance();
	}

	/** Handlers **/
	private void onBannerClick(View view) {
		RectUtils.openAppPage(requireActivity());
	}

	private void openFile(File file) {
		AlbumOpener.open(getActivity(), file, false);
	}

	public boolean isBusy() {
		return busy;
	}

	public void openSelectPhotos() {
		Analytics.log("SELECT_ALL_PHOTOS");
		Intent intent = new Intent(getActivity(), SelectPhotosActionActivity.class);
		Activity activity = getActivity();
		if(activity != null) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Removes the album from the grid at once. If the activity is not yet started, the "Deleted"
	 * HUD waits in a one-shot observer that removes itself after the first onStart.
	 */
	private void onAlbumDeleted(File albumFile) {
		adapter.removeAlbum(albumFile);

		if(getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			Alerts.showHud(getActivity(), "main/done", "Deleted");

		} else {
			getActivity().getLifecycle().addObserver(new DefaultLifecycleObserver() {
				@Override
				public void onStart(@NonNull LifecycleOwner owner) {
					DefaultLifecycleObserver.super.onStart(owner);

					Alerts.showHud(getActivity(), "main/done", "Deleted");
					getActivity().getLifecycle().removeObserver(this);
				}
			});
		}
	}

	/**
	 * Runs only on the non-viewer path; in viewer mode howtoVideo stays null, and resumeVideo and
	 * pauseVideo return early.
	 */
	protected void setupHowToVideo() {
		howtoVideo = emptyContainer.findViewById(R.id.video);
		howtoVideo.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Rounds the video's corners to a 5 dp radius; setClipToOutline below makes the
				// rounding take effect.
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ClickTracker.dpToPx(5, view.getContext()));
			}
		});
		howtoVideo.setClipToOutline(true);

		// The video is played from a file path resolved from the asset name, not from an asset
		// stream.
		String videoPath = FileUtils.getAssetFilePath("Images/howto_video.mp4", getActivity());
		howtoVideo.setVideoURI(Uri.parse("file://" + videoPath));

		String data = AssetReader.readText(getActivity(), "howto_subtitles.json");
		JSONArray subtitles = null;
		try {
			subtitles = new JSONArray(data);
		} catch (JSONException e) {
			Log.w("MyAlbumsFragment", "Error loading subtitles for howto video: " + e.getMessage());
		}

		// subtitles is still null here when the JSON failed to parse, and that null is what
		// setupSubtitles receives.
		ClickTracker.setupSubtitles(emptyContainer, subtitles);

		// Looping can only be set once the MediaPlayer exists, which is why it is done in the
		// prepared callback rather than before start.
		MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setLooping(true);
			}
		};
		howtoVideo.setOnPreparedListener(onPreparedListener);
		howtoVideo.start();
	}

	/**
	 * Start polling for library sync status
	 */

	private void startSyncPolling() {
		// Reloads the album list, then replaces any running timer. The timer fires immediately and
		// then every 1000 ms, posting updateSyncStatus to the UI thread because TimerTask runs on
		// its own thread.
		adapter.notifyDataSetChanged();
		adapter.reload();

		// Cancelling first means repeated calls from onStart and refreshReceiver never leave two
		// timers running.
		cancelSyncPolling();

		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MyAlbumsFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							updateSyncStatus();
						} catch (Exception ignored) {}
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * Non-null only between startSyncPolling and cancelSyncPolling.
	 */
	private Timer refreshTimer;
	private DrawableView syncIcon;
	private TextView syncText;
	private DrawableView profileButton;

	/**
	 * Runs once a second. Counts are read only for viewers, or for logged-in users whose sync is
	 * not paused; otherwise both stay zero and the indicator is hidden.
	 */
	private void updateSyncStatus() {
		JSONObject stat = cloud().getSyncStatus();

		long pendingUploads = 0;
		boolean syncInProgress = false;
		if (AppContextHolder.get().isFamilyShareViewer()
				|| (CloudHelper.isLoggedIn()
				&& !CloudHelper.isSyncPaused())) {
			pendingUploads = stat.optLong("PendingUploads", 0);
			syncInProgress = stat.optBoolean("SyncInProgress", false);
		}

		// For example, PendingUploads 12 shows the indicator with a count; 0 with SyncInProgress
		// true shows it with the generic text; 0 and false restores the title.
		boolean shouldBeVisible = pendingUploads > 0 || syncInProgress;

		// Every left view after the first is hidden while syncing, leaving the first one usable.
		Object[] v = toolbar.getLeftViews().toArray();

		for(int i=1; i<v.length; i++) {
			View view = (View) v[i];
			view.setVisibility(shouldBeVisible ? View.INVISIBLE : View.VISIBLE);
		}

		// Clears the spin and puts the title back; this runs every second while idle, so it must
		// stay cheap and idempotent.
		if (!shouldBeVisible){
			syncIcon.clearAnimation();
			toolbar.setCenterViews(titleView, centerSpacer);
			return;
		}

		boolean isOwner = AppContextHolder.get().isFamilyShareViewer();
		String syncingPhotos = isOwner ? Localizer.localize("Syncing photos") : Localizer.localize("Syncing your photos");
		String syncingPhotosRest = "";
		// The count is formatted as an integer and passed to Localizer as the argument for the %@
		// placeholder, for example "12".
		if (pendingUploads > 0) {
			syncingPhotos = Localizer.localize ("Syncing... (%@ photos left)",
					String.format ("%d", (int) pendingUploads));
			syncingPhotosRest = "s";
		}


		// The icon is 25 dp square, converted to pixels for the current display.
		int i = (int)ClickTracker.dpToPxFloat(25, getActivity());

		syncIcon.setDrawable(IconLoader.load("main/sync", StyleGuide.COLOR.PRIMARY));
		syncIcon.setScaleType(ClickTracker.ScaleType.AspectFill);
		syncIcon.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint(Paint.ANTI_ALIAS_FLAG));
		syncIcon.setLayoutParams(new ViewGroup.LayoutParams(i, i));

		// Started only when no animation is attached, because this runs every second and
		// restarting would reset the spin to 0 degrees; one full turn takes 3000 ms.
		if (syncIcon.getAnimation() == null) {
			RotateAnimation rotationAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotationAnimation.setRepeatCount(Animation.INFINITE);
			rotationAnimation.setRepeatMode(Animation.RESTART);
			rotationAnimation.setDuration(3000);
			syncIcon.startAnimation(rotationAnimation);
		}
		syncText.setText(StyleGuide.styledText(syncingPhotos, syncingPhotosRest, StyleGuide.COLOR.PRIMARY));

		String title = "Syncing photos";
		String message = "The app is backing up your photos to keep them safe and private. Please keep the app open until backup is complete.";
		// Non-viewers get the "Backup in progress" title; the viewer branch below then overrides
		// both strings with the owner-changes message.
		if (!AppContextHolder.get().isFamilyShareViewer()) {
			title = "Backup in progress";
			message = "The app is backing up your photos to keep them safe and private. Please keep the app open until backup is complete.";
		}

		if (AppContextHolder.get().isFamilyShareViewer()) {
			title = "Syncing photos";
			message = "This library’s owner made changes to their Dordanor photos. Please keep the app open until syncing is complete.";
		}

		final String popupTitle = title;
		final String popupMessage = message;
		// Tapping the sync icon or text opens a dialog explaining the sync, using the strings
		// chosen above.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alerts.showDialog(MyAlbumsFragment.this.getActivity().getSupportFragmentManager(), "main/cloud_sync.svg",
						popupTitle, popupMessage, null, "Close", null);
			}
		};

		syncIcon.setOnClickListener(clickListener);
		syncText.setOnClickListener(clickListener);

		toolbar.setCenterViews(syncIcon, syncText);
	}

	/**
	 * Handler when the sync polling needs to stop
	 */
	private void cancelSyncPolling() {
		// Safe to call with no timer running; purge drops cancelled tasks from the timer's queue,
		// and nulling the field marks polling as stopped.
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Setup the toolbar we have in place.
	 */
	private void setupToolbar() {
		// Builds the hamburger button, the title (the FamilyShareTitle from Cloud settings, or the
		// full logo), the center spacer, and the syncIcon and syncText views that updateSyncStatus
		// later fills. loadCouponImage may replace the title. The profile button is created only
		// for non-viewers; the search button starts GONE, and onAlbumsLoaded later places both on
		// the right.
		Context context = MyAlbumsFragment.this.getActivity();
		Toolbar toolbar = this.toolbar;
		toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		toolbar.setClipToPadding(false);
		toolbar.setClipChildren(false);

		DrawableView option = DrawableView.create(MyAlbumsFragment.this.getActivity(), "navigation/hamburger", StyleGuide.COLOR.TITLE);
		option.setBackground(StyleGuide.selectableBackground(true));
		int margin = (int) ClickTracker.dpToPx(4, MyAlbumsFragment.this.getActivity());
		option.setPadding(margin, margin, margin, margin);
		option.setClickable(true);

		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SideMenu.open(MyAlbumsFragment.this.getActivity());
			}
		});

		DrawableView image = new DrawableView(context);
		// syncIcon keeps this first DrawableView; the local variable is reassigned below for the
		// logo, so the two are separate views.
		syncIcon = image;
		syncText = new TextView(context);


		// If the base user has a family share name, get it and use it as the title.
		String title = null;
		JSONObject json = Settings.forDomain("Cloud").getJSONObject("FamilyShareBaseUser");
		if (json!=null) {
			// optString returns an empty string for a missing key, so the isEmpty check below
			// covers both a missing and an empty title.
			title = json.optString("FamilyShareTitle");
			Log.d("MyAlbumsFragment", "Got new title : " + title);
		}
		if (TextUtils.isEmpty(title)) {

			image = new DrawableView(context);

			titleView = image;
			image.setDrawable(context.getDrawable(R.drawable.ic_logo_full_dark));
			image.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ClickTracker.dpToPx(-1, context), ClickTracker.dpToPx(2, context)));
		}
		else {
			Label title_label = new Label(context);
			title_label.setStyle(StyleGuide.Style.ITEM);
			title_label.setColor(StyleGuide.COLOR.PRIMARY);
			title_label.setLines(1);
			title_label.setSingleLine();
			title_label.setText(title);
			titleView = title_label;
		}

		titleView.setBackground(null);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.log("APPTITLE_CLICKED");
			}
		});

		centerSpacer = new TextView(context);
		// Negative margins pull the spacer toward the title in the toolbar's center group.
		centerSpacer.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ClickTracker.dpToPx(-12, context), ClickTracker.dpToPx(-3, context)));
		centerSpacer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Called after titleView is set, so a coupon image, when present, replaces the logo or
		// label before the center views are assigned.
		loadCouponImage();

		toolbar.setLeftView(option);
		toolbar.setCenterViews(titleView, centerSpacer);

		// add profile option
		if(!AppContextHolder.get().isFamilyShareViewer()) {
			profileButton =  DrawableView.createButton(getActivity(), true, "navigation/profile", StyleGuide.COLOR.PRIMARY);
			profileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.log("SHOW_ACCOUNT");
					MainShell shellCallback = (MainShell) MyAlbumsFragment.this.getActivity();
					shellCallback.showScreen("PROFILE", false, null);
				}
			});

		}

		searchButton = new ImageView(requireContext());
		searchButton.setPadding(0, 0, AppContextHolder.getDimensionPixelSize(R.dimen.default_margin), 0);
		searchButton.setImageDrawable(IconLoader.load("action/search", StyleGuide.COLOR.TITLE));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSelectPhotos();
			}
		});
		searchButton.setVisibility(View.GONE);
	}

	/**
	 * Returns early when already in the requested state, so repeated scroll-state callbacks do not
	 * restart the animation. Hiding translates the footer down by its own height, moving it just
	 * off the bottom edge.
	 */
	private void setFooterVisible(boolean visible) {
		if(footerShown == visible) return;

		footerShown = visible;

		if(footer != null) {
			float ty = visible ? 0 : footer.getHeight();
			footer.animate().setDuration(400).translationY(ty).start();
		}
	}

	private void resumeVideo() {
		// howtoVideo is null in viewer mode, where setupHowToVideo never runs.
		if(howtoVideo == null) return;
		howtoVideo.seekTo(videoPosition);
		howtoVideo.start();
	}

	private void pauseVideo() {
		if(howtoVideo == null) return;
		// The position must be saved before pausing, so resumeVideo can seek back to it.
		videoPosition = howtoVideo.getCurrentPosition();
		howtoVideo.pause();
	}

	/**
	 * The banner is pinned to the bottom of the viewer's empty menu with 20 dp side and bottom
	 * margins; tapping it opens the app's store page.
	 */
	private void addEmptyBanner(BottomMenu bottomMenu) {
		LayoutInflater inflater = LayoutInflater.from(requireContext());
		View banner = inflater.inflate(R.layout.banner, bottomMenu, false);

		Label topText = banner.findViewById(R.id.top_text);
		Label bottomText = banner.findViewById(R.id.bottom_text);

		topText.setText(Localizer.localize ("Nothing to see yet?"));
		topText.setColor(StyleGuide.COLOR.TEXT_BODY);
		bottomText.setText(Localizer.localize ("Get Dordanor to scan your own photos."));
		bottomText.setColor(StyleGuide.COLOR.TEXT_SECONDARY);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		int margin = (int) ClickTracker.dpToPx(20, requireContext());
		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.bottomMargin = margin;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		bottomMenu.addView(banner, layoutParams);

		banner.setOnClickListener(v -> onBannerClick(v));
	}

	/**
	 * Looks in the cache directory for the lowercased coupon code plus ".png"; for code "SPRING"
	 * that is "spring.png". Only the titleView field changes, so callers must call setCenterViews
	 * afterwards. With no code, no file, or any exception, the title stays as it was.
	 */
	private void loadCouponImage() {
		Settings settings = Settings.getDefault();
		String couponCode = settings.getString("CouponCode", "");
		if (!TextUtils.isEmpty(couponCode)) {
			try {
				Settings storage = Settings.getCache();
				String imgPath = String.format("%s.png", couponCode.toLowerCase());
				File file = new File(storage.getDirectory(), imgPath);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					ImageView img = new ImageView(getActivity());
					img.setImageBitmap(bitmap);
					titleView = img;
				}
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Styles one footer button: a ripple over the footer background drawable, 15 dp padding, and a
	 * square icon whose side is the album_action_btn_height dimension. The click listener goes on
	 * the whole container, so tapping the label works too.
	 */
	private void setupActionButton(ViewGroup container, int resource, String name, View.OnClickListener onClickListener) {
		final ImageView action = container.findViewById(com.appsflyer.R.id.icon);
		GradientDrawable drawable = (GradientDrawable) ResourceDrawables.getDrawable(AppContextHolder.get(), R.drawable.album_footer_btn_bg);
		action.setBackground(ClickTracker.rippleBackground(drawable));
		action.setImageResource(resource);
		int padding = (int) ClickTracker.dpToPx(15, AppContextHolder.get());
		action.setPadding(padding, padding, padding, padding);

		int height = AppContextHolder.getDimensionPixelSize(R.dimen.album_action_btn_height);

		action.getLayoutParams().height = height;
		action.getLayoutParams().width = height;

		Label label = container.findViewById(com.appsflyer.R.id.text);
		label.setText(name);

		container.setOnClickListener(onClickListener);
	}

	private Toolbar toolbar;

	@Override
	public void onResume() {
		super.onResume();
		resumeVideo();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseVideo();
	}

	@Override
	public void onStart() {
		adapter.start();
		resumeVideo();
		super.onStart();

		Activity a = requireActivity();
		Window window = a.getWindow();
		window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		ClickTracker.setLightStatusBar(window, true);

		startSyncPolling();

		visibleOnStop = false;
	}

	@Override
	public void onStop(){
		adapter.stop();
		pauseVideo();
		super.onStop();
		cancelSyncPolling();
		visibleOnStop = isVisible();
	}

	@Override
	public void onDestroy() {
		// Unregisters the camera receiver created by createAlbum, if any.
		LocalBroadcasts.getInstance(requireActivity()).unregisterReceiver(cameraDoneReceiver);

		super.onDestroy();

		LocalBroadcasts.getInstance(requireActivity()).unregisterReceiver(albumDeletedReceiver);
	}

	@Override
	public void onDetach() {
		// Mirrors onAttach, unregistering the three receivers registered there.
		Context context = requireContext();
		LocalBroadcasts.getInstance(context).unregisterReceiver(newLogoReceiver);
		LocalBroadcasts.getInstance(context).unregisterReceiver(refreshReceiver);
		LocalBroadcasts.getInstance(context).unregisterReceiver(albumDeletedReceiver);
		super.onDetach();
	}

	@Override
	public void onTopCardUpdated() {
		// Stamping the time here makes reloadTopCard hide the card for the next hour.
		lastUpdateMillis = System.currentTimeMillis();
		reloadTopCard();
	}

	public void reloadTopCard() {
		// Returns early when the activity is gone or finishing, since the card views need a live
		// activity.
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) return;

		JSONObject card = CloudHelper.getInstance().getTopCard();
		long timePassed = System.currentTimeMillis() - lastUpdateMillis;
		// For example, after an update at 10:00, any call before 11:00 treats the card as absent.
		if (timePassed < 60*60*1000) { // hide the top card for an hour after the last update
			card = null;
		}

		String oldWidgetId = topCardData == null ? "" : topCardData.optString("WidgetId", "");
		String newWidgetId = card == null ? "" : card.optString("WidgetId", "");
		// Equal WidgetIds mean nothing changed; two absent cards both map to "", so a hidden card
		// is not rebuilt repeatedly.
		if (oldWidgetId.compareTo(newWidgetId) == 0) {
			return;
		}
		ControlsView topCard = ControlsView.create(card, activity, this);
		topCardData = card;
		Log.d("kim-video", String.format("Top card reloaded %s", newWidgetId));
		// When the empty state is showing, the card replaces the first child of topCardContainer
		// with an animated transition; otherwise the grid adapter gets it.
		if (emptyContainer.getVisibility() == View.VISIBLE) {
			TransitionManager.beginDelayedTransition(emptyContainer);
			ControlsView oldTopCard = null;
			if(topCardContainer != null) {
				if (topCardContainer.getChildAt(0) instanceof ControlsView) {
					oldTopCard = (ControlsView) topCardContainer.getChildAt(0);
					topCardContainer.removeViewAt(0);
				}

				if(topCard != null) {
					topCard.setBackground(ContextCompat.getDrawable(AppContextHolder.get(), R.drawable.topcard_bg));
					topCardContainer.addView(topCard, 0);
				}
			}

			if (card != null) {
				String newKey = card.optString("Identifier", "Unknown");
				// The creation event is logged only when the new Identifier differs from the key
				// of the card it replaces, or when there was no previous card.
				boolean shouldSendEvent = oldTopCard == null || !oldTopCard.getKey().equals(newKey);

				if (shouldSendEvent) {
					Analytics.log("TOP_CARD_CREATED",
							"CardIdentifier", card.optString("Identifier", "Unknown"));
				}
			}

		} else {
			adapter.setTopCard(topCard);
		}
	}

	public void openAlbum(File albumFile) {
		// A null file is ignored. An album that is still syncing only shows a toast; a locked
		// feature goes through the paywall, whose callback opens the file once access is granted.
		if (albumFile == null) return;
		if (adapter.isSyncing(albumFile.getName())) {
			String info = Localizer.localize("Syncing your photos");
			Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
		} else {
			if (Entitlements.isLocked(Entitlements.Feature.VIEW_ALBUM)) {
				Entitlements.requestAccess(getActivity(), Paywall.Source.VIEWALBUM, () -> openFile(albumFile));
			} else {
				AlbumOpener.open(getActivity(), albumFile, false);
			}
		}
	}

	private void createAlbum() {
		// Viewers cannot scan, so this returns before any album file is created.
		if(AppContextHolder.get().isFamilyShareViewer()) return;
		Log.d("MyAlbumsFragment", "createAlbum");
		File albumFile = adapter.getAlbums().createAlbumFile();

		// Any earlier pending receiver is dropped, so only the latest scan's album is opened when
		// the camera finishes.
		if (cameraDoneReceiver!=null) {
			LocalBroadcasts.getInstance(AppContextHolder.get()).unregisterReceiver(cameraDoneReceiver);
		}
		cameraDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself on the first CameraDone broadcast, so the album
				// opens only once; the true flag marks it as a newly scanned album.
				LocalBroadcasts.getInstance(AppContextHolder.get()).unregisterReceiver(this);
				AlbumOpener.open(MyAlbumsFragment.this.getActivity(), albumFile, true);
			}
		};
		LocalBroadcasts.getInstance(AppContextHolder.get()).registerReceiver(cameraDoneReceiver, new IntentFilter("CameraUtils.CameraDone"));

		Intent intent = new Intent(getActivity(), CameraXActivity.class);
		intent.putExtra("AlbumFile", albumFile);
		getActivity().startActivity(intent);
		// A fade replaces the default activity transition into the camera.
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Time of the last widget refresh started by refreshIfStale; zero means the first eligible
	 * call refreshes.
	 */
	private long lastCheckMillis;

	@Override
	public void onAlbumClicked(File albumFile) {
		openAlbum(albumFile);
	}

	private boolean visibleOnStop;
	private boolean busy;
	/**
	 * Whether the grid was showing at the last onAlbumsLoaded; a change resets topCardData.
	 */
	private boolean albumsVisible;

	@Override
	public void onCreateAlbum() {
		createAlbum();
	}

	/**
	 * The grid is made visible first, so its fade can be seen in either direction. The update
	 * runnable runs when the grid's fade ends, sets the final visibilities and refreshes the top
	 * card, so those changes happen after the animation. The footer stays hidden for viewers and
	 * whenever there are no albums.
	 */
	@Override
	public void onAlbumsLoaded(boolean hasAlbums) {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				recyclerView.setVisibility(hasAlbums ? View.VISIBLE : View.GONE);
				footer.setVisibility(!hasAlbums || AppContextHolder.get().isFamilyShareViewer() ? View.GONE : View.VISIBLE);
				emptyContainer.setVisibility(hasAlbums ? View.GONE : View.VISIBLE);
				searchButton.setVisibility(hasAlbums ? View.VISIBLE : View.GONE);

				// Clearing topCardData forces reloadTopCard past its WidgetId check, so the card
				// moves to whichever host is now visible.
				if(hasAlbums != albumsVisible)
					topCardData = null;

				albumsVisible = hasAlbums;

				refreshIfStale();
			}
		};

		recyclerView.setVisibility(View.VISIBLE);
		if(hasAlbums) {
			pauseVideo();
			if(!AppContextHolder.get().isFamilyShareViewer()) {
				footer.setVisibility(View.VISIBLE);
			}
			recyclerView.animate().alpha(1).withEndAction(update);
			footer.animate().alpha(1);
			emptyContainer.animate().alpha(0);
		} else {
			emptyContainer.setVisibility(View.VISIBLE);
			recyclerView.animate().alpha(0).withEndAction(update);
			footer.animate().alpha(0);
			emptyContainer.animate().alpha(1);
			resumeVideo();
		}

		// The right side of the toolbar gets the profile button, when it was created, followed by
		// the search button.
		List<View> toolbarButtons = new LinkedList<>();

		if (profileButton != null) {
			toolbarButtons.add(profileButton);
		}

		if (searchButton != null) {
			toolbarButtons.add(searchButton);
		}
		toolbar.setRightViews(toolbarButtons);
	}
}
