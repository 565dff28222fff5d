/*
 * Wraps each write of a content provider in a SQLite transaction. insert, update and delete open a
 * transaction on the writable database and call the subclass's *InTransaction method. They mark
 * the transaction successful only if that method returns, then call notifyChange once the
 * transaction has ended. applyBatch opens an outer transaction around the framework's batch loop,
 * which calls those same methods, so each operation's transaction nests inside it.
 */
package com.galvanor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A content provider over one SQLite database. Each insert, update and delete, and each batch as a
 * whole, runs in a transaction on mDb; a subclass does the work in its *InTransaction methods and
 * is told of each change through notifyChange.
 */
public abstract class SQLiteContentProviderBase extends ContentProvider
{
    protected SQLiteOpenHelper mOpenHelper;
    protected SQLiteDatabase mDb;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    /**
     * Like the update and delete variants, this runs inside an open transaction on mDb. It must
     * not end that transaction itself, and throwing from it rolls the write back.
     */
    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange(Uri uri);

    private void beginTransaction()
    {
        // The writable database is fetched on every write and kept in mDb for the subclass's
        // *InTransaction methods.
        mDb = getDatabaseHelper(getContext()).getWritableDatabase();
        mDb.beginTransaction();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        beginTransaction();
        Uri result;
        try
        {
            result = insertInTransaction(uri, values);
            // Reached only when the subclass method returns. If it throws, endTransaction rolls
            // back and the exception also skips notifyChange.
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        beginTransaction();
        int count;
        try
        {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        beginTransaction();
        int count;
        try
        {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    /**
     * The operations run in one transaction: all of them are kept, or none when one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        beginTransaction();
        try
        {
            // Inside a batch, each operation's nested transaction ends without committing on its
            // own. If any of them fails or an OperationApplicationException is thrown, this outer
            // transaction is never marked successful and everything is rolled back.
            ContentProviderResult[] results = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return results;
        }
        finally
        {
            mDb.endTransaction();
        }
    }
}
