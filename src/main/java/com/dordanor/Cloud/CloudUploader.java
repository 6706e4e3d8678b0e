/*
 * Keeps a photo library in step with per-user folders in an S3 bucket and holds the account state
 * behind that sync. The single instance built by init() starts a background thread. That thread
 * first obtains temporary S3 credentials through Grease commands, then once a second pushes
 * changed album files up, pulls remote albums down when a sync is requested, and drains the
 * priority-upload list. The credential fields, mS3Path, mFilesLastModTime and the mDoingUpload
 * flag are shared by that thread, the transfer callbacks and the login, logout and sync entry
 * points; those entry points wait on mDoingUpload and on the transfer queue before resetting
 * state. Account, subscription, coupon, top-card and notification calls store their results in the
 * "Cloud" user preferences and report changes through local broadcasts.
 */
package com.dordanor.Cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own AWSCredentialsProvider, and the S3 client is built with it in the
 * constructor. Whatever mCredentials holds when a request is signed is what S3 sees, so renewal
 * only has to overwrite those fields. refresh() is empty because renewal is driven by upload() and
 * by the ExpiredToken error handler.
 */
public class CloudUploader implements AWSCredentialsProvider {
    public static final boolean REAL_DB = true;
    public static final boolean DEV_REAL_DB = false;

    public static final String PREFS_NAMESPACE = "Cloud";

    /**
     * Set only by init(), so getInstance() returns null until init() has run. A second init()
     * builds a new instance with its own uploader thread and TransferUtility.
     */
    private static CloudUploader sInstance = null;

    private final AmazonS3Client mS3;
    private final TransferUtility mTransferUtility;
    private final Thread mUploaderThread;
    /**
     * Null means there are no usable credentials. In that state upload() renews them, and
     * copyFile, filesExistsOnS3, downloadFile and sync return early. Otherwise it holds the user
     * id, or the family-share owner's id, that starts every object key.
     */
    private String mS3Path; // AWS S3 path containing user files
    private String mUserToken;
    private boolean mIsZombie;
    private boolean mSyncInProgress;
    /**
     * Epoch milliseconds parsed from the server's Expiration string; upload() subtracts
     * System.currentTimeMillis() from it to decide when to renew.
     */
    private long mCredentialsExpiration; // when S3 credentials expires
    /**
     * True at construction and after onActivityResume(true). renewCredentials clears it before its
     * network calls and broadcasts AFTER_GOT_NEW_CREDENTIALS only when it had been set.
     */
    private boolean mNeedRenewCredenetials;
    /**
     * When true, the next upload() pass runs sync(), provided no uploads are queued. broadcast()
     * also holds back GLOBAL_SYNC_END while it is true, so a pending sync keeps the UI in its
     * syncing state.
     */
    private boolean mNeedSync;
    /**
     * Wi-Fi state seen on the previous upload() pass. It lets uploadAlbum send files over 1 MiB,
     * and a change from false to true clears mFilesLastModTime.
     */
    private boolean mWifiMode;
    /**
     * Timestamp of the last resume that re-armed syncing; onActivityResume compares it with a
     * 120-unit gap on the same iOSTime clock.
     */
    private long mTimeSinceLastSync;
    /**
     * JSON text of the last status that was broadcast. upload() sends a broadcast only when the
     * text changes, and "{}" means nothing is pending.
     */
    private String mLastUploadStatus;
    /**
     * A plain busy flag, not a lock. upload() returns at once while it is set, and tryLogin and
     * logout set it themselves to keep the upload loop out while they swap accounts.
     */
    private boolean mDoingUpload;
    /**
     * Album names whose downloads syncAlbum has started and not yet finished; guarded by
     * synchronizing on the list and exposed as AlbumsInSync in getUploadStatus.
     */
    private final ArrayList<String> mAlbumsInSync = new ArrayList<>();
    /**
     * Top-card icons keyed by their URL. Entries are only ever added, on the main thread, by
     * refreshTopCards.
     */
    private final HashMap<String, Bitmap> mBitmapsCache = new HashMap<>();

    /**
     * Null until the first pullNotificationsFromServer call completes its fetch; each pull
     * replaces it with a new array of unread entries.
     */
    private JSONArray mCachedNotifications = null;

    /**
     * Ids of notifications and top cards marked read in this process. Later pulls and
     * refreshTopCards filter these ids out.
     */
    private final HashSet<String> mReadNotifications = new HashSet<>();

    //Constants for dealing with notifications
    public final static String BROADCAST_INTENT_NOTIFICATION_UPDATE = "CloudUploader.NOTIFICATION_UPDATE";

    final static String BUCKET_NAME = "com.dordanor.usercontent";
    public final static String BROADCAST_INTENT_GLOBAL_SYNC_START = "CloudUploader.GLOBAL_SYNC_START";
    public final static String BROADCAST_INTENT_GLOBAL_SYNC_END = "CloudUploader.GLOBAL_SYNC_END";
    public final static String BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS = "CloudUploader.AFTER_GOT_NEW_CREDENTIALS";
    public final static String BROADCAST_INTENT_ALBUM_SYNC_START = "CloudUploader.ALBUM_SYNC_START";
    public final static String BROADCAST_INTENT_ALBUM_SYNC_END = "CloudUploader.ALBUM_SYNC_END";
    public final static String BROADCAST_INTENT_REFRESH_ALBUMS = "CloudUploader.REFRESH_ALBUMS";
    public final static String BROADCAST_INTENT_PRIORITY_UPLOAD_DONE = "CloudUploader.PRIORITY_UPLOAD_DONE";
    public final static String BROADCAST_INTENT_UPLOAD_DONE = "CloudUploader.UPLOAD_DONE";
    public final static String BROADCAST_INTENT_UPLOAD_PROGRESS = "CloudUploader.UPLOAD_PROGRESS";
    public final static String BROADCAST_INTENT_SUCCESSFUL_EXPORT = "CloudUploader.SUCCESSFUL_EXPORT";
    public final static String BROADCAST_INTENT_NEW_LOGO = "CloudUploader.NEW_LOGO";

    public static CloudUploader getInstance() {
        return sInstance;
    }

    public static CloudUploader init() {
        sInstance = new CloudUploader();
        return sInstance;
    }

    private final Library mLibrary;
    /**
     * Maps either an S3 key (per file, in uploadAlbum) or an album directory name (in upload()) to
     * the local lastModified value already handled; 0 forces another check. It is cleared whenever
     * credentials change, Wi-Fi comes up, a resume gap passes or an account is switched, so every
     * file is examined again. Writers synchronize on the map itself.
     */
    private final HashMap<String, Long> mFilesLastModTime;

    private CloudUploader() {
        final Application app = Application.get();

        mLibrary = Library.getDefault();
        mFilesLastModTime = new HashMap<>();
        mTimeSinceLastSync = iOSTime.getTimestamp();
        mLastUploadStatus = "{}";
        mCredentials = new Credentials();
        mNeedRenewCredenetials = true;
        // A full app syncs only when logged in and not running as a mini app. A read-only app
        // instead needs a stored family-share token, checked just below.
        mNeedSync = isLoggedIn() && !Application.get().isMiniApp();
        if (Application.get().isReadOnly()) {
            mNeedSync = Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken");
        }

        ClientConfiguration configuration = new ClientConfiguration();
        // Caps S3 at four parallel connections. The TransferUtility below reuses this client, so
        // uploads, downloads and direct calls such as listObjects all share that cap.
        configuration.setMaxConnections(4);
        mS3 = new AmazonS3Client(this, configuration);
        String s3Url = System.getProperty("dordanor.s3.url"); // storage endpoint setting (a local S3 replacement)
        if (s3Url != null) {
            mS3.setEndpoint(s3Url);
            // Path-style access puts the bucket name in the URL path instead of the host name, so
            // requests go straight to the configured endpoint.
            mS3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // Only afterError does work. The other two callbacks are required by RequestHandler2 and
        // are left empty.
        mS3.addRequestHandler(new RequestHandler2() {
            @Override
            public void beforeRequest(Request<?> request) {
            }

            @Override
            public void afterResponse(Request<?> request, Response<?> response) {
            }

            @Override
            public void afterError(Request<?> request, Response<?> response, Exception e) {
                // Once mS3Path is null a renewal is already under way or pending, so further
                // errors are ignored and one expired token starts only one renewal thread.
                if (mS3Path == null)
                    return;
                try {
                    if (e instanceof AmazonS3Exception) {
                        AmazonS3Exception s3ex = (AmazonS3Exception) e;
                        Log.d("uploader", "s3 error " + s3ex.getErrorCode());
                        if (s3ex.getErrorCode().equals("ExpiredToken")) {
                            // Clearing mS3Path first makes every S3 helper bail out, and makes
                            // upload() see that credentials are missing. The renewal itself runs
                            // on a new thread so the failing call's thread does not wait on the
                            // server round trip.
                            mS3Path = null;
                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    renewCredentials();
                                }
                            });
                            thr.setPriority(Thread.MAX_PRIORITY);
                            thr.start();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });

        // Built on the same mS3 client, so transfers pick up renewed credentials through this
        // provider without being rebuilt.
        mTransferUtility = TransferUtility.builder().s3Client(mS3).context(app).build();

        // Sets up the transfer library's network-loss handler for the application context before
        // any transfer is started.
        TransferNetworkLossHandler.getInstance(app);

        try {
            // Cancels transfers left over from an earlier run. Their records are deleted later on
            // the uploader thread, after credentials are in place.
            mTransferUtility.cancelAllWithType(TransferType.ANY);
        } catch (Exception e) {
        }

        // The uploader thread renews credentials before its first pass so mS3Path is set. It then
        // calls upload() and checkPriorityUploads() once a second until destroy() sets mIsZombie.
        mUploaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renewCredentials();

                // remove previous upload record
                List<TransferObserver> upl = mTransferUtility.getTransfersWithType(TransferType.ANY);
                for (TransferObserver ob : upl) {
                    mTransferUtility.deleteTransferRecord(ob.getId());
                }
                while (Thread.currentThread().getState() != Thread.State.TERMINATED  && !mIsZombie) {
                    upload();
                    checkPriorityUploads();

                    try {
                        // One-second pacing. This also sets how often upload-status broadcasts can
                        // go out and how soon a requested sync starts.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
                Log.d("uploader", "Uploader thread done");
            }
        });

        mUploaderThread.setPriority(Thread.MAX_PRIORITY);
        mUploaderThread.start();
    }


    /**
     * Avoids repeating the maker's name. For example, maker "Acme" with model "Acme X1" gives
     * "Acme X1", while model "X1" gives "Acme X1" too.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Key names shared by the server's user JSON and the local preferences. getUserDictionary
     * reads the LOCAL_ keys from the default preferences rather than the "Cloud" namespace.
     */
    public static class Prefs {
        private Prefs() {
        }

        public static final String FIRST_NAME = "FirstName";
        public static final String LAST_NAME = "LastName";
        public static final String BACKUP_PLAN = "BackupPlan";
        public static final String BACKUP_STARTDATE = "BackupStart";
        public static final String APPSFLYER_CAMPAIGN = "AppsFlyerCampaign";
        public static final String LOCAL_COUPON_CODE = "CouponCode";
        public static final String CAMPAIGN_ATTRIBUTION = "CampaignAttribution";
        public static final String USER_UPGRADED = "Upgraded";
        public static final String BACKUP_EXPIRED = "BackupExpired";
        public static final String BACKUP_IS_TRIAL = "BackupIsTrial";
        public static final String BACKUP_CANCELLED = "BackupCancelled";
        public static final String BACKUP_EXPIRE_DATE_SECS = "BackupExpireDate_secs";
        public static final String BACKUP_SKU = "BackupSKU";
        public static final String BACKUP_PAYED = "BackupPayed";
        public static final String LOCAL_FIRST_LAUNCH_DATE = "FirstLaunchDate";
        public static final String LOCAL_LAST_LAUNCH_DATE = "LastLaunchDate";
        public static final String LOCAL_SHOTS_COUNT = "ShotsCount";
        public static final String FAMILY_SHARE_BASE_USER = "FamilyShareBaseUser";
        public static final String FAMILY_SHARE_TITLE = "FamilyShareTitle";
    }

    /**
     * Copies the server's user JSON into the "Cloud" user preferences and logs account events on
     * state changes. Callers include login, renewal, purchase and coupon paths. Any exception is
     * logged and stops the copy partway.
     */
    private void writeUserDetailsToPrefs(JSONObject info) {
        if (info == null)
            return;
        try {
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            SharedPreferences sp = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // The previous values are read before anything is written so changes can be detected.
            // A stored BackupExpired of 0 followed by an incoming 1 logs ACCOUNT_EXPIRED once; a
            // later 1 followed by 1 logs nothing.
            int expiredBefore = prefs.getInt(Prefs.BACKUP_EXPIRED, 0);
            int expiredNow = info.optInt(Prefs.BACKUP_EXPIRED, 0);
            int payedBefore = prefs.getInt(Prefs.BACKUP_PAYED, 0);
            int payedNow = info.optInt(Prefs.BACKUP_PAYED, 0);

            if (expiredBefore == 0 && expiredNow == 1) {
                EventLogger.logEvent("ACCOUNT_EXPIRED");
            }
            // Logs ACCOUNT_PAID when the paid value changes to 1 or more. For example 0 to 2 logs,
            // 2 to 2 does not, and 2 to 0 does not.
            if (payedBefore != payedNow && payedNow >= 1) {
                EventLogger.logEvent("ACCOUNT_PAID");
            }

            // Each field below is overwritten only when the key is present and not JSON null;
            // missing keys keep their stored values, unlike BackupOnCell further down.
            if (!info.isNull(Prefs.FIRST_NAME))
                prefs.put(Prefs.FIRST_NAME, info.getString(Prefs.FIRST_NAME));
            if (!info.isNull(Prefs.LAST_NAME))
                prefs.put(Prefs.LAST_NAME, info.getString(Prefs.LAST_NAME));
            if (!info.isNull("UserMail"))
                prefs.put("UserMail", info.getString("UserMail"));
            // The server's PhoneNumber is stored as UserPhone, the key that getUserPhone and
            // tryChangeUserPhone use.
            if (!info.isNull("PhoneNumber"))
                prefs.put("UserPhone", info.getString("PhoneNumber"));
            if (!info.isNull(Prefs.BACKUP_PLAN))
                prefs.put(Prefs.BACKUP_PLAN, info.getString(Prefs.BACKUP_PLAN));
            if (!info.isNull(Prefs.BACKUP_STARTDATE))
                prefs.put(Prefs.BACKUP_STARTDATE, info.getLong(Prefs.BACKUP_STARTDATE));
            if (!info.isNull("Events"))
                prefs.put("Events", info.getString("Events"));
            if (!info.isNull(Prefs.BACKUP_EXPIRE_DATE_SECS))
                prefs.put(Prefs.BACKUP_EXPIRE_DATE_SECS, info.getLong(Prefs.BACKUP_EXPIRE_DATE_SECS));
            if (!info.isNull(Prefs.BACKUP_CANCELLED))
                prefs.put(Prefs.BACKUP_CANCELLED, info.getInt(Prefs.BACKUP_CANCELLED));
            if (!info.isNull("BackupIsInBillingRetry"))
                prefs.put("BackupIsInBillingRetry", info.getInt("BackupIsInBillingRetry"));
            if (!info.isNull(Prefs.BACKUP_IS_TRIAL))
                prefs.put(Prefs.BACKUP_IS_TRIAL, info.getInt(Prefs.BACKUP_IS_TRIAL));
            if (!info.isNull(Prefs.BACKUP_PAYED))
                prefs.put(Prefs.BACKUP_PAYED, info.getInt(Prefs.BACKUP_PAYED));
            if (!info.isNull("LaunchCount"))
                prefs.put("LaunchCount", info.getInt("LaunchCount"));
            if (!info.isNull("FBName"))
                prefs.put("FBName", info.getString("FBName"));
            if (!info.isNull(Prefs.BACKUP_EXPIRED))
                prefs.put(Prefs.BACKUP_EXPIRED, info.getInt(Prefs.BACKUP_EXPIRED));
            if (!info.isNull("BackupRefundExpired"))
                prefs.put("BackupRefundExpired", info.getInt("BackupRefundExpired"));
            if (!info.isNull(Prefs.BACKUP_SKU))
                prefs.put(Prefs.BACKUP_SKU, info.getString(Prefs.BACKUP_SKU));
            if (!info.isNull("PublishAll"))
                prefs.put("PublishAll", info.getInt("PublishAll"));
            // The upgrade flag is also mirrored into the app's "Cloud" SharedPreferences file,
            // which isBundleUpgraded reads. Mini apps keep it only in the user preferences.
            if (!info.isNull(Prefs.USER_UPGRADED)) {
                prefs.put(Prefs.USER_UPGRADED, info.optLong(Prefs.USER_UPGRADED, 0));
                if (!Application.get().isMiniApp()) {
                    ed.putLong(Prefs.USER_UPGRADED, info.optLong(Prefs.USER_UPGRADED, 0));
                }
            }
            // Removed when the server omits it, so getBackupOnCell then falls back to the
            // device-level value set by setBackupOnCell.
            if (info.has("BackupOnCell")) {
                prefs.put("BackupOnCell", info.getBoolean("BackupOnCell"));
            } else {
                prefs.remove("BackupOnCell");
            }
            // Every key starting with PROFILE is copied as a string, so new profile fields need no
            // change here.
            Iterator<String> it = info.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith("PROFILE")) {
                    prefs.put(key, info.getString(key));
                }
            }
            // Reached only when no earlier step threw. A failing getString therefore discards the
            // SharedPreferences mirror, while the prefs.put calls made before it stay.
            ed.apply();

        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    private final ArrayList<File> mPriorityUpload = new ArrayList<>();

    /**
     * Android N added the locale list and deprecated Configuration.locale, so newer systems take
     * the first locale from the list.
     */
    private Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Application.get().getResources().getConfiguration().getLocales().get(0);
        }
        //noinspection deprecation
        return Application.get().getResources().getConfiguration().locale;
    }

    /**
     * Blocking network call, run by its callers on background threads. It stores the given fields
     * locally first, then sends them together with device, app, locale and attribution fields.
     * Passing null sends only those added fields. Failures are logged, never thrown.
     */
    public void updateUserDetails(JSONObject info) {
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        String token = prefs.getString("Token", null);

        writeUserDetailsToPrefs(info);

        try {
            PackageInfo pInfo = Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(), 0);

            if (info == null) {
                info = new JSONObject();
            }

            // Country and locale lookup has its own try block so a failure there still lets the
            // rest of the details be sent.
            try {
                Locale loc = getCurrentLocale();
                String country = StringsLocalizer.findUserCountry(Application.get());
                info.put("Country", country);
                info.put("Locale", loc.toString());
            } catch (Exception e) {
                Log.d("uploader", "locale exception");
            }

            info.put("AppName", Application.getInternalAppName());
            info.put("AppVersion", pInfo.versionName);
            info.put("Timezone", TimeZone.getDefault().getID());
            info.put("Device", getDeviceName());
            info.put("DeviceId", EventLogger.getDeviceId());
            // Both attribution values are sent only when stored. setInstallAttribution stores each
            // one once and then calls this method to report it.
            String attr = prefs.getString(Prefs.APPSFLYER_CAMPAIGN, null);
            if (attr != null) {
                info.put(Prefs.APPSFLYER_CAMPAIGN, attr);
            }
            attr = prefs.getString(Prefs.CAMPAIGN_ATTRIBUTION, null);
            if (attr != null) {
                info.put(Prefs.CAMPAIGN_ATTRIBUTION, attr);
            }

            JSONObject res = Grease.executeCommand("api/v2/user", "UpdateUser", "User", info);
        } catch (Exception e) {
            Log.d("uploader", "Grease error:" + e.toString());
        }
    }

    /**
     * Reads the app-level SharedPreferences, not the user preferences, and accepts only the exact
     * value 1.
     */
    public static boolean isBundleUpgraded() {
        if (Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE).getLong(Prefs.USER_UPGRADED, 0) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Three sources unlock the app: the app-level flag, the user-preferences flag, or a temporary
     * unlock that has not yet expired.
     */
    public static boolean isUpgraded() {
        if (isBundleUpgraded()) {
            return true;
        }

        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        if (prefs.getLong(Prefs.USER_UPGRADED, 0) == 1) {
            return true;
        }

        // An absolute expiry written by unlockOnceForSeconds. With a current time of T and a 7-day
        // coupon it holds T+604800, so this returns true until the clock passes that value.
        double expire = prefs.getDouble("UnlockOnceExpireDate", 0);
        if (expire > 0 && expire > iOSTime.getTimestampDouble()) {
            return true;
        }

        return false;
    }

    /**
     * Writes both stores so isBundleUpgraded and the user-preferences check in isUpgraded agree.
     */
    public static void setBundleUpgraded() {
        Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE).edit().putLong(Prefs.USER_UPGRADED, 1).apply();
        Library.getDefaultUserPrefs(PREFS_NAMESPACE).put(Prefs.USER_UPGRADED, 1);
    }

    /**
     * True only when logged in and the stored flag equals 1; 0, a missing key or any other number
     * gives false. The three checks that follow use the same pattern.
     */
    public boolean isBackupBillingIssue() {
        if (!isLoggedIn()) {
            return false;
        }

        return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupIsInBillingRetry", 0) != 1);
    }

    public boolean isBackupCancelled() {
        if (!isLoggedIn()) {
            return false;
        }

        return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_CANCELLED, 0) != 1);
    }

    public boolean isFreeTrial() {
        if (!isLoggedIn()) {
            return false;
        }

        return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_IS_TRIAL, 0) != 1);
    }

    /**
     * Requires the account to be expired as well, so a stale refund flag on an active account
     * reads false.
     */
    public boolean isRefundExpired() {
        if (!isLoggedIn()) {
            return false;
        }

        if (!isExpired()) {
            return false;
        }

        return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupRefundExpired", 0) != 1);
    }

    public static boolean isExpired() {
        if (!isLoggedIn()) {
            return false;
        }

        return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_EXPIRED, 0) != 1);
    }

    /**
     * Decided purely from stored preferences with no network call. A read-only app needs a
     * family-share token. Any other app needs any non-null BackupPlan, even an expired one.
     */
    public static boolean isLoggedIn() {
        if (Application.get().isReadOnly()) {
            return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FamilyShareToken", null) == null);
        } else {
            return !(Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_PLAN, null) == null);
        }
    }

    /**
     * Blocking. The User object from VerifySubscription overwrites the local subscription fields,
     * and every error is swallowed.
     */
    public void verifyReciept() {
        try {
            JSONObject res = Grease.executeCommand("api/user", "VerifySubscription");
            if (!res.isNull("User")) {
                writeUserDetailsToPrefs(res.getJSONObject("User"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records a purchase as PREMIUM_TIER, first locally and then on the server. purchaseData is
     * expected to be JSON carrying productId.
     */
    public void updateUserPlan(String purchaseData) {
        String sku = "UNKNOWN";

        try {
            JSONObject j = new JSONObject(purchaseData);
            // Purchase data that cannot be parsed or has no productId leaves the SKU as "UNKNOWN",
            // and the plan is still recorded.
            sku = j.optString("productId", "UNKNOWN");
        } catch (Exception e) {
        }
        try {
            final JSONObject info = new JSONObject();
            info.put(Prefs.BACKUP_PLAN, "PREMIUM_TIER");
            info.put(Prefs.BACKUP_STARTDATE, iOSTime.getTimestamp());
            info.put("AndroidPurchaseData", purchaseData);
            info.put(Prefs.BACKUP_SKU, sku);
            info.put(Prefs.BACKUP_EXPIRED, 0);
            info.put(Prefs.BACKUP_IS_TRIAL, 0);

            // Writing locally first makes isLoggedIn true at once. The thread then sends
            // UpdateUser and only afterwards VerifySubscription, whose User response overwrites
            // the same fields again.
            writeUserDetailsToPrefs(info);

            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUserDetails(info);
                        verifyReciept();
                    } catch (Exception e) {
                    }
                }
            });
            thr.setPriority(Thread.MAX_PRIORITY);
            thr.start();

            // Plan and start date are written once more after the thread is started; the start
            // timestamp can differ slightly from the one sent.
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put(Prefs.BACKUP_PLAN, "PREMIUM_TIER");
            prefs.put(Prefs.BACKUP_STARTDATE, iOSTime.getTimestamp());
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    /**
     * Fire-and-forget: the token is sent on a new thread and any error is only logged.
     */
    public void registerGoogleToken(final String token) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject res = Grease.executeCommand("api/v2/user", "RegisterGoogleToken", "GoogleIDToken", token);
                } catch (Exception e) {
                    Log.d("uploader", "RegisterGoogleToken error: " + e.toString());
                }
            }
        });
        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }

    /**
     * Same pattern for the push token, sent to a different endpoint.
     */
    public void registerFCMToken(final String token) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject res = Grease.executeCommand("api/push", "RegisterFCMToken", "Token", token);
                } catch (Exception e) {
                    Log.d("uploader", "RegisterFCMToken error: " + e.toString());
                }
            }
        });
        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }


    /**
     * The local write happens on the caller's thread, so preference readers see the new values
     * before the server call completes.
     */
    public void updateUserDetailsAsync(final JSONObject info) {
        writeUserDetailsToPrefs(info);
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                updateUserDetails(info);
            }
        });
        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }

    /**
     * Copies the three key fields into the shared mCredentials object used by every request, then
     * points mS3Path at the folder to sync. If a field is missing or the date does not parse, the
     * exception is logged, the fields already copied stay, and the old expiry is kept.
     */
    private void afterGotNewCredentials(JSONObject credentials) {
        try {
            mCredentials.mAccessKeyId = credentials.getString("AccessKeyId");
            mCredentials.mSecretKey = credentials.getString("SecretAccessKey");
            mCredentials.mSessionToken = credentials.getString("SessionToken");
            // The pattern ends in z, a general time-zone name. The parser uses the default locale.
            final String datePattern = "yyyy-MM-dd'T'HH:mm:ssz";
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            Date expStr = sdf.parse(credentials.getString("Expiration"));
            mCredentialsExpiration = expStr.getTime();
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
        // mS3Path comes from UserId, and the event logger is given that id before the family-share
        // override. Reads and writes then target the shared owner's folder while events stay tied
        // to the device's own account.
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        mS3Path = prefs.getString("UserId", null);

        EventLogger.setUser(mS3Path);
        EventLogger.setAccessToken(mUserToken);

        if (prefs.contains("FamilyShareUserId")) {
            mS3Path = prefs.getString("FamilyShareUserId", null);
        }

        // The new folder has different keys, so the cache is cleared and every file is checked
        // again.
        synchronized (mFilesLastModTime) {
            mFilesLastModTime.clear();
        }
    }

    /**
     * Obtains fresh temporary credentials. With a stored Token it asks for them on the existing
     * account. Without one it creates a new server user and stores its token and id. Called from
     * the uploader thread, the ExpiredToken handler and logout. Errors are logged and leave
     * mS3Path as it was.
     */
    private void renewCredentials() {
        boolean wasRenew = mNeedRenewCredenetials;

        // Cleared before the network calls. If renewal fails, upload() still retries while mS3Path
        // is null or the expiry is under five minutes away.
        mNeedRenewCredenetials = false;
        try {
            String token;

            JSONObject res;
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);

            token = prefs.getString("Token", null);
            if (token != null) {
                Log.d("uploader", "token exists userId:" + prefs.getString("UserId", null));
                mUserToken = token;
                // The device's own credentials are always requested, even in family-share mode,
                // because res.User is written to preferences after either branch.
                res = Grease.executeCommand("api/v2/user", "GetTemporaryCredentials");
                Log.d("uploader", "got new credentials");
                if (prefs.contains("FamilyShareToken")) {
                    Log.d("uploader", "got new credentials");
                    token = prefs.getString("FamilyShareToken", null);

                    JSONObject familyRes;
                    try {
                        JSONObject req = new JSONObject();
                        req.put("Command", "GetTemporaryCredentials");
                        // Family-share credentials are fetched with the family-share token instead
                        // of the stored user token.
                        familyRes = Grease.executeCommandWithToken("api/v2/user", req, token);
                    } catch (Grease.GreaseException ex) {
                        familyRes = null;
                        // Error codes 1 and 101 drop all family-share state and delete every
                        // album_ directory, then broadcast so screens reload an empty library.
                        // Other codes leave familyRes null.
                        if (ex.getCode() == 1 || ex.getCode() == 101) {
                            prefs.remove("FamilyShareToken");
                            prefs.remove("FamilyShareUserId");
                            prefs.remove(Prefs.FAMILY_SHARE_BASE_USER);
                            prefs.flush();

                            // wipe content
                            File pl[] = mLibrary.getPath().listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getName().startsWith("album_");
                                }
                            });
                            for (File f : pl) {
                                FileUtils.deleteFile(f, false);
                            }

                            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
                            broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
                        }
                    }
                    JSONObject userJson = familyRes.getJSONObject("User");
                    if (userJson != null) {
                        prefs.put(Prefs.FAMILY_SHARE_BASE_USER, userJson);
                    }
                    prefs.flush();


                    JSONObject credentials = familyRes.getJSONObject("Credentials");

                    afterGotNewCredentials(credentials);
                } else {
                    JSONObject credentials = res.getJSONObject("Credentials");

                    afterGotNewCredentials(credentials);
                }

                // Runs for both branches: the account's user fields are stored, device details are
                // sent, and A/B variables are refreshed.
                if (!res.isNull("User")) {
                    writeUserDetailsToPrefs(res.getJSONObject("User"));
                }
                updateUserDetails(null);
                refreshABTests();
                // Broadcast only when a renewal had been requested. This includes the first
                // renewal after construction, because the flag starts true.
                if (wasRenew) {
                    broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
                }
            } else {
                Log.d("uploader", "creating new user");
                res = Grease.executeCommand("api/v2/user", "CreateUser");
                token = res.getJSONObject("AccessToken").getString("Token");
                String userId = res.getJSONObject("User").getString("UserId");
                mUserToken = token;
                Log.d("uploader", "got token userId:" + userId);
                // Token and UserId are what later renewals, getUserId and afterGotNewCredentials
                // read; the first launch date here goes into the "Cloud" namespace.
                prefs.put("Token", token);
                prefs.put("UserId", userId);
                prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, iOSTime.getTimestamp());

                JSONObject credentials = res.getJSONObject("Credentials");

                afterGotNewCredentials(credentials);
                updateUserDetails(null);
                refreshABTests();
            }
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    /**
     * One object for the process lifetime, mutated in place on renewal so the S3 client never
     * needs to be rebuilt.
     */
    private final Credentials mCredentials;

    @Override
    public AWSCredentials getCredentials() {
        return mCredentials;
    }

    /**
     * Queues files whose upload completion generateShare waits for. The list is drained by
     * checkPriorityUploads, not uploaded separately. When favor_thumbs is set and a matching name
     * with _thumb2.jpg (for example a.jpg becomes a_thumb2.jpg) exists at the path built below,
     * that file is queued instead.
     */
    public void addPriorityUploads(ArrayList<File> files, boolean favor_thumbs) {
        synchronized (mPriorityUpload) {
            for (File file : files) {
                File f = file;
                if (favor_thumbs && f.getName().endsWith(".jpg") && !f.getName().contains("thumb")) {
                    String path = f.getAbsolutePath();
                    File f2 = new File(path + "/" + f.getName().replaceAll(".jpg", "_thumb2.jpg"));
                    if (f2.exists()) {
                        f = f2;
                    }
                }

                // Duplicates are skipped by File.equals, which compares paths, so re-queuing the
                // same file is harmless.
                if (!mPriorityUpload.contains(f)) {
                    mPriorityUpload.add(f);
                }
            }
        }
    }

    /**
     * Only stops the uploader loop after its current pass; queued transfers and other threads keep
     * running.
     */
    public void destroy() {
        mIsZombie = true;
    }

    /**
     * dst is the S3 key of a local tombstone file, and the key without the ".deleted" suffix is
     * removed from S3. The local tombstone is deleted only after S3 accepts the request. On
     * failure it stays, but uploadAlbum has already recorded its mtime, so the retry waits until
     * mFilesLastModTime is cleared.
     */
    private void deleteFileFromS3(String dst, File file) {
        String key = dst.replaceAll(".deleted", "");

        try {
            DeleteObjectRequest v = new DeleteObjectRequest(BUCKET_NAME, key);
            mS3.deleteObject(v);
            Log.d("uploader", "s3 deleted " + file.getName());
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * DELETE_LOCAL_ONLY_OLD is used by cloud-only sync to drop local copies that already match S3
     * and have not been touched for three hours.
     */
    static enum DeleteLocalPolicy {
        DELETE_LOCAL_NO,
        DELETE_LOCAL_ONLY_OLD,
        DELETE_LOCAL_YES
    }

    /**
     * Called once per download with the local path, or with the S3 path when nothing could start,
     * and whether the file arrived.
     */
    public interface FileDownloadCallback {
        void afterDownload(String path, boolean success);
    }

    /**
     * The public overload never deletes local files.
     */
    public boolean downloadFile(final String s3Path, final Date lastModified, boolean onlyIfExists, final FileDownloadCallback callback) {
        return downloadFile(s3Path, lastModified, onlyIfExists, DeleteLocalPolicy.DELETE_LOCAL_NO, callback);
    }

    /**
     * Blocks the calling thread until the download reaches COMPLETED, CANCELED, FAILED or
     * WAITING_FOR_NETWORK. It returns false at once when no transfer was started.
     */
    public boolean downloadFileSync(final String s3Path, final Date lastModified, boolean onlyIfExists) {
        final Semaphore semaphore = new Semaphore(0);
        final class State {
            boolean success;
        }
        final State state = new State();
        final FileDownloadCallback callback = new FileDownloadCallback() {
            private AtomicBoolean executed = new AtomicBoolean(false);

            @Override
            public void afterDownload(String path, boolean success) {
                // compareAndSet lets only the first report release the semaphore. downloadFile
                // reports failure itself when mS3Path is null, and this method reports again
                // below.
                if (executed.compareAndSet(false, true)) {
                    state.success = success;
                    semaphore.release();
                }
            }
        };
        // A true return means a transfer was queued and its listener will call back; only then is
        // it safe to wait.
        if (downloadFile(s3Path, lastModified, onlyIfExists, callback)) {
            semaphore.acquireUninterruptibly();
            return state.success;
        }
        // Completes the callback for the cases where downloadFile returned false without
        // reporting; if it already reported, this call does nothing.
        callback.afterDownload(s3Path, false);
        return false;
    }

    /**
     * Blocking server-side copy inside the current user folder; src and dst are paths relative to
     * that folder, such as "album_1/a.jpg".
     */
    public boolean copyFile(String src, String dst) {
        if (mS3Path == null)
            return false;
        try {
            mS3.copyObject(BUCKET_NAME, String.format("%s/%s", mS3Path, src), BUCKET_NAME, String.format("%s/%s", mS3Path, dst));
            Log.d("uploader", String.format("copy s3 file: %s %s", src, dst));
            return true;
        } catch (Exception e) {
            Log.d("uploader", String.format("copy s3 file (failed): %s %s", src, dst));
            return false;
        }
    }

    /**
     * Returns the names from filesName that exist under the album's S3 folder, paging through
     * listings 1000 keys at a time. It returns an empty list when there are no credentials, and
     * keeps the matches found so far if a listing fails.
     */
    public ArrayList<String> filesExistsOnS3(ArrayList<String> filesName, String album) {
        ArrayList<String> results = new ArrayList<>();

        if (mS3Path == null)
            return results;

        try {
            // The trailing slash keeps album_1 from also matching keys under album_10.
            String path = String.format(Locale.ENGLISH, "%s/%s/", mS3Path, album);
            ListObjectsRequest list = new ListObjectsRequest(BUCKET_NAME, path, null, null, 1000);

            ObjectListing res = null;
            do {
                if (res == null) {
                    res = mS3.listObjects(list);
                } else {
                    res = mS3.listNextBatchOfObjects(res);
                }

                if (res.getObjectSummaries() != null) {
                    for (S3ObjectSummary objSum : res.getObjectSummaries()) {
                        String s3File = objSum.getKey();
                        // Only the last path segment is compared; for example "uid/album_3/p.jpg"
                        // becomes "p.jpg".
                        String[] toks = s3File.split("/");
                        String fname = toks[toks.length - 1];
                        if (filesName.contains(fname))
                            results.add(fname);
                    }
                }
            } while (res.isTruncated());
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Queues one S3 object for download into the local album folder. It returns true only when a
     * transfer was started, in which case the callback fires from the transfer listener. It
     * returns false when credentials are missing, the name is empty, onlyIfExists rules the
     * download out, the local copy is already current, or the same key is already queued.
     */
    boolean downloadFile(final String s3Path, final Date lastModified, boolean onlyIfExists, DeleteLocalPolicy deleteLocal, final FileDownloadCallback callback) {
        if (mS3Path == null) {
            if (callback != null) {
                callback.afterDownload(s3Path, false);
            }
            return false;
        }
        // Album and file name come from the last two path segments. For example,
        // "uid/album_7/img.jpg" gives fname "img.jpg", dpath "uid/album_7" and album "album_7",
        // and the key is rebuilt with the current mS3Path.
        String fname = s3Path.substring(s3Path.lastIndexOf("/") + 1);
        if (fname.length() == 0) {
            return false;
        }
        String dpath = s3Path.substring(0, s3Path.length() - fname.length() - 1);
        String[] tokens = dpath.split("/");
        final String album = tokens[tokens.length - 1];
        final String key = mS3Path + "/" + album + "/" + fname;
        // The transfer writes to a temporary file that is renamed over the real one only on
        // completion, so a partial download never replaces the local copy.
        final File downloadFile = new File(mLibrary.getPath() + "/" + album + "/" + fname);
        File tmpFile = FileUtils.tempForFile(downloadFile);

        // With onlyIfExists, only files already present locally are refreshed; syncAlbum relies on
        // this so photos missing on the device are not fetched in bulk.
        if (onlyIfExists && !downloadFile.exists()) {
            return false;
        }

        // The .uploaded directory holds one indicator per file. It contains the S3 last-modified
        // time, in milliseconds, of the copy this device last uploaded or downloaded.
        File md = new File(mLibrary.getPath() + "/" + album + "/.uploaded");
        if (!md.exists()) {
            md.mkdirs();
        }
        final File indicatorFile = new File(md.getAbsolutePath() + "/" + fname);
        // An unparseable indicator leaves timestamp at 0, so any known S3 time counts as newer and
        // the file is downloaded again.
        if (indicatorFile.exists()) {
            try {
                long timestamp = 0;

                FileReader stream = new FileReader(indicatorFile);
                try {
                    int len = (int) indicatorFile.length();
                    char[] buff = new char[len];
                    stream.read(buff);
                    try {
                        timestamp = Long.parseLong(new String(buff, 0, len));
                    } catch (Exception e) {
                    }
                    stream.close();
                    // With no S3 time supplied there is nothing to compare, and the file is always
                    // downloaded.
                    if (lastModified != null) {
                        final Long dlmtime = lastModified.getTime();
                        // Equal times mean the local copy matches S3. Under ONLY_OLD the local
                        // file is deleted if it was last modified more than 3 hours ago. A file 4
                        // hours old gives 14,400,000 / 3.6e6 = 4.0, so it is deleted. The check
                        // below then returns false, so the copy now lives only in S3.
                        if (dlmtime == timestamp) {
                            if (deleteLocal == DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD) {
                                final long now = System.currentTimeMillis();
                                double h = (now - downloadFile.lastModified()) / 3.6e6;
                                if (h > 3.0) {
                                    Log.d("uploader", "local file matches S3, will be deleted:" + album + "/" + fname);
                                    downloadFile.delete();
                                }
                            }
                        }
                        // Only a strictly newer S3 object proceeds to download; equal or older
                        // returns false.
                        if (dlmtime > timestamp) {
                            Log.d("uploader", "local file outdated:" + fname);
                        } else {
                            return false;
                        }
                    }
                } catch (Throwable throwable) {
                    try {
                        stream.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
            } catch (Exception e) {
                Log.e("uploader", "Failure reading " + indicatorFile, e);
            }
        }

        // Scans every download record, including finished ones whose records have not been deleted
        // yet.
        final List<TransferObserver> downloads = mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD);
        for (TransferObserver tran : downloads) {
            if (tran.getKey().equals(key)) {
                return false; // already downloading
            }
        }

        Log.d("uploader", "s3 start download " + album + " " + fname);
        TransferObserver down = mTransferUtility.download(BUCKET_NAME, key, tmpFile, new TransferListener() {
            @Override
            public void onError(int id, Exception ex) {
                Log.d("uploader", ex.toString());
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    Log.d("uploader", "s3 downloaded " + album + " " + fname);
                    try {
                        // Without a supplied time, the indicator is filled from S3's own metadata
                        // in a background request, so the next comparison uses S3's clock.
                        if (lastModified == null) {
                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ObjectMetadata mdata = mS3.getObjectMetadata(BUCKET_NAME, key);
                                        indicatorFile.delete();
                                        FileOutputStream f = new FileOutputStream(indicatorFile);
                                        String ti = Long.toString(mdata.getLastModified().getTime());
                                        f.write(ti.getBytes());
                                        f.close();
                                    } catch (Exception e) {
                                        Log.d("uploader", e.toString());
                                    }
                                }
                            });
                            thr.setPriority(Thread.MAX_PRIORITY);
                            thr.start();
                        } else {
                            indicatorFile.delete();
                            FileOutputStream f = new FileOutputStream(indicatorFile);
                            String ti = Long.toString(lastModified.getTime());
                            f.write(ti.getBytes());
                            f.close();
                        }
                    } catch (Exception e) {
                        Log.d("uploader", e.toString());
                    }

                    // The rename happens even when writing the indicator failed; the file is then
                    // simply re-examined on a later sync.
                    tmpFile.renameTo(downloadFile);

                    // Records the downloaded file's new mtime under its key. uploadAlbum then sees
                    // an unchanged file and does not upload it back to S3.
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.put(key, downloadFile.lastModified());
                    }
                    // Deleting the record matters. upload() pauses while any download record
                    // exists, and downloadFile uses the records to skip duplicates.
                    synchronized (mTransferUtility) {
                        mTransferUtility.deleteTransferRecord(id);
                    }

                    if (callback != null) {
                        callback.afterDownload(downloadFile.getAbsolutePath(), true);
                    }

                } else if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
                    synchronized (mTransferUtility) {
                        mTransferUtility.deleteTransferRecord(id);
                    }

                    if (callback != null) {
                        callback.afterDownload(downloadFile.getAbsolutePath(), false);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }
        });
        return true;
    }

    public interface MultiFileDownloadCallback {
        void afterDownload(List<String> downloadedFiles);
    }

    /**
     * Asynchronously download a list of files. The callback is posted to a handler of the calling thread.
     */
    public void downloadAllFiles(List<String> files, MultiFileDownloadCallback callback) {
        // The no-argument Handler binds to the calling thread's Looper, so this method needs a
        // thread that has one; the final callback runs on that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            private int mFilesInDownload;

            @Override
            public void run() {
                final List<String> downloadedFiles = new ArrayList<>();
                final List<String> filesToDownload = new ArrayList<>(files.size());

                // Entries that already exist as local files are skipped; only the rest are
                // requested.
                for (String f : files) {
                    if (!new File(f).exists()) {
                        filesToDownload.add(f);
                    }
                }

                try {
                    synchronized (this) {
                        // The counter starts at the number of files requested. Each callback or
                        // failed start lowers it by one, and the thread waits for it to reach 0.
                        mFilesInDownload = filesToDownload.size();
                    }
                    for (String s3Path : filesToDownload) {
                        final AtomicBoolean reported = new AtomicBoolean(false);
                        // When downloadFile returns false without having reported, the count is
                        // lowered here. The reported flag prevents a second decrement when it had
                        // already called back.
                        if (!downloadFile(s3Path, null, false, new FileDownloadCallback() {
                            @Override
                            public void afterDownload(String path, boolean success) {
                                reported.set(true);
                                try {
                                    synchronized (this) {
                                        --mFilesInDownload;
                                        if (success) {
                                            downloadedFiles.add(path);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }
                        }) && !reported.get()) {
                            synchronized (this) {
                                --mFilesInDownload;
                            }
                        }
                    }

                    // Polls every 100 ms. The finally block always posts the callback, even after
                    // an exception, with whatever files did arrive.
                    while (mFilesInDownload > 0) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.afterDownload(downloadedFiles);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Queues one upload and wires up its bookkeeping. A non-null indicatorFile gets S3's
     * last-modified time after success. A null indicatorFile marks a deleted-album tombstone, and
     * the local file is removed once it is uploaded. Read-only apps never upload.
     */
    private void uploadFileToS3(final String key, File file, final File indicatorFile) {
        if (Application.get().isReadOnly())
            return;
        final File deleteFile = file;
        ObjectMetadata omd = new ObjectMetadata();
        omd.setStorageClass(StorageClass.StandardInfrequentAccess);
        final TransferObserver upload = mTransferUtility.upload(BUCKET_NAME, key, deleteFile, omd);
        // The mtime is captured when the upload starts. On completion this value, not the current
        // one, is stored, so a file edited mid-upload differs from the cache and is uploaded again
        // on a later pass.
        final Long startModTime = deleteFile.lastModified();
        upload.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    try {
                        if (indicatorFile != null) {
                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("uploader", "s3 uploaded " + indicatorFile.getName());
                                    try {
                                        if (deleteFile.lastModified() != startModTime) {
                                            Log.d("uploader", "file changed while uploaded " + key);
                                        }
                                        // The indicator receives S3's timestamp, the same value a
                                        // later sync passes to downloadFile, so the file just
                                        // uploaded is not downloaded back.
                                        mFilesLastModTime.put(key, startModTime);
                                        ObjectMetadata mdata = mS3.getObjectMetadata(BUCKET_NAME, key);
                                        FileOutputStream f = new FileOutputStream(indicatorFile);
                                        String ti = Long.toString(mdata.getLastModified().getTime());
                                        f.write(ti.getBytes());
                                        f.close();
                                    } catch (Exception e) {
                                        Log.d("uploader", e.toString());
                                    }
                                }
                            });
                            thr.setPriority(Thread.MAX_PRIORITY);
                            thr.start();
                        } else {
                            // The tombstone now exists in S3 and the local copy is no longer
                            // needed.
                            deleteFile.delete();
                        }

                        synchronized (mTransferUtility) {
                            mTransferUtility.deleteTransferRecord(upload.getId());
                        }
                    } catch (Exception e) {
                        Log.d("uploader", e.toString() + " key:" + key);
                    }
                } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                    // Removing the cache entry makes the next uploadAlbum treat the file as never
                    // uploaded and queue it again.
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.remove(key);
                    }
                    synchronized (mTransferUtility) {
                        try {
                            mTransferUtility.deleteTransferRecord(upload.getId());
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
            }
        });
    }

    /**
     * Matches case-insensitively as a substring of the stored Events string, so "share" matches an
     * Events value containing "SHARE". It falls back to the local event log, and returns false on
     * any error.
     */
    public boolean eventOccuredToUser(String event) {
        try {
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            if (prefs.getString("Events", "").toUpperCase().contains(event.toUpperCase())) {
                return true;
            }

            if (EventLogger.loggedEvent(event)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes the device-level preference. getBackupOnCell prefers the "Cloud" value copied from
     * the server and uses this one only when that value is absent.
     */
    public static void setBackupOnCell(boolean value) {
        Library.getDefaultUserPrefs().put("BackupOnCell", value);
    }

    public static boolean getBackupOnCell() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getBoolean("BackupOnCell", Library.getDefaultUserPrefs().getBoolean("BackupOnCell", true));
    }

    /**
     * Queues uploads and S3 deletions for changed files in one album directory. It returns false
     * when the transfer queue grows past 100 entries, so the caller rescans the album later, and
     * true otherwise, including when the directory cannot be listed.
     */
    private boolean uploadAlbum(File album) {
        final File[] files = album.listFiles();
        if (files == null) {
            return true;
        }

        // too many jobs
        if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 100) {
            Log.d("uploader", "Too many uploads... Waiting");
            return false;
        }

        // Files over 1 MiB are sent only on Wi-Fi, or when a logged-in user allows backup over
        // cellular data.
        boolean allowUnlimitedUpload = mWifiMode ||
                (isLoggedIn() && getBackupOnCell());

        String md = album.getPath() + "/.uploaded";

        File fmd = new File(md);
        fmd.mkdir();
        int count = 0;
        for (File a : files) {
            if (!a.isFile())
                continue;
            File file = a;
            File uploadedFile = new File(md + "/" + file.getName());
            // Keys follow mS3Path/album/file, the same layout downloadFile and getUploadStatus
            // split apart.
            final String key = mS3Path + "/" + album.getName() + "/" + file.getName();
            synchronized (mFilesLastModTime) {
                if (uploadedFile.exists()) {
                    if (mFilesLastModTime.get(key) == null) {
                        // file on S3 must be older than our local file
                        if (uploadedFile.lastModified() < file.lastModified()) {
                            // Indicator older than the file means the file has local edits. For
                            // example, an indicator mtime of 1000 with a file mtime of 2000 stores
                            // 0, which differs from 2000, so the file is uploaded.
                            mFilesLastModTime.put(key, 0L);
                        } else {
                            // Indicator at least as new as the file stores the file's own mtime,
                            // so the equality check below skips it.
                            mFilesLastModTime.put(key, file.lastModified());
                        }
                    }
                } else {
                    // hasn't file on server yet - reset upload time
                    if (mFilesLastModTime.get(key) == null)
                        mFilesLastModTime.put(key, 0L);
                }
                // file changed since last upload time
                if (mFilesLastModTime.get(key) == file.lastModified())
                    continue;
                // Recorded before the upload is queued so the next one-second pass does not queue
                // the same file again while it is in flight.
                mFilesLastModTime.put(key, file.lastModified());
            }

            // Files ending in ".deleted" are tombstones; the matching object is removed from S3
            // instead of uploaded.
            if (file.getPath().endsWith(".deleted")) {
                deleteFileFromS3(key, file);
            } else {
                // A file of 1,048,576 bytes or less always qualifies. A 2 MB file waits for Wi-Fi
                // or cellular backup, but its mtime is already cached, so it is retried only once
                // the cache is cleared, for example when Wi-Fi connects.
                final boolean oversize = file.length() > 1024 * 1024;
                if (!oversize || allowUnlimitedUpload) {
                    try {
                        uploadFileToS3(key, file, uploadedFile);
                        ++count;

                        // The queue depth is checked again after every tenth upload, so one large
                        // album cannot push the queue far past 100.
                        if ((count % 10) == 0) {
                            if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 100) {
                                Log.d("uploader", "Too many uploads... Waiting");
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        // file copy failed
                        synchronized (mFilesLastModTime) {
                            mFilesLastModTime.remove(key);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sends a local broadcast carrying info as the "Param" extra. GLOBAL_SYNC_END is dropped while
     * mNeedSync is true, so listeners see the end only after the pending sync.
     */
    private void broadcast(String message, String info) {
        if (message.equals(BROADCAST_INTENT_GLOBAL_SYNC_END) && mNeedSync) {
            return;
        }
        Log.d("uploader", "sending broadingcast:" + message + ":" + info);
        Intent intent = new Intent(message);
        intent.putExtra("Param", info);
        LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(intent);
    }

    /**
     * Has no effect unless logged in. It sets CloudOnly and forces a sync, which then deletes
     * matching local files older than three hours.
     */
    public void activateCloudOnly() {
        if (isLoggedIn()) {
            Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("CloudOnly", true);
            mNeedSync = true;
        }
    }

    /**
     * Pulls one album from S3. Description files such as metadata, reorder and quads lists and
     * inner thumbnails are always downloaded. Other objects refresh only copies that already exist
     * locally. The album is reported as syncing only if at least one download actually started.
     * Errors are logged and end the album's sync quietly.
     */
    private void syncAlbum(final String album) {
        final String path = mS3Path + "/" + album + "/";
        ListObjectsRequest list = new ListObjectsRequest(BUCKET_NAME, path, null, null, 1000);
        Log.d("uploader", "sync album " + album);
        ObjectListing res = null;
        // Read once per album, so a change to CloudOnly mid-sync applies from the next album.
        boolean cloudOnly = getCloudOnly();

        try {
            ArrayList<S3ObjectSummary> summaries = new ArrayList<>();

            boolean alreadyRenameDialog = false;
            do {
                if (res == null) {
                    res = mS3.listObjects(list);
                } else {
                    res = mS3.listNextBatchOfObjects(res);
                }
                if (res.getObjectSummaries() != null) {
                    for (S3ObjectSummary objSum : res.getObjectSummaries()) {
                        String key = objSum.getKey();

                        if (key.contains("metadata.txt") || key.contains("reorder.txt") || (key.contains("inner") && key.contains("_thumb.jpg")) || (key.contains("_quads.txt") && !key.contains("potential"))) {
                            // album description files are fetched right away, never deleting local copies
                            if (downloadFile(key, objSum.getLastModified(), false, DeleteLocalPolicy.DELETE_LOCAL_NO, null)) {
                                if (!alreadyRenameDialog) {
                                    alreadyRenameDialog = true;
                                    synchronized (mAlbumsInSync) {
                                        mAlbumsInSync.add(album);
                                    }
                                    broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, album);
                                }
                            }
                            continue;
                        }
                        summaries.add(objSum);
                    }
                }
                Log.d("uploader", "prepating sync list " + Integer.toString(res.getObjectSummaries().size()));
            } while (res.isTruncated());

            // The second phase runs after all pages are listed, so description files are queued
            // ahead of photo refreshes.
            for (S3ObjectSummary objSum : summaries) {
                DeleteLocalPolicy deleteLocal;
                if (cloudOnly) {
                    deleteLocal = DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD;
                } else {
                    deleteLocal = DeleteLocalPolicy.DELETE_LOCAL_NO;
                }
                String key = objSum.getKey();
                if (downloadFile(key, objSum.getLastModified(), true, deleteLocal, null)) {
                    if (!alreadyRenameDialog) {
                        alreadyRenameDialog = true;
                        synchronized (mAlbumsInSync) {
                            mAlbumsInSync.add(album);
                        }
                        broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, album);
                    }
                }
            }

            // Waits until no download anywhere is WAITING or IN_PROGRESS. Because sync() runs
            // albums in parallel, each album's task waits for all albums' downloads.
            while (true) {
                List<TransferObserver> list1 = mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING);
                if (list1.size() > 0) {
                    Thread.sleep(100);
                    continue;
                }
                list1 = mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS);
                if (list1.size() > 0) {
                    Thread.sleep(100);
                    continue;
                }
                break;
            }

            // Only albums that had downloads are re-parsed and receive ALBUM_SYNC_END; untouched
            // albums get neither broadcast.
            if (alreadyRenameDialog) {
                File dir = new File(mLibrary.getPath(), album);
                Album.parseDirectory(dir);
                broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, album);
            }

            // Removal is unconditional; removing a name that was never added leaves the list
            // unchanged.
            synchronized (mAlbumsInSync) {
                mAlbumsInSync.remove(album);
            }
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    /**
     * Full pull from S3. It lists the album folders at the top of the user folder, deletes local
     * albums that have S3 tombstones, and runs syncAlbum for every album on either side through a
     * pool of ten threads. It sends GLOBAL_SYNC_START at the beginning and GLOBAL_SYNC_END in the
     * finally block.
     */
    private void sync() {
        if (mS3Path == null) {
            return;
        }
        // Exposed through getUploadStatus; performFamilyShareSync checks it to avoid starting a
        // second sync.
        mSyncInProgress = true;
        // refresh local album
        try {
            ArrayList<String> familyShareInvisibleAlbums = new ArrayList<String>();
            try {
                // The server lists hidden family-share albums separated by spaces, and tokens of
                // one character or less are dropped. For example, "album_1  album_2" yields two
                // names; the empty token from the double space is discarded.
                if (Application.get().isReadOnly()) {
                    UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
                    if (prefs.contains(Prefs.FAMILY_SHARE_BASE_USER)) {
                        JSONObject obj = prefs.getJSONObject(Prefs.FAMILY_SHARE_BASE_USER);
                        String a = obj.optString("FamilyShareInvisibleAlbums");
                        String[] albums = a.split(" ");
                        for (String s : albums) {
                            if (s.length() > 1) {
                                familyShareInvisibleAlbums.add(s);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Cleared before work starts, so a requestSync() during this run schedules another one
            // and the final END broadcast is not held back.
            mNeedSync = false;
            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_START, "");
            // The "/" delimiter returns only the top level. Album folders come back as common
            // prefixes, and objects directly in the user folder, such as album tombstones, come
            // back as summaries.
            ListObjectsRequest list = new ListObjectsRequest(BUCKET_NAME, mS3Path + "/", null, "/", 1000);
            File[] localFiles = mLibrary.listAlbums(false);
            ArrayList<String> localFileNames = new ArrayList<>();
            ArrayList<String> remoteToLocalNames = new ArrayList<>();
            final ArrayList<String> deletedFiles = new ArrayList<>();
            if (localFiles != null) {
                for (File f : localFiles) {
                    localFileNames.add(f.getName());
                }
            }
            boolean truncated;
            do {
                ObjectListing res;
                res = mS3.listObjects(list);
                truncated = res.isTruncated();

                // Paging is done by hand with the next marker; the loop stops once a listing
                // reports it is not truncated.
                list.setMarker(res.getNextMarker());
                if (res.getObjectSummaries() != null) {
                    for (S3ObjectSummary objSum : res.getObjectSummaries()) {
                        String key = objSum.getKey();
                        if (key.endsWith(".deleted")) {
                            // A key such as "uid/album_2.deleted" becomes "uid/album_2" and then
                            // "album_2".
                            String foldername = key.replaceAll(".deleted", "");
                            foldername = foldername.replaceAll(mS3Path + "/", "");
                            deletedFiles.add(foldername);
                        }
                    }
                }
                if (res.getCommonPrefixes() != null) {
                    for (String prefix : res.getCommonPrefixes()) {
                        // A prefix such as "uid/album_5/" becomes "/album_5/" and then "album_5".
                        // Albums with a tombstone, or already present locally, are not queued as
                        // remote-only.
                        String album = prefix.replaceAll(mS3Path, "");
                        album = album.replaceAll("/", "");
                        if (!deletedFiles.contains(album)) {
                            if (!localFileNames.contains(album)) {
                                remoteToLocalNames.add(album);
                            }
                        }
                    }
                }
            } while (truncated);

            // Albums hidden from the family-share viewer are treated like deleted ones, so they
            // are removed locally and never synced.
            for (String invisibleAlbum : familyShareInvisibleAlbums) {
                if (!deletedFiles.contains(invisibleAlbum)) {
                    deletedFiles.add(invisibleAlbum);
                }
                if (remoteToLocalNames.contains(invisibleAlbum)) {
                    remoteToLocalNames.remove(invisibleAlbum);
                }
            }

            for (final String f : deletedFiles) {
                broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, f);
                FileUtils.deleteFile(new File(mLibrary.getPath(), f), false);
                broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, f);
            }
            long t = iOSTime.getTimestamp();
            // Remote-only albums are queued first, then every local album that was not deleted.
            // For remote-only albums, syncAlbum fetches just the description files, since photos
            // are refreshed only when they already exist locally.
            ExecutorService taskExecutor = Executors.newFixedThreadPool(10);
            for (final String album : remoteToLocalNames) {
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        syncAlbum(album);
                    }
                });
            }
            for (final String album : localFileNames) {
                if (!deletedFiles.contains(album)) {
                    taskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncAlbum(album);
                        }
                    });
                }
            }
            // Waits up to one hour for the album tasks and ignores whether they finished; the
            // finally block then always clears the flag and broadcasts the end.
            taskExecutor.shutdown();
            //noinspection ResultOfMethodCallIgnored
            taskExecutor.awaitTermination(1, TimeUnit.HOURS);
            Log.d("uploader", "sync time: " + (iOSTime.getTimestamp() - t));
        } catch (Exception e) {
            Log.d("uploader", e.toString() + " list:" + mS3Path + "/");
        } finally {
            mSyncInProgress = false;
            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
        }
    }

    /**
     * Reads the per-album count from a getUploadStatus result, and returns 0 when nothing is
     * pending.
     */
    public static int getUploadCountForAlbum(String album, JSONObject progress) {
        JSONObject albums = progress.optJSONObject("Albums");
        if (albums != null) {
            return albums.optInt(album, 0);
        }
        return 0;
    }

    public static boolean isAlbumInSync(String album, JSONObject progress) {
        if (!progress.has("AlbumsInSync")) {
            return false;
        }

        try {
            JSONArray synced = progress.getJSONArray("AlbumsInSync");
            for (int i = 0; i < synced.length(); ++i) {
                String s = synced.getString(i);
                if (s.equals(album)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a status object from the upload records: pending photo count per album, remaining
     * bytes, PendingUploads, SyncInProgress and AlbumsInSync. Each key is added only when non-zero
     * or non-empty, so an idle uploader yields "{}", which upload() treats as done.
     */
    public JSONObject getUploadStatus() {
        JSONObject progress = new JSONObject();

        JSONObject albums = new JSONObject();
        try {
            long totalBytesRemain = 0;
            long pending = 0;
            List<TransferObserver> faces = mTransferUtility.getTransfersWithType(TransferType.UPLOAD);
            for (TransferObserver fc : faces) {
                String[] toks = fc.getKey().split("/");
                // Keys look like uid/album/file. For example, "uid/album_3/p1.jpg" adds 1 to
                // album_3 and to pending, while a _thumb file adds only its bytes.
                String album = toks[1];
                String fname = toks[2].toLowerCase();
                if (fname.endsWith(".jpg") && !fname.contains("thumb")) {
                    int cnt = albums.isNull(album) ? 0 : albums.getInt(album);
                    albums.put(album, cnt + 1);
                    ++pending;
                }
                // Remaining bytes count every upload, thumbnails included, even though only full
                // photos are counted as pending.
                totalBytesRemain += fc.getBytesTotal() - fc.getBytesTransferred();
            }
            if (totalBytesRemain > 0) {
                progress.put("BytesLeft", totalBytesRemain);
            }
            if (pending > 0) {
                progress.put("PendingUploads", pending);
            }
            if (albums.length() > 0) {
                progress.put("Albums", albums);
            }
            if (mSyncInProgress) {
                progress.put("SyncInProgress", true);
            }
            synchronized (mAlbumsInSync) {
                if (mAlbumsInSync.size() > 0) {
                    progress.put("AlbumsInSync", new JSONArray(mAlbumsInSync));
                }
            }
        } catch (Exception e) {
        }
        return progress;
    }

    /**
     * True when any network the system knows about is connected Wi-Fi; other network types, such
     * as cellular, do not count.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager)
                Application.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();

        if (networks == null) {
            return false;
        }

        for (Network n : networks) {
            NetworkInfo info = connManager.getNetworkInfo(n);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prunes the priority list. It drops files that no longer exist or whose indicator is at least
     * as new as the file. When this pass empties the list it broadcasts PRIORITY_UPLOAD_DONE,
     * which generateShare waits for. Files without an indicator stay queued.
     */
    private void checkPriorityUploads() {
        synchronized (mPriorityUpload) {
            if (mPriorityUpload.size() == 0) {
                return;
            }

            final ArrayList<File> files = new ArrayList<>(mPriorityUpload);
            for (File f : files) {
                File uploadedFile = new File(f.getParent() + "/.uploaded" + "/" + f.getName());
                if (!f.exists()) {
                    mPriorityUpload.remove(f);
                    continue;
                }
                if (uploadedFile.exists()) {
                    if (uploadedFile.lastModified() >= f.lastModified()) {
                        mPriorityUpload.remove(f);
                    }
                    continue;
                }
            }

            // The early return above means the DONE broadcast goes out once, on the pass that
            // empties the list. An empty list at the start sends nothing.
            if (mPriorityUpload.size() == 0) {
                broadcast(BROADCAST_INTENT_PRIORITY_UPLOAD_DONE, "");
            }
        }
    }

    /**
     * One pass of the uploader thread, in this order: publish status changes, wait out downloads,
     * renew credentials if needed, otherwise sync if requested, then queue tombstones and changed
     * albums.
     */
    private void upload() {
        // Broadcasts only on change. A status going from {"PendingUploads":3,...} to "{}" sends
        // UPLOAD_DONE once; any other change sends UPLOAD_PROGRESS with the new JSON.
        final String st = getUploadStatus().toString();
        if (!st.equalsIgnoreCase(mLastUploadStatus)) {
            if (st.equalsIgnoreCase("{}")) {
                broadcast(BROADCAST_INTENT_UPLOAD_DONE, "");
            } else {
                broadcast(BROADCAST_INTENT_UPLOAD_PROGRESS, st);
            }
            mLastUploadStatus = st;
        }

        // Any download record, even a finished one not yet deleted, pauses uploading for this
        // pass.
        List<TransferObserver> downloads = mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD);
        if (downloads.size() > 0) {
            return;
        }

        if (mDoingUpload)
            return;
        mDoingUpload = true;

        // For example, if 4 minutes remain, (240,000 ms) / 60,000 = 4.0 is under 5, so this pass
        // only renews. A missing or unparsed expiry of 0 also renews.
        double minutesBeforeExpire = (mCredentialsExpiration - System.currentTimeMillis()) / 60000.0;

        if (mS3Path == null || minutesBeforeExpire < 5 || mNeedRenewCredenetials) {
            renewCredentials();
            mDoingUpload = false;
        } else {
            if (mNeedSync) {
                List<TransferObserver> res = mTransferUtility.getTransfersWithType(TransferType.UPLOAD);
                if (res.size() > 0) {
                    // can't sync if upload didn't finish
                    Log.d("uploader", "sync postponed, upload in progress");
                    mDoingUpload = false;
                    return;
                }
                sync();
            }
            boolean wifiConnected = isWifiConnected();
            // Clears the cache only when Wi-Fi has just connected; losing Wi-Fi leaves the cache
            // as it is.
            if (wifiConnected && !mWifiMode || !mWifiMode && wifiConnected) {
                // force attempt upload again
                synchronized (mFilesLastModTime) {
                    mFilesLastModTime.clear();
                }
            }
            mWifiMode = wifiConnected;

            // Each deleted-album entry is uploaded directly into the user folder, where sync() on
            // other devices looks for keys ending in ".deleted".
            final File pl[] = mLibrary.listDeletedAlbums();
            if (pl != null) {
                for (File fname : pl) {
                    // delete album
                    uploadFileToS3(mS3Path + "/" + fname.getName(), fname, null);
                    Log.d("uploader", "sync deleted album");
                }
            }

            final File pl2[] = mLibrary.listAlbumFiles();

            if (pl2 != null) {
                for (final File fname : pl2) {
                    // Whole albums are tracked under their directory name, alongside the per-file
                    // S3 keys in the same map.
                    Long updTime = mFilesLastModTime.get(fname.getName());
                    if (updTime == null) {
                        updTime = 0L;
                        synchronized (mFilesLastModTime) {
                            mFilesLastModTime.put(fname.getName(), updTime);
                        }
                    }
                    // albums modified in the last few seconds are always checked again
                    if (fname.lastModified() >= System.currentTimeMillis() - 3000) {
                        updTime = 0L;
                    }

                    // album changed since last update?
                    if (updTime < fname.lastModified()) {
                        Log.d("uploader", "start upload album " + fname.getName());
                        synchronized (mFilesLastModTime) {
                            mFilesLastModTime.put(fname.getName(), fname.lastModified());
                        }
                        // A refused album keeps a cached time of 0, so it is scanned again on the
                        // next pass once the queue has drained.
                        if (!uploadAlbum(fname)) {
                            // resuming not possible
                            mFilesLastModTime.put(fname.getName(), (long) 0);
                        }
                        Log.d("uploader", "end upload album");
                    }
                }
            }
            mDoingUpload = false;
        }
    }

    /**
     * Called on activity resume. If more than 120 iOSTime units have passed since the last re-arm,
     * it recomputes whether a sync is needed and clears the file cache so every file is checked
     * again. A true argument also asks the uploader thread to renew credentials.
     */
    public void onActivityResume(boolean renewCredentials) {
        final double sync_gap = 120;

        if (iOSTime.getTimestamp() - mTimeSinceLastSync > sync_gap) {
            mTimeSinceLastSync = iOSTime.getTimestamp();
            mNeedSync = isLoggedIn() && !Application.get().isMiniApp();
            if (Application.get().isReadOnly()) {
                mNeedSync = Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken");
            }
            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }
        }
        if (renewCredentials) {
            mNeedRenewCredenetials = true;
        }
    }

    /**
     * When a token is held, it sends device details and then SyncUserStats on a new thread, so
     * pausing never waits on the network.
     */
    public void onActivityPause() {
        if (mUserToken != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateUserDetails(null);
                    try {
                        Grease.executeCommand("api/v2/user", "SyncUserStats");
                    } catch (Exception e) {
                        Log.d("uploader", "Grease exception:" + e.toString());
                    }
                    Log.d("uploader", "done sync user");
                }
            }).start();
        }
    }

    /**
     * Set only by activateCloudOnly; logout clears it along with the rest of the "Cloud"
     * preferences.
     */
    public static boolean getCloudOnly() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getBoolean("CloudOnly", false);
    }

    public String getAppName() {
        return Application.getInternalAppName();
    }

    public String getUserId() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserId", null);
    }

    public static String getUserMail() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserMail", "");
    }

    public String getUserPhone() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserPhone", "");
    }

    public String getInstallAttribution() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.APPSFLYER_CAMPAIGN, null);
    }

    public void setInstallAttribution(String campaign) {
        setInstallAttribution(campaign, Prefs.APPSFLYER_CAMPAIGN);
    }

    /**
     * Logs the event on every call, but stores, and then sends, only the first value for each
     * preference key. After reporting, it waits 4 s and refreshes A/B variables.
     */
    public void setInstallAttribution(String campaign, String prefName) {
        if (campaign == null) {
            return;
        }
        EventLogger.logEvent("INSTALL_ATTRIBUTION", "Value", campaign);
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        if (!prefs.hasKey(prefName)) {
            prefs.put(prefName, campaign);
            prefs.flush();
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUserDetails(null);
                        Thread.sleep(4000);
                        refreshABTests();
                    } catch (Exception e) {
                    }
                }
            });
            thr.start();
        }
    }

    public void setUserPhoto(String url) {
        Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserFBPhoto", url);
    }

    public static String getUserPhoto() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserFBPhoto", "");
    }

    /**
     * The SKU is matched as an upper-cased substring, so "coupon_one_time" and "ONETIME_BACKUP"
     * both count. Coupon SKUs from redeemCoupon start with "COUPON_" and the coupon code.
     */
    public static boolean isOnetimePlan() {
        if (!isLoggedIn()) {
            return false;
        }
        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }
        sku = sku.toUpperCase();
        if (sku.contains("ONETIME") || sku.contains("ONE_TIME")) {
            return true;
        }
        return false;
    }

    public static boolean isMonthlyPlan() {
        if (!isLoggedIn()) {
            return false;
        }
        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }
        sku = sku.toUpperCase();
        if (sku.contains("MONTHLY")) {
            return true;
        }
        return false;
    }

    public static boolean isYearlyPlan() {
        if (!isLoggedIn()) {
            return false;
        }
        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }
        sku = sku.toUpperCase();
        // Requires underscores on both sides. "BACKUP_YEARLY_1" matches, while a SKU ending in
        // "_YEARLY" does not.
        if (sku.contains("_YEARLY_")) {
            return true;
        }
        return false;
    }

    public static String getBackupSKU() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_SKU, null);
    }

    public static String getBackupPlan() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_PLAN, null);
    }

    /**
     * Falls back to the current time when no start date is stored.
     */
    public static Date getBackupPlanStart() {
        double seconds = iOSTime.getTimestampDouble();
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDate(Prefs.BACKUP_STARTDATE, iOSTime.dateFromDouble(seconds));
    }

    public static Date getBackupPlanExpireDate() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDate(Prefs.BACKUP_EXPIRE_DATE_SECS);
    }

    public static String getUserFirstName() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.FIRST_NAME, "");
    }

    public static String getUserLastName() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.LAST_NAME, "");
    }

    public static String getPrefStringByKey(String key) {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(key, "");
    }

    public static long getPrefLongByKey(String key) {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getLong(key);
    }

    public static void setPrefLongByKey(String key, long value) {
        UserPrefs userPrefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        userPrefs.put(key, value);
        userPrefs.flush();
    }

    public boolean isDownloading() {
        List<TransferObserver> list = mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    public static String getUserFBName() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FBName", "");
    }

    /**
     * Uses FBName when stored, otherwise "First Last"; with neither stored the result is a single
     * space.
     */
    public static String getUserDisplayName() {
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        return prefs.getString("FBName", prefs.getString(Prefs.FIRST_NAME, "") + " " + prefs.getString(Prefs.LAST_NAME, ""));
    }

    /**
     * Flattens account state for callers. Plan fields come from the "Cloud" namespace, while
     * coupon, launch and shot-count fields come from the default preferences. The expired and
     * upgraded entries go through the same checks the rest of the app uses.
     */
    public static Map<String, Object> getUserDictionary() {
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        UserPrefs local_prefs = Library.getDefaultUserPrefs();
        CloudUploader.getInstance();

        Map<String, Object> hm = new HashMap<>();
        hm.put(Prefs.FIRST_NAME, prefs.getString(Prefs.FIRST_NAME));
        hm.put(Prefs.LAST_NAME, prefs.getString(Prefs.LAST_NAME));
        hm.put(Prefs.BACKUP_PLAN, prefs.getString(Prefs.BACKUP_PLAN));
        hm.put(Prefs.BACKUP_SKU, prefs.getString(Prefs.BACKUP_SKU));
        hm.put(Prefs.BACKUP_EXPIRED, CloudUploader.isExpired());
        hm.put(Prefs.BACKUP_PAYED, prefs.getInt(Prefs.BACKUP_PAYED, 0) == 1);
        hm.put(Prefs.BACKUP_CANCELLED, prefs.getInt(Prefs.BACKUP_CANCELLED, 0) == 1);
        hm.put(Prefs.BACKUP_IS_TRIAL, prefs.getInt(Prefs.BACKUP_IS_TRIAL, 0) == 1);
        hm.put(Prefs.BACKUP_EXPIRE_DATE_SECS, prefs.getDateString(Prefs.BACKUP_EXPIRE_DATE_SECS));
        hm.put(Prefs.BACKUP_STARTDATE, prefs.getDateString(Prefs.BACKUP_STARTDATE));
        hm.put(Prefs.USER_UPGRADED, CloudUploader.isUpgraded());
        hm.put(Prefs.APPSFLYER_CAMPAIGN, prefs.getString(Prefs.APPSFLYER_CAMPAIGN));
        hm.put(Prefs.CAMPAIGN_ATTRIBUTION, prefs.getString(Prefs.CAMPAIGN_ATTRIBUTION));
        hm.put(Prefs.LOCAL_COUPON_CODE, local_prefs.getString(Prefs.LOCAL_COUPON_CODE));
        hm.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, local_prefs.getDateString(Prefs.LOCAL_FIRST_LAUNCH_DATE));
        hm.put(Prefs.LOCAL_LAST_LAUNCH_DATE, local_prefs.getDateString(Prefs.LOCAL_LAST_LAUNCH_DATE));
        hm.put(Prefs.LOCAL_SHOTS_COUNT, local_prefs.getInt(Prefs.LOCAL_SHOTS_COUNT));

        return hm;
    }

    /**
     * Switches the device to a fresh server account. It cancels transfers, waits for them to stop,
     * wipes both preference stores (keeping a new first-launch date) and deletes local album_ and
     * shared| directories. A renewal with no Token then creates a new user. mDoingUpload stays set
     * throughout, so the upload loop cannot run against half-reset state.
     */
    public void logout() {
        try {
            mTransferUtility.cancelAllWithType(TransferType.ANY);

            long count;

            while (true) {
                // Loops until no transfer is WAITING or IN_PROGRESS, waiting for any running
                // upload pass to finish between checks.
                count = mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size();
                count += mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size();
                if (count == 0) {
                    break;
                }
                while (mDoingUpload) {
                    Thread.sleep(100);
                }
            }
            mDoingUpload = true;
            mUserToken = null;
            mS3Path = null;
            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.clear();
            prefs.flush();

            prefs = Library.getDefaultUserPrefs();
            prefs.clear();
            prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, iOSTime.getTimestamp());
            prefs.flush();

            File pl[] = mLibrary.getPath().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("album_") ||
                            pathname.getName().startsWith("shared|");
                }
            });
            for (File f : pl) {
                FileUtils.deleteFile(f, false);
            }
            // Token was cleared above, so this call takes the create-user branch and stores the
            // new account's token and id.
            renewCredentials();
            mDoingUpload = false;
            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    public static enum ChangePhoneResult {
        OK,
        PHONE_EXISTS,
    }

    /**
     * Asks the server to change the phone number and stores it locally on success. If the server
     * rejects it with code 112 or 104 and lists PhoneNumber among the existing account's login
     * methods, this returns PHONE_EXISTS. Every other error is rethrown.
     */
    public ChangePhoneResult tryChangeUserPhone(String tel) throws Exception {
        JSONObject res;

        try {
            JSONObject info = new JSONObject();
            info.put("PhoneNumber", tel);

            Log.d("uploader", "try to change phone to:" + tel);

            res = Grease.executeCommand("api/v2/user", "UpdateUser", "User", info);

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put("UserPhone", tel);
            return ChangePhoneResult.OK;
        } catch (Grease.GreaseException e) {
            if (e.getCode() == 112 || e.getCode() == 104) {
                Log.d("uploader", "error code " + e.getCode());
                if (!e.getResJSON().getJSONObject("Details").isNull("LoginMethods") &&
                        e.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods").toString().contains("PhoneNumber")) {
                    return ChangePhoneResult.PHONE_EXISTS;
                }
            }
            throw e;
        }
    }

    /**
     * Existence is signalled by the server's answer: a normal reply means the address is taken,
     * error code 103 means it is free, and other errors propagate.
     */
    public boolean checkEmailExists(String mail) throws Exception {
        try {
            JSONObject res = Grease.executeCommand("api/v2/user", "CheckEmailExists", "UserMail", mail);
            return true;
        } catch (Grease.GreaseException e) {
            if (e.getCode() == 103) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Stores an absolute expiry rather than a duration. Calling this with 604800 at time T writes
     * T+604800, which isUpgraded compares against the clock.
     */
    public static void unlockOnceForSeconds(double seconds) {
        double timestamp = iOSTime.getTimestampDouble() + seconds;
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        prefs.put("UnlockOnceExpireDate", timestamp);
        prefs.flush();
    }

    /**
     * Days become seconds, so 7 gives 604800. The GLOBAL_SYNC_END broadcast lets screens re-read
     * the unlock state.
     */
    private void updateUserUnlockOnce(int days) {
        unlockOnceForSeconds(days * 86400.0);
        broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
    }

    /**
     * Redeems a coupon and applies its effects by type, then stores the code and fetches a
     * matching logo in the background. It returns the coupon type, or "" when the response has no
     * Coupon object.
     */
    public String redeemCoupon(final String code) throws Exception {
        JSONObject res;
        String couponType = "";

        // Active subscribers never redeem. The code is still checked with CheckCoupon, and that
        // call's own errors propagate. Otherwise the method always throws ALREADY_SUBSCRIBED with
        // code 200.
        if (isLoggedIn() && !isExpired()) {
            res = Grease.executeCommand("api/coupons", "CheckCoupon", "Code", code);
            throw new Grease.GreaseException("Already subscribed", 200,
                    new JSONObject("{ \"Details\" : { \"Reason\" : \"ALREADY_SUBSCRIBED\" } }"));
        }
        res = Grease.executeCommand("api/coupons", "RedeemCoupon", "Code", code);
        // Each type test is independent, so a type string matching several checks, such as one
        // containing FREE_SUBSCRIPTION, applies every matching branch.
        if (res.has("Coupon")) {
            JSONObject coupon = res.getJSONObject("Coupon");
            couponType = coupon.getString("Type");

            if (coupon.has("ShowBenefits") && coupon.getInt("ShowBenefits") == 0) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("NoShowBenefits", 1);
                prefs.flush();
            }

            if (couponType.equalsIgnoreCase("DISCOUNT")) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("SpecialPlan", 1);
                prefs.flush();
            }

            if (couponType.equalsIgnoreCase("UNLOCK_FOREVER")) {
                UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
                prefs.put(Prefs.USER_UPGRADED, 1L);
                prefs.flush();
                if (!Application.get().isMiniApp()) {
                    SharedPreferences sp = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putLong(Prefs.USER_UPGRADED, 1);
                    ed.apply();
                }
                broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
            }

            if (couponType.equalsIgnoreCase("UNLOCK_ONCE")) {
                updateUserUnlockOnce(7); // 7 days
            }

            if (couponType.equalsIgnoreCase("FREE_TRIAL_YEAR")) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("FreeTrialYear", 1);
                prefs.flush();
            }

            // "FREE_SUBSCRIPTION_2_YEAR" gives "2", so the expiry is now + 2 × 31,536,000 s. A
            // type that does not parse, or gives 0 or less, falls back to one year.
            if (couponType.contains("FREE_SUBSCRIPTION")) {
                // FREE_SUBSCRIPTION_x_YEAR
                int years = 1;

                updateUserPlan("{ \"productId\" : \"" + "COUPON_" + code.toUpperCase() + "\" }");
                String s = couponType;
                s = s.replace("FREE_SUBSCRIPTION_", "");
                s = s.replace("_YEAR", "");

                try {
                    years = Integer.parseInt(s);
                } catch (Exception x) {
                    years = 1;
                }
                if (years <= 0) {
                    years = 1;
                }
                double timestamp = iOSTime.getTimestampDouble() + years * 86400.0 * 365;
                JSONObject info = new JSONObject();
                info.put(Prefs.BACKUP_EXPIRE_DATE_SECS, timestamp);
                updateUserDetailsAsync(info);
            }

            UserPrefs prefs = Library.getDefaultUserPrefs();
            prefs.put(Prefs.LOCAL_COUPON_CODE, code.toUpperCase());
            prefs.flush();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The logo file name is built from the coupon code. If its canonical path
                        // would leave the library directory, for example with a code containing
                        // "../", nothing is downloaded.
                        File base = mLibrary.getPath();
                        File path = new File(base, String.format("%s.png", code.toLowerCase()));
                        String basePath = base.getCanonicalPath();
                        if (!basePath.endsWith(File.separator)) {
                            basePath = basePath + File.separator;
                        }
                        if (!path.getCanonicalPath().startsWith(basePath)) {
                            return;
                        }
                        URL url = new URL(String.format("%slogos/%s.png", System.getProperty("dordanor.assets.url", "https://assets.example/"), code.toLowerCase())); // logo host setting
                        URLConnection connection = url.openConnection();
                        InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(path);
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.close();
                        input.close();
                        broadcast(BROADCAST_INTENT_NEW_LOGO, "");
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
        return couponType;
    }

    /**
     * Returns the phone number as formatted by the server. Error code 103 gives null instead of an
     * exception; other errors are rethrown.
     */
    public String requestOTP(String phone, String country) throws Exception {
        try {
            JSONObject res = Grease.executeCommand("api/user", "RequestOtp", "PhoneNumber", phone, "CountryCode", country, "Text", StringsLocalizer.Localize("Your account verification code is: %d"));
            return res == null ? null : res.getString("PhoneNumber");
        } catch (Grease.GreaseException e) {
            if (e.getCode() == 103) {
                return null;
            }
            throw e;
        }
    }

    public boolean sendPortalLink() {
        try {
            JSONObject res = Grease.executeCommand("api/portal-link", "SendPortalLink");
            return res != null;
        } catch (Exception e) {
            Log.e("uploader", e.getLocalizedMessage());
        }
        return false;
    }

    public static enum ChangeMailResult {
        OK,
        MAIL_EXISTS_WITH_PASSWORD,
        MAIL_EXISTS_NO_PASSWORD,
        MAIL_ASSOCIATED_WITH_FB
    }

    /**
     * The address is lowercased before sending and storing. On error code 104, the existing
     * account's login methods pick the result. Password is checked before FBBusinessToken, and a
     * missing or unmatched list gives MAIL_EXISTS_NO_PASSWORD.
     */
    public ChangeMailResult tryChangeUserMail(String email) throws Exception {
        JSONObject res;
        email = email.toLowerCase();

        try {
            JSONObject info = new JSONObject();
            info.put("UserMail", email);

            Log.d("uploader", "try to change mail to:" + email);

            res = Grease.executeCommand("api/v2/user", "UpdateUser", "User", info);

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put("UserMail", email);
            return ChangeMailResult.OK;
        } catch (Grease.GreaseException e) {
            if (e.getCode() == 104) {
                Log.d("uploader", "error code 104");
                if (!e.getResJSON().getJSONObject("Details").isNull("LoginMethods")) {
                    String methods = e.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods").toString();

                    if (methods.contains("Password")) {
                        return ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD;
                    }
                    if (methods.contains("FBBusinessToken")) {
                        return ChangeMailResult.MAIL_ASSOCIATED_WITH_FB;
                    }
                }
                return ChangeMailResult.MAIL_EXISTS_NO_PASSWORD;
            }
            throw e;
        }
    }

    public void resetPassword(String email) throws Exception {
        JSONObject res;

        res = Grease.executeCommand("api/v2/user", "RequestPasswordReset", "UserMail", email);
    }

    /**
     * Blocking: runs a full sync unless one is already in progress, then polls every 100 ms until
     * no download is WAITING or IN_PROGRESS. Exceptions are swallowed.
     */
    public void performFamilyShareSync() {
        try {
            if (!mSyncInProgress) {
                sync();
            }

            long count;
            while (true) {
                count = mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size();
                count += mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size();
                if (count == 0) {
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Exchanges the family-share PIN for a token and credentials. It stores the token, the owner's
     * user id and the owner's user JSON, then points mS3Path at the owner's folder through
     * afterGotNewCredentials. Codes 102 and 107 map to expired, 108 to a bad password, and the
     * rest are rethrown.
     */
    public LoginResult tryFamilyShareLogin(String password, JSONObject info) throws Exception {
        JSONObject res;

        try {
            res = Grease.executeCommand("api/fs/v2/user", "CreateFamilyShareAccessToken", "FamilySharePin", password);
        } catch (Grease.GreaseException e) {
            JSONObject json = e.mResJSON;

            if (json.getInt("Code") == 102) {
                return LoginResult.LOGIN_ERROR_EXPIRED;
            }
            if (json.getInt("Code") == 107) {
                return LoginResult.LOGIN_ERROR_EXPIRED;
            }
            if (e.getCode() == 108) {
                return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
            }
            throw e;
        }

        String token = res.getJSONObject("AccessToken").getString("Token");
        String userId = res.getJSONObject("User").getString("UserId");
        Log.d("uploader", "got token userId:" + userId);
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        prefs.put("FamilyShareToken", token);
        prefs.put("FamilyShareUserId", userId);
        if (!res.isNull("User")) {
            prefs.put(Prefs.FAMILY_SHARE_BASE_USER, res.getJSONObject("User"));
        }

        JSONObject credentials = res.getJSONObject("Credentials");
        afterGotNewCredentials(credentials);

        return LoginResult.LOGIN_OK;
    }

    public static enum LoginResult {
        LOGIN_OK,
        LOGIN_ERROR_BAD_PASSWORD,
        LOGIN_ERROR_SIGNED_WITH_FB,
        LOGIN_ERROR_UNKNOWN_FB_ID,
        LOGIN_ERROR_UNKNOWN_GOOGLE_ID,
        LOGIN_ERROR_FB_MAIL_IN_USE,
        LOGIN_ERROR_NO_CLOUD,
        LOGIN_ERROR_BAD_OTP,
        LOGIN_ERROR_BLOCKED,
        LOGIN_ERROR_EXPIRED
    }

    /**
     * Logs into an existing account with whichever credentials are non-null: mail and password,
     * phone and OTP, or a business or Google token. On success it takes over the device: it waits
     * for and cancels transfers, forgets every upload indicator, stores the new token and user,
     * records any purchase, and runs a blocking sync.
     */
    public LoginResult tryLogin(String userMail, String password, String fbToken, String googleToken, String phone, String otp, String purchaseData, JSONObject userInfo) throws Exception {
        JSONObject res;

        try {
            JSONObject info = new JSONObject();

            if (userMail != null && password != null) {
                info.put("UserMail", userMail);
                info.put("Password", password);
                Log.d("uploader", "try to login to:" + userMail);
            }
            if (phone != null && otp != null) {
                info.put("PhoneNumber", phone);
                info.put("OTP", otp);
                Log.d("uploader", "try to login to:" + userMail);
            }
            if (fbToken != null) {
                info.put("FBBusinessToken", fbToken);
                Log.d("uploader", "try to login to FB");
            }
            if (googleToken != null) {
                info.put("GoogleIDToken", googleToken);
                Log.d("uploader", "try to login to Google");
            }


            try {
                res = Grease.executeCommand("api/v2/user", "CreateAccessToken", "Credentials", info);
            } catch (Grease.GreaseException e) {
                JSONObject json = e.mResJSON;

                // Code 102 is read from the response JSON. USER_BLOCKED takes priority, then
                // password or OTP attempts map to their own results; anything else falls to the
                // outer handler.
                if (json.getInt("Code") == 102) {
                    String status = json.getJSONObject("Details").getString("Status");
                    if (status.equals("USER_BLOCKED")) {
                        return LoginResult.LOGIN_ERROR_BLOCKED;
                    }
                    if (info.has("Password")) {
                        return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
                    } else if (info.has("OTP")) {
                        return LoginResult.LOGIN_ERROR_BAD_OTP;
                    }
                }
                throw e;
            }
            // Without a purchase to record, only accounts with an active PREMIUM_TIER plan may log
            // in. The user JSON is still copied into userInfo first, so the caller can show why
            // the login was refused.
            if (purchaseData == null && res != null && !res.isNull("User")) {
                JSONObject user = res.getJSONObject("User");
                if (userInfo != null) {
                    try {
                        userInfo.put("User", user);
                    } catch (Exception e) {
                    }
                }
                if (user.isNull("BackupPlan")) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
                if (!user.getString("BackupPlan").equalsIgnoreCase("PREMIUM_TIER")) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
                if (user.optInt(Prefs.BACKUP_EXPIRED, 0) == 1) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
            }

            // Waits for any running upload pass, then holds the flag itself until the new
            // account's sync is finished.
            while (mDoingUpload) {
                Thread.sleep(100);
            }
            mDoingUpload = true;

            mTransferUtility.cancelAllWithType(TransferType.ANY);

            long count;

            while (true) {
                count = mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size();
                count += mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size();
                if (count == 0) {
                    break;
                }
                Thread.sleep(100);
            }

            mUserToken = null;
            mS3Path = null;

            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }

            // remove all uploaded files (must reupload to new account)
            File folders[] = mLibrary.listAlbums(false);
            if (folders != null) {
                for (File folder : folders) {
                    FileUtils.deleteFile(new File(mLibrary.getPath() + "/" + folder.getName() + "/.uploaded"), false);
                }
            }

            String token = res.getJSONObject("AccessToken").getString("Token");
            String userId = res.getJSONObject("User").getString("UserId");
            mUserToken = token;

            Log.d("uploader", "got token userId:" + userId);

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put("Token", mUserToken);
            prefs.put("UserId", userId);
            if (!res.isNull("User")) {
                JSONObject userJson = res.getJSONObject("User");
                if (!userJson.isNull("FirstLaunchDate")) {
                    prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, userJson.getLong("FirstLaunchDate"));
                }
                if (!userJson.isNull("LaunchCount")) {
                    prefs.put("LaunchCount", userJson.getInt("LaunchCount"));
                }
                if (!userJson.isNull("UserMail")) {
                    prefs.put("UserMail", userJson.getString("UserMail"));
                }
            }

            // Credentials and mS3Path switch to the new user only here, after the old transfers
            // and cache have been cleared.
            JSONObject credentials = res.getJSONObject("Credentials");
            afterGotNewCredentials(credentials);

            if (!res.isNull("User")) {
                writeUserDetailsToPrefs(res.getJSONObject("User"));
            }

            // A purchase made before logging in is attached to the new account through the usual
            // plan update.
            if (purchaseData != null) {
                res.getJSONObject("User");
                updateUserPlan(purchaseData);
            }

            // The sync runs on the caller's thread, and the loop after it waits for its downloads,
            // so LOGIN_OK means the library is already pulled.
            sync();

            while (true) {
                count = mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size();
                count += mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size();

                if (count == 0) {
                    break;
                }
                Thread.sleep(100);
            }
            mDoingUpload = false;

            return LoginResult.LOGIN_OK;
        } catch (Grease.GreaseException e) {
            if (e.getCode() == 108) {
                Log.d("uploader", "error code 1 (bad password)");
                return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
            }
            if (e.getCode() == 102) {
                Log.d("uploader", "error code 102 (bad OTP)");
                return LoginResult.LOGIN_ERROR_BAD_OTP;
            }
            if (e.getCode() == 103) {
                Log.d("uploader", "error code 103 (unknown business token)");
                if (fbToken != null) {
                    return LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID;
                }
                return LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID;
            }
            if (e.getCode() == 104) {
                Log.d("uploader", "error code 104 (mail already used)");
                return LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE;
            }
            throw e;
        }
    }

    public String formatPhoneNumber(String phone, String countryCode) throws Exception {
        JSONObject res = Grease.executeCommand("api/user", "FormatPhoneNumber", "PhoneNumber", phone, "CountryCode", countryCode);
        return res.getString("PhoneNumber");
    }

    /**
     * Sends the album-relative keys ("album/file") of the given photos, along with the mail text
     * and subject, in a ZipKeys command that carries the user token explicitly. It returns the
     * server's response, or null on any failure.
     */
    public JSONObject generateDownloadZipURL(String albumId, List<AnnotatedQuad> quads, String userMail, String html, String subject) {
        JSONArray photoKeys = new JSONArray();
        JSONObject res;

        try {
            String file;
            File f;
            for (AnnotatedQuad quad : quads) {
                f = new File(quad.getExtractedFile());
                file = f.getParentFile().getName() + "/" + f.getName();
                photoKeys.put(file);
            }

            res = Grease.executeCommand("zip", "ZipKeys",
                    "Token", mUserToken,
                    "Keys", photoKeys,
                    "AlbumId", albumId,
                    "UserMail", userMail,
                    "HTML", html,
                    "Subject", subject);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the server answers with Status "OK", compared case-insensitively; any
     * exception gives false.
     */
    public boolean generateSlideshow(JSONArray keys) {
        JSONObject res = null;

        try {
            res = Grease.executeCommand("api/slideshows", "CreateSlideshow", "Photos", keys);
            return res.optString("Status", "").equalsIgnoreCase("OK");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Creates a share link for photos that must exist in S3 first. It registers for
     * PRIORITY_UPLOAD_DONE, queues the photos as priority uploads, and blocks the calling thread
     * until the broadcast arrives. It then sends the photos' metadata with the album title and
     * year. Read-only apps authenticate with the family-share token.
     */
    public JSONObject generateShare(Album album, AnnotatedQuad quads[], boolean returnHtml) {
        ArrayList<File> files = new ArrayList<>();
        JSONArray photos = new JSONArray();

        for (AnnotatedQuad quad : quads) {
            File f = new File(quad.getExtractedFile());
            files.add(f);
            JSONObject photo_info = null;
            try {
                // Each photo's stored metadata is converted to JSON, or replaced by an empty
                // object if conversion fails, and then tagged with its album-relative Key.
                photo_info = (JSONObject) Library.NSObjectToJSON(quad.getMetadata());
            } catch (Exception e) {
                photo_info = new JSONObject();
            }
            try {
                photo_info.put("Key", f.getParentFile().getName() + "/" + f.getName());
            } catch (Exception e) {
            }
            photos.put(photo_info);
        }

        final Semaphore semaphore = new Semaphore(0);
        BroadcastReceiver brRec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                semaphore.release();
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(Application.get());
        IntentFilter f = new IntentFilter();
        f.addAction(BROADCAST_INTENT_PRIORITY_UPLOAD_DONE);
        bm.registerReceiver(brRec, f);
        addPriorityUploads(files, true);
        // Runs one pruning pass right away; if every file is already uploaded, the DONE broadcast
        // goes out immediately and the wait below ends.
        checkPriorityUploads();
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        JSONObject req = new JSONObject();
        JSONObject metadata;
        String title;
        int year = 0;

        try {
            req.put("Command", "CreateShareURLWithMetadata");
            req.put("Photos", photos);

            metadata = new JSONObject();
            // Without an Album object, the title and year come from the metadata file in the first
            // photo's directory.
            if (album == null) {
                NSDictionary d = Album.loadMetadata(new File(quads[0].getExtractedFile()).getParent());
                title = Album.getTitle(d);
                if (d.containsKey("Year")) {
                    year = ((NSNumber) d.get("Year")).intValue();
                }
            } else {
                title = album.getTitle();
                year = album.fromYear();
            }
            if (title != null) {
                metadata.put("TITLE", title);
            }
            if (year > 0) {
                metadata.put("YEAR", year);
            }
            req.put("Metadata", metadata);
            req.put("ReturnHTML", returnHtml);

            if (Application.get().isReadOnly()) {
                String token = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FamilyShareToken", "");

                JSONObject shareReq = new JSONObject();
                shareReq.put("Photos", photos);
                shareReq.put("Metadata", metadata);
                shareReq.put("Command", "CreateShare");
                return Grease.executeCommandWithToken("api/share", shareReq, token);
            } else {
                return Grease.executeCommand("api/share", "CreateShare",
                        "Photos", photos,
                        "Metadata", metadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The uploader thread starts the sync on its next pass, after queued uploads finish.
     */
    public void requestSync() {
        mNeedSync = true;
    }

    /**
     * Replaces the local A/B variables with the server's values and logs the events the server
     * returns. Until 8 units have passed since the first launch, it instead retries on a new
     * thread every second.
     */
    public void refreshABTests() {
        try {
            double timestamp = iOSTime.getTimestampDouble();
            double firstLaunch = Library.getDefaultUserPrefs().getDouble(Prefs.LOCAL_FIRST_LAUNCH_DATE, timestamp);
            if (timestamp - firstLaunch >= 8.0) {
                Log.d("uploader", "performed GetRemoteVariables");
                JSONObject res = Grease.executeCommand("api/remotevar", "GetRemoteVariables");
                JSONObject values = res.getJSONObject("Values");

                Iterator<String> keys = values.keys();

                UserPrefs prefs = Library.getABTestsPrefs();
                // The A/B preferences are cleared before being refilled, so variables dropped by
                // the server disappear locally.
                prefs.clear();
                while (keys.hasNext()) {
                    String key = keys.next();
                    prefs.put(key, values.get(key));
                }
                prefs.flush();

                JSONArray events = res.getJSONArray("Events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    String v = event.optString("Value");
                    String s = event.getString("Event");

                    // Each returned event is logged with its Value attached as "Var".
                    if (v != null) {
                        EventLogger.logEvent(s, "Var", v);
                    } else {
                        EventLogger.logEvent(s);
                    }
                }
            } else {
                Thread thr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            Log.d("uploader", "postponed GetRemoteVariables");
                            refreshABTests();
                        } catch (Exception e) {
                        }
                    }
                });
                thr.start();
            }
        } catch (Exception e) {
            Log.d("uploader", e.toString());
        }
    }

    private JSONArray mCachedTopCards = null;

    private final HashMap<String, File> mGifCache = new HashMap<>();

    /**
     * Fetches the top-card feed in the background. It skips cards already marked read and
     * downloads icons whose URLs are not cached yet. The card list and caches are swapped in on
     * the main thread, and then the returned promise finishes.
     */
    public Promise refreshTopCards() {
        // URLs already cached are captured on the calling thread, before the background task
        // starts, so icons are not fetched twice.
        Set<String> currentShots = new HashSet<>();
        if (mBitmapsCache != null && !mBitmapsCache.isEmpty()) {
            currentShots.addAll(mBitmapsCache.keySet());
        }
        if (mGifCache != null && !mGifCache.isEmpty()) {
            currentShots.addAll(mGifCache.keySet());
        }
        Promise promise = Promise.dummyPromise();
        Promise.runAsync(() -> {
            JSONObject res = Grease.executeCommand("api/topcard", "PullTopCardFeed");
            JSONArray topCards = res.getJSONArray("TopCards");
            HashMap<String, Bitmap> cache = new HashMap<>();
            HashMap<String, File> gifCache = new HashMap<>();
            JSONArray list = new JSONArray();
            for (int i = 0; i < topCards.length(); i++) {
                JSONObject card = topCards.getJSONObject(i);
                String identifier = card.getString("Identifier");
                if (mReadNotifications.contains(identifier)) {
                    continue;
                }

                list.put(card);

                String imageURL = card.getString("Icon");
                // Only http and https icon URLs are fetched; other values are kept on the card
                // without an image.
                if (!currentShots.contains(imageURL) && (imageURL.startsWith("https://") || imageURL.startsWith("http://"))) {
                    // On Android 9 (P) and later, .gif icons are cached as local files; every
                    // other icon, and GIFs on older versions, are cached as Bitmaps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && imageURL.endsWith(".gif")) {
                        URL url = new URL(imageURL);
                        File localFileName = UIUtils.getFileFromUrl(url);
                        if (localFileName != null) {
                            gifCache.put(imageURL, localFileName);
                        } else {
                            gifCache.remove(imageURL);
                        }
                    } else {
                        Bitmap tempBitmap = UIUtils.getBitmapFromURL(imageURL);
                        if (tempBitmap != null) {
                            cache.put(imageURL, tempBitmap);
                        } else {
                            cache.remove(imageURL);
                        }
                    }
                }
            }

            // The new list replaces the old one, while icon caches only gain entries. All three
            // fields change on the main thread, and callers read them there.
            Promise.inMainThread(() -> {
                mCachedTopCards = list;
                mBitmapsCache.putAll(cache);
                mGifCache.putAll(gifCache);
                promise.finish(null);
            });
        });
        return promise;
    }

    /**
     * Returns the last card in the cached list, or null when the list is missing or empty.
     */
    public JSONObject getNextTopCard() {
        JSONObject card = null;
        if (mCachedTopCards == null || mCachedTopCards.length() == 0) {
            return null;
        }

        try {
            card = mCachedTopCards.getJSONObject(mCachedTopCards.length() - 1);
        } catch (Exception e) {
        }

        return card;
    }

    /**
     * Rebuilds the list without cards whose Identifier matches. A parse error leaves the old list
     * in place.
     */
    public void deleteTopCard(String identifier) {
        if (mCachedTopCards == null) {
            return;
        }

        try {
            JSONArray newList = new JSONArray();
            for (int i = 0; i < mCachedTopCards.length(); i++) {
                JSONObject card = mCachedTopCards.getJSONObject(i);
                if (!card.getString("Identifier").equals(identifier)) {
                    newList.put(card);
                }
            }
            mCachedTopCards = newList;
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the cached list with the server's notifications minus those marked read in this
     * process. It then sends NOTIFICATION_UPDATE on the main thread.
     */
    public void pullNotificationsFromServer(){
        Promise.runAsync(() -> {
            JSONObject res = Grease.executeCommand("api/topcard", "PullNotifs");
            mCachedNotifications = new JSONArray();
            final JSONArray notifs = res.getJSONArray("Notifs");
            final int len = notifs.length();
            for (int i = 0; i < len; ++i) {
                JSONObject o = notifs.getJSONObject(i);
                if (!mReadNotifications.contains(getIdFromNotificationJson(o))) {
                    mCachedNotifications.put(o);
                }
            }
            Promise.inMainThread(() ->
                    LocalBroadcastManager.getInstance(Application.get())
                            .sendBroadcast(new Intent(BROADCAST_INTENT_NOTIFICATION_UPDATE)));
        });
    }

    /**
     * Push notifications are identified by "id" and top cards by "Identifier". Other types,
     * missing fields or null input give null.
     */
    public static String getIdFromNotificationJson(JSONObject notificationJson) {
        if (notificationJson == null) return null;
        try {
            final String notifType = notificationJson.getString("NotifType");
            if ("Push".equalsIgnoreCase(notifType)) {
                return notificationJson.getString("id");
            } else if ("TopCard".equalsIgnoreCase(notifType)) {
                return notificationJson.getString("Identifier");
            }
        } catch (JSONException ex) {
            Log.w("CloudUploader", "Unable to pull ID from notification:  " + notificationJson.toString());
        }
        return null;
    }

    /**
     * Marks every cached notification read locally, and sends only the Push ids to the server.
     */
    public void markAllNotificationsAsRead() {
        try {
            final int len = mCachedNotifications.length();
            //Since push notifs needs a list of IDs to mark as read, and local tracking needs that too, do it here
            final List<String> arr = new LinkedList<>();
            for (int i = len - 1; i >= 0; --i) {
                final JSONObject notification = mCachedNotifications.getJSONObject(i);
                final String id = getIdFromNotificationJson(notification);
                mReadNotifications.add(id);
                if ("Push".equalsIgnoreCase(notification.optString("NotifType"))) {
                    arr.add(id);
                }
            }
            markNotificationAsRead(arr.toArray(new String[0]));
        } catch (JSONException ex) {
            //On failure, notifications handled so far stay marked as read locally only
            Log.w("CloudUploader", "Unable to clear all notifications " + ex.getMessage());
        }
    }

    public void markNotificationAsRead(String...notificationIds) {
        markNotificationAsRead(true, notificationIds);
    }

    /**
     * Null ids are skipped. With callSetReadFlag false, only local tracking changes. Otherwise
     * UpdateNotifs runs on a new thread, and NOTIFICATION_UPDATE is broadcast whether or not that
     * call succeeded.
     */
    public void markNotificationAsRead(boolean callSetReadFlag, String...notificationIds) {
        final JSONArray arr = new JSONArray();
        for (String id : notificationIds) {
            if (id != null) {
                mReadNotifications.add(id);
                arr.put(id);
            }
        }
        if (callSetReadFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Grease.executeCommand("api/v2/user", "UpdateNotifs", "Notifs", arr);
                    } catch (Exception e) {
                        Log.w("CloudUploader", "Unable to mark notification " + String.valueOf(arr) + " as read: " + e.getMessage());
                        e.printStackTrace();
                    }
                    LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_INTENT_NOTIFICATION_UPDATE));
                }
            }).start();
        }
    }

    public boolean isNotificationRead(JSONObject notification) {
        return mReadNotifications.contains(getIdFromNotificationJson(notification));
    }

    /**
     * Only Push entries count, so a list holding only top cards returns false. The scan stops at
     * the first entry that fails to parse.
     */
    public boolean hasNotifications() {
        final int len = mCachedNotifications != null ? mCachedNotifications.length() : 0;
        for (int i = 0; i < len; ++i) {
            try {
                if ("Push".equalsIgnoreCase(mCachedNotifications.getJSONObject(i).getString("NotifType"))) {
                    return true;
                }
            } catch (JSONException ex) {
                Log.w("CloudUploader", "Exception parsing notifications " + ex.getMessage());
                break;
            }
        }
        return false;
    }

    public JSONArray getNotifications() {
        return mCachedNotifications;
    }

    public Bitmap getCachedBitmap(String url) {
        return mBitmapsCache.get(url);
    }

    public File getCachedGif(String url) {
        return mGifCache.get(url);
    }

    @Override
    public void refresh() {
    }

    public JSONArray getCachedTopCards(){
        return mCachedTopCards;
    }

    /**
     * Mutable holder returned by getCredentials. Its fields are overwritten in place by
     * afterGotNewCredentials, so the S3 client sees new keys without being rebuilt.
     */
    private static class Credentials implements AWSSessionCredentials {
        public String mAccessKeyId;
        public String mSecretKey;
        public String mSessionToken;

        @Override
        public String getAWSAccessKeyId() {
            return mAccessKeyId;
        }

        @Override
        public String getAWSSecretKey() {
            return mSecretKey;
        }

        @Override
        public String getSessionToken() {
            return mSessionToken;
        }
    }
}
