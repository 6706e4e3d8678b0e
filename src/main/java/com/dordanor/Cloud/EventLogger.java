package com.dordanor.Cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.BuildConfig;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The app's analytics events.
 * <p>
 * Every event is written to the Android log and kept in memory until {@link #flush()}, which
 * appends the kept events (one JSON object a line) to {@code events.log} in the app's files
 * folder. The names of logged events are remembered across runs, so {@link #loggedEvent(String)}
 * can tell whether the user has ever done something.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    private static final String PREFS_NAME = "EventLogger";
    private static final String PREF_DEVICE_ID = "DeviceId";
    private static final String PREF_LOGGED_EVENTS = "LoggedEvents";
    private static final String LOG_FILE = "events.log";
    /** Size past which the log file is moved aside to events.log.1 before appending. */
    private static final long MAX_LOG_FILE_SIZE = 512 * 1024;
    /** Events kept in memory at most between flushes; the oldest are dropped past this. */
    private static final int MAX_PENDING_EVENTS = 1000;

    private static Context sContext;
    private static String sUser;
    private static String sAccessToken;
    private static String sCurrentScreen;
    private static String sDeviceId;
    private static final Set<String> sLoggedEvents = new HashSet<>();
    private static boolean sLoggedEventsLoaded;
    private static final List<JSONObject> sPendingEvents = new ArrayList<>();
    private static AppEventsLogger sFBLogger;

    private EventLogger() {
    }

    /** Logs an event with optional parameters given as key/value pairs; a lone value is kept as "Value". */
    public static void logEvent(String name, Object... params) {
        record(name, params, false);
    }

    /** Logs a diagnostic event: always to the Android log, kept for flush only in debug builds. */
    public static void debugEvent(String name, Object... params) {
        record(name, params, true);
    }

    /** Writes a diagnostic line to the Android log. */
    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    /** Marks the screen the user now sees; later events carry its name. */
    public static synchronized void startScreen(String screenName) {
        sCurrentScreen = screenName;
        Log.i(TAG, "Screen: " + screenName);
    }

    /** Appends the kept events to the events file and clears them from memory. */
    public static void flush() {
        List<JSONObject> events;
        Context context;
        synchronized (EventLogger.class) {
            if (sPendingEvents.isEmpty()) {
                return;
            }
            context = getContext();
            if (context == null) {
                return;
            }
            events = new ArrayList<>(sPendingEvents);
            sPendingEvents.clear();
        }

        File file = new File(context.getFilesDir(), LOG_FILE);
        synchronized (EventLogger.class) {
            if (file.length() > MAX_LOG_FILE_SIZE) {
                File old = new File(context.getFilesDir(), LOG_FILE + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                for (JSONObject event : events) {
                    writer.write(event.toString());
                    writer.write('\n');
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not write events: " + e);
            }
        }
    }

    /** Sets the context used for storage; called by each activity as it starts. */
    public static synchronized void setContext(Activity activity) {
        if (activity != null) {
            sContext = activity.getApplicationContext();
        }
    }

    /** Sets the id of the signed-in user (null when signed out); later events carry it. */
    public static synchronized void setUser(String userId) {
        sUser = userId;
    }

    /** Sets the signed-in user's access token (null when signed out). */
    public static synchronized void setAccessToken(String accessToken) {
        sAccessToken = accessToken;
    }

    /** A random id made on first use and kept for the life of the install. */
    public static synchronized String getDeviceId() {
        if (sDeviceId != null) {
            return sDeviceId;
        }
        SharedPreferences prefs = getPrefs();
        String id = prefs != null ? prefs.getString(PREF_DEVICE_ID, null) : null;
        if (id == null) {
            id = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            if (prefs != null) {
                prefs.edit().putString(PREF_DEVICE_ID, id).apply();
            }
        }
        sDeviceId = id;
        return id;
    }

    /** True if an event of this name (ignoring case) was ever logged on this install. */
    public static synchronized boolean loggedEvent(String name) {
        return name != null && getLoggedEvents().contains(name.toUpperCase(Locale.ENGLISH));
    }

    /** Details of the app, device and user, as text a user can paste into a support mail. */
    public static synchronized String getAppData() {
        StringBuilder sb = new StringBuilder();
        sb.append("App: ").append(Application.getInternalAppName()).append('\n');
        sb.append("Version: ").append(BuildConfig.VERSION_NAME)
                .append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Locale: ").append(Locale.getDefault()).append('\n');
        sb.append("DeviceId: ").append(getDeviceId()).append('\n');
        sb.append("UserId: ").append(sUser != null ? sUser : "-").append('\n');
        sb.append("Signed in: ").append(sAccessToken != null ? "Yes" : "No");
        return sb.toString();
    }

    /** Facebook's event logger, or null where the Facebook SDK is not initialized. */
    public static synchronized AppEventsLogger getFBLogger() {
        if (sFBLogger != null) {
            return sFBLogger;
        }
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            if (!FacebookSdk.isInitialized()) {
                return null;
            }
            sFBLogger = AppEventsLogger.newLogger(context);
        } catch (Throwable t) {
            Log.w(TAG, "Facebook logger unavailable: " + t);
            sFBLogger = null;
        }
        return sFBLogger;
    }

    private static synchronized void record(String name, Object[] params, boolean debug) {
        JSONObject paramsJson = new JSONObject();
        if (params != null) {
            int i = 0;
            try {
                for (; i + 1 < params.length; i += 2) {
                    paramsJson.put(String.valueOf(params[i]), valueOf(params[i + 1]));
                }
                if (i < params.length) {
                    paramsJson.put("Value", valueOf(params[i]));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Bad event parameters for " + name + ": " + e);
            }
        }

        if (debug) {
            Log.d(TAG, name + " " + paramsJson);
        } else {
            Log.i(TAG, name + " " + paramsJson);
        }

        if (debug && !BuildConfig.DEBUG) {
            return;
        }

        JSONObject event = new JSONObject();
        try {
            event.put("Event", name);
            event.put("Time", System.currentTimeMillis());
            if (paramsJson.length() > 0) {
                event.put("Params", paramsJson);
            }
            if (sCurrentScreen != null) {
                event.put("Screen", sCurrentScreen);
            }
            if (sUser != null) {
                event.put("User", sUser);
            }
            if (debug) {
                event.put("Debug", true);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad event " + name + ": " + e);
        }
        sPendingEvents.add(event);
        if (sPendingEvents.size() > MAX_PENDING_EVENTS) {
            sPendingEvents.remove(0);
        }

        if (!debug && name != null) {
            rememberEvent(name.toUpperCase(Locale.ENGLISH));
        }
    }

    private static Object valueOf(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value.toString();
    }

    private static void rememberEvent(String upperName) {
        Set<String> events = getLoggedEvents();
        if (events.add(upperName)) {
            saveLoggedEvents();
        }
    }

    /** The remembered event names; read from storage once it can be reached. */
    private static Set<String> getLoggedEvents() {
        if (!sLoggedEventsLoaded) {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                sLoggedEventsLoaded = true;
                int before = sLoggedEvents.size();
                Set<String> stored = prefs.getStringSet(PREF_LOGGED_EVENTS, new HashSet<String>());
                sLoggedEvents.addAll(stored);
                // Events logged before storage could be reached are saved now.
                if (before > 0 && sLoggedEvents.size() != stored.size()) {
                    saveLoggedEvents();
                }
            }
        }
        return sLoggedEvents;
    }

    private static void saveLoggedEvents() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putStringSet(PREF_LOGGED_EVENTS, new HashSet<>(sLoggedEvents)).apply();
        }
    }

    private static SharedPreferences getPrefs() {
        Context context = getContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    private static Context getContext() {
        if (sContext == null) {
            try {
                Application app = Application.get();
                if (app != null) {
                    sContext = app.getApplicationContext() != null ? app.getApplicationContext() : app;
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return sContext;
    }
}
