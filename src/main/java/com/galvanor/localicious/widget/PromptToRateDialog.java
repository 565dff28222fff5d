package com.galvanor.localicious.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.HashMap;

/**
 * Prompt asking the user to rate the app. At most one instance exists per context, held in a
 * static map until dismiss(Context) releases it.
 */
public class PromptToRateDialog extends Dialog {

    private final static String TAG = "PromptToRateDialog";

    private Context mContext;
    private Button mRateIt;
    private Button mNoThanks;

    /**
     * Foreground count needed before showIfAllowed shows the prompt; a count of exactly 3
     * qualifies.
     */
    private static final int STARTUP_COUNT_FOR_PROMPT = 3;

    // one shared dialog per context
    private static HashMap<Context, PromptToRateDialog> sharedDialogs = new HashMap<Context, PromptToRateDialog>();
    private static Object sync = new Object();

    /**
     * Show the dialog, but only if it hasn't been seen yet and the user has run the app sufficiently
     * @param context the activity context calling this method
     * @return the dialog if it was shown, null if it wasn't
     */
    public static PromptToRateDialog showIfAllowed(Context context) {
        PromptToRateDialog dialog = null;
         // Once the seen flag is set by rating, cancelling or "no thanks", this always returns
         // null.
         if (!AppPreferenceUtil.getInstance(context).getSeenRateDialog()) {
            if (AppPreferenceUtil.getInstance(context).getBringToForegroundCount() >= STARTUP_COUNT_FOR_PROMPT) {
                dialog = getSharedDialog(context);
                dialog.show();
            }
         }
        return dialog;
    }

    /**
     * Show the dialog
     * @param context the activity context calling this method
     * @return the dialog
     */
    public static PromptToRateDialog show(Context context) {
        PromptToRateDialog dialog = getSharedDialog(context);
        dialog.show();
        return dialog;
    }

    /**
     * Dismiss the shared dialog for the context and release it.
     * @param context the activity context calling this method
     */
    public static void dismiss(Context context) {
        // Creates a dialog first if none exists for the context, then drops the map entry so the
        // context is no longer referenced.
        getSharedDialog(context).dismiss();
        releaseSharedDialog(context);
    }

    /**
     * Creates the dialog on first request for a context. Later calls return the same instance
     * until releaseSharedDialog removes it.
     */
    private static PromptToRateDialog getSharedDialog(Context context) {
        if (!sharedDialogs.containsKey(context)) {
            synchronized (sync) {
                if (!sharedDialogs.containsKey(context)) {
                    sharedDialogs.put(context, new PromptToRateDialog(context));
                }
            }
        }
        return sharedDialogs.get(context);
    }

    private static void releaseSharedDialog(Context context) {
        // no-op if not found
        if (sharedDialogs.containsKey(context)) {
            synchronized (sync) {
                if (sharedDialogs.containsKey(context)) {
                    sharedDialogs.remove(context);
                }
            }
        }
    }

    public PromptToRateDialog(Context context) {
        // Cancelable, so the back key and the "no thanks" button both end in this listener and
        // mark the prompt as seen.
        super(context, true, new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // if they cancel, that's the same as saying nothanks, so
                // we'll never show this again
                Log.v(TAG, "Dialog cancelled");
                AppPreferenceUtil.getInstance(context).setSeenRateDialog(true);
            }
        });

        mContext = context;

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_to_rate);
        mRateIt = (Button) findViewById(R.id.rateit_button);
        mNoThanks = (Button) findViewById(R.id.nothanks_button);

        // pass the dialog into the anonymous handlers
        final PromptToRateDialog promptDialog = this;

        mRateIt.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The seen flag is set before launching, so the prompt never returns even if no
                // app can open the store URL.
                AppPreferenceUtil.getInstance(mContext).setSeenRateDialog(true);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(AppConfig.getInstance(promptDialog.mContext).getMarketUrl()));
                try {
                    promptDialog.mContext.startActivity(intent);
                    promptDialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    WPLog.e(TAG, "Rating not available", e);
                    promptDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(promptDialog.mContext);
                    builder.setMessage(R.string.prompt_nomarket).setCancelable(false).setPositiveButton(R.string.prompt_nomarket_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        mNoThanks.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the cancel listener records the prompt as
                // seen.
                promptDialog.cancel();
            }
        });
    }

}
