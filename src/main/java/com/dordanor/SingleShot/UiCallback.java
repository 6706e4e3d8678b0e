/*
 * Runs on the UI thread once WaitForReadyTask stops waiting; optionally hides the loading dialog,
 * then runs its callback.
 */
package com.dordanor.SingleShot;

import dialogs.LoadingDialog;

class UiCallback implements Runnable {
    final WaitForReadyTask owner;
    UiCallback(WaitForReadyTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.hideDialog) LoadingDialog.hide(owner.activity.getSupportFragmentManager());
        owner.onDone.run();
    }
}
