/*
 * Shows a dialog inviting the user to share the app, through showIfAllowed, only while it has not
 * been marked seen and after at least ten foreground entries by default. Instances are cached per
 * Activity in a static map, and dismiss(Activity) closes one and forgets it. The dialog records
 * itself as seen as soon as onCreate runs, so it appears at most once unless setSeen(false) resets
 * the flag. Share It dismisses the dialog and passes the Activity to the caller's
 * ShareAppListener, which performs the sharing and may raise ActivityNotFoundException, answered
 * with an alert.
 */
package com.galvanor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galvanor.search.lib.R;
import com.galvanor.util.LibPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.HashMap;

public class PromptToShareDialog
        extends
            Dialog
{

    /**
     * One dialog per Activity, accessed without any lock; an entry stays until dismiss(Activity)
     * removes it.
     */
    static private HashMap<Context, PromptToShareDialog> sharedDialogs    = new HashMap<Context, PromptToShareDialog>();
    
    private ShareAppListener             mListener;
    private Button                       mShareIt;
    private Button                       mNoThanks;
    private Activity                     mActivity;
    private static final String          TAG                  = "PromptToShareDialog";
    private static final int             STARTUP_COUNT_FOR_PROMPT = 10;


    public static PromptToShareDialog showIfAllowed(final Activity activity, ShareAppListener listener)
    {
        return showIfAllowed(activity, listener, STARTUP_COUNT_FOR_PROMPT);
    }
    
    /**
     * Preferences are read through the application context, while the map key is the Activity
     * itself. Returns null when not allowed; the listener only takes effect when the dialog is
     * first created for this Activity.
     */
    public static PromptToShareDialog showIfAllowed(final Activity activity, ShareAppListener listener, int minCountForPrompt)
    {
        PromptToShareDialog dialog = null;
        
        if (!LibPreferenceUtil.getInstance(activity.getApplicationContext()).getSeenShareDialog()
                && LibPreferenceUtil.getInstance(activity.getApplicationContext()).getBringToForegroundCount() >= minCountForPrompt)
        {
            dialog = getSharedDialog(activity, listener);
            dialog.show();
        }
        
        return dialog;
    }


    public static void dismiss(Activity activity)
    {
        // getSharedDialog creates a dialog with a null listener when none exists, so the null
        // check never fails; such an instance is dismissed and removed at once.
        PromptToShareDialog dialog = getSharedDialog(activity, null);
        if (dialog != null)
        {
            dialog.dismiss();
            releaseSharedDialog(activity);
        }
    }


    /**
     * Creates the dialog on the first request for an Activity; later requests return the cached
     * one and ignore their listener.
     */
    private static PromptToShareDialog getSharedDialog(Activity activity, ShareAppListener listener)
    {
        if (!sharedDialogs.containsKey(activity))
        {
            if (!sharedDialogs.containsKey(activity))
            {
                sharedDialogs.put(activity, new PromptToShareDialog(activity, listener));
            }
        }
        return sharedDialogs.get(activity);
    }


    private static void releaseSharedDialog(Context context)
    {
        if (sharedDialogs.containsKey(context))
        {
            if (sharedDialogs.containsKey(context))
            {
                sharedDialogs.remove(context);
            }
        }
    }
    
    public PromptToShareDialog(Activity activity, ShareAppListener listener)
    {
        // Plain super(activity) keeps the default cancelable behavior without a cancel listener;
        // being seen is recorded in onCreate instead.
        super(activity);
        mActivity = activity;
        mListener = listener;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    /**
     * Lets callers mark the prompt seen without showing it, or pass false to allow it again.
     */
    static public void setSeen(Activity activity, boolean seen)
    {
        LibPreferenceUtil.getInstance(activity.getApplicationContext()).setSeenShareDialog(seen);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.prompt_to_share);

        mShareIt = (Button) this.findViewById(R.id.shareit_button);
        mNoThanks = (Button) this.findViewById(R.id.nothanks_button);

        // Recorded when the dialog is created, not on a button press, so closing it by any means
        // counts as seen; onCreate runs only on the first show.
        setSeen(this.mActivity, true);

        mShareIt.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {

                try
                {
                    // Dismissed before the listener runs, so the dialog is gone whatever
                    // shareTheApp does; an ActivityNotFoundException thrown by it leads to the
                    // alert below.
                    PromptToShareDialog.this.dismiss();
                    mListener.shareTheApp(mActivity);
                }
                catch (ActivityNotFoundException e)
                {
                    WPLog.e(TAG, "Sharing not available. Should never happen", e);
                    PromptToShareDialog.this.dismiss();
                    // A non-cancelable alert built on the Activity; only its OK button closes it.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.prompt_noshare).setCancelable(false)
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

        mNoThanks.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // Plain dismiss is enough because the seen flag was already set in onCreate.
                PromptToShareDialog.this.dismiss();

            }
        });


    }

    /**
     * Implemented by the host to perform the actual share for the given Activity.
     */
    public interface ShareAppListener
    {

        public void shareTheApp(Activity activity);

    }

}
