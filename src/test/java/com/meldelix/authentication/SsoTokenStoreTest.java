/*
 * Tests the single sign-on token store through its static bridge: saving session JSON, listing it
 * back, deleting by user id and deleting all. Sessions are keyed by user_account.id. Text that is
 * not JSON is dropped, and so is an account without a session body; a second save for an id
 * already held keeps the first. A package installed with the app's signature has its provider's
 * sessions listed and written through, while a package signed otherwise is neither read nor
 * written.
 */
package com.meldelix.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import engine.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sibling.TokenProvider;

@RunWith(RobolectricTestRunner.class)
public class SsoTokenStoreTest {

    /**
     * Builds a session as the store expects it: a user account with id, name and a verified google
     * block, and an sso_token with token, issued_at and auth_context. The zid is the letter z
     * before the id, so id 1 gives z1.
     */
    private static String session(long id, String name, String token) {
        return "{\"user_account\":{\"id\":" + id + ",\"name\":\"" + name + "\","
                + "\"google\":{\"verified\":true,\"zid\":\"z" + id + "\",\"name\":\"" + name + "\"}},"
                + "\"sso_token\":{\"token\":\"" + token + "\",\"issued_at\":1700000000000,\"auth_context\":[\"game\"]}}";
    }

    /** The sessions the bridge lists, by user id. */
    private static Map<Long, JSONObject> listed() throws Exception {
        // Keyed by user id, so the order of the listing does not matter and any repeated id would
        // collapse.
        Map<Long, JSONObject> sessions = new HashMap<>();
        for (String json : SsoTokenStoreBridge.get()) {
            JSONObject session = new JSONObject(json);
            sessions.put(session.getJSONObject("user_account").getLong("id"), session);
        }
        return sessions;
    }

    private static String tokenOf(Map<Long, JSONObject> sessions, long id) throws Exception {
        return sessions.get(id).getJSONObject("sso_token").getString("token");
    }

    /** Installs a package whose token provider already holds one session. */
    private static TokenProvider installWithSession(String packageName, Signature signature, long id, String token) {
        TokenProvider provider = Host.installSibling(packageName, signature);
        ContentValues row = new ContentValues();
        // The row carries the user id in _id and the whole session JSON in token.
        row.put("_id", id);
        row.put("token", session(id, "Eve", token));
        provider.insert(Uri.parse("content://" + packageName + "/tokens"), row);
        return provider;
    }

    @Test
    public void sessionsAreSavedListedAndDeleted() throws Exception {
        Host.start();

        SsoTokenStoreBridge.save(session(1, "Ada", "t1"));
        SsoTokenStoreBridge.save(session(2, "Bob", "t2"));
        Map<Long, JSONObject> sessions = listed();
        assertEquals(2, sessions.size());
        JSONObject ada = sessions.get(1L);
        assertEquals("Ada", ada.getJSONObject("user_account").getString("name"));
        assertEquals("z1", ada.getJSONObject("user_account").getJSONObject("google").getString("zid"));
        assertEquals(1700000000000L, ada.getJSONObject("sso_token").getLong("issued_at"));
        assertEquals("game", ada.getJSONObject("sso_token").getJSONArray("auth_context").getString(0));

        SsoTokenStoreBridge.delete(1);
        // After deleting id 1, only id 2 is listed.
        assertEquals(Arrays.asList(2L), Arrays.asList(listed().keySet().toArray()));

        SsoTokenStoreBridge.deleteAll();
        // deleteAll leaves an empty array rather than null.
        assertArrayEquals(new String[0], SsoTokenStoreBridge.get());
    }

    @Test
    public void malformedJsonIsDroppedAndAnExistingIdIsKept() throws Exception {
        Host.start();
        SsoTokenStoreBridge.save(session(1, "Ada", "first"));

        // Text that does not parse is dropped.
        SsoTokenStoreBridge.save("{not json");
        // An account with an id but no session body is dropped as well, so id 3 is never listed.
        SsoTokenStoreBridge.save("{\"user_account\":{\"id\":3}}");
        // A second save for id 1 does not replace the first, so the token stays first.
        SsoTokenStoreBridge.save(session(1, "Ada", "second"));

        Map<Long, JSONObject> sessions = listed();
        assertEquals(1, sessions.size());
        assertEquals("first", tokenOf(sessions, 1));
    }

    @Test
    public void aSiblingSignedAlikeSharesItsSessions() throws Exception {
        // The sibling is installed before Host.start, so its provider already exists when the
        // activity starts the store.
        TokenProvider sibling = installWithSession("com.example.sibling", Host.APP_SIGNATURE, 5, "from-sibling");
        Uri tokens = Uri.parse("content://com.example.sibling/tokens");
        Host.start();

        SsoTokenStoreBridge.save(session(1, "Ada", "local"));
        // Id 5 already comes from the sibling, so this save must not replace its token.
        SsoTokenStoreBridge.save(session(5, "Eve", "would-overwrite"));

        Map<Long, JSONObject> sessions = listed();
        assertEquals("from-sibling", tokenOf(sessions, 5));
        assertEquals("local", tokenOf(sessions, 1));
        // Every cursor the store obtained from the sibling's provider must have been closed.
        for (Cursor read : sibling.handedOut) {
            assertTrue(read.isClosed());
        }
        // The sibling now holds two rows: its own id 5 and the local id 1 written through to it.
        assertEquals(2, sibling.query(tokens, null, null, null, null).getCount());

        // Deleting id 5 removes it from the sibling as well, leaving one row there and one listed
        // session.
        SsoTokenStoreBridge.delete(5);
        assertEquals(1, sibling.query(tokens, null, null, null, null).getCount());
        assertEquals(1, listed().size());
    }

    @Test
    public void aPackageSignedOtherwiseIsIgnored() throws Exception {
        // The same setup with a different signature, so the store must skip this package.
        TokenProvider stranger = installWithSession("com.example.stranger", new Signature("0badc0de"), 9, "foreign");
        Uri tokens = Uri.parse("content://com.example.stranger/tokens");
        Host.start();

        SsoTokenStoreBridge.save(session(1, "Ada", "local"));

        // Only the local id 1 is listed; the stranger's id 9 is not read.
        assertEquals(Arrays.asList(1L), Arrays.asList(listed().keySet().toArray()));
        // The stranger's provider still holds only its own row, so the local save was not written
        // there.
        assertEquals(1, stranger.query(tokens, null, null, null, null).getCount());
    }
}
