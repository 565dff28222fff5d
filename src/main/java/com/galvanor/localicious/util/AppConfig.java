/*
 * Resolves app settings from string resources, choosing QA, staging or production values by the
 * environment resource. One shared instance is built on the first getInstance call; its
 * constructor reads the environment and release target, sets logging flags, and records the
 * package version code. The auth URL, splash URL, analytics id and page size are computed on first
 * use and cached, while the other getters read resources on each call. Store locator ids are
 * cached here and persisted through AppPreferenceUtil.
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.galvanor.localicious.R;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLog;

/**
 * Holds project-level configuration parameters read from the app resources.
 */
public class AppConfig {

    public static final int WP_ENVIRONMENT_QA = 1;
    public static final int WP_ENVIRONMENT_STAGING = 2;
    public static final int WP_ENVIRONMENT_PROD = 3;

    public static final int WP_RELEASE_TARGET_DEBUG = 0;
    public static final int WP_RELEASE_TARGET_RELEASE = 1;

    /**
     * Created on the first getInstance call and keeps that call's Context; Context arguments
     * passed to later calls are ignored.
     */
    private static AppConfig mInstance;
    private int mEnvironment;
    private Context mContext;
    private String mAuthUrl;
    private String mSplashScreenURL;
    private String mGoogleAnalyticsId;
    private int mSearchResultsPageSize;
    private String mAppVersion;

    private String storeLocatorIds;

    public static AppConfig getInstance(Context pContext){

        if(mInstance == null){
            mInstance = new AppConfig(pContext);
        }

        return mInstance;
    }

    private AppConfig(Context pContext){
        mContext = pContext;
        mEnvironment = lookupCurrentEnvironment();

        // Any release target other than "debug" counts as release, so pre-production builds set
        // all four logging flags and release builds set only the last two.
        if(lookupCurrentReleaseTarget() != WP_RELEASE_TARGET_RELEASE) {
            // Do logging at DEBUG level for pre-production builds
            WPLog.setLoggingPermissions(true, true, true, true);
            WPLog.i("AppConfig", "Setting logging permissions to DEBUG. Environment: " + mEnvironment);
        } else {
            WPLog.setLoggingPermissions(false, false, true, true);
        }
        mSearchResultsPageSize = 0;

        // initialize version in the constructor
        int versionCode = 1;
        // If the package lookup throws, the version stays 1 and getAppVersion returns "1".
        try {
              PackageManager  pManager = pContext.getPackageManager();
              PackageInfo     pInfo    = pManager.getPackageInfo(pContext.getPackageName(), 0);

              versionCode = pInfo.versionCode;

        } catch (Exception nnfe) {

        }

        mAppVersion = String.valueOf(versionCode);
    }

    /**
     * Built once and cached: the base URL, then "&device_id=" and "&client_id=" parameters, each
     * added only when its value is non-empty. Base B, device D and client C give
     * B&device_id=D&client_id=C; later changes to D or C are not picked up.
     */
    public String getBaseAuthorizationURL(){

        if(mAuthUrl == null) {
            int urlResource;

            // Only QA picks the QA URL; staging and production share the production URL.
            if(mEnvironment == WP_ENVIRONMENT_QA){
                urlResource = R.string.wp_auth_qa_url;
            } else {
                urlResource = R.string.wp_auth_prod_url;
            }

            StringBuffer authUrl = new StringBuffer();
            authUrl.append(mContext.getResources().getString(urlResource));

            // add device_id parameter
            final String deviceId = CommonUtils.getDeviceID(mContext);
            if(!TextUtils.isEmpty(deviceId)){
                authUrl.append("&device_id=");
                authUrl.append(deviceId);
            }

            // add client_id parameter
            final String clientId = AppConfigUtil.getSearchConfig(mContext).clientID;
            // The client id comes from the SearchConfig that AppConfigUtil builds from resources.
            if(!TextUtils.isEmpty(clientId)){
                authUrl.append("&client_id=");
                authUrl.append(clientId);
            }
            mAuthUrl = authUrl.toString();
        }

        return mAuthUrl;
    }

    public String getSplashScreenURL(){
        if(mSplashScreenURL == null){
            int resource;
            // Staging falls to the default and shares the production prefix; the suffix is
            // appended in every case.
            switch(mEnvironment){
                case WP_ENVIRONMENT_QA:
                    resource = R.string.wp_splash_screen_url_qa_prefix;
                    break;
                case WP_ENVIRONMENT_PROD:
                default:
                    resource = R.string.wp_splash_screen_url_prod_prefix;
                    break;
            }
            mSplashScreenURL = mContext.getResources().getString(resource) +
                    mContext.getResources().getString(R.string.wp_splash_screen_url_suffix);
        }

        return mSplashScreenURL;
    }

    public String getSplashScreenDeviceDir(){
        return mContext.getResources().getString(R.string.wp_splash_screen_device_dir);
    }

    public String getClientID(){
        return mContext.getResources().getString(R.string.wp_localicious_client_id);
    }

    public String getBuildVersion(){
        Resources resources = mContext.getResources();
        String releaseTarget = SDKConfig.getInstance(mContext).getCurrentReleaseTarget();
        // Uses SDKConfig's release target, not lookupCurrentReleaseTarget; for "debug" in any case
        // the result is the visible version, a dot and the build version, otherwise the visible
        // version alone.
        if(releaseTarget.equalsIgnoreCase("debug")){
            StringBuilder version = new StringBuilder();
            version.append(resources.getString(R.string.wp_app_visible_version)).append(".").append(resources.getString(R.string.wp_build_version));
            return version.toString();
        } else {
            return resources.getString(R.string.wp_app_visible_version);
        }
    }

    public String getAppVersion(){
        return mAppVersion;
    }

    public String getGoogleAnalyticsId(){
        if(mGoogleAnalyticsId == null){
            int resourceId;
            // Only production gets the production account; QA, staging and anything else get the
            // test account.
            switch(mEnvironment){
                case WP_ENVIRONMENT_PROD:
                    resourceId = R.string.wp_google_analytics_production_account;
                    break;
                case WP_ENVIRONMENT_QA:
                case WP_ENVIRONMENT_STAGING:
                default:
                    resourceId = R.string.wp_google_analytics_test_account;
                    break;
            }

            mGoogleAnalyticsId = mContext.getResources().getString(resourceId);
        }

        return mGoogleAnalyticsId;
    }

    public String getTermsOfUseURL(){
        return mContext.getResources().getString(R.string.wp_terms_of_use_url);
    }

    public String getPrivacyStatementURL(){
        return mContext.getResources().getString(R.string.wp_privacy_statement_url);
    }

    public int getSearchResultsPageSize() {
        // Zero means not yet loaded, so the resource is parsed on each call until it yields a
        // non-zero value; an empty string gives the default of 10, and "25" gives 25.
        if(mSearchResultsPageSize == 0){
            String pageSizeValue = mContext.getResources().getString(R.string.wp_search_results_page_size);
            if(!TextUtils.isEmpty(pageSizeValue))
                mSearchResultsPageSize = Integer.parseInt(pageSizeValue);
            else
                mSearchResultsPageSize = 10;
        }

        return mSearchResultsPageSize;
    }

    public String getStoreLocatorCategoryIds() {
        // While the cache is null or empty, each call re-reads preferences; once it is non-empty
        // it is returned without reading them.
        if(TextUtils.isEmpty(storeLocatorIds)){
            // get from preferences
            storeLocatorIds = AppPreferenceUtil.getInstance(mContext).getStoreLocatorCategoryIds();
        }

        return storeLocatorIds;
    }

    public void setStoreLocatorCategories(String pIds) {
        // Null or empty ids leave both the cache and the stored value unchanged, so this method
        // cannot clear them.
        if(!TextUtils.isEmpty(pIds)){
            storeLocatorIds = pIds;
            AppPreferenceUtil.getInstance(mContext).setStoreLocatorCategoryIds(pIds);
        }
    }

    /**
     * Determines environment construction by resource string.
     * @return Integer constant representing current environment.
     */
    private int lookupCurrentEnvironment(){

        // Matching is case-insensitive; any value other than prod, staging or qa keeps this
        // production default.
        int current_environment = WP_ENVIRONMENT_PROD;

        String lookup_string = mContext.getResources().getString(R.string.wp_environment);

        if(lookup_string.equalsIgnoreCase("prod")){
            current_environment = WP_ENVIRONMENT_PROD;
        } else if(lookup_string.equalsIgnoreCase("staging")){
            current_environment = WP_ENVIRONMENT_STAGING;
        } else if(lookup_string.equalsIgnoreCase("qa")){
            current_environment = WP_ENVIRONMENT_QA;
        }

        return current_environment;
    }

    private int lookupCurrentReleaseTarget(){

        int current_build = WP_RELEASE_TARGET_DEBUG;
        String lookup_string = mContext.getResources().getString(R.string.wp_release_target);

        // Only "debug" in any case gives the debug target; every other value, empty included,
        // gives release.
        if(lookup_string.equalsIgnoreCase("debug")){
            current_build = WP_RELEASE_TARGET_DEBUG;
        } else {
            current_build = WP_RELEASE_TARGET_RELEASE;
        }

        return current_build;
    }

    public String getMarketUrl(){
        return mContext.getResources().getString(R.string.wp_market_url);
    }

    public String getFacebookAppId(){
        return mContext.getResources().getString(R.string.facebook_app_id);
    }
}
