/*
 * Holds a session's bearer token string, the issue time in milliseconds and a set of auth-context
 * labels, and converts them to and from JSON objects.
 */
package sso;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken {
    public final String token;
    public final Date issuedAt;
    public final HashSet<String> authContext;

    public AuthToken(String token, Date issuedAt, HashSet<String> authContext) {
        this.token = token;
        this.issuedAt = issuedAt;
        this.authContext = authContext;
    }

    public static AuthToken fromJson(JSONObject jsObj) throws JSONException {
        String token = jsObj.getString("token");
        // On Android, org.json's getLong also accepts a numeric string, so this reads back the
        // string form that toJson writes.
        Date issuedAt = new Date(jsObj.getLong("issued_at"));
        JSONArray authContextJson = jsObj.getJSONArray("auth_context");
        // The set drops duplicate labels, so a JSON array ["a","a"] becomes one entry, and order
        // is not kept.
        HashSet<String> authContext = new HashSet<String>(authContextJson.length());
        for (int i = 0; i < authContextJson.length(); i++) {
            authContext.add(authContextJson.getString(i));
        }
        return new AuthToken(token, issuedAt, authContext);
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("token", token);
            // The time is written as a decimal string of epoch milliseconds, for example 1500
            // becomes "1500".
            jsObj.put("issued_at", Long.toString(issuedAt.getTime()));
            jsObj.put("auth_context", new JSONArray(authContext));
            return jsObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toString() {
        return toJson().toString();
    }
}
