/*
 * Builds a new SearchConfig on each call from the Context, the client id and secret key string
 * resources, and the package version code as a string. If the package lookup throws, the version
 * code stays at 1 and the config receives "1".
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvanor.localicious.R;
import com.galvanor.service.SearchConfig;

public class AppConfigUtil {

    /**
     * Creates a basic config instance from the provided resources.
     * @return search config instance.
     */
    public static SearchConfig getSearchConfig(Context pContext){
        int versionCode = 1;

        try {
              PackageManager  pManager = pContext.getPackageManager();
              PackageInfo     pInfo    = pManager.getPackageInfo(pContext.getPackageName(), 0);

              versionCode = pInfo.versionCode;

        } catch (Exception nnfe) { }

        String realVersion = String.valueOf( versionCode );

        return new SearchConfig(pContext,
                pContext.getResources().getString(R.string.wp_localicious_client_id),
                pContext.getResources().getString(R.string.wp_secret_key),
                realVersion);
    }

}
