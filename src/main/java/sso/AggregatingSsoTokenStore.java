/*
 * Keeps SSO sessions in sync between this app's local store and the token providers of other
 * installed apps that share one of its signatures. The constructor finds those apps and wraps each
 * reachable provider in a ContentProviderSsoTokenStore. Writes and deletes go to the local store
 * first and then to every remote. Reads merge all the stores by user account id. Every operation
 * turns into a logged no-op once close() has run.
 */
package sso;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregatingSsoTokenStore implements SsoTokenStore, Closeable {
    /**
     * Sessions owned by this app; on reads they win over any remote copy with the same account id.
     */
    private final SsoTokenStore localStore;
    /**
     * One wrapper per sibling package whose provider was acquired; the list is filled only in the
     * constructor, in the order the signature lookup returns packages.
     */
    private final ArrayList<SsoTokenStore> remoteStores;
    private boolean closed = false;

    public AggregatingSsoTokenStore(Context context) {
        localStore = new SharedPreferencesSsoTokenStore(context);

        remoteStores = new ArrayList<SsoTokenStore>();
        ContentResolver resolver = context.getContentResolver();
        List<String> packageNames = PackageSignatureUtil.findPackagesWithSameSignature(context);
        for (String packageName : packageNames) {
            try {
                ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(packageName, 0);
                // The provider is looked up with the package name as its authority, and it is
                // accepted only if that provider is declared by the same package, so a provider
                // from some other app that claims this authority is skipped.
                if (providerInfo == null || !packageName.equals(providerInfo.packageName)) {
                    Log.d("SsoTokenStoreCPA", "failed remote: " + packageName);
                    continue;
                }
                // The client acquired here is held until close(), which releases it through the
                // wrapper.
                ContentProviderClient provider = resolver.acquireContentProviderClient(Uri.parse("content://" + packageName + "/tokens"));
                if(provider != null) {
                    Log.d("SsoTokenStoreCPA", "successful remote: " + packageName);
                    remoteStores.add(new ContentProviderSsoTokenStore(provider, packageName));
                }else {
                    Log.d("SsoTokenStoreCPA", "failed remote: " + packageName);
                }
            }catch (Exception e){
                // The exception is caught per package, so one failing package does not stop the
                // others from being registered.
                Log.e("SsoTokenStoreCPA", "exception remote: " + packageName + "\n" + e.toString());
            }
        }
        Log.d("SsoTokenStoreCPA", "remotes count: " + remoteStores.size());
    }

    @Override
    public void deleteAll() {
        if(closed){
            Log.e("SsoTokenStoreCPA","SsoTokenCrossPackageAggrigator is closed, not deleting all");
            return;
        }

        // Local first, then each remote in list order; a remote store that fails only logs, so the
        // stores can end up partly cleared.
        localStore.deleteAll();
        for (SsoTokenStore remote : remoteStores) {
            remote.deleteAll();
        }
    }

    public void close() throws IOException{
        if(closed){
            Log.e("SsoTokenStoreCPA","SsoTokenCrossPackageAggrigator is closed, not closing");
            return;
        }

        // The flag is set before any store is closed, so a repeated call returns early instead of
        // releasing clients twice.
        closed = true;
        localStore.close();
        for (SsoTokenStore remote : remoteStores) {
            remote.close();
        }
    }

    @Override
    public List<SsoSession> get() {
        if(closed){
            Log.e("SsoTokenStoreCPA","SsoTokenCrossPackageAggrigator is closed, returning empty list");
            return new ArrayList<SsoSession>();
        }

        // The map keyed by account id removes duplicates; the returned list follows HashMap order,
        // not store order.
        Map<Long, SsoSession> sessions = new HashMap<Long, SsoSession>();

        for (SsoSession s : localStore.get()) {
            sessions.put(s.userAccount.id, s);
        }

        for (SsoTokenStore remote : remoteStores) {
            for (SsoSession s : remote.get()) {
                Log.d("SsoAggrigator","remote sso token id : " + s.userAccount.id);
                // Local entries are already in the map, so a remote copy is used only for ids the
                // local store lacks, and among remotes the first one in the list wins. For
                // example, id 7 held locally and in two remotes yields only the local session.
                if (!sessions.containsKey(Long.valueOf(s.userAccount.id))) {
                    sessions.put(s.userAccount.id, s);
                }
            }
        }

        return new ArrayList<SsoSession>(sessions.values());
    }

    @Override
    public void delete(long userAccountId) {
        if(closed){
            Log.e("SsoTokenStoreCPA","SsoTokenCrossPackageAggrigator is closed, not deleting");
            return;
        }

        localStore.delete(userAccountId);
        for (SsoTokenStore remote : remoteStores) {
            remote.delete(userAccountId);
        }
    }

    @Override
    public void save(SsoSession session) {
        if(closed){
            Log.e("SsoTokenStoreCPA","SsoTokenCrossPackageAggrigator is closed, not saving");
            return;
        }

        //Check if Token with such ID is already stored
        for (SsoSession s:get()) {
            // get() includes the remotes, so an id held by any store stops the write to every
            // store, and an existing session is never overwritten here.
            if(s.userAccount.id == session.userAccount.id){
                Log.e("SsoTokenStoreCPA","Token with the same ID is already present. Saving is canceled");
                return;
            }
        }

        // The session is written locally, then copied to each remote, so the sibling apps can read
        // it.
        localStore.save(session);
        for (SsoTokenStore remote : remoteStores) {
            remote.save(session);
        }
    }
}
