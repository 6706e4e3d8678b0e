/*
 * Answers a broadcast that carries a PendingIntent by sending it back with RESULT_OK and a boolean
 * Upgraded extra. The flag is read from the Cloud preferences, where a stored long of 1 means true
 * and any other value, or no value, means false. Without a pendingIntent extra, nothing is sent.
 */
package com.dordanor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CheckUpgradeReceiver extends BroadcastReceiver {
    public CheckUpgradeReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");

        Log.w("CheckUpgradeReceiver", "CheckUpgradeReceiver running");

        if (pendingIntent != null) {
            Intent data = new Intent();
            Application app = Application.get();
            SharedPreferences settings = app.getSharedPreferences("Cloud", app.MODE_PRIVATE);

            boolean isUpgraded = settings.getLong("Upgraded", 0) == 1;
            Log.w("CheckUpgradeReceiver", "CheckUpgradeReceiver isUpgraded " + isUpgraded);
            data.putExtra("Upgraded", isUpgraded);

            // If the PendingIntent was cancelled, the reply is dropped without notice.
            try {
                pendingIntent.send(context, Activity.RESULT_OK, data);
            } catch (PendingIntent.CanceledException e) {
            }
        }

    }
}
