/*
 * Stand-in for Play services' GCM Network Manager TaskParams (com.google.android.gms.gcm, served
 * by Google's own repository only): what GcmTaskService.onRunTask is given. The app's task service
 * reads nothing of it, so it keeps nothing.
 */
package com.google.android.gms.gcm;

public class TaskParams {

    public TaskParams(String tag) {
    }
}
