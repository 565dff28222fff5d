/*
 * Copies the details a contacts entry needs out of a BusinessListing into plain public string
 * fields, for WPContactAccessor to put into an intent. Any part the listing lacks (phones,
 * address, websites, geo data) leaves the matching fields null.
 */
package com.galvanor.contacts;

import com.galvanor.service.data.BusinessListing;

/**
 * A contact made from a listing: company, phone, address, website and position.
 */
public class WPContact
{
    public String company;
    public String number;
    public String type;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String url;
    public String latitude;
    public String longitude;

    /**
     * Only the first phone and the first website are copied. The contact type is always "work".
     */
    public static WPContact fromListing(BusinessListing listing)
    {
        WPContact contact = new WPContact();
        contact.company = listing.displayName;
        // Empty or missing arrays are skipped, so number and url stay null rather than throwing.
        if (listing.phones != null && listing.phones.length > 0)
        {
            contact.number = listing.phones[0].number;
        }
        if (listing.address != null)
        {
            contact.street = listing.address.street;
            contact.city = listing.address.city;
            contact.state = listing.address.state;
            contact.zip = listing.address.zip;
        }
        if (listing.websiteURLs != null && listing.websiteURLs.length > 0)
        {
            contact.url = listing.websiteURLs[0].url;
        }
        contact.type = "work";
        if (listing.geoData != null)
        {
            // The coordinates are stored as text through Double.toString, for example 40.5 becomes
            // "40.5".
            contact.latitude = Double.toString(listing.geoData.latitude);
            contact.longitude = Double.toString(listing.geoData.longitude);
        }
        return contact;
    }
}
