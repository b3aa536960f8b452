/*
 * Stand-in for Play services' GcmTaskService (com.google.android.gms.gcm, served by Google's own
 * repository only): the service whose onRunTask GcmNetworkManager calls when a task is due.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void runTask(Context context, String tag) {
        attachBaseContext(context);
        onRunTask(new TaskParams(tag));
    }
}
