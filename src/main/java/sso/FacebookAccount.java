/*
 * Wraps only the verified flag of a linked Facebook login and converts it to and from a one-key
 * JSON object.
 */
package sso;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccount {

    public final boolean verified;


    public FacebookAccount(boolean verified) {

        this.verified = verified;
    }


    public static FacebookAccount fromJson(JSONObject jsObj) throws JSONException {
        // The "verified" key is required; if it is missing, getBoolean throws and the exception
        // goes to the caller.
        boolean verified = jsObj.getBoolean("verified");
        return new FacebookAccount(verified);
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("verified", verified);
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
