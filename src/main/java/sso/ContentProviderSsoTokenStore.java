package sso;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class ContentProviderSsoTokenStore implements SsoTokenStore, Closeable {
    private final ContentProviderClient provider;
    private final Uri uri;
    private boolean closed = false;

    /**
     * The URI is built from the authority argument alone; the caller must pass the authority the
     * client was acquired for.
     */
    public ContentProviderSsoTokenStore(ContentProviderClient provider, String authority) {
        this.provider = provider;
        this.uri = Uri.parse("content://" + authority + "/tokens");
        Log.d("SsoTokenStoreCP", "Provider: " + provider + " Uri: " + uri);
    }

    @Override
    public void deleteAll() {
        if(closed){
            Log.e("SsoTokenStoreCP","SsoTokenStoreContentProvider is closed, not deleting all");
            return;
        }

        try {
            // No selection is given, so the provider decides what a delete on the collection URI
            // removes; as used here, that clears every row.
            provider.delete(uri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void close(){
        if(closed){
            Log.e("SsoTokenStoreCP","SsoTokenStoreContentProvider is closed, not closing");
            return;
        }

        closed = true;
        // The flag is set before the client is released, so later calls log and return instead of
        // using a released client.
        provider.close();
    }

    @Override
    public List<SsoSession> get() {
        if(closed){
            Log.e("SsoTokenStoreCP","SsoTokenStoreContentProvider is closed, returning empty list");
            return new ArrayList<SsoSession>();
        }

        Cursor cursor;
        try {
            // The query requests all columns with no filter, so every row the provider returns is
            // read.
            cursor = provider.query(uri, null, null, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ArrayList<SsoSession>();
        }

        List<SsoSession> sessions = new ArrayList<SsoSession>();
        Log.d("SsoTokenStoreCP","cursor count :"+cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                // Each row's JSON is parsed with SsoSession.parse, which returns null for
                // malformed text, and that null result is added to the list as it is.
                int jsonIndex = cursor.getColumnIndex("token");
                String jsonStr = cursor.getString(jsonIndex);
                Log.d("SsoTokenStoreCP","jsonstr read");
                SsoSession session = SsoSession.parse(jsonStr);
                sessions.add(session);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sessions;
    }

    @Override
    public void delete(long userAccountId) {
        if(closed){
            Log.e("SsoTokenStoreCP","SsoTokenStoreContentProvider is closed, not deleting");
            return;
        }

        try {
            provider.delete(uri.buildUpon().appendPath(String.valueOf(userAccountId)).build(), null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save(SsoSession session) {
        if(closed){
            Log.e("SsoTokenStoreCP","SsoTokenStoreContentProvider is closed, not saving");
            return;
        }

        ContentValues cv = new ContentValues();
        // The row uses the account id as its key and the full session JSON as its value, which is
        // the same column that get() parses.
        cv.put("_id", Long.valueOf(session.userAccount.id));
        cv.put("token", session.toString());
        try {
            provider.insert(uri, cv);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
