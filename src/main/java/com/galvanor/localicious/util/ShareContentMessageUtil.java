/*
 * Builds the subject and body text for sharing a business listing, taking the labels from string
 * resources. The body puts each present field on its own CRLF-terminated line and always ends with
 * a blank line and the footer resource.
 */
package com.galvanor.localicious.util;

import android.content.res.Resources;

import com.galvanor.localicious.R;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.Phone;
import com.galvanor.service.data.URL;

import java.util.Formatter;

public class ShareContentMessageUtil {

    /**
     * Inserts displayName into the share_subject_format pattern through java.util.Formatter;
     * listing must not be null.
     */
    public static String GenerateShareSubject(Resources res, BusinessListing listing) {

        Formatter f=new Formatter();
        return f.format(res.getString(R.string.share_subject_format), listing.displayName).toString();

    }

    public static String GenerateShareContent(Resources res, BusinessListing listing) {

        // Every line ends in CRLF. A field that is null or empty is skipped entirely, label
        // included.
        StringBuffer content = new StringBuffer();

        //The Name
        if(listing.displayName != null){
            content.append(res.getString(R.string.share_business_name));
            content.append(": ");
            content.append(listing.displayName);
            content.append("\r\n");
        }

        //The address
        String address = listing.getDisplayableAddress();
        if(address != null){
            content.append(res.getString(R.string.share_business_address));
            content.append(":\r\n");
            content.append(address);
            content.append("\r\n");
        }

        //The phones (zero or more)
        if(listing.phones != null && listing.phones.length > 0) {
            for (Phone aPhone : listing.phones) {
                content.append(res.getString(R.string.share_business_phone));
                content.append(": ");
                content.append(aPhone.number);
                content.append("\r\n");
            }
        }

        //Website (zero or more)
        if(listing.websiteURLs != null && listing.websiteURLs.length > 0){
            for (URL aWebsite : listing.websiteURLs){
                content.append(res.getString(R.string.share_business_website));
                content.append(": ");
                content.append(aWebsite.url);
                content.append("\r\n");
            }
        }

        //Hours
        if(listing.hours != null && listing.hours.length > 0){
            // Hours get one header line, then each entry on its own line without a label.
            content.append(res.getString(R.string.share_business_hours));
            content.append(":\r\n");
            for(String aHour : listing.hours){
                content.append(aHour);
                content.append("\r\n");
            }
        }

        //Footer
        content.append("\r\n");
        content.append(res.getString(R.string.share_message_footer));

        return content.toString();
    }
}
