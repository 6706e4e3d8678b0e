/*
 * Builds the Save, Email, collage and More actions for the share grid and carries out the chosen
 * share or save. A share of up to five photos sends the image files themselves after downloading
 * any that are missing locally. Larger shares have a link generated on a background thread and
 * sent as text or HTML. On API 22 and above the share chooser reports the picked app to
 * IntentChosenBroadcast, which logs it and tells the front activity the export succeeded. When a
 * ShareProvider is supplied it takes over share and save, and each share or save first sets a
 * preference flag.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareUtils {
  /**
   * Preference key that saveSharedOnPrefs sets to true when a share or save starts.
   */
  public static final String PREF_SHARED = "SharedPicture";
  /**
   * Marker passed in place of a package name: intents then get a mailto: data URI and the rfc822
   * type instead of a target package.
   */
  public static final String PACKAGE_EMAIL = "send_as_email";

  /**
   * Lets a caller take over save and share; where a null provider is passed, the static fallbacks
   * in this class are used.
   */
  public interface ShareProvider {
    boolean isSaveAllowed();

    String getShareTitle(int count);

    void shareToApp(String packageName, boolean shareAsLink, String mimeType, String category);

    void save(List<AnnotatedQuad> photos);
  }

  /**
   * Receives the generated share JSON, plus an HTML body for link shares, on the thread of the
   * Handler in performShare.
   */
  private interface SharePerformer {
    void doShare(JSONObject json, Spanned spanned);
  }

  /**
   * Selections of up to this many photos are sent as image files; larger ones need a generated
   * link, which the mini app refuses.
   */
  private static final int MAX_PHOTOS_FOR_DIRECT_SHARE = 5;
  /**
   * Upper limit on distinct album ids in one share, checked before any work starts.
   */
  private static final int MAX_ALBUMS_PER_SHARE = 10;


  private ShareUtils() {
  }

  /**
   * Builds the Save item. Only when called from the organise screen does the item carry the SAVE
   * lock type, and a held lock sends the user to the account controller instead of saving. A
   * read-only app saves at once; otherwise the email prompt may come first.
   */
  public static ActionGridView.ActionItem createSaveAction(final BaseMainActivity activity, final ShareProvider shareProvider, final boolean calledFromOrganiseScreen) {
    return ActionGridView.createActionItem("Save", "menu/share/save_share", new ActionGridView.ActionItemClickListener() {
      @Override
      public void performAction(final List<AnnotatedQuad> photos) {
        Runnable onAllowed = new Runnable() {
          @Override
          public void run() {
            if (photos != null && photos.size() > 0) {
              // Set before either branch, so a read-only save also counts as a share.
              saveSharedOnPrefs();

              if(Application.get().isReadOnly()) {
                savePhotos(shareProvider, photos, activity);
              } else {
                askForEmailBeforeSave(shareProvider, photos, activity);
              }
            } else {
              showNoSelectionAlert(activity);
            }
          }
        };

        // The lock check runs only for the organise screen; short-circuit evaluation skips it
        // elsewhere.
        if (calledFromOrganiseScreen && AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
          activity.gotoAccountController("CAMERAROLL", true);
        } else {
          onAllowed.run();
        }
      }
    }, calledFromOrganiseScreen ? AccountView.LockType.SAVE : null);
  }

  /**
   * Assembles the items in display order: Save (no provider, or the provider allows it), Email
   * (only if some app handles rfc822), collage and, outside the mini app, video slideshow when
   * showCollage is set, then More. checkLocks decides both the lock check and the lock type given
   * to the grid.
   */
  public static List<ActionGridView.ActionItem> createShareActionItems(final BaseMainActivity activity, final Album album, final ShareProvider shareProvider,final boolean showCollage, final boolean checkLocks) {
    List<ActionGridView.ActionItem> res = new LinkedList<>();
    if(shareProvider == null || shareProvider.isSaveAllowed()) {
      res.add(createSaveAction(activity, shareProvider, checkLocks));
    }

    if (isMailClientPresent(activity)) {
      res.add(ActionGridView.createActionItem("Email", "menu/share/mail_share", new ActionGridView.ActionItemClickListener() {
        @Override
        public void performAction(final List<AnnotatedQuad> photos) {
          Runnable onAllowed = new Runnable() {
            @Override
            public void run() {
              // PACKAGE_EMAIL selects the mailto handling in both the direct file share and the
              // link share.
              shareToApp(shareProvider, activity, album, photos, PACKAGE_EMAIL, false, null, null);
              EventLogger.logEvent("SHARE_MAIL", photos.size());
            }
          };
          if (checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
            activity.gotoAccountController("SHARE", true);
          } else {
            onAllowed.run();
          }
        }
      }, checkLocks ? AccountView.LockType.SHARE : null));
    }

    if (showCollage) {
      res.add(ActionGridView.createCollageAction(activity));
      if (!Application.get().isMiniApp()) {
        res.add(ActionGridView.createVideoSlideshowAction(activity));
      }
    }

    res.add(ActionGridView.createActionItem("More", "menu/share/more_share", new ActionGridView.ActionItemClickListener() {
      @Override
      public void performAction(final List<AnnotatedQuad> photos) {
        Runnable onAllowed = new Runnable() {
          @Override
          public void run() {
            // A null package name leaves the intent without a target package, so the chooser lists
            // every matching app.
            shareToApp(shareProvider, activity, album, photos, null, false, null, null);
            EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
          }
        };
        if (checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
          activity.gotoAccountController("SHARE", true);
        } else {
          onAllowed.run();
        }
      }
    }, checkLocks ? AccountView.LockType.SHARE : null));

    return res;
  }

  /**
   * Treats NameNotFoundException from the package manager as the package being absent.
   */
  private static boolean isPackageInstalled(Activity activity, String packagename) {
    try {
      activity.getPackageManager().getPackageInfo(packagename, 0);
      return true;  //if found
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Asks the package manager for activities that resolve an ACTION_SEND intent of type rfc822; an
   * empty result hides the Email action.
   */
  private static boolean isMailClientPresent(Activity activity) {
    Intent dummy=new Intent(Intent.ACTION_SEND);
    dummy.setType("message/rfc822");

    PackageManager pm=activity.getPackageManager();
    return !pm.queryIntentActivities(dummy, 0).isEmpty();
  }

  /**
   * Records the share flag, then delegates to the provider if there is one, else to the default
   * share path below.
   */
  public static void shareToApp(ShareProvider shareProvider, BaseMainActivity activity, Album album, List<AnnotatedQuad> photos, String packageName, boolean shareAsLink, String mimeType, String category) {
    saveSharedOnPrefs();

    if (shareProvider != null) {
      shareProvider.shareToApp(packageName, shareAsLink, mimeType, category);
    } else {
      shareToApp(activity, album, photos, packageName, shareAsLink, mimeType, category);
    }
  }

  /**
   * Default share path. It collects distinct album ids first. For example, 12 photos from 11
   * albums gives 11 > 10, so a dialog appears and nothing is shared, while 12 photos from 3 albums
   * go on. A null or empty list shows the no-selection alert.
   */
  public static void shareToApp(final BaseMainActivity activity, final Album album, List<AnnotatedQuad> photos, final String packageName, boolean shareAsLink, final String mimeType , final String category) {
    if (photos != null && photos.size() > 0) {
      Set<String> albumIds = new HashSet<>();
      for (AnnotatedQuad photo : photos) {
        albumIds.add(photo.getAlbumId());
      }

      if (albumIds.size() > MAX_ALBUMS_PER_SHARE) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringsLocalizer.localize("Too much of a good thing"));
        builder.setMessage(StringsLocalizer.Localize("You can share from up to 10 albums at a time."));
        builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);
        builder.create().show();
        return;
      }

      // The performer runs only on the link path; the direct file path builds its own intent.
      performShare(activity, album, photos.toArray(new AnnotatedQuad[0]), shareAsLink, new SharePerformer() {
        @Override
        public void doShare(JSONObject json, Spanned spanned) {
          ShareUtils.shareUsingIntent(activity, json, spanned, packageName, mimeType, category);
        }
      }, packageName);
    } else {
      showNoSelectionAlert(activity);
    }
  }

  /**
   * Chooses by count. Up to 5 photos are shared directly and ignore shareAsLink and performer. In
   * the mini app, 6 or more only get a popup. Otherwise a link is generated in the background
   * under a cancellable loading screen.
   */
  private static void performShare(BaseMainActivity activity, final Album album, final AnnotatedQuad[] photos, final boolean shareAsLink, final SharePerformer performer, final String packageName) {
    if (photos.length <= MAX_PHOTOS_FOR_DIRECT_SHARE) {
      onDirectSharePhotos(activity, photos, packageName);
    } else if (Application.get().isMiniApp()) {
      PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
          "main/share",
          "Share",
          StringsLocalizer.localize("Select up to %d photos", MAX_PHOTOS_FOR_DIRECT_SHARE),
          null,
          "Cancel",
          null);
    } else {
      // The Handler binds to the calling thread's looper, so results are posted back to that
      // thread; the caller must therefore be on a looper thread such as the UI thread.
      final Handler handler = new Handler();
      final LoadingFragment loadingFragment = new LoadingFragment();
      // Flag shared between the back listener and the posted result; a local class gives a mutable
      // holder that both inner classes can capture.
      final class State {
        boolean cancelled = false;
      }
      final State state = new State();
      final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Link generation runs off the UI thread; a null result means failure.
          final JSONObject json = CloudUploader.getInstance().generateShare(album, photos, shareAsLink);
          // An HTML body is built only for link shares; otherwise spanned stays null and
          // shareUsingIntent sends plain text with the URL.
          final Spanned spanned = json != null && shareAsLink ? UIUtils.htmlToSpanned(json.optString("HTML")) : null;
          // After a back press has interrupted the thread, nothing is posted, so neither the share
          // nor the failure toast appears.
          if (!Thread.interrupted()) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                loadingFragment.dismissAllowingStateLoss();
                if (json != null) {
                  performer.doShare(json, spanned);
                } else if (!state.cancelled) {
                  Toast.makeText(activity,
                      StringsLocalizer.Localize("Share failed"),
                      Toast.LENGTH_SHORT)
                      .show();
                }
              }
            });
          }
        }
      }, "ShareThread");
      // Daemon status keeps a stalled generation from holding the process open.
      thread.setDaemon(true);

      loadingFragment.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
      // Back stays enabled so the user can cancel through the listener below.
      loadingFragment.setBackDisabled(false);
      loadingFragment.setBackListener(new LoadingFragment.BackListener() {
        @Override
        public void onBack() {
          state.cancelled = true;
          thread.interrupt();
        }
      });
      loadingFragment.show(activity.getSupportFragmentManager(), "PREPARING");

      // Started only after the listener and the fragment are in place, so a cancel always finds
      // the thread set up.
      thread.start();
    }
  }

  /**
   * Builds an ACTION_SEND intent. With an HTML body the type is rfc822; otherwise the text is the
   * assets provider's share text plus the URL after a blank line, e.g. "X" and "u" give "X\n\nu",
   * typed as mimeType or text/plain.
   */
  private static void shareUsingIntent(Activity activity, final JSONObject json, Spanned html, String packageName, String mimeType, String category) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Invite to my Dordanor moments"));

    if (html != null) {
      intent.putExtra(Intent.EXTRA_TEXT, html);
      intent.setType("message/rfc822");
    } else {
      String text = Application.get().getAssetsProvider().getShareText(false);
      String url = json.optString("URL");
      if (!TextUtils.isEmpty(url)) {
        text += "\n\n" + url;
      }
      intent.putExtra(Intent.EXTRA_TEXT, text);

      intent.setType(mimeType == null ? "text/plain" : mimeType);
    }

    // The email marker forces rfc822 even on the plain-text branch; any other non-null package
    // restricts the intent to that app.
    if (packageName != null) {
      if (packageName.equalsIgnoreCase(PACKAGE_EMAIL)) {
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        intent.setType("message/rfc822");
      } else {
        intent.setPackage(packageName);
      }
    }

    if (category != null) {
      intent.addCategory(category);
    }
    // From API 22 the chooser takes an IntentSender that reports the chosen component to
    // IntentChosenBroadcast; older releases log an event and open a plain chooser with no
    // callback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
      PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
      activity.startActivity(Intent.createChooser(intent, null, pi.getIntentSender()));

    } else {
      EventLogger.logEvent("SHARE_PHOTOS_API21");
      activity.startActivity(Intent.createChooser(intent, null));
    }
  }

  /**
   * A first pass notes whether any extracted file is missing, and a loading screen appears only
   * then. All paths are then passed to downloadAllFiles, and the callback picks the best local
   * file for each photo.
   */
  private static void onDirectSharePhotos(final BaseMainActivity activity, final AnnotatedQuad[] photos, final String packageName) {

    List<String> extractedPaths = new ArrayList<>();
    boolean goingToDownload = false;

    for(AnnotatedQuad photo : photos) {
      String path = photo.getExtractedFile();
      extractedPaths.add(path);

      File f = new File(path);
      if (!f.exists()) {
        goingToDownload = true;
      }
    }

    if (goingToDownload) {
      LoadingFragment.showLoading(activity.getSupportFragmentManager());
    }

    CloudUploader.getInstance().downloadAllFiles(extractedPaths, new CloudUploader.MultiFileDownloadCallback() {
      @Override
      public void afterDownload(List<String> originalPaths) {
        // Closed on every callback, including when no loading screen was shown.
        LoadingFragment.closeLoading(activity.getSupportFragmentManager());

        // Prefer the full extracted file, then the larger thumbnail, then the small thumbnail
        List<String> extractedPaths = new ArrayList<>();
        // The last fallback is added without an existence check, so the list holds one path per
        // photo in the original order.
        for (AnnotatedQuad photo : photos) {
          boolean found = false;

          File f = new File(photo.getExtractedFile());
          if (f.exists()) {
            extractedPaths.add(photo.getExtractedFile());
            found = true;
          }

          if (!found) {
            f = new File(photo.getExtractedThumb2File());
            if (f.exists()) {
              extractedPaths.add(photo.getExtractedThumb2File());
              found = true;
            }
          }

          if (!found) {
            extractedPaths.add(photo.getExtractedThumbFile());
          }
        }

        directShare(activity, extractedPaths, packageName);
      }
    });
  }

  /**
   * Turns each path into a content URI through FileProvider with authority "<package>.provider"
   * and sends them all with ACTION_SEND_MULTIPLE as image/jpeg. Any exception, such as
   * FileProvider's IllegalArgumentException for a file outside its configured roots, is logged and
   * the share is dropped.
   */
  private static void directShare(final Activity activity, final List<String> paths, final String packageName) {
    final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    try {
      ArrayList<Uri> uris = new ArrayList<Uri>();

      String message = Application.get().getAssetsProvider().getShareText(true);
      for(String path : paths) {
        File file = new File(path);
        Uri fileUri = FileProvider.getUriForFile(
            activity,
            activity.getApplicationContext().getPackageName() + ".provider",
            file);
        uris.add(fileUri);
      }

      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      // The read grant lets the receiving app open the content URIs.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));
      shareIntent.putExtra(Intent.EXTRA_TEXT, message);
      shareIntent.setType("image/jpeg");

      if (packageName != null) {
        if (packageName.equalsIgnoreCase(PACKAGE_EMAIL)) {
          shareIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

          shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[0] );
          shareIntent.setType("message/rfc822");
        } else {
          shareIntent.setPackage(packageName);
        }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
        activity.startActivity(Intent.createChooser(shareIntent, null, pi.getIntentSender()));
      } else {
        EventLogger.logEvent("SHARE_EXTRACTED_API21");
        activity.startActivity(Intent.createChooser(shareIntent, null));
      }
    } catch (Exception e) {
      Log.w("ShareUtils", "Error sharing: " + e.getMessage());
    }
  }


  /**
   * Shown when a share or save is started with no photos selected.
   */
  private static void showNoSelectionAlert(Activity activity) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog.setMessage(StringsLocalizer.Localize("Please select the photos you\u2019d like to share first"));
    alertDialog.setPositiveButton(StringsLocalizer.Localize("OK"), null);
    alertDialog.create().show();
  }

  /**
   * Target of the chooser's PendingIntent. It logs the chosen app's package under getEventName, or
   * "Unknown" when the extra is missing or cannot be read, and then tells the current activity on
   * the main thread that the export succeeded.
   */
  public static class IntentChosenBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String componentName = "Unknown";

      try {
        ComponentName cn = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        componentName = cn.getPackageName();
      } catch (Exception e) {
      }

      EventLogger.logEvent(getEventName(), "Target", componentName);

      Promise.inMainThread(new Runnable() {
        @Override
        public void run() {
          BaseMainActivity activity = (BaseMainActivity) BaseActivity.getCurrentActivity();
          activity.onSuccessfulExport(true);
        }
      });
    }

    /**
     * Subclasses override this to log under a different event name.
     */
    protected String getEventName() {
      return "SHARE_PHOTOS";
    }
  }

  /**
   * Builds a JSON layout for NataliTaliMemo with one title item, coloured PRIMARY when count is
   * nonzero and TEXT_SECONDARY otherwise. Outside the mini app, in a GDPR country with more than 5
   * photos (the count at which link sharing starts), a second text item with a notice and link is
   * added. Its leading comma joins it into the Scroll array.
   */
  public static View getShareTitleView(final ShareProvider shareProvider, Context context, int count) {
    String infoMessage = Application.get().isMiniApp()
        ? ""
        : GDPRForms.isGDPRCountry(context) && count > 5
            ? String.format(
              ",  { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Link\" : \"%s\", \"Style\" : \"s\" }",
              String.format("%s <u>%s</u>",
                StringsLocalizer.localize("Please note: Anyone with your shared photos link will be able to access and view your photos."),
                StringsLocalizer.localize("Learn more")),
              GDPRForms.GDPR_TERMS_LINK)
            : "";
    String text =
        "{ " +
            "\"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"" + (shareProvider != null ? shareProvider.getShareTitle(count) : getShareTitle(count)) + "\", \"Style\" : \"item\", \"TextColor\" : \"" + (count != 0 ? "PRIMARY" : "TEXT_SECONDARY") + "\" } " +
            infoMessage +
            "] }";

    NataliTaliMemo memo = new NataliTaliMemo(context, text, null);
    memo.setBackgroundColor(Color.WHITE);
    return memo;
  }

  /**
   * For example, 3 gives the localized "Share %d photos via" with 3, 1 gives "Share photo via",
   * and 0 or less gives "Choose how to share".
   */
  public static String getShareTitle(int count) {
    return
        count > 1 ? StringsLocalizer.localize("Share %d photos via", count) :
            count > 0 ? StringsLocalizer.Localize("Share photo via") :
                StringsLocalizer.Localize("Choose how to share");
  }

  /**
   * Flushing persists the flag at once instead of waiting for a later write.
   */
  public static void saveSharedOnPrefs() {
    Library.getDefaultUserPrefs().put(PREF_SHARED, true);
    Library.getDefaultUserPrefs().flush();
  }

  /**
   * Saves at once if a user mail is known or an earlier prompt completed. Otherwise it shows the
   * mail prompt, where both the completion runnable and the dismiss listener can fire. The
   * one-element array makes sure the photos are saved only once. Only completion sets
   * EmailGivenForSave, so after a skip the prompt returns on the next save.
   */
  public static void askForEmailBeforeSave(ShareProvider shareProvider, List<AnnotatedQuad> photos, BaseMainActivity activity) {
    boolean emailGivenPreviously = Library.getDefaultUserPrefs().getBoolean("EmailGivenForSave", false);
    if (!TextUtils.isEmpty(CloudUploader.getUserMail()) || emailGivenPreviously) {
      savePhotos(shareProvider, photos, activity);
    } else {
      final boolean[] saved = new boolean[1];
      AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(),
          "main/mail_register",
          "Save your photo(s)",
          "Access your photos on your computer, too. Enter your email to continue.",
          "Skip",
          new Runnable() {
            @Override
            public void run() {
              Library.getDefaultUserPrefs().put("EmailGivenForSave", true);
              Library.getDefaultUserPrefs().flush();

              PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");

              if (!saved[0]) {
                saved[0] = true;
                savePhotos(shareProvider, photos, activity);
              }
            }
          },
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");

              if (!saved[0]) {
                saved[0] = true;
                savePhotos(shareProvider, photos, activity);
              }
            }
          },
          "CAMERAROLL",
          true
      );
    }
  }

  /**
   * The provider's save takes priority; otherwise PhotoUtils saves the photos.
   */
  private static void savePhotos(ShareProvider shareProvider, List<AnnotatedQuad> photos, BaseMainActivity activity) {
    if (shareProvider != null) {
      shareProvider.save(photos);
    } else {
      PhotoUtils.savePhotos(activity, photos);
    }
  }
}
