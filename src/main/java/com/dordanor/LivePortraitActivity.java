/*
 * Shows an animated "live portrait" of a face found in the photo whose path comes in the intent.
 * onCreate decodes the bitmap and hands it to a detection task. A single face whose sides are both
 * at least 200 px is used at once; otherwise a three-column grid lets the user tap a face. Picking
 * a face crops and shows it, then calls setMp4File, which must run before playOrCreateAnimation
 * because that method and all later steps read mp4File. A cached video plays at once. Otherwise,
 * after a usage check, a worker thread requests a sharpened copy, creates the animation, polls its
 * status, downloads the video and posts playback to the UI thread. Every failure ends in
 * showErrorAndExit, which closes the activity.
 */
package com.dordanor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.MenuButtons;
import common.ClickTracker;

import com.amazonaws.util.IOUtils;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Cloud.Grease;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.AnimatedImageLoader;
import com.dordanor.Views.DialogHelper;

import analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import util.Localizer;
import util.FileUtils2;
import util.IconLoader;

import resources.Ids;
import resources.Layouts;

public class LivePortraitActivity extends AppCompatActivity {

	/**
	 * Assigned only by the detection success callback, before FaceAdapter is created, so the
	 * adapter always reads a non-null list.
	 */
	private List<zg.a_2> faces;
	private Bitmap bitmap;
	private String albumName;
	private String fileName;
	/**
	 * True when the intent's "skipSharpy" int extra is nonzero; forwarded as is in the
	 * PrepareSharpy request.
	 */
	private boolean skipSharpy = false;
	/**
	 * Set in showSelectedFace and cleared when the result layout slides in or the error dialog is
	 * shown; onStop uses it to choose between two analytics events.
	 */
	private boolean isAnimating = false;

	private LinearLayout faceSelectLayout;
	private ConstraintLayout resultLayout;
	private VideoView videoView;
	private ImageView photoView;
	private ImageView loadingView;
	private ConstraintLayout animationLayout;

	/**
	 * Cache location of the video for the face currently picked. Playback, download, save and
	 * share all use this one field.
	 */
	private File mp4File;
	private File liveCacheDir;

	private SharedPreferences prefs;

	/**
	 * Builds one grid cell per entry in faces. A cell is tappable only when the face is large
	 * enough to animate.
	 */
	private class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.FaceViewHolder> {

		@Override
		public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(Layouts.itemFace, parent, false);
			return new FaceViewHolder(view);
		}

		@Override
		public void onBindViewHolder(FaceViewHolder holder, int position) {
			zg.a_2 face = faces.get(position);
			Rect faceRect = face.a();
			// Crop margin: the smaller of the distance to the nearest bitmap edge and 20% of the
			// face height. Example: 1000x800 bitmap, face (300,100)-(550,400). Padding is
			// min(100,300,400,450)=100 and 20% of 300 is 60, so the crop is 370x420 at (240,40).
			// The crop never exceeds any edge distance, so it stays inside the bitmap.
			int padding = computeFacePadding(bitmap, faceRect);
			int cropPadding = (int) (faceRect.height() * 0.2);
			int crop = Math.min(padding, cropPadding);
			final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, faceRect.left - crop, faceRect.top - crop, faceRect.width() + 2*crop, faceRect.height() + 2*crop);
			holder.faceImage.setImageBitmap(croppedBitmap);
			holder.faceImage.setScaleType(ImageView.ScaleType.FIT_XY);
			// Either side reaching 200 px is enough here, while the automatic single-face path in
			// onCreate needs both sides at 200 px or more.
			if (faceRect.width() >= 200 || faceRect.height() >= 200) {
				holder.overlayImage.setVisibility(View.GONE);
				holder.faceImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.track("DID_FACE_TAPPED");
						showSelectedFace(croppedBitmap);
						// The right and top edges of the face go into the file name, so tapping
						// the same face again reuses its cached video.
						setMp4File(albumName, fileName, face.a().right, face.a().top);

						playOrCreateAnimation(faceRect);
					}
				});
			}
			else {
				// Faces that are too small get an overlay icon and a whitening filter. Tapping one
				// opens a dialog instead of starting an animation.
				holder.overlayImage.setImageDrawable(IconLoader.loadIcon("item/no_access"));
				holder.overlayImage.setBackgroundColor(0xffffffff);
				holder.faceImage.setColorFilter(Color.parseColor("#55FFFFFF"));
				holder.faceImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.track("DID_LOW_RES");
						DialogHelper.showNoAccess(getSupportFragmentManager(),
								"main/no_access",
								"Try again",
								Localizer.localize("Oops - we’re having trouble animating this face.  Please select a higher quality photo and try again."),
								null,
								"Close",
								null);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return faces.size();
		}

		class FaceViewHolder extends RecyclerView.ViewHolder {

			ImageView faceImage;
			ImageView overlayImage;

			public FaceViewHolder(View itemView) {
				super(itemView);
				faceImage = itemView.findViewById(Ids.faceImage);
				overlayImage = itemView.findViewById(Ids.overlayImage);
			}
		}
	}

	/**
	 * Posts PrepareSharpy with the image key, the face corner and the longer face side as Size.
	 * Returns the URL held in the response's "Key". Each of the three failure points logs its own
	 * event and returns null, and the caller then skips the wait for a sharpened image.
	 */
	private URL createSharpyUrl(Rect rect) {
		JSONObject jsonObject;
		try {
			jsonObject = Grease.post("api/vision/", "PrepareSharpy",
					"SkipSharpy", skipSharpy,
					"Key", albumName + "/" + fileName,
					"Left", rect.left,
					"Top", rect.top,
					"Size", Math.max(rect.width(), rect.height()),
					"Paid", CloudHelper.isPurchased("PURCHASE_EFFECT_PURCHASE_OK"));
		}
		catch (Exception e) {
			Log.e("LivePortrait", "createSharpy: post error",e);
			Analytics.track("SHARPY_POST_ERROR");
			return null;
		}

		Analytics.track("SHARPY_POST_SENT");

		String urlString;
		try {
			urlString = jsonObject.getString("Key");
		}
		catch (Exception e) {
			Log.e("LivePortrait", "createSharpy: 'Key' isn't in response", e);
			Analytics.track("SHARPY_GREASE_ERROR");
			return null;
		}

		URL url;
		try {
			url = new URL(urlString);
		}
		catch (MalformedURLException e) {
			Log.e("LivePortrait", "createSharpy: Couldn't parse sharpie's url", e);
			Analytics.track("SHARPY_GREASE_ERROR");
			return null;
		}

		Analytics.track("SHARPY_POST_SUCCESS");
		return url;
	}

	// returns the json object
	private JSONObject fetchDidAnimation(String id) throws IOException, JSONException
	{
		JSONObject jRes;
		URL getUrl = new URL("https://api.d-id.com/animations/" + id);
		// One GET; a connection error or a body that is not JSON throws, and the caller treats
		// either as fatal.
		HttpsURLConnection getConn = (HttpsURLConnection) getUrl.openConnection();
		getConn.setRequestMethod("GET");
		getConn.setRequestProperty("Authorization", "Basic YOUR_API_KEY");
		getConn.setRequestProperty("Content-Type","application/json");
		jRes = new JSONObject(IOUtils.toString(getConn.getInputStream()));

		return jRes;
	}

	private int getScreenHeight(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * Blocks a new creation when 50 or more animations have been counted since the start of the
	 * current window and that window is still under 12 hours old. It shows the error dialog itself
	 * before returning true.
	 */
	private boolean isAbuseLimitReached(){
		int abuseCounter = prefs.getInt("animationCounter",0);
		Log.d("LivePortrait","getLivePortrait: abuse counter: "+abuseCounter);

		if(abuseCounter >=50){
			// 24*3600*1000/2 is 43,200,000 ms (12 hours) and fits in an int. Example: counter 50
			// with the first creation 5 h ago is blocked; at 13 h it passes. With no stored start
			// time the difference is huge, so creation is allowed.
			if(System.currentTimeMillis()-prefs.getLong("firstAnimationCreated",0)<24*3600*1000/2){
				Analytics.track("DID_ABUSE");
				showErrorAndExit();
				return true;
			}
		}
		return false;
	}

	// Runs on the UI thread once the animation file has been downloaded.
	private void onAnimationReady(){

		showAnimation(false);
	}

	/**
	 * Runs on the worker thread started by createLivePortraitAsync. Each early return follows a
	 * call to showErrorAndExit, which moves its UI work to the main thread.
	 */
	private void createLivePortrait(Rect rect)
	{
		boolean isSharpy = false;

		URL sharpyUrl = createSharpyUrl(rect);
		if (sharpyUrl != null) {
			// A null URL leaves isSharpy false, so the creation request falls back to the image
			// key and face box.
			isSharpy = waitForSharpy(sharpyUrl);
		}
		Log.d("LivePortrait", "getLivePortrait: is sharpie " + isSharpy);

		Analytics.track("DID_POST_SENT",
				"paid", CloudHelper.isPurchased("PURCHASE_EFFECT_PURCHASE_OK") ? 1 : 0);

		JSONObject jsonObject;

		try {
			if (!isSharpy)
			{
				Log.d("LivePortrait", String.format("getLivePortrait: Key = %s, Left = %s, Top = %s, Size = %s, Paid %s",
						albumName + "/" + fileName, rect.left, rect.top, Math.max(rect.width(), rect.height()), CloudHelper.isPurchased("PURCHASE_EFFECT_PURCHASE_OK")));
				jsonObject = Grease.post("api/vision/", "CreateDid",
						"Key", albumName + "/" + fileName,
						"Left", rect.left,
						"Top", rect.top,
						"Size", Math.max(rect.width(), rect.height()),
						"Paid", CloudHelper.isPurchased("PURCHASE_EFFECT_PURCHASE_OK"));
			}
			else
			{
				// The sharpened path sends only the presigned URL and the paid flag, with no face
				// coordinates.
				jsonObject = Grease.post("api/vision/", "CreateDid",
						"Presign", sharpyUrl,
						"Paid", CloudHelper.isPurchased("PURCHASE_EFFECT_PURCHASE_OK"));
			}

		}
		catch (Exception e) {
			// Wrapped separately so that an exception from the tracking call cannot skip the error
			// dialog below.
			try {
				Analytics.track("DID_POST_ERROR", "message", e.getMessage());
			}
			catch (Exception e_){

			}
			e.printStackTrace();
			showErrorAndExit();
			return;
		}

		String idValue;
		try{
			idValue = jsonObject.getString("id");
		}
		catch (JSONException e)
		{
			Analytics.track("DID_GREASE_ERROR");
			e.printStackTrace();
			showErrorAndExit();
			return;
		}

		Analytics.track("DID_POST_SUCCESS");

		// Pull DiD animation
		Log.d("LivePortrait","Api: 2. pulling from did server");
		String animationUrl;

		boolean animationDone = false;
		String status = "";
		JSONObject animationJson = null;

		// The first status request goes out at once because status starts empty; each later
		// request waits 1 s. Any status other than "started" ends the loop. An interrupted sleep
		// is only logged, and polling goes on.
		while(!animationDone)
		{
			// the first request is immediate
			if (!status.equals("")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			try {
				animationJson = fetchDidAnimation(idValue);
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.track("DID_GET_ANIMATION_ERROR");
				// Status check error.
				showErrorAndExit();
				return;
			}
			try {
				status = animationJson.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				// Status check error.
				showErrorAndExit();
				return;
			}

			if (!status.equals("started")) {
				animationDone = true;
			}
		}

		// Any final status other than "done" ends with the error dialog; only "error" gets its own
		// event.
		if(!status.equals("done")){
			if(status.equals("error")){
				Analytics.track("DID_CREATING_ANIMATION_ERROR");
			}
			showErrorAndExit();
			return;
		}
		// The usage counter moves once the service reports "done", before the download, so a
		// failed download still counts toward the limit.
		updateAbuseCounter(System.currentTimeMillis());
		Analytics.track("DID_ANIMATION_CREATED");
		// Get response url and get file
		try {
			animationUrl = animationJson.getString("result_url");
		} catch (JSONException e) {
			e.printStackTrace();
			// Pull error
			showErrorAndExit();
			return;
		}
		// Save to local storage.
		if(!downloadMp4(animationUrl, mp4File)){
			Analytics.track("DID_DOWNLOAD_ERROR_RESPONSE");
			showErrorAndExit();
			return;
		}

		Analytics.track("DID_ANIMATION_DOWNLOADED");
		// Playback touches views, so it is posted to the UI thread.
		runOnUiThread(this::onAnimationReady);

	}

	/**
	 * Example: album "album3", file "IMG_1.jpg", right 550, top 100 gives
	 * <cache>/live-portrait/album3/IMG_1_550_100.mp4. The file name must contain a dot; otherwise
	 * lastIndexOf gives -1 and substring throws.
	 */
	private void setMp4File(String albumName, String fileName, int left, int top)
	{
		String name = fileName.substring(0, fileName.lastIndexOf("."));
		String path = liveCacheDir + "/" + albumName + "/" + name + "_" + left + "_" + top + ".mp4";
		mp4File = new File(path);
	}

	private void reportSaveResult() {
		// The dialog depends only on what FileUtils2.isSaved returns for the current mp4File.
		if (FileUtils2.isSaved(mp4File)) {
			Analytics.track("DID_SAVED");
			DialogHelper.showResult(this, "main/done", "Saved");
		}
		else {
			Analytics.track("DID_SAVE_FAILED");
			DialogHelper.showResult(this, "main/error", "Not saved");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.activityLivePortrait);
		if (getSupportActionBar() != null) {
			getSupportActionBar().k();
		}

		faceSelectLayout = findViewById(Ids.faceSelectLayout);
		resultLayout = findViewById(Ids.resultLayout);
		resultLayout.setVisibility(View.GONE);
		videoView = findViewById(Ids.videoView);
		TextView titleTextView = findViewById(Ids.titleText);
		photoView = findViewById(Ids.photoView);
		loadingView = findViewById(Ids.loadingView);
		AnimatedImageLoader.load(loadingView,"Images/live_portrait_loading.apng",false,30);

		TextView descriptionView = findViewById(Ids.descriptionText);
		animationLayout = findViewById(Ids.animationLayout);
		animationLayout.setVisibility(View.INVISIBLE);
		//create buttons
		{
			ConstraintLayout menu_view = findViewById(Ids.saveButton);
			Spannable text = StyleGuide.format("<title>" + Localizer.localize("Save") + "</title>", StyleGuide.COLOR.TITLE);
			View.OnClickListener listener = this::handleOnSave;
			MenuButtons.setup(getApplicationContext(), menu_view, "menu/save", text, listener);
		}
		{
			ConstraintLayout menu_view = findViewById(Ids.shareButton);
			Spannable text = StyleGuide.format("<title>" + Localizer.localize("Share") + "</title>", StyleGuide.COLOR.TITLE);
			View.OnClickListener listener = this::handleOnShare;
			MenuButtons.setup(getApplicationContext(), menu_view, "menu/share", text, listener);
		}

		descriptionView.setText(StyleGuide.formatStyle(Localizer.localize("Choose someone to animate"), "h5", 0));
		titleTextView.setText(Localizer.localize("Live Portrait"));

		String animatingString = Localizer.localize("Animating your photo");
		TextView title = (TextView)findViewById(Ids.animatingTitle);
		title.setText(animatingString);

		String descriptionString = Localizer.localize("Please keep the app open until animation is complete - it may take up to 30 seconds.");
		TextView description = (TextView)findViewById(Ids.animatingDescription);
		description.setText(descriptionString);


		RecyclerView recyclerView = findViewById(Ids.faceList);
		// Three columns. The 28 px padding, with clipping turned off, keeps the item insets along
		// the grid edges visible.
		recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
		recyclerView.setPadding(28, 28, 28, 28);
		recyclerView.setClipToPadding(false);
		recyclerView.setClipChildren(false);

		// Space items apart.
		recyclerView.h(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Every item gets 28 px on each side, so neighbouring items end up 56 px apart.
				outRect.set(28, 28, 28, 28);
			}
		});
		{
			ImageView bar_arrow = findViewById(Ids.closeButton);
			bar_arrow.setImageDrawable(IconLoader.loadTintedIcon("navigation/close", StyleGuide.COLOR.TITLE));
			bar_arrow.setBackground(ClickTracker.getBackground(null));
			bar_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		liveCacheDir = new File(getExternalCacheDir(),  "live-portrait");

		// mkdirs also returns false when the directory already exists, so this log line can appear
		// even when the directory is usable.
		if(!liveCacheDir.mkdirs()){
			Log.d("LivePortrait", "onCreate: cache dir doesn't created");
		}

		String filename = getIntent().getStringExtra("imagePath");
		skipSharpy = getIntent().getIntExtra("skipSharpy", 0) != 0;
		bitmap = BitmapFactory.decodeFile(filename);
		// A decode failure shows the error dialog and returns early, leaving albumName, fileName
		// and prefs unset.
		if (bitmap == null) {
			Log.e("LivePortrait", "onLivePortrait: bitmap == null");
			showErrorAndExit();
			return;
		}
		java.io.File file = new java.io.File(filename);
		// Takes the text from the last "album" up to the character before the last "Photo".
		// Example: "/x/album7/Photos/a.jpg" gives "album7". The path must contain both, in that
		// order, or substring throws.
		albumName = filename.substring(filename.lastIndexOf("album"), filename.lastIndexOf("Photo")-1);
		fileName = file.getName();

		final xg.a_2 image = xg.a_2.a(bitmap, 0);
		zg.e_2 options = new zg.e_2.a_2()
				.d(1)
				.c(0.1f)
				.a();

		zg.d_2 batchFaceDetector = zg.c_2.a(options);

		// A one-element array lets the anonymous callbacks set a flag that onCreate's local scope
		// can still read.
		boolean[] faceFound = new boolean[]{false};

		ld.j_2<List<zg.a_2>> result = batchFaceDetector.k(image)
				.j(new ld.g_2<List<zg.a_2>>() {
					@Override
					public void a(List<zg.a_2> faces) {
						faceFound[0] = true;
						findViewById(Ids.detectionProgress).setVisibility(View.GONE);
						// With no faces, a warning is shown and the activity finishes when it is
						// dismissed.
						if (faces.size() == 0) {
							DialogHelper.showWarning(getSupportFragmentManager(),
									"NO_FACES",
									"main/warning",
									null,
									"Sorry, we couldn't detect any faces in this photo.",
									null,
									"Close",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
						}
						else {
							LivePortraitActivity.this.faces = faces;
							zg.a_2 face = LivePortraitActivity.this.faces.get(0);
							Rect faceRect = face.a();

							// Only one face with both sides at least 200 px skips the grid; a
							// single smaller face still goes to the grid with its no-access
							// overlay.
							if (faces.size() == 1 && faceRect.width() >= 200 && faceRect.height() >= 200) {
								Analytics.track("DID_SINGLE_FACE");
								int padding = computeFacePadding(bitmap, faceRect);
								int cropPadding = (int) (faceRect.height() * 0.2);
								int crop = Math.min(padding, cropPadding);
								Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, faceRect.left - crop, faceRect.top - crop, faceRect.width() + 2*crop, faceRect.height() + 2*crop);
								showSelectedFace(croppedBitmap);
								setMp4File(albumName, fileName, face.a().right, face.a().top);

								playOrCreateAnimation(faceRect);
							}
							else {
								Analytics.track("DID_SELECT_FACE");

								FaceAdapter adapter = new FaceAdapter();
								recyclerView.setAdapter(adapter);
							}
						}
					}
				});

		result.b(new ld.d_2() {
			@Override
			public void b() {
				// This handler logs the cancellation and shows the error dialog.
				Log.d("LivePortrait", "onCanceled: ");
				showErrorAndExit();
			}
		});

		result.d(new ld.e_2<List<zg.a_2>>() {
			@Override
			public void a(ld.j_2<List<zg.a_2>> task) {
				Log.d("LivePortrait", "onComplete: " + faceFound[0]);
				// If the success callback has not set the flag by the time this handler runs, the
				// error dialog closes the activity.
				if (!faceFound[0]) {
					showErrorAndExit();
				}
			}

		});

		result.g(new ld.f_2() {
			@Override
			public void d(Exception e) {
				Log.e("LivePortrait", "onFailure: " + e.getMessage());
				showErrorAndExit();
			}
		});
		// Assigned last in onCreate; isAbuseLimitReached and updateAbuseCounter read it.
		prefs = getSharedPreferences(common.AppContextHolder.getInstance().getPrefsName(),
				Context.MODE_PRIVATE);
	}

	private void showErrorAndExit(){
		// Posted to the UI thread so the worker thread can call it too. Both the dialog button and
		// dismissal finish the activity.
		runOnUiThread(() -> {
		Drawable drawable = loadingView.getDrawable();
		if(drawable instanceof Animatable){
			((Animatable)drawable).stop();
		}
		isAnimating = false;
		DialogHelper.showError(LivePortraitActivity.this, Localizer.translate("Something went wrong, please try again later."), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		});
	}

	public void handleOnSave(View view) {
		common.PermissionHelper.runWithPermission(this, this::reportSaveResult, true);
	}

	public void handleOnShare(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The authority is the package name plus ".provider", and a FileProvider with that
		// authority must be declared for this call to succeed. The read grant lets the receiving
		// app open the video.
		Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", mp4File);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		intent.setType("video/mp4");
		startActivity(Intent.createChooser(intent, "Share Live Portrait"));
		Analytics.track("DID_SHARE");
	}

	private void playOrCreateAnimation(Rect faceRect){
		// A cached video plays with a delayed fade (isSavedAnimation true). Otherwise, when the
		// usage limit is not reached, creation starts on a new thread; when it is reached,
		// isAbuseLimitReached has already shown the error.
		if(!mp4File.exists()){
			if (!isAbuseLimitReached()) {
				createLivePortraitAsync(faceRect);
			}
		}
		else{
			showAnimation(true);
		}
	}

	/**
	 * Starts a new 12-hour window with the counter at 1 when the stored start is older than that,
	 * or missing (it defaults to 0). Otherwise it adds 1. apply updates the in-memory values at
	 * once and writes to disk in the background.
	 */
	private void updateAbuseCounter(long currentTime){
		SharedPreferences.Editor editor = prefs.edit();
		long timeDiff = currentTime - prefs.getLong("firstAnimationCreated",0);

		if(timeDiff < 24*3600*1000/2)
		{
			int counter_value = prefs.getInt("animationCounter",0);
			Log.d("LivePortrait", "updateAbuse: "+counter_value);
			editor.putInt("animationCounter",counter_value+1);
		}
		else
		{
			Log.d("LivePortrait","updateAbuse: start abuse counter again");
			editor.putLong("firstAnimationCreated",currentTime);
			editor.putInt("animationCounter",1);
		}

		editor.apply();
	}

	/**
	 * Polls the URL once a second and treats any non-200 response as not ready. It gives up after
	 * 30 s from the first request. Any exception returns false without the timeout event.
	 */
	private boolean waitForSharpy(URL sharpyUrl)
	{
		try
		{
			// Wait for sharpy
			long startTime = System.currentTimeMillis();
			while(true)
			{
				// check if file exists
				HttpsURLConnection httpConn = (HttpsURLConnection) sharpyUrl.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.connect();

				if (httpConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					// file exists
					Analytics.track("SHARPY_CREATED");
					return true;
				} else {
					// file does not exist
					if (System.currentTimeMillis() - startTime >= 30 * 1000) {
						Analytics.track("SHARPY_TIMEOUT");
						return false;
					}
				}

				Thread.sleep(1000);
			}
		}
		catch (Exception e)
		{
			Log.e("LivePortrait", "run: Unable to get sharpy", e);
			return false;
		}
	}

	private boolean downloadMp4(String animationUrl, File mp4File){
		try {
			URL url = new URL(animationUrl);
			URLConnection connection = url.openConnection();
			connection.connect();

			// The target path includes the album subfolder, so it is created first. Failures here
			// are only logged; a FileOutputStream that cannot open throws, and the catch returns
			// false.
			File albumDir = new File(liveCacheDir, albumName);
			if(!albumDir.exists() && !albumDir.mkdirs()){
				Log.d("LivePortrait", "saveMp4ToDevice: album dir is not created");
			}

			if(!mp4File.exists() && !mp4File.createNewFile()){
				Log.d("LivePortrait", "saveMp4ToDevice: mp4 file is not created");
			}

			FileOutputStream output = new FileOutputStream(mp4File);
			InputStream source = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			// Copies in 1 KB chunks. True is returned only when the whole stream was copied
			// without an IOException.
			while ((bytesRead = source.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.close();
			source.close();

			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.d("LivePortrait", "saveMp4ToDevice: failed to save mp4 to cache -> " + e.getMessage());
		}
		return false;
	}

	public void createLivePortraitAsync(Rect rect){
		new Thread(()-> createLivePortrait(rect)).start();
	}

	/**
	 * Once the video is prepared, it loops. The photo and loading image fade out over 1 s, and the
	 * loading layout slides down by the screen height. The animation layout then slides in. A
	 * cached video waits 2 s first, so the chosen face stays visible briefly.
	 */
	public void showAnimation(boolean isSavedAnimation){
		Log.d("LivePortrait", "showAnimation: ");
		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoPath(mp4File.getAbsolutePath());
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				mp.start();
				int startDelay = isSavedAnimation ? 2000:0;

				photoView.animate().setStartDelay(startDelay).alpha(0f).setDuration(1000).withEndAction(
						new Runnable() {
							@Override
							public void run() {
								photoView.setVisibility(View.GONE);
							}
						}
				).start();

				loadingView.animate().setStartDelay(startDelay).alpha(0f).setDuration(1000).withEndAction(
						new Runnable() {
							@Override
							public void run() {
								loadingView.setVisibility(View.GONE);
							}
						}
				).start();

				ConstraintLayout resultLayout = findViewById(Ids.loadingLayout);
				resultLayout.animate().translationY(getScreenHeight()).setStartDelay(startDelay).setDuration(1000).setInterpolator(new AccelerateInterpolator()).withEndAction(
						new Runnable() {
							@Override
							public void run() {
								slideInAnimationLayout(resultLayout);
							}
						}
				).start();
			}

			private void slideInAnimationLayout(ConstraintLayout resultLayout){
				resultLayout.setVisibility(View.GONE);
				animationLayout.setVisibility(View.VISIBLE);
				// Setting the translation to the layout's own height places it one full height
				// below its resting place; it then animates back to 0 in 500 ms.
				int screenHeight = animationLayout.getHeight();
				animationLayout.setTranslationY(screenHeight);
				animationLayout.animate().translationY(0).setDuration(500).start();
				isAnimating = false;
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
				Log.d("LivePortrait", "onError: "+i+", "+i1);
				// Deleting the cached file makes the next try for this face create the video again
				// instead of replaying a file that fails.
				if(mp4File.delete()){
					Log.d("LivePortrait","onError: live portrait file deleted");
				}
				else {
					Log.d("LivePortrait", "onError: Couldn't delete live portrait file");
				}
				showErrorAndExit();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				return true;
			}
		});
	}

	public void showSelectedFace(Bitmap bitmap){
		photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
		photoView.setColorFilter(Color.parseColor("#6F000000")); // 43%
		photoView.setScaleType(ImageView.ScaleType.FIT_XY);
		TransitionSet set = new AutoTransition();
		set.setDuration(500);
		// AutoTransition on the selection layout's parent animates the switch from the face grid
		// to the result layout over 500 ms.
		TransitionManager.beginDelayedTransition((ViewGroup)faceSelectLayout.getParent(), set);
		faceSelectLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.VISIBLE);
		isAnimating = true;
	}

	@Override
	protected void onStop() {
		// Stopping while an animation is still in progress counts as an interruption; otherwise it
		// counts as a normal close.
		if(isAnimating){
			Analytics.track("DID_INTERRUPTED");
		}
		else{
			Analytics.track("DID_CLOSED");
		}
		super.onStop();
	}

	/**
	 * Smallest distance from the face box to any bitmap edge. It becomes negative if the box
	 * reaches past the bitmap, and that value then also becomes the crop margin.
	 */
	public int computeFacePadding(Bitmap bitmap, Rect faceRect){
		int res = Integer.MAX_VALUE;
		res = Math.min(res, faceRect.top);
		res = Math.min(res, faceRect.left);
		res = Math.min(res, bitmap.getHeight() - faceRect.bottom);
		res = Math.min(res, bitmap.getWidth() - faceRect.right);
		return res;
	}
}
