/*
 * Static facade over a single AggregatingSsoTokenStore that exchanges sessions as JSON strings.
 * initiate must run first with a non-null Context; every other public method checks isInitiated
 * and, when it fails, logs and returns, with get returning null. save parses JSON into an
 * SsoSession before storing it, and get turns each stored session back into a JSON string.
 */
package com.meldelix.authentication;

import android.content.Context;
import android.util.Log;

import java.util.List;

import sso.AggregatingSsoTokenStore;
import sso.SsoSession;

public class SsoTokenStoreBridge {

    private static AggregatingSsoTokenStore mAggregator;

    private static final String ErrorTag = "SsoTokenStore";

    /**
     * A second call is ignored with a warning, so the first Context wins; a null Context leaves
     * the class uninitiated.
     */
    public static void initiate(final Context context) {
        if (mAggregator != null) {
            Log.w(ErrorTag, "SsoTokenCrossPackageAggregator was already initiated");
            return;
        }

        if (context == null) {
            Log.e(ErrorTag, "Context is null");
            return;
        }

        mAggregator = new AggregatingSsoTokenStore(context);
    }

    private static boolean isInitiated() {
        if (mAggregator == null) {
            Log.e(ErrorTag, "Class is not initiated! Call Initiate before calling other static methods");
            return false;
        }

        return true;
    }

    public static void save(String json) {
        if (!isInitiated())
            return;

        SsoSession session;
        try {
            // Parse failures and a null parse result are logged and dropped without reaching the
            // store.
            session = SsoSession.parse(json);
        } catch (Exception e) {
            Log.e(ErrorTag, "Error happened during parsing JSON string");
            e.printStackTrace();
            return;
        }

        if (session == null) {
            Log.e(ErrorTag, "Parsed token is null");
            return;
        }

        mAggregator.save(session);
    }

    public static void delete(long id) {
        if (isInitiated())
            mAggregator.delete(id);
    }

    public static void deleteAll() {
        if (isInitiated())
            mAggregator.deleteAll();
    }

    public static String[] get() {
        if (!isInitiated())
            return null;

        List<SsoSession> sessionList = mAggregator.get();
        // One JSON string per session, in the order the store returns them; an empty store yields
        // an empty array rather than null.
        String[] returnArray = new String[sessionList.size()];

        for (int i = 0; i < sessionList.size(); i++) {
            returnArray[i] = sessionList.get(i).toJson().toString();
        }

        return returnArray;
    }

}
