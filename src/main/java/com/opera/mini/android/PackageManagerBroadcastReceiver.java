/*
 * Forwards package install and other package broadcasts to the running application's VM. It pushes
 * the package name, an event code and the recorded software name, then sends command 102, but only
 * when the application is active and not busy.
 */
package com.opera.mini.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.opera.mini.Application;

import unnamed.DownloadManager2;

public class PackageManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String dataString = intent.getDataString();
            // The prefix is 8 characters long, so "package:com.example" becomes "com.example".
            if (dataString != null && dataString.startsWith("package:")) {
                dataString = dataString.substring(8);
            }
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(dataString)) {
                String softwareName = "";
                // Any action other than ACTION_PACKAGE_ADDED, such as a removal, is sent with code
                // 5.
                boolean added = Intent.ACTION_PACKAGE_ADDED.equals(action);
                if (added) {
                    // A stored record is taken only for installs; other actions send an empty
                    // name.
                    softwareName = DownloadManager2.takeRecord(dataString);
                }
                if (Application.instance != null && Application.instance.active) {
                    // While the application is busy the event is dropped, not queued.
                    if (!Application.instance.isBusy()) {
                        try {
                            Application.instance.beginCall();
                            // Arguments are pushed as package name, event code, software name,
                            // before the command that consumes them.
                            Application.breamVm.apush(Application.breamVm.wrapString(dataString));
                            Application.breamVm.ipush(added ? 4 : 5);
                            Application.breamVm.apush(Application.breamVm
                                    .wrapString(TextUtils.isEmpty(softwareName) ? "null" : softwareName));
                            Application.instance.sendCommand(102);
                        } catch (RuntimeException e) {
                        }
                    }
                }
            }
        }
    }
}
