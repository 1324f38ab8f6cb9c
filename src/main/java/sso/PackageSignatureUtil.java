/*
 * Lists the other installed packages that are signed with at least one certificate that this app
 * is also signed with. The aggregating store uses this list to choose which sibling providers to
 * contact.
 */
package sso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageSignatureUtil {
    public static List<String> findPackagesWithSameSignature(Context context) {
        List<String> packageNames = new ArrayList<String>();
        PackageInfo packageInfo;
        try {
            // If the package manager cannot find this app's own package, the result is an empty
            // list, so no remote stores are used.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return packageNames;
        }
        Signature[] signatures = packageInfo.signatures;
        // Signature equality compares the certificate bytes, so the set lookups below match
        // identical certificates, whatever object holds them.
        Set<Signature> certificates = new HashSet<Signature>(Arrays.asList(signatures));

        List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo app : installedApps) {
            // The app itself is excluded, because its own sessions come from the local store.
            if (!app.packageName.equals(packageInfo.packageName)) {
                for (Signature signature : app.signatures) {
                    if (certificates.contains(signature)) {
                        packageNames.add(app.packageName);
                        // Breaking after the first shared certificate adds each package once, even
                        // when several of its certificates match.
                        break;
                    }
                }
            }
        }

        return packageNames;
    }
}
