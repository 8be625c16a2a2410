/*
 * Stand-in for the NativeScript app's activity, which BabiService and AlarmManager look up by name
 * for their notifications. A plain activity.
 */
package com.tns;

import android.app.Activity;

public class NativeScriptActivity extends Activity {
}
