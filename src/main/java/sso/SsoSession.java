/*
 * Pairs a user account with its SSO token and moves the pair to and from JSON text of the form
 * {"user_account":{...},"sso_token":{...}}, which is the format every token store persists.
 */
package sso;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoSession {
    public final UserAccount userAccount;
    public final AuthToken ssoToken;

    public SsoSession(UserAccount userAccount, AuthToken ssoToken) {
        this.userAccount = userAccount;
        this.ssoToken = ssoToken;
    }

    /**
     * Malformed text gives null rather than an exception, so callers of get() can receive null
     * entries.
     */
    public static SsoSession parse(String jsonData) {
        try {
            return SsoSession.fromJson(new JSONObject(jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both nested objects are required; if either is missing or malformed, the exception is
     * printed and null is returned.
     */
    public static SsoSession fromJson(JSONObject jsObj) {
        try {
            UserAccount userAccount = UserAccount.fromJson(jsObj.getJSONObject("user_account"));
            AuthToken ssoToken = AuthToken.fromJson(jsObj.getJSONObject("sso_token"));
            return new SsoSession(userAccount, ssoToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("user_account", userAccount.toJson());
            jsObj.put("sso_token", ssoToken.toJson());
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
