/*
 * Stand-in for Firebase's reference to one callable cloud function: see FirebaseFunctions. Nothing is
 * sent; the call is logged and recorded.
 */
package com.google.firebase.functions;

import android.util.Log;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public void call(Object data) {
        String call = name + " " + data;
        Log.i("FirebaseFunctions", call);
        FirebaseFunctions.CALLS.add(call);
    }
}
