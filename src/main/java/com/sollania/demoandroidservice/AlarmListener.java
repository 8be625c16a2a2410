/*
 * Callbacks through which a device reports alarm start and stop, a local notification posted under
 * an id, and a remote notification.
 */
package com.sollania.demoandroidservice;

import android.content.Context;

public interface AlarmListener {
    public void onAlarmStart(Context nativeScriptContext, String babyName, String location, String time);

    public void onAlarmStop(Context nativeScriptContext);

    public void regularNotification(Context nativeScriptContext, String title, String body, int id);

    public void remoteNotification(String title, String body);
}
