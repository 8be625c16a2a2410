/*
 * Stand-in for the NativeScript runtime that hosts the app and runs its JavaScript, which can't run
 * here: each call is only logged.
 */
package com.tns;

import android.util.Log;

import java.util.Arrays;

public class Runtime {

    public static void initInstance(Object instance) {
        Log.d("Runtime", "initInstance " + instance.getClass().getName());
    }

    public static Object callJSMethod(Object instance, String methodName, Class<?> returnType, Object... args) {
        Log.d("Runtime", "callJSMethod " + instance.getClass().getName() + "." + methodName + Arrays.toString(args));
        return null;
    }
}
