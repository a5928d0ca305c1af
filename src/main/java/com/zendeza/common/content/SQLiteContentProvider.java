/*
 * ContentProvider base that wraps every write in a single SQLite transaction and calls
 * notifyChange once after it commits. insert, update and delete either open their own transaction
 * or, when run on a thread inside applyBatch, join the batch's transaction; bulkInsert and
 * applyBatch open one around all their writes. noteChange records in mChanged whether a hook wrote
 * anything, and endTransaction reads and clears that flag. Subclasses supply the helper and the
 * *InTransaction hooks, which run with mDb already in a transaction.
 */
package com.zendeza.common.content;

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
 * ContentProvider over one SQLite database. Each write (insert, bulkInsert, update, delete,
 * applyBatch) runs in one transaction through the *InTransaction hooks, with {@link #mDb} set to
 * the writable database; a failure rolls the whole write back. When the transaction has committed
 * a change, {@link #notifyChange()} is called once.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set in onCreate; every write goes through it, so writes need onCreate to have run.
     */
    private SQLiteOpenHelper mOpenHelper;
    /** The writable database while a write runs. */
    protected SQLiteDatabase mDb;
    /**
     * Per thread, so only the thread running applyBatch has its writes join the batch's
     * transaction; other threads still begin their own.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
    /**
     * Set by noteChange during a transaction, read and cleared in endTransaction.
     */
    private volatile boolean mChanged;

    @Override
    public boolean onCreate() {
        // getContext() is already available here, since onCreate runs after the provider is
        // attached.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    /**
     * Called once after a transaction that changed something has committed.
     */
    protected abstract void notifyChange();

    private boolean applyingBatch() {
        // get() is null on a thread that never entered applyBatch; null counts as not batching.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    private void beginTransaction() {
        // Fetched anew for each transaction; the first call may create or upgrade the database.
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
    }

    /** Ends the transaction begun by {@link #beginTransaction()}; notifies if it committed a change. */
    private void endTransaction(boolean successful) {
        // setTransactionSuccessful must come before endTransaction, which otherwise rolls back.
        if (successful) {
            mDb.setTransactionSuccessful();
        }
        // Cleared before endTransaction, so the flag is reset after a rollback too and the next
        // transaction starts clean.
        boolean changed = mChanged;
        mChanged = false;
        mDb.endTransaction();
        // Observers are told only after the commit, so a re-query sees the new data; a rolled-back
        // or empty write notifies nobody.
        if (successful && changed) {
            notifyChange();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inside a batch: no transaction of its own and no notification; applyBatch's
        // endTransaction does both.
        if (applyingBatch()) {
            return noteChange(insertInTransaction(uri, values));
        }
        boolean successful = false;
        beginTransaction();
        try {
            // successful becomes true only after the hook returns; an exception leaves it false,
            // the finally rolls back and the exception propagates.
            Uri result = noteChange(insertInTransaction(uri, values));
            successful = true;
            return result;
        } finally {
            endTransaction(successful);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        boolean successful = false;
        beginTransaction();
        try {
            int count = 0;
            // Counts the rows whose insert returned a URI: with three values where one insert
            // returns null, the result is 2 and the other two still commit.
            for (ContentValues v : values) {
                if (noteChange(insertInTransaction(uri, v)) != null) {
                    count++;
                }
            }
            successful = true;
            return count;
        } finally {
            endTransaction(successful);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return noteChange(updateInTransaction(uri, values, selection, selectionArgs));
        }
        boolean successful = false;
        beginTransaction();
        try {
            int count = noteChange(updateInTransaction(uri, values, selection, selectionArgs));
            successful = true;
            return count;
        } finally {
            endTransaction(successful);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return noteChange(deleteInTransaction(uri, selection, selectionArgs));
        }
        boolean successful = false;
        beginTransaction();
        try {
            int count = noteChange(deleteInTransaction(uri, selection, selectionArgs));
            successful = true;
            return count;
        } finally {
            endTransaction(successful);
        }
    }

    /**
     * Applies all operations in one transaction: if one fails (its exception is rethrown), none
     * of them stays written.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        boolean successful = false;
        beginTransaction();
        // Set after the transaction has begun; the insert/update/delete calls made by apply on
        // this thread now skip their own transactions.
        mApplyingBatch.set(true);
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                // Each operation gets the earlier results, so it can refer back to a row inserted
                // by an earlier step; any exception skips setting successful and the whole batch
                // is rolled back.
                results[i] = operations.get(i).apply(this, results, i);
            }
            successful = true;
            return results;
        } finally {
            // Reset before endTransaction, so this thread's later writes open their own
            // transactions again.
            mApplyingBatch.set(false);
            endTransaction(successful);
        }
    }

    private Uri noteChange(Uri result) {
        // OR keeps a change already seen in this transaction: an insert returning a URI followed
        // by an update of 0 rows still notifies.
        mChanged |= result != null;
        return result;
    }

    private int noteChange(int count) {
        mChanged |= count > 0;
        return count;
    }
}
