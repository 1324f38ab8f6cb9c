/*
 * Models a user's email login: the address id, whether it is verified, and an optional marketing
 * consent flag that can be true, false or unknown.
 */
package sso;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAccount  {
    public final String id;
    public final boolean verified;
    public final Boolean marketingOptIn;

    public EmailAccount(String id, boolean verified, Boolean marketingOptIn) {
        this.id = id;
        this.verified = verified;
        this.marketingOptIn = marketingOptIn;
    }

    public static EmailAccount fromJson(JSONObject jsObj) throws JSONException {
        String id = jsObj.getString("id");
        boolean verified = jsObj.getBoolean("verified");
        Boolean marketingOptIn;
        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // gives a null consent.
        if (!jsObj.isNull("marketing_opt_in")) {
            marketingOptIn = jsObj.getBoolean("marketing_opt_in");
        } else {
            marketingOptIn = null;
        }
        return new EmailAccount(id, verified, marketingOptIn);
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("id", id);
            jsObj.put("verified", verified);
            // Unknown consent is written as false, so it does not survive a round trip: null is
            // stored, and false is read back.
            jsObj.put("marketing_opt_in", (marketingOptIn == null) ? false : marketingOptIn.booleanValue());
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
