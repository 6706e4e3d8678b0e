// Stand-in for the Play Store's billing service component (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"); it hands out the InAppBillingStandIn binder.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service whose binder is the unpaid billing stand-in.
 */
public class InAppBillingStandInService extends Service {
    private final InAppBillingStandIn mBinder = new InAppBillingStandIn();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
