/*
 * Supplies search suggestions as a read-only content provider. query sends both suggestion and
 * shortcut URIs to the same lookup and takes the typed text from the last path segment. Text that
 * FormattingUtil accepts as a number yields one row that offers a search for it. Any other text
 * runs a prefix MATCH against the business autosuggest provider and turns each business name into
 * a suggestion row, with the search-offer row as a fallback when the lookup returns no rows.
 * Insert, update and delete all throw.
 */
package com.galvanor.localicious.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.util.FormattingUtil;

public class LocaliciousSearchProvider extends ContentProvider {

    private static final String TAG = "LocaliciousSearchProvider";
    private static final String AUTHORITY =
            "com.galvanor.localicious.provider.LocaliciousSearchProvider";

    /**
     * The computed offset column is a two-character substring of the offsets() result, and it
     * serves below as the first sort key.
     */
    private static final String[] BUSINESS_SUGGEST_PROJECTION = new String[]{
            BaseColumns._ID,
            "business_name",
            "substr(offsets(businessAutoSuggest), 5, 2) as offset",
    };
    /**
     * These are the columns the search framework reads: row id, the text shown, and the intent
     * data handed back when a row is picked.
     */
    private static final String[] COLUMNS = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    private static final int SEARCH_SUGGEST = 0;
    private static final int SEARCH_SHORTCUT = 1;

    private static final UriMatcher mMatcher;
    static {
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each kind is registered both with and without a trailing segment, so URIs with or
        // without typed text both match.
        mMatcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);
        mMatcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SEARCH_SUGGEST);
        mMatcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                SEARCH_SHORTCUT);
        mMatcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
                SEARCH_SHORTCUT);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean onCreate() {
        return true;
    }

    private String getQuery(Uri uri) {
        // search_suggest_query/pizza has two segments and yields pizza, while the bare path yields
        // an empty query.
        return uri.getPathSegments().size() > 1? uri.getLastPathSegment() : "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;

        String query = getQuery(uri);
        switch (mMatcher.match(uri)) {
            case SEARCH_SHORTCUT:
                c = searchQuery(query);
                break;
            case SEARCH_SUGGEST:
                c = searchQuery(query);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return c;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Cursor searchQuery(String query) {
        Cursor returnCursor = null;

        Log.d(TAG, "Performing search: " + query);

        if (FormattingUtil.isValidNumber(query)) {
            Log.d(TAG, "Search for a phone number: " + query);

            MatrixCursor c = new MatrixCursor(COLUMNS);
            int cursorRowId = 0;
            c.addRow(ColumnValuesOfNewSearch(cursorRowId, query)); // single row offering a search for the number
            returnCursor = c;
        } else {
            Log.d(TAG, "Search for a term: " + query);

            StringBuilder selection = null;
            String[] wildCardTerms = null;

            if (query != null) {
                selection = new StringBuilder();
                selection.append("business_name")
                        .append(" MATCH ?");
                // wildcard entity names; a quote in the query becomes a word break
                wildCardTerms = new String[]{"\"" + query.replace('"', ' ') + "*\""};
            }

            String matchSelector = selection == null ? null : selection.toString();

            // For the query pizza, the bound argument is "pizza*", a quoted full-text prefix
            // match, and the rows come back ordered by offset and then by rowid.
            Cursor matchingBusiness = getContext().getContentResolver().query(
                    WPBusinessAutoSuggest.Provider.getContentUri(), BUSINESS_SUGGEST_PROJECTION,
                    matchSelector,
                    wildCardTerms, "offset, rowid ASC");

            MatrixCursor c = new MatrixCursor(COLUMNS);

            int cursorRowId = 0;
            // Rows whose cursor has no business_name column are skipped, so a non-empty result can
            // still end as an empty suggestion list with no fallback row.
            if (matchingBusiness != null && matchingBusiness.getCount() > 0) { //Found 1 or more
                matchingBusiness.moveToFirst();
                do {
                    int idx = matchingBusiness.
                            getColumnIndex("business_name");
                    if (idx > -1 && idx < matchingBusiness.getColumnCount()) {
                        // Suggestion ids count up from 0 in row order, and the business name is
                        // both the text shown and the intent data.
                        c.addRow(ColumnValuesOfSuggestion(cursorRowId++,
                                matchingBusiness.getString(idx)));
                    }
                } while (matchingBusiness.moveToNext());
            } else { // Nothing found
                c.addRow(ColumnValuesOfNewSearch(cursorRowId, query));
            }
            // The source cursor is closed once its names have been copied into the MatrixCursor
            // that the caller receives.
            if (matchingBusiness != null) {
                matchingBusiness.close();
            }
            returnCursor = c;
        }
        return returnCursor;
    }

    private Object[] ColumnValuesOfSuggestion(long id, String businessName) {
        return new Object[]{id, businessName, businessName};
    }

    private Object[] ColumnValuesOfNewSearch(long id, String query) {
        // The intent data is the raw query, so picking this row searches the typed text; for 555
        // the label reads Search Localicious for 555.
        return new Object[]{id, "Search Localicious for " + query, query};
    }

    public static Uri getSearchUri() {
        // Builds the base suggestion URI with no typed text, which getQuery turns into an empty
        // query.
        final String uri = "content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY;
        return Uri.parse(uri);
    }
}
