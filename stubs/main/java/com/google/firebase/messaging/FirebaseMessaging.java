package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for the push service's client, under the member names the project calls: o() is the one
 * instance, r() this install's registration token, made once and kept until l() deletes it.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private String mToken;

    public static FirebaseMessaging o() {
        return sInstance;
    }

    public synchronized Task<String> r() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(mToken);
    }

    public synchronized Task<Void> l() {
        mToken = null;
        return Tasks.forResult(null);
    }
}
