/*
 * Stores this app's own sessions in a private SharedPreferences file, with one string entry per
 * session. The key is the user account id in decimal form, and the value is the session's JSON.
 * Writes use apply(), which updates the in-memory map at once and saves to disk in the background,
 * so a get() right after a write sees it.
 */
package sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedPreferencesSsoTokenStore implements SsoTokenStore, Closeable {
    private final SharedPreferences preferences;
    private boolean closed = false;

    public SharedPreferencesSsoTokenStore(Context context) {
        // MODE_PRIVATE limits the file to this app's user id; other apps get the sessions only
        // through their own providers.
        preferences = context.getSharedPreferences("meldelix_sso_tokens_v2", Context.MODE_PRIVATE);
    }

    @Override
    public void deleteAll() {
        if(closed){
            Log.e("SsoTokenStoreSP","SsoTokenStoreSharedPreferences is closed, not deleting all");
            return;
        }

        preferences.edit().clear().apply();
    }

    /**
     * No resource is held, so closing only sets the flag that makes later calls log and return.
     */
    public void close(){
        if(closed){
            Log.e("SsoTokenStoreSP","SsoTokenStoreContentProvider is closed, not closing");
            return;
        }

        closed = true;
    }

    @Override
    public List<SsoSession> get() {
        if(closed){
            Log.e("SsoTokenStoreSP","SsoTokenStoreSharedPreferences is closed, returning empty list");
            return new ArrayList<SsoSession>();
        }

        List<SsoSession> sessions = new ArrayList<SsoSession>();
        Map<String, ?> all = preferences.getAll();
        Iterator iterator = all.entrySet().iterator();

        // Every value is cast to String, so the file is assumed to hold only what save() writes;
        // entries come out in the map's own order.
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            SsoSession session = SsoSession.parse((String)entry.getValue());
            sessions.add(session);
        }

        return sessions;
    }

    @Override
    public void delete(long userAccountId) {
        if(closed){
            Log.e("SsoTokenStoreSP","SsoTokenStoreSharedPreferences is closed, not deleting");
            return;
        }

        // The key is the id in decimal form, for example 42 gives "42", which is the same key that
        // save() uses.
        preferences.edit().remove(String.valueOf(userAccountId)).apply();
    }

    @Override
    public void save(SsoSession session) {
        if(closed){
            Log.e("SsoTokenStoreSP","SsoTokenStoreSharedPreferences is closed, not saving");
            return;
        }

        // putString replaces any entry with the same id, so this store keeps one session per
        // account.
        preferences.edit().putString(String.valueOf(session.userAccount.id), session.toString()).apply();
    }
}
