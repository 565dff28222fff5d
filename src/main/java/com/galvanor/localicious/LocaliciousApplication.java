/*
 * Sets up process-wide services when the app starts: crash reporting, a receiver for scheduled
 * alarms, the bundled autosuggest database and the shared version-2 API client. onCreate runs
 * these in a fixed order, and createAutoSuggestDB handles the database step.
 */
package com.galvanor.localicious;

import android.app.Application;
import android.content.Context;

import com.galvanor.data.WPAutoSuggestContentProvider;
import com.galvanor.geoservices.checkin.SystemAlertManager;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.log.RemoteExceptionReporter;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.v2.WPAPIVersion2;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.SDKConfig;

import java.io.IOException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the listed fields and are announced to the user with a toast; where
 * they are sent is set at runtime in onCreate.
 */
@ReportsCrashes(

  formKey = "",
  customReportContent = {
    ReportField.REPORT_ID,
    ReportField.BRAND,
    ReportField.BUILD,
    ReportField.ANDROID_VERSION,
    ReportField.PHONE_MODEL,
    ReportField.STACK_TRACE,
    ReportField.SETTINGS_SYSTEM,
    ReportField.DEVICE_FEATURES
  },
  mode = ReportingInteractionMode.TOAST,
  resToastText = R.string.crash_toast_text
)
public class LocaliciousApplication extends Application {
  @Override
  public void onCreate() {
    // ACRA is initialised before super.onCreate and before the other setup steps so that a crash
    // in those steps is still reported; its sender is then replaced by RemoteExceptionReporter,
    // which is built from the search config.
    ACRA.init(this);
    SearchConfig searchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
    RemoteExceptionReporter reporter = new RemoteExceptionReporter(searchConfig);
    ACRA.getErrorReporter().setReportSender(reporter);
    super.onCreate();
    SystemAlertManager.registerScheduledAlarmReceiver(this);
    createAutoSuggestDB();
    Context context = getApplicationContext();

    AppConfig config = AppConfig.getInstance(context);

    // Each setter below configures the instance returned by getInstance: client id, device id,
    // secret, base URL, security flag and app version.
    WPAPIVersion2 wpapi = WPAPIVersion2.getInstance();

    // registering application with client Id
    wpapi.setClientID(context.getResources().getString(R.string.wp_localicious_client_id));
    wpapi.setDeviceID(CommonUtils.getDeviceID(context));

    // adding secret key
    wpapi.setClientSecret(context.getResources().getString(R.string.wp_secret_key));
    wpapi.setBaseURL(SDKConfig.getInstance(context).getBaseURL());

    wpapi.enableAPISecurity(true);

    wpapi.setAppVersion(config.getAppVersion());
  }

  private void createAutoSuggestDB() {
    WPAutoSuggestContentProvider.DatabaseHelper dbHelper =
            new WPAutoSuggestContentProvider.DatabaseHelper(getApplicationContext());
    // An IOException while creating the database is only printed, so startup continues without it.
    try {
      dbHelper.createDataBase();
      dbHelper.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
