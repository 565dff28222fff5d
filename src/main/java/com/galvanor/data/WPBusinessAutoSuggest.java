/*
 * Holds one business suggestion, a name and a type code, and moves it between TSV text, SQL text,
 * ContentValues, cursors and the full-text table businessAutoSuggest. Provider supplies the column
 * names, content URI and MIME types that WPAutoSuggestContentProvider matches. The static check,
 * add and remove methods each build their own provider around an activity, run one query, insert
 * or delete, and then close the helper. The check and remove methods first rewrite the shared
 * static selection and selectionArgs fields, which hold only the latest filter.
 */
package com.galvanor.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.util.WPLog;

/**
 * A business auto suggest data type and provider.
 * 
 * Purpose: Save the search business auto suggest history. SuggestionType:
 * BUSINESS_TYPE_NAME Name retrieved from searched BusinessListing.
 * BUSINESS_TYPE_CATEGORY Category retrieved from searched BusinessListing.
 * BUSINESS_TYPE_USER_ENTERED Business name entered by user.
 */
public class WPBusinessAutoSuggest {

    private static final String TAG = "WPBusinessAutoSuggest";
    /**
     * Type codes stored in business_type: populateFieldsFromTSVLine sets 0 or 1,
     * addBusinessSuggestion stores 2, and removeUserInputBusinessSuggestion deletes by 2.
     */
    private static final int BUSINESS_TYPE_NAME = 0;
    private static final int BUSINESS_TYPE_CATEGORY = 1;
    private static final int BUSINESS_TYPE_USER_ENTERED = 2;

    interface IDataBaseColumns {
        public static final String NAME = "business_name";
        public static final String TYPE = "business_type";
    }

    public String businessName;
    public int businessType;

    private static StringBuilder selection = null;
    private static String[] selectionArgs = null;

    /**
     * The last column takes two characters of the FTS3 offsets() text, starting at the fifth; with
     * one-digit column and term numbers, as in '0 0 12 5', that gives '12', the byte offset of the
     * match. isSuggestionAvailable sorts on this alias.
     */
    private static final String[] BUSINESS_SUGGEST_PROJECTION = new String[] { Provider._ID, Provider.NAME, Provider.TYPE,
            "substr(offsets(businessAutoSuggest), 5, 2) as offset" };

    private void resetFields() {
        this.businessName = null;
        this.businessType = 0;
    }

    /**
     * Reads only the third and fourth tab fields: 'x\ty\tCorner Deli\tC' gives name 'Corner Deli'
     * and type 1, while a fourth field without C leaves type 0. Fewer than four fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public void populateFieldsFromTSVLine(String line) {
        resetFields();
        String[] csp = line.split("\t");
        this.businessName = csp[2];
        if (csp[3].contains("C")) {
            this.businessType = BUSINESS_TYPE_CATEGORY;
        }
    }

    public static final class Provider implements BaseColumns, IDataBaseColumns {

        public static final String TABLE_NAME = "businessAutoSuggest";    
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galvanor." + TABLE_NAME.toLowerCase();
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galvanor." + TABLE_NAME.toLowerCase();
        private static Uri contentUri;
        private static Object sync = new Object();

        public static Uri getContentUri() {
            if (contentUri == null) {
                synchronized (sync) {
                    if (contentUri == null) {
                        contentUri = Uri.parse("content://" + WPAutoSuggestContentProvider.AUTHORITY + "/"
                                + TABLE_NAME.toLowerCase());
                    }
                }
            }
            return contentUri;
        }

        /**
         * The name is left out when null, while the type is always put, so a fresh object yields
         * only business_type = 0.
         */
        public static ContentValues getContentValues(WPBusinessAutoSuggest wpBusinessAutoSuggest) {
            ContentValues values = new ContentValues();
            if (wpBusinessAutoSuggest.businessName != null) {
                values.put(NAME, wpBusinessAutoSuggest.businessName);
            }
            values.put(TYPE, wpBusinessAutoSuggest.businessType);
            return values;
        }

        /**
         * Only the name is read; businessType stays 0, and a cursor without a business_name column
         * leaves the name null.
         */
        public static WPBusinessAutoSuggest fromCursor(Cursor c) {
            WPBusinessAutoSuggest wpBusinessAutoSuggest = new WPBusinessAutoSuggest();
            int columnIndex = c.getColumnIndex(NAME);
            if (columnIndex != -1) {
                wpBusinessAutoSuggest.businessName = c.getString(columnIndex);
            }
            return wpBusinessAutoSuggest;
        }

        public static String toSqlCreateTableStatement() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE VIRTUAL TABLE ");
            sb.append(TABLE_NAME);
            sb.append(" using fts3");
            sb.append("(");
            sb.append(_ID + " INTEGER PRIMARY KEY");
            sb.append("," + NAME + " TEXT");
            sb.append("," + TYPE + " INTEGER");
            sb.append(");");
            return sb.toString();
        }

        /**
         * Single quotes in the name are doubled so the literal stays closed, e.g. Joe's becomes
         * 'Joe''s'. The _id column is left out of the insert, and a null name throws
         * NullPointerException.
         */
        public static String toSqlInsertStatement(WPBusinessAutoSuggest bas) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ");
            sb.append(TABLE_NAME);
            sb.append(" ( ");
            sb.append(NAME);
            sb.append(", ");
            sb.append(TYPE);
            sb.append(" ) ");
            sb.append("VALUES");
            sb.append(" ( ");
            sb.append("'");
            sb.append(bas.businessName.replace("'", "''"));
            sb.append("'");
            sb.append(", ");
            sb.append(bas.businessType);
            sb.append(" );");
            return sb.toString();
        }
    }

    /**
     * Check if the auto suggestion exists in database already.
     * 
     * @param activity -
     *            Current activity performing the check.
     * @param searchText -
     *            Selection to perform existence test.
     * @return false if the query found no matching suggestion, true otherwise.
     */
    public static boolean isSuggestionAvailable(Activity activity, String searchText) {
        // The filter is built before the null checks below; String.valueOf keeps a null searchText
        // from throwing here, and the query is then skipped.
        selection = new StringBuilder();
        selection.append(WPBusinessAutoSuggest.Provider.NAME);
        selection.append(" MATCH ?");
        // The double quotes make an FTS phrase query, so the words must appear together and in
        // order. A quote in the text would end the phrase, so it becomes a word break.
        selectionArgs = new String[] { "\"" + String.valueOf(searchText).replace('"', ' ') + "\"" };

        // Starts true, so the method reports true when activity or searchText is null and also
        // when the query returns no cursor.
        Boolean isExist = true;

        if (activity != null && searchText != null) {
            // A provider made with new is not attached to a context, so getContext() is null
            // inside it and query sets no notification URI; setDatabaseHelper supplies the helper
            // that onCreate would otherwise create.
            WPAutoSuggestContentProvider provider = new WPAutoSuggestContentProvider();
            WPAutoSuggestContentProvider.DatabaseHelper dbHelper = provider.setDatabaseHelper(activity);
            Cursor rows = provider.query(WPBusinessAutoSuggest.Provider.getContentUri(), WPBusinessAutoSuggest.BUSINESS_SUGGEST_PROJECTION,
                    selection == null ? null : selection.toString(), selectionArgs, "offset, rowid ASC");
            if (rows != null) {
                if (rows.getCount() > 0) {
                    WPLog.w(TAG, "Suggestion exists: " + searchText);
                    isExist = true;
                } else {
                    WPLog.w(TAG, "Suggestion not exists:" + searchText);
                    isExist = false;
                }
                rows.close();
            }
            dbHelper.close();
        }
        return isExist;
    }

    /**
     * Add a business suggestion to underlying database.
     * 
     * @param activity -
     *            Current activity performing adding business entry.
     * @param searchText -
     *            The business entry to add.
     * @return result indicate whether the entry addition succeeded.
     */
    public static boolean addBusinessSuggestion(Activity activity, String searchText) {
        ContentValues values = new ContentValues();
        values.put(WPBusinessAutoSuggest.Provider.NAME, searchText);
        values.put(WPBusinessAutoSuggest.Provider.TYPE, BUSINESS_TYPE_USER_ENTERED);

        // The result reports only that activity and searchText were non-null and the insert ran;
        // the null that insertInTransaction returns when no row was added does not change it.
        boolean result = false;
        if (activity != null && searchText != null) {
            WPAutoSuggestContentProvider provider = new WPAutoSuggestContentProvider();
            WPAutoSuggestContentProvider.DatabaseHelper dbHelper = provider.setDatabaseHelper(activity);
            provider.insertInTransaction(WPBusinessAutoSuggest.Provider.getContentUri(), values);
            dbHelper.close();
            result = true;
        }
        return result;
    }

    /**
     * Remove user input autosuggestion from database.
     * 
     * @param activity -
     *            The activity performing removal.
     * @return A boolean value indicates whether records deletion is successful.
     */
    public static boolean removeUserInputBusinessSuggestion(Activity activity) {
        // An FTS MATCH on business_type with the token 2 selects the rows stored by
        // addBusinessSuggestion.
        selection = new StringBuilder();
        selection.append(WPBusinessAutoSuggest.Provider.TYPE);
        selection.append(" MATCH ?");
        selectionArgs = new String[] { Integer.toString(WPBusinessAutoSuggest.BUSINESS_TYPE_USER_ENTERED) };

        boolean result = false;
        if (activity != null) {
            WPAutoSuggestContentProvider provider = new WPAutoSuggestContentProvider();
            WPAutoSuggestContentProvider.DatabaseHelper dbHelper = provider.setDatabaseHelper(activity);
            provider.deleteInTransaction(WPBusinessAutoSuggest.Provider.getContentUri(), selection.toString(), selectionArgs);
            dbHelper.close();
            // As with adding, true means only that the delete was run; the row count from
            // deleteInTransaction is not used.
            result = true;
        }
        return result;
    }
}
