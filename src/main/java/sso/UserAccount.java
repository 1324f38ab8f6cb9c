/*
 * Describes a user account: a numeric id, an optional name, and optional email, Facebook and
 * Google logins. It converts the account to and from JSON, and the id is the key that all the
 * token stores use.
 */
package sso;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    public final long id;
    public final String name;
    public final EmailAccount email;
    public final FacebookAccount facebook;
    public final GoogleAccount google;

    public UserAccount(long id, String name, EmailAccount email, FacebookAccount facebook, GoogleAccount google) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.facebook = facebook;
        this.google = google;
    }

    public static UserAccount fromJson(JSONObject jsObj) throws JSONException {
        // Android's getLong accepts both a number and the numeric string that toJson writes, so
        // the id survives a round trip.
        long id = jsObj.getLong("id");
        // An absent name and an explicit JSON null both give a null name, and toJson writes JSON
        // null back, so the key is always present in the output.
        String name = jsObj.isNull("name") ? null : jsObj.optString("name", null);

        EmailAccount email;
        // optJSONObject returns null when the key is absent or is not an object, so each linked
        // login is optional, while a present object with bad fields still throws.
        JSONObject emailObj = jsObj.optJSONObject("email");
        if (emailObj != null) {
            email = EmailAccount.fromJson(emailObj);
        } else {
            email = null;
        }

        FacebookAccount facebook;
        JSONObject facebookObj = jsObj.optJSONObject("facebook");
        if (facebookObj != null) {
            facebook = FacebookAccount.fromJson(facebookObj);
        } else {
            facebook = null;
        }

        GoogleAccount google;
        JSONObject googleObj = jsObj.optJSONObject("google");
        if (googleObj != null) {
            google = GoogleAccount.fromJson(googleObj);
        } else {
            google = null;
        }

        return new UserAccount(id, name, email, facebook, google);
    }

    public JSONObject toJson() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("id", Long.toString(id));
            jsObj.put("name", (name == null) ? JSONObject.NULL : name);
            // Null logins are left out of the output rather than written as JSON null, which
            // fromJson reads back as null.
            if (email != null) {
                jsObj.put("email", email.toJson());
            }
            if (facebook != null) {
                jsObj.put("facebook", facebook.toJson());
            }
            if (google != null) {
                jsObj.put("google", google.toJson());
            }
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
