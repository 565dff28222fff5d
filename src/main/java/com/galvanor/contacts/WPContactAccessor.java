/*
 * Keeps one shared instance and builds the insert intent that opens the contacts app prefilled
 * with a WPContact's company, work phone, joined postal address and website.
 */
package com.galvanor.contacts;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Hands contacts to the device's contacts app.
 */
public class WPContactAccessor
{
    private static WPContactAccessor mInstance;

    /**
     * Synchronized, so two threads calling at the same time get the same lazily created instance.
     */
    public static synchronized WPContactAccessor getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new WPContactAccessor();
        }
        return mInstance;
    }

    /**
     * @return the intent that opens the contacts app to add the contact
     */
    public Intent getContactUpdaterIntent(WPContact contact, Activity activity)
    {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.company);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.number);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        StringBuilder address = new StringBuilder();
        // Empty and null parts are left out and the rest are joined with ", ". Example: street "1
        // Main", city null, state "NY", zip "" give "1 Main, NY".
        for (String part : new String[] { contact.street, contact.city, contact.state, contact.zip })
        {
            if (part != null && part.length() > 0)
            {
                address.append(address.length() == 0 ? "" : ", ").append(part);
            }
        }
        // When every part is missing the postal extra is an empty string, not null. The website
        // goes into the notes extra.
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address.toString());
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.url);
        return intent;
    }
}
