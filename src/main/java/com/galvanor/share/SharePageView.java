/*
 * A RelativeLayout that shows an editable share message and hands the edited text and share type
 * back to its caller. The message comes either from text passed in or from a listing through
 * ShareHelper. It also catches the back key before the soft keyboard sees it, so one back press
 * reaches the parent activity instead of only closing the keyboard.
 */
package com.galvanor.share;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galvanor.search.lib.R;
import com.galvanor.service.data.ListingBase;

public class SharePageView extends RelativeLayout
{
    private ShareHelper.ShareType mShareType;
    private EditText mEditText;
    private Activity mParentActivity;

    public SharePageView(Context context, Activity parent, ShareHelper.ShareType sharetype, String shareText)
    {
        super(context);

        mParentActivity = parent;
        mShareType = sharetype;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this with true puts the layout's views under this view and returns this, so
        // findViewById below searches the inflated children.
        View v = inflater.inflate(R.layout.share_page, this, true);

        mEditText = (EditText) v.findViewById(R.id.share_edit_text);
        mEditText.setText(shareText);
    }

    public SharePageView(Context context, Activity parent, ShareHelper.ShareType sharetype, ListingBase item)
    {
        super(context);
        
        mParentActivity = parent;
        
        mShareType = sharetype;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.share_page, this, true);

        mEditText = (EditText) v.findViewById(R.id.share_edit_text);
        // The message is built for the chosen share type, so mShareType must be set before this
        // line.
        mEditText.setText(ShareHelper.getShareMessage(getResources(), item, mShareType));
    }

    public String getShareText()
    {
        return mEditText.getText().toString();
    }
    
    public ShareHelper.ShareType getShareType()
    {
        return mShareType;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Runs before the input method handles the key; with no parent activity, back keeps its
        // default behavior.
        if (mParentActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                {
                    state.startTracking(event, this);
                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event))
                {
                    mParentActivity.onBackPressed();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
