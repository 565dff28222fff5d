/*
 * Shows the preference screen from R.xml.preferences and writes changes to three checkboxes
 * through AppPreferenceUtil as they happen. The search-term caching setting is captured when the
 * screen is created and checked again at each pause; if it was turned off since then, stored
 * user-entered business suggestions are removed through WPBusinessAutoSuggest.
 */
package com.galvanor.localicious.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppPreferenceUtil;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference mStoreLocatorPreference;
    private CheckBoxPreference mNearbyTipsPreference;
    private CheckBoxPreference mCacheSearchTermsCheckBox;

    private Boolean mCacheSearchTermsEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        addPreferencesFromResource(R.xml.preferences);

        mStoreLocatorPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(AppPreferenceUtil.PREFS_STORE_LOCATOR_ENABLED);
        mStoreLocatorPreference.setOnPreferenceChangeListener(this);

        mNearbyTipsPreference= (CheckBoxPreference)getPreferenceScreen().findPreference(AppPreferenceUtil.PREFS_NEARBY_TIPS_ENABLED);
        mNearbyTipsPreference.setOnPreferenceChangeListener(this);

        // The value is captured when the screen opens and again at each pause, which compares
        // against it.
        mCacheSearchTermsEnable = AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled();
        // This key must match the one in R.xml.preferences.
        mCacheSearchTermsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference(AppPreferenceUtil.PREF_CACHE_SEARCH_TERMS_ENABLED);
        mCacheSearchTermsCheckBox.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Acts only when the setting differs from the last captured value; when it is now on, it
        // is written again as true.
        if (mCacheSearchTermsEnable.booleanValue() != AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled()) {
            if (!AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled()) {
                WPBusinessAutoSuggest.removeUserInputBusinessSuggestion(this);
            }else {
                // enable caching for user input business suggestion history.
                AppPreferenceUtil.getInstance(getApplicationContext()).setCacheSearchTermsEnabled(true);
            }
        }
        // Recapturing here makes the next pause compare against the value as of this pause.
        mCacheSearchTermsEnable = AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled();
    }

    /**
     * Routes each change by key to its setter; keys not listed are ignored, and returning true
     * always lets the checkbox keep its new state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(AppPreferenceUtil.PREFS_STORE_LOCATOR_ENABLED)) {
            AppPreferenceUtil.getInstance(getApplicationContext()).setStoreLocatorEnabled((Boolean)newValue);
        }
        else if (preference.getKey().equals(AppPreferenceUtil.PREFS_NEARBY_TIPS_ENABLED)) {
            AppPreferenceUtil.getInstance(getApplicationContext()).setTipsEnabled((Boolean)newValue);
        }
        else if (preference.getKey().equals(AppPreferenceUtil.PREF_CACHE_SEARCH_TERMS_ENABLED)) {
            AppPreferenceUtil.getInstance(getApplicationContext()).setCacheSearchTermsEnabled((Boolean)newValue);
        }
        return true;
    }

}
