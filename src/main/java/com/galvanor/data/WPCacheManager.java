/*
 * Removes cached business data through the provider with authority
 * com.galvanor.data.localicious.provider, each cleanup on its own background thread.
 * performCleanupBusiness uses the search ID of the listing with the highest _id, then queues
 * deletes into one WPProviderOperationsBatch: reviews, comments and locations for every listing
 * that is from neither that search nor the saved search ID and was not recently viewed, then those
 * listings, then categories, and executes the batch once. The saved ID is a static field shared by
 * callers and threads. performCleanupRecentResults separately resets recent_viewed to 0 with one
 * update.
 */
package com.galvanor.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.galvanor.service.v2.data.WPBusinessCategory;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.service.v2.data.WPComment;
import com.galvanor.service.v2.data.WPLocation;
import com.galvanor.service.v2.data.WPReview;

/**
 * Manages the searchID cache cleanup of search results as the user navigates.
 * 
 * <p>
 * Business Listing data+search_id. This includes Location, LBS and Review
 * data of the listings being removed.<br>
 * One saved search ID is kept out of the cleanup.
 * </p>
 */
public class WPCacheManager {

    private static final String MAX_COL = "MAX(%s)";
    /**
     * Formats to MAX(_id), search_id; SQLite returns one row whose bare search_id comes from the
     * row holding the largest _id, that is the latest search.
     */
    private static final String[] LATEST_SEARCH_ID_PROJECTION = new String[] { String.format(MAX_COL, "_id"),
            "search_id" };
    private static String savedSearchId;

    /**
     * Keeps only one ID: a new non-empty value replaces the old one, and null or empty input is
     * ignored.
     */
    public static void addSearchIdToSavedList(String searchID) {
        if (!TextUtils.isEmpty(searchID)) {
            savedSearchId = searchID;
        }
    }

    public static void clearSavedSearchIdList() {
        savedSearchId = null;
    }

    public static void cleanupBusinessData(final Context context) {
        // Each call starts its own thread and returns at once, so two cleanups can run at the same
        // time.
        new Thread(new Runnable() {
            public void run() {
                performCleanupBusiness(context);
            }
        }).start();

    }

    public static void cleanupRecentBusinessData(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                performCleanupRecentResults(context);
            }
        }).start();

    }

    /**
     * Reset the recent viewed flag of all business listings.
     * 
     * @param context
     */
    private static void performCleanupRecentResults(Context context) {
        ContentValues businessCvs = new ContentValues();
        businessCvs.put("recent_viewed", 0);
        WPProviderOperationsBatch wpProviderOps = new WPProviderOperationsBatch();
        // The update carries no selection, so it targets every listing the provider matches for
        // this URI.
        wpProviderOps
                .add(ContentProviderOperation.newUpdate(WPBusinessListing.Provider.CONTENT_URI).withValues(businessCvs).build());

        wpProviderOps.execute(context, "com.galvanor.data.localicious.provider");

    }

    /**
     * Removes the cached business data that does not belong to the latest
     * search ID or to the saved search ID and was not recently viewed.
     * 
     * @param context
     **/
    private static void performCleanupBusiness(Context context) {
        ContentResolver cleanupContentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = cleanupContentResolver.query(WPBusinessListing.Provider.CONTENT_URI,
                    LATEST_SEARCH_ID_PROJECTION,
                    null,
                    null, null);
            // An empty table gives no row, so nothing is queued or executed.
            if (c != null && c.getCount() > 0) {
                WPProviderOperationsBatch wpProviderOps = new WPProviderOperationsBatch();
                c.moveToFirst();
                WPBusinessListing wpBL = WPBusinessListing.Provider.fromCursor(context, c);
                cleanupBusinessListings(context, wpProviderOps, wpBL.searchID);
                cleanupBusinessCategories(wpProviderOps, wpBL.searchID);
                wpProviderOps.execute(context, "com.galvanor.data.localicious.provider");
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static void cleanupBusinessListings(Context context, WPProviderOperationsBatch wpProviderOps, String searchID) {
        StringBuilder selectionBuilder = new StringBuilder(256);
        List<String> argsList = new ArrayList<String>();
        // With searchID s1 and savedSearchId s0 this builds ' (search_id<> ? and search_id<> ? or
        // search_id IS NULL ) and recent_viewed = 0' with args [s1, s0]; AND binds before OR, so
        // rows from another search or with no search, and not recently viewed, are chosen. Without
        // searchID the first test becomes IS NOT NULL, so every search but the saved one
        // qualifies.
        if (searchID != null) {
            selectionBuilder.append(" (" + "search_id" + "<> ?");
            argsList.add(searchID);
        } else {
            selectionBuilder.append(" (" + "search_id" + " IS NOT NULL");
        }
        if (!TextUtils.isEmpty(savedSearchId)) {
            selectionBuilder.append(" and ");
            selectionBuilder.append("search_id" + "<> ?");
            argsList.add(savedSearchId);
        }
        selectionBuilder.append(" or ");
        selectionBuilder.append("search_id" + " IS NULL )");
        selectionBuilder.append(" and ");
        selectionBuilder.append("recent_viewed" + " = 0");
        // Null rather than an empty array when no ? was added, which happens when searchID and
        // savedSearchId are both absent.
        String[] selectionArgs = argsList.isEmpty() ? null : argsList.toArray(new String[argsList.size()]);

        ContentResolver cleanupContentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            // The same selection and args are reused for the listing delete queued after this
            // loop, so the child deletes come before the listings they belong to.
            c = cleanupContentResolver.query(WPBusinessListing.Provider.CONTENT_URI,
                    new String[] { "search_id", "key" },
                    selectionBuilder.toString(),
                    selectionArgs, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    // Remove the data attached to each listing being removed.
                    WPBusinessListing wpBL = WPBusinessListing.Provider.fromCursor(context, c);
                    // Child rows are keyed by the search ID joined to the listing uid, e.g. s1 and
                    // 42 give s142.
                    cleanupBusinessReviews(wpProviderOps, wpBL.searchID + wpBL.uid);
                    cleanupLocationData(wpProviderOps, wpBL.searchID + wpBL.uid);
                    cleanupLBSData(wpProviderOps, wpBL.searchID + wpBL.uid);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        // Now cleanup business listings table.
        wpProviderOps.add(ContentProviderOperation.newDelete(WPBusinessListing.Provider.CONTENT_URI).withSelection(selectionBuilder.toString(),
                selectionArgs).build());
    }

    /**
     * With searchID s1 the selection is business_key<> ? and business_key<>
     * 'default_category_business_key' with args [s1]; with no searchID the first test becomes IS
     * NOT NULL and no args are passed.
     */
    private static void cleanupBusinessCategories(WPProviderOperationsBatch wpProviderOps, String searchID) {
        // Cleanup business categories table, keeping the default category.
        String selection = "business_key" + (searchID != null ? "<> ?" : " IS NOT NULL") + " and "
                + "business_key" + "<> '" + "default_category_business_key" + "'";
        String[] selectionArgs = searchID != null ? new String[] { searchID } : null;
        wpProviderOps.add(ContentProviderOperation.newDelete(WPBusinessCategory.Provider.CONTENT_URI).withSelection(selection, selectionArgs).build());
    }

    private static void cleanupBusinessReviews(WPProviderOperationsBatch wpProviderOps, String businessID) {
        // Cleanup reviews table.
        String selection = "business_key" + " = ?";
        wpProviderOps.add(ContentProviderOperation.newDelete(WPReview.Provider.CONTENT_URI)
                .withSelection(selection, new String[] { businessID }).build());
    }

    private static void cleanupLBSData(WPProviderOperationsBatch wpProviderOps, String businessID) {
        // Cleanup comments table.
        String selection = "business_key" + " = ?";
        wpProviderOps.add(ContentProviderOperation.newDelete(WPComment.Provider.CONTENT_URI)
                .withSelection(selection, new String[] { businessID }).build());
    }

    public static void cleanupLocationData(WPProviderOperationsBatch wpProviderOps, String businessID) {
        // Cleanup locations table.
        String selection;
        String[] selectionArgs;
        // String concatenation in cleanupBusinessListings never yields null, so this IS NULL
        // branch serves only a null businessID passed in directly.
        if (businessID != null) {
            selection = "business_key" + " = ?";
            selectionArgs = new String[] { businessID };
        } else {
            selection = "business_key" + " IS NULL";
            selectionArgs = null;
        }
        wpProviderOps.add(ContentProviderOperation.newDelete(WPLocation.Provider.CONTENT_URI).withSelection(selection, selectionArgs).build());
    }
}
