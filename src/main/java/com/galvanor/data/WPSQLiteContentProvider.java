package com.galvanor.data;

import com.galvanor.provider.SQLiteContentProviderBase;

/**
 * The data package's name for a content provider over one SQLite database.
 */
public abstract class WPSQLiteContentProvider extends SQLiteContentProviderBase
{
}
