/*
 * Serves the four tables of cloud.db through a ContentResolver under CloudContact.AUTHORITY. A
 * static UriMatcher turns each URI into a table code. Insert, update and delete map that code to a
 * table through getTableName, run on mDb in the InTransaction hooks of SQLiteContentProvider, and
 * notify observers of the same URI when a row changed. Queries go through queryInfo, which sets up
 * an SQLiteQueryBuilder with the table, its projection map, an id filter for item URIs and a
 * default order. An unmatched URI makes every operation except getType throw
 * IllegalArgumentException.
 */
package com.zendeza.cloud.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zendeza.common.content.ProjectionMap;
import com.zendeza.common.content.SQLiteContentProvider;

public class CloudProvider extends SQLiteContentProvider{
    
    /**
     * Each table has a list code and an item code; getType, getTableName and queryInfo switch on
     * them, so a new table needs a code, matcher entries and a case in all three.
     */
    public static final int USER = 1;
    public static final int USER_ID = 2;
    
    public static final int KEYWORD = 5;
    public static final int KEYWORD_ID = 6;
    public static final int COMPOSITION = 7;
    public static final int COMPOSITION_ID = 8;
    public static final int PAPER = 9;
    public static final int PAPER_ID = 10;
    
    /**
     * Returns NO_MATCH (-1) for anything not registered; "#" accepts only a numeric segment, so
     * user/42 gives USER_ID while user/abc gives NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        sUriMatcher.addURI(CloudContact.AUTHORITY, "user", USER);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "user/#", USER_ID);
        
        sUriMatcher.addURI(CloudContact.AUTHORITY, "keyword", KEYWORD);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "keyword/#", KEYWORD_ID);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "compo_collection", COMPOSITION);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "compo_collection/#", COMPOSITION_ID);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "paper", PAPER);
        sUriMatcher.addURI(CloudContact.AUTHORITY, "paper/#", PAPER_ID);

    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new CloudDatabase(context);
    }

    /**
     * Left empty; observers are notified per URI from the three InTransaction methods instead.
     */
    @Override
    protected void notifyChange() {

    }
    
    @Override
    public String getType(Uri uri) {
        // Stays null for an unmatched URI because the switch has no default branch.
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case USER:
                type = CloudContact.Users.CONTENT_TYPE;
                break;
            
            case USER_ID:
                type = CloudContact.Users.CONTENT_ITEM_TYPE;
                break;
            
            case KEYWORD:
                type = CloudContact.KeyWord.CONTENT_TYPE;
                break;
            case KEYWORD_ID:
                type = CloudContact.KeyWord.CONTENT_ITEM_TYPE;
                break;
            case COMPOSITION:
                type = CloudContact.CompoCollection.CONTENT_TYPE;
                break;
            case COMPOSITION_ID:
                type = CloudContact.CompoCollection.CONTENT_ITEM_TYPE;
                break;
            case PAPER:
                type = CloudContact.Paper.CONTENT_TYPE;
                break;
            case PAPER_ID:
                type = CloudContact.Paper.CONTENT_ITEM_TYPE;
                break;

        }
        return type;
    }

    
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        
        Uri newUri = null;
        int which = sUriMatcher.match(uri);
        
        long insert = insertInfo(which, values);
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate user id or empty
        // ContentValues with no nullColumnHack; then nothing is notified and null is returned.
        if (insert != -1) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            // Row id 12 inserted via .../keyword yields .../keyword/12.
            newUri = Uri.withAppendedPath(uri, String.valueOf(insert));
        }
        
        return newUri;
    }
    
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        int which = sUriMatcher.match(uri);
        
        // Rows are chosen by selection and selectionArgs alone for list and item URIs alike, since
        // updateInfo gets only the table code.
        int update = updateInfo(which, values, selection, selectionArgs);
        if (update > 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            update = 0;
        }
        
        return update;
    }

    
    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        
        int which = sUriMatcher.match(uri);
        
        // Same rule as update; a null selection deletes every row of the table, and observers hear
        // only when at least one row went.
        int delete = deleteInfo(which, selection, selectionArgs);
        if (delete > 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            delete = 0;
        }
        
        return delete;
    }
    

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        int which = sUriMatcher.match(uri);
        
        Cursor cursor = queryInfo(which, uri, projection, selection, selectionArgs, sortOrder);
        if (getContext() != null) {
            // Ties the cursor to the request URI, so a later notifyChange from a write to it
            // prompts observers such as loaders to requery.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        
        return cursor;
    }
    
    
    private long insertInfo (int which, ContentValues values) {
        return mDb.insert(getTableName(which), null, values);
    }

    private int updateInfo (int which, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(getTableName(which), values, selection, selectionArgs);
    }

    private int deleteInfo (int which, String selection, String[] selectionArgs) {
        return mDb.delete(getTableName(which), selection, selectionArgs);
    }
    

    
    /**
     * single marks item codes, and equals names the key column that the URI's last segment is
     * matched against: "id" for users, _id for the other three tables.
     */
    private Cursor queryInfo(final int which, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
    
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String tableName = null;
        String defaultOrder = null;
        ProjectionMap projectionMap = null;
        String equals = null;
        boolean single = false;
        
        switch(which) {
            case USER:
                single = false;
                tableName = CloudContact.Users.TABLE_NAME;
                projectionMap = CloudContact.Users.projectionMap();
                defaultOrder = CloudContact.Users.DEFAULT_SORT_ORDER;
                break;
            
            case USER_ID:
                single = true;
                equals = CloudContact.UserColumns.ID;
                tableName = CloudContact.Users.TABLE_NAME;
                projectionMap = CloudContact.Users.projectionMap();
                defaultOrder = CloudContact.Users.DEFAULT_SORT_ORDER;
                break;
            
            case KEYWORD:

                single = false;
                tableName = CloudContact.KeyWord.TABLE_NAME;
                projectionMap = CloudContact.KeyWord.projectionMap();
                defaultOrder = CloudContact.KeyWord.DEFAULT_SORT_ORDER;
                break;
            
            case KEYWORD_ID:

                single = true;
                equals = CloudContact.KeyWord._ID;
                tableName = CloudContact.KeyWord.TABLE_NAME;
                projectionMap = CloudContact.KeyWord.projectionMap();
                defaultOrder = CloudContact.KeyWord.DEFAULT_SORT_ORDER;
                break;
                
            case COMPOSITION:

                single = false;
                tableName = CloudContact.CompoCollection.TABLE_NAME;
                projectionMap = CloudContact.CompoCollection.projectionMap();
                defaultOrder = CloudContact.CompoCollection.DEFAULT_SORT_ORDER;
                break;
            
            case COMPOSITION_ID:

                single = true;
                equals = CloudContact.CompoCollection._ID;
                tableName = CloudContact.CompoCollection.TABLE_NAME;
                projectionMap = CloudContact.CompoCollection.projectionMap();
                defaultOrder = CloudContact.CompoCollection.DEFAULT_SORT_ORDER;
                break;
            case PAPER:
                
                single = false;
                tableName = CloudContact.Paper.TABLE_NAME;
                projectionMap = CloudContact.Paper.projectionMap();
                defaultOrder = CloudContact.Paper.DEFAULT_SORT_ORDER;
                break;
            case PAPER_ID:
                
                single = true;
                equals = CloudContact.Paper._ID;
                tableName = CloudContact.Paper.TABLE_NAME;
                projectionMap = CloudContact.Paper.projectionMap();
                defaultOrder = CloudContact.Paper.DEFAULT_SORT_ORDER;
                break;

            default:
                throw new IllegalArgumentException("Unknown table");
        }
        
        qb.setTables(tableName);
        // With this map set, a null projection selects every mapped column.
        qb.setProjectionMap(projectionMap);
        
        if (single) {
            // The segment is all digits because "#" required it; SQLiteQueryBuilder ANDs this with
            // the caller's selection, so paper/7 with "year=?" becomes (_id=7) AND (year=?).
            qb.appendWhere(equals + "=" + uri.getLastPathSegment());
        }
        
        // An empty sortOrder falls back to the table default, such as "_id DESC" for paper.
        String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor query = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        return query;
    }
    
    @NonNull
    private String getTableName(int which) {
        // List and item codes share a table; an unknown code throws instead of returning null,
        // which keeps the @NonNull contract.
        String tableName = null;
        switch(which) {
            case USER:
            case USER_ID:
                tableName = CloudContact.Users.TABLE_NAME;
                break;
            
            case KEYWORD:
            case KEYWORD_ID:
                tableName = CloudContact.KeyWord.TABLE_NAME;
                break;
            case COMPOSITION:
            case COMPOSITION_ID:
                tableName = CloudContact.CompoCollection.TABLE_NAME;
                break;
            case PAPER:
            case PAPER_ID:
                tableName = CloudContact.Paper.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown table name");
        }
        return tableName;
    }
    
    
    
}
