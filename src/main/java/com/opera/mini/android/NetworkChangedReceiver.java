/*
 * Reacts to a network-change broadcast by clearing the running application's network-ready flag,
 * then, once app info is ready, scheduling proxy detection and retrying failed downloads while
 * connected. When the main activity exists and is enabled, it also notifies ConnectivityTracker
 * and resumes failed DownloadTask work. Finally it starts the notification service, unless the
 * stored preference is off.
 */
package com.opera.mini.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.mini.Application;
import com.opera.mini.ConnectivityTracker;
import com.opera.mini.DownloadTask;
import com.opera.mini.android.pushednotification.DisplayNotificationService;

import unnamed.DownloadManager2;
import unnamed.ProxyUtils;

public class NetworkChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The flag is cleared before the readiness check, so it happens even when the rest is
        // skipped.
        if (Application.instance != null && Application.instance.active) {
            Application.instance.setNetworkReady(false);
        }
        if (!AppInfoProvider.isReady(context)) {
            return;
        }
        ProxyUtils.scheduleProxyDetection(context);
        // Failed tasks are retried only while a connection is reported.
        if (AppInfoProvider.isNetworkConnected(context)) {
            //网络变化时 执行所有失败的任务
            DownloadManager2.getInstance().resumeFailedTasks();
        }
        if (MainActivity.instance != null && MainActivity.instance.isEnabled()) {
            ConnectivityTracker.onNetworkChanged();
            if (AppInfoProvider.isNetworkConnected(context)) {
                DownloadTask.resumeAllFailed();
            }
        }
        // A missing preference key counts as enabled, so the service starts by default.
        boolean isSystemNotify = Preferences.loadBoolean(context,
                "systemNotificationEnabled", true);
        if (isSystemNotify) {
            Intent notificationIntent = new Intent(context,
                    DisplayNotificationService.class);
            notificationIntent.putExtra("CNM.EXTRA_NETWORK_CHANGED_RUN", true);
            OupengUtils.startService(context, notificationIntent);
        }
    }
}
