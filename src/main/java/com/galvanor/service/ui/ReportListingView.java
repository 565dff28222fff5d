/*
 * Shows a bar that, when tapped, is swapped for a report form of checkboxes and a comment box.
 * Sending joins the listing's uid and name, the labels of the checked boxes and the comment into
 * one message. It passes that message with MESSAGE_TYPE to reportClientMessage on a Report built
 * from the SearchConfig given to setListing. Success or failure closes the form, and cancel closes
 * it at once. close resets the boxes, the comment and the send button and brings the bar back.
 */
package com.galvanor.service.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvanor.R;
import com.galvanor.service.Report;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.ReportResult;
import com.galvanor.service.data.Result;

import java.util.ArrayList;

/**
 * Lets the user tell what is wrong with a listing: a "report it" bar that opens a form of what is
 * wrong and a comment, sent to the API as a client message.
 */
public class ReportListingView extends LinearLayout implements View.OnClickListener
{
    public static final String MESSAGE_TYPE = "listing_report";

    /**
     * The labels of checked boxes appear in the message in this order.
     */
    private static final int[] CHECKBOXES = { R.id.report_checkbox_closed, R.id.report_checkbox_address, R.id.report_checkbox_hours,
            R.id.report_checkbox_name, R.id.report_checkbox_phone };

    private BusinessListing mListing;
    private SearchConfig mSearchConfig;
    private final View mBar;
    private final View mForm;

    public ReportListingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both layouts are inflated into this view, so findViewById on it finds the bar, the form
        // and the form's controls.
        inflater.inflate(R.layout.report_business_layout, this, true);
        inflater.inflate(R.layout.report_layout, this, true);
        mBar = findViewById(R.id.reportit);
        mForm = findViewById(R.id.report_layout);
        mForm.setVisibility(GONE);
        mBar.setOnClickListener(this);
        findViewById(R.id.report_send_button).setOnClickListener(this);
        findViewById(R.id.report_cancel_button).setOnClickListener(this);
    }

    /**
     * Must be called before the form is sent, since send reads the listing's uid and name and
     * builds Report from the config.
     */
    public void setListing(BusinessListing listing, SearchConfig searchConfig)
    {
        mListing = listing;
        mSearchConfig = searchConfig;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.reportit)
        {
            mBar.setVisibility(GONE);
            mForm.setVisibility(VISIBLE);
        }
        else if (v.getId() == R.id.report_send_button)
        {
            send();
        }
        else
        {
            // The cancel button is the only other view that has this listener.
            close();
        }
    }

    /** The message names the listing, then what was checked, then the comment. */
    private void send()
    {
        // For uid "b1" named "Cafe", with the name and phone boxes checked, the message reads "b1
        // Cafe: <name label>; <phone label>; <comment>".
        StringBuilder message = new StringBuilder(mListing.uid + " " + mListing.displayName + ":");
        for (int id : CHECKBOXES)
        {
            CheckBox box = (CheckBox) findViewById(id);
            if (box.isChecked())
            {
                message.append(' ').append(box.getText()).append(';');
            }
        }
        message.append(' ').append(((EditText) findViewById(R.id.report_comments)).getText());
        final Button send = (Button) findViewById(R.id.report_send_button);
        send.setText(R.string.sending);
        // The button stays disabled until close runs, which stops a second send of the same
        // report.
        send.setEnabled(false);
        new Report(mSearchConfig).reportClientMessage(new SearchListener<ReportResult>() {
            @Override
            public void searchSucceeded(ArrayList<ReportResult> results)
            {
                close();
            }

            @Override
            public void searchFailed(int errorCode, Exception exception)
            {
                close();
            }

            // Does nothing, so the form stays as send left it.
            @Override
            public void searchRequiresRefinement(ArrayList<Result> refinements, int refinementDirective)
            {
            }
        }, MESSAGE_TYPE, message.toString());
    }

    private void close()
    {
        for (int id : CHECKBOXES)
        {
            ((CheckBox) findViewById(id)).setChecked(false);
        }
        ((EditText) findViewById(R.id.report_comments)).setText("");
        Button send = (Button) findViewById(R.id.report_send_button);
        send.setText(R.string.report_send);
        send.setEnabled(true);
        mForm.setVisibility(GONE);
        mBar.setVisibility(VISIBLE);
    }
}
