/*
 * Shows a cancelable dialog asking the user to rate the app, only until the prompt has been marked
 * seen and only once the app has come to the foreground at least three times by default. The
 * static showIfAllowed checks both stored values, then fetches or creates one dialog per Context
 * from a static map and shows it; the static dismiss closes that dialog and removes its map entry.
 * Rate It marks the prompt seen and opens the market URL, falling back to an alert when no
 * activity can handle it. No Thanks cancels the dialog, and the cancel listener also marks the
 * prompt seen.
 */
package com.galvanor.dialog;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.galvanor.search.lib.R;
import com.galvanor.util.LibPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.HashMap;

public class PromptToRateDialog
        extends
            Dialog
{

    /**
     * Keyed by Context so each Context has at most one dialog; an entry stays until
     * dismiss(Context) removes it.
     */
    private static HashMap<Context, PromptToRateDialog> sharedDialogs    = new HashMap<Context, PromptToRateDialog>();
    private static Object                                sync                 = new Object();

    
    private LibPreferenceUtil            mLibPreferenceUtil;
    private String                       mAppMarketUrl;
    private Button                       mRateIt;
    private Button                       mNoThanks;
    private Context                      mContext;
    private static final String          TAG                  = "PromptToRateDialog";

    /**
     * Default foreground count the user must reach before the prompt appears.
     */
    private static final int             STARTUP_COUNT_FOR_PROMPT = 3;
    private RateDialogTheme mDialogTheme;


    public static PromptToRateDialog showIfAllowed(Context context, String appMarketUrl, RateDialogTheme dialogTheme)
    {
        return showIfAllowed(context, appMarketUrl, STARTUP_COUNT_FOR_PROMPT, dialogTheme);
    }
    
    public static PromptToRateDialog showIfAllowed(Context context, String appMarketUrl)
    {
        return showIfAllowed(context, appMarketUrl, STARTUP_COUNT_FOR_PROMPT, RateDialogTheme.GREEN);
    }
    
    
    /**
     * Returns null when the prompt was already seen or the foreground count is below
     * minCountForPrompt; e.g. with a minimum of 3, a count of 2 shows nothing and a count of 3
     * shows the dialog. appMarketUrl only takes effect when the dialog is first created for this
     * Context.
     */
    public static PromptToRateDialog showIfAllowed(Context context, String appMarketUrl, int minCountForPrompt, RateDialogTheme dialogTheme)
    {
        PromptToRateDialog dialog = null;
        
        if (!LibPreferenceUtil.getInstance(context).getSeenRateDialog()
                && LibPreferenceUtil.getInstance(context).getBringToForegroundCount() >= minCountForPrompt)
        {
            dialog = getSharedDialog(context, appMarketUrl);
            // Set before show() because onCreate, which reads the theme, runs on the first show; a
            // dialog already created keeps the views it styled then.
            dialog.mDialogTheme = dialogTheme;
            dialog.show();
        }
        
        return dialog;
    }


    /**
     * getSharedDialog creates a dialog with a null URL when none exists for this Context, so the
     * null check never fails; such a new instance is dismissed and removed at once.
     */
    public static void dismiss(Context context)
    {
        PromptToRateDialog dialog = getSharedDialog(context, null);
        if (dialog != null)
        {
            dialog.dismiss();
            releaseSharedDialog(context);
        }
    }


    /**
     * Creates the dialog on the first request for a Context; later requests return the cached
     * instance and ignore their appMarketUrl.
     */
    private static PromptToRateDialog getSharedDialog(Context context, String appMarketUrl)
    {
        if (!sharedDialogs.containsKey(context))
        {
            synchronized (sync)
            {
                if (!sharedDialogs.containsKey(context))
                {
                    sharedDialogs.put(context, new PromptToRateDialog(context, appMarketUrl));
                }
            }
        }
        return sharedDialogs.get(context);
    }


    private static void releaseSharedDialog(Context context)
    {
        if (sharedDialogs.containsKey(context))
        {
            synchronized (sync)
            {
                if (sharedDialogs.containsKey(context))
                {
                    sharedDialogs.remove(context);
                }
            }
        }
    }


    public PromptToRateDialog(final Context context, String appMarketUrl)
    {
        /*
         * Cancelable; cancelling marks the rate dialog as seen.
         */
        super(context, true, new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                Log.v(TAG, "Dialog cancelled");
                LibPreferenceUtil.getInstance(context).setSeenRateDialog(true);

            }
        });
        mLibPreferenceUtil = LibPreferenceUtil.getInstance(context);
        mContext = context;
        mAppMarketUrl = appMarketUrl;

        // Must be requested before the content view is set, which happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_to_rate);

        mRateIt = (Button) findViewById(R.id.rateit_button);
        mNoThanks = (Button) findViewById(R.id.nothanks_button);
        
        // Only BLUE swaps the title image and recolors the thank-you text; GREEN keeps the
        // layout's defaults.
        if (mDialogTheme == RateDialogTheme.BLUE){
            ImageView titleImg = (ImageView) findViewById(R.id.rateDialogTitleImg);
            titleImg.setImageResource(R.drawable.rate_app_title_blue);
            TextView thanksText = (TextView) findViewById(R.id.rateDialogThanksText);
            thanksText.setTextColor(getContext().getResources().getColor(R.color.lime));
        }

        final PromptToRateDialog rateDialog = this;

        mRateIt.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {

                /*So we can turn off the dialog forever*/
                mLibPreferenceUtil.setSeenRateDialog(true);

                // The prompt is already marked seen before the launch, so it does not reappear
                // even if no market app can open the URL.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(mAppMarketUrl));
                try
                {
                    rateDialog.mContext.startActivity(goToMarket);
                    rateDialog.dismiss();
                }
                catch (ActivityNotFoundException e)
                {
                    // No activity handles the URL: the rate dialog closes and a non-cancelable
                    // alert explains it, closed only by its OK button.
                    WPLog.e(TAG, "Rating not available", e);
                    rateDialog.dismiss();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(rateDialog.mContext);
                    builder.setMessage(R.string.prompt_nomarket).setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        mNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // cancel rather than dismiss, so the constructor's OnCancelListener records the
                // prompt as seen.
                rateDialog.cancel();

            }
        });


    }

    /**
     * Selects the dialog's styling in onCreate.
     */
    public static enum RateDialogTheme{
        GREEN,
        BLUE
    }
}
