/*
 * Holds a linked Google login's verified flag, its "zid" and its display name, and converts them
 * to and from JSON.
 */
package sso;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccount {

    public final boolean verified;
    public final String zid;
    public final String name;

    public GoogleAccount(boolean verified, String zid, String name) {
        this.verified = verified;
        this.zid = zid;
        this.name = name;
    }

    public static GoogleAccount fromJson(JSONObject jsObj) throws JSONException {
        boolean verified = jsObj.getBoolean("verified");
        // All three keys are required; getBoolean or getString throws JSONException if one is
        // missing, and UserAccount.fromJson passes that exception on.
        String zid = jsObj.getString("zid");
        String name = jsObj.getString("name");
        return new GoogleAccount(verified, zid, name);
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("verified", verified);
            jsObj.put("zid", zid);
            jsObj.put("name", name);
            return jsObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
