/*
 * Opens and maintains cloud.db for CloudProvider, which obtains it through getDatabaseHelper. On
 * first open, onCreate builds the user, keyword, composition and paper tables from CloudContact
 * names. For an existing file with a lower version, onUpgrade adds five user columns with ALTER
 * TABLE and treats a column that is already present as done; the other tables are not altered.
 */
package com.zendeza.cloud.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CloudDatabase extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "cloud.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files while new installs go
     * straight to onCreate, so a schema change belongs in both.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Nothing is opened here; the file is opened or created on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public CloudDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        
        createUserTable(db);
        createKeywordTable(db);
        createCompCollectionTable(db);
        createPaperCollectionTable(db);
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // Both tests read newVersion, which is always DATABASE_VERSION (4), so both blocks run on
        // every upgrade: going from 3 to 4 re-issues all five ALTER statements, and each already
        // existing column raises "duplicate column name:", which is ignored.
        if (newVersion > 1) {
            try {
                String sql = " ALTER TABLE " + CloudContact.Users.TABLE_NAME + " ADD " + CloudContact.UserColumns.NICK_NAME_UPD_TIME + " INTEGER ";
                db.execSQL(sql);
            } catch (SQLiteException e) {
                // Any other SQLiteException is only logged under the database name and not
                // rethrown, so the upgrade still finishes.
                if (!e.getMessage().startsWith("duplicate column name:")) {
                    Log.e(DATABASE_NAME, "Unable to add " + CloudContact.UserColumns.NICK_NAME_UPD_TIME + " column to " + CloudContact.Users.TABLE_NAME);
                }
            }
            try {
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
                // so DEFAULT 0 is required and existing rows receive 0.
                String sql = " ALTER TABLE " + CloudContact.Users.TABLE_NAME + " ADD " + CloudContact.UserColumns.FROM_UID + " INTEGER NOT NULL DEFAULT 0";
                db.execSQL(sql);
            } catch (SQLiteException e) {
                if (!e.getMessage().startsWith("duplicate column name:")) {
                    Log.e(DATABASE_NAME, "Unable to add " + CloudContact.UserColumns.FROM_UID + " column to " + CloudContact.Users.TABLE_NAME);
                }
            }
            try {
                String sql = " ALTER TABLE " + CloudContact.Users.TABLE_NAME + " ADD " + CloudContact.UserColumns.GRADE + " INTEGER ";
                db.execSQL(sql);
            } catch (SQLiteException e) {
                if (!e.getMessage().startsWith("duplicate column name:")) {
                    Log.e(DATABASE_NAME, "Unable to add " + CloudContact.UserColumns.GRADE + " column to " + CloudContact.Users.TABLE_NAME);
                }
            }
            try {
                String sql = " ALTER TABLE " + CloudContact.Users.TABLE_NAME + " ADD " + CloudContact.UserColumns.STATUS + " INTEGER NOT NULL DEFAULT 0";
                db.execSQL(sql);
            } catch (SQLiteException e) {
                if (!e.getMessage().startsWith("duplicate column name:")) {
                    Log.e(DATABASE_NAME, "Unable to add " + CloudContact.UserColumns.STATUS + " column to " + CloudContact.Users.TABLE_NAME);
                }
            }
        }
        if (newVersion > 3) {
            try {
                String sql = " ALTER TABLE " + CloudContact.Users.TABLE_NAME + " ADD " + CloudContact.UserColumns.KEY_PAD_ID + " TEXT ";
                db.execSQL(sql);
            } catch (SQLiteException e) {
                if (!e.getMessage().startsWith("duplicate column name:")) {
                    Log.e(DATABASE_NAME, "Unable to add " + CloudContact.UserColumns.KEY_PAD_ID + " column to " + CloudContact.Users.TABLE_NAME);
                }
            }
        }
    }
    
    /** 用户信息表 */
    private void createUserTable(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid; an insert that
        // repeats an existing id violates the key, SQLiteDatabase.insert returns -1, and
        // CloudProvider returns a null URI.
        String sql = "CREATE TABLE "
                + CloudContact.Users.TABLE_NAME
                + " ("
                + CloudContact.UserColumns.ID + " INTEGER NOT NULL PRIMARY KEY,"
                + CloudContact.UserColumns.ROLE + " INTEGER,"
                + CloudContact.UserColumns.PROVINCE + " TEXT,"
                + CloudContact.UserColumns.CITY + " TEXT,"
                + CloudContact.UserColumns.DISTRICT + " TEXT,"
                + CloudContact.UserColumns.AREA_CODE + " TEXT,"
                + CloudContact.UserColumns.SCHOOL_ID + " TEXT,"
                + CloudContact.UserColumns.SCHOOL_NAME + " TEXT,"
                + CloudContact.UserColumns.SCHOOL_PINYIN + " TEXT,"
                + CloudContact.UserColumns.CLASS + " TEXT,"
                + CloudContact.UserColumns.AVATAR + " TEXT,"
                + CloudContact.UserColumns.GENDER + " TEXT,"
                + CloudContact.UserColumns.MOBILE + " TEXT,"
                + CloudContact.UserColumns.USER_NAME + " TEXT,"
                + CloudContact.UserColumns.USER_NICK_NAME + " TEXT,"
                + CloudContact.UserColumns.CHILDREN + " TEXT,"
                + CloudContact.UserColumns.SUBJECT + " TEXT,"
                + CloudContact.UserColumns.STAGE + " TEXT,"
                + CloudContact.UserColumns.NICK_NAME_UPD_TIME + " INTEGER,"
                + CloudContact.UserColumns.KEY_PAD_ID + " TEXT,"
                + CloudContact.UserColumns.FROM_UID + " INTEGER NOT NULL DEFAULT 0,"
                + CloudContact.UserColumns.GRADE + " INTEGER,"
                + CloudContact.UserColumns.STATUS + " INTEGER NOT NULL DEFAULT 0"
                + ") ";
        db.execSQL(sql);
    }

    /** 搜索关键词收藏表 */
    private void createKeywordTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes, which the "_id DESC"
        // default order relies on to list newest first.
        String sql = "CREATE TABLE "
                + CloudContact.KeyWord.TABLE_NAME
                + "("
                + CloudContact.KeyWord._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + CloudContact.KeywordColumns.KEYWORD + " TEXT,"
                + CloudContact.KeywordColumns.TIMELINE + " INTEGER NOT NULL DEFAULT 0,"
                + CloudContact.KeywordColumns.USER_ID + " VARCHAR NOT NULL DEFAULT ''"
                + ")";
        db.execSQL(sql);
    }

    /** 范文收藏表 */
    private void createCompCollectionTable(SQLiteDatabase db) {
        // Every name in CompoCollection.projectionMap must exist here, or composition queries that
        // select it fail in SQLite.
        String sql = "CREATE TABLE "
                + CloudContact.CompoCollection.TABLE_NAME
                + "("
                + CloudContact.CompoCollection._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + CloudContact.CompoCollectionColumns.ABSTRA + " TEXT,"
                + CloudContact.CompoCollectionColumns.TAGS + " TEXT,"
                + CloudContact.CompoCollectionColumns.WORDCNT + " TEXT,"
                + CloudContact.CompoCollectionColumns.TITLE + " TEXT,"
                + CloudContact.CompoCollectionColumns.SUBJECT + " TEXT,"
                + CloudContact.CompoCollectionColumns.GENRE + " TEXT,"
                + CloudContact.CompoCollectionColumns.SITE + " TEXT,"
                + CloudContact.CompoCollectionColumns.URL + " TEXT,"
                + CloudContact.CompoCollectionColumns.FAVORITE_TIME + " INTEGER NOT NULL DEFAULT 0,"
                + CloudContact.CompoCollectionColumns.FAVORITE_USER + " VARCHAR NOT NULL DEFAULT ''"
                + ")";
        db.execSQL(sql);
    }
    
    /** 试卷收藏表 */
    private void createPaperCollectionTable(SQLiteDatabase db) {
        // Keeps the paper's own TEXT id beside the AUTOINCREMENT _id that paper/# URIs address.
        String sql = "CREATE TABLE "
                + CloudContact.Paper.TABLE_NAME
                + "("
                + CloudContact.Paper._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + CloudContact.PaperColumns.ID + " TEXT,"
                + CloudContact.PaperColumns.YEAR + " TEXT,"
                + CloudContact.PaperColumns.SUBJECT + " TEXT,"
                + CloudContact.PaperColumns.SUBJECT_NAME + " TEXT,"
                + CloudContact.PaperColumns.GRADE + " TEXT,"
                + CloudContact.PaperColumns.TERM + " TEXT,"
                + CloudContact.PaperColumns.AREA + " TEXT,"
                + CloudContact.PaperColumns.TITLE + " TEXT,"
                + CloudContact.PaperColumns.FAVORITE_TIME + " INTEGER NOT NULL DEFAULT 0,"
                + CloudContact.PaperColumns.FAVORITE_USER + " VARCHAR NOT NULL DEFAULT ''"
                + ")";
        db.execSQL(sql);
    }
    
    

}
