/*
 * Stand-in for Firebase's Cloud Functions client, which no registry here serves. The cloud function
 * behind it, which pushes notifications to other phones, is not rebuilt: each call is logged with its
 * name and data and kept in CALLS, where a run can read it.
 */
package com.google.firebase.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseFunctions {

    /** Every call made so far, as "name data". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
