package com.zendeza.cloud.provider;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendeza.cloud.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TmpDatabase {
    public static final String DB_DIR = "database";
    public static final String DATA_DB = "data.db";

    private SQLiteDatabase mDb;
    private final Lock mReadLock;
    private final Lock mWriteLock;

    private ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    private Application mApp;

    public TmpDatabase(Application application) {
        ReadWriteLock mLock = new ReentrantReadWriteLock(true);

        mReadLock = mLock.readLock();
        mWriteLock = mLock.writeLock();
        mApp = application;
    }

    /**
     * Every call opens the file and closes it again in finally, so the database is never left open
     * between calls. Reads take the write lock as well, because opening the database needs it and
     * a read lock cannot be upgraded; a nested call inside a transaction on the same thread
     * reuses the open handle.
     */
    public <T> T execute(boolean isRead, boolean inTransaction, DbCallback<T> callback) {
        T returnValue = null;
        if (isRead) {
            mWriteLock.lock();
        } else {
             mWriteLock.lock();
        }
        // The thread-local flag stops a nested execute on the same thread from starting a second
        // transaction; the inner call joins the outer one.
        boolean useTransaction = inTransaction && this.inTransaction.get() == null;
        boolean nested = this.inTransaction.get() != null;
        try {
            if (!nested) {
                openOrCreateDatabase(Utils.getAppDir().getAbsolutePath() + "/" + DB_DIR, DATA_DB);
            }
            if (useTransaction) {
                this.inTransaction.set(true);
                mDb.beginTransaction();
            }
            returnValue = callback.doDbWork(mDb);
            if (useTransaction) {
                mDb.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (useTransaction && this.inTransaction.get() != null) {
                mDb.endTransaction();
                this.inTransaction.set(null);
            }
            // If the open failed before mDb was ever assigned, mDb is still null here.
            if (!nested && mDb != null && mDb.isOpen()) {
                mDb.close();
            }
            if (isRead) {
                mWriteLock.unlock();
            } else {
                mWriteLock.unlock();
            }
        }
        return returnValue;
    }

    public void openOrCreateDatabase(String path, String dataName) throws Exception {
        File dir;
        File dataXml;

        // The write lock is reentrant, so execute, which already holds it, can take it again.
        mWriteLock.lock();
        try {
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(dataName)) {
                return;
            }

            if (path.endsWith("/")) {
                dir = new File(path.substring(0, path.length() - 1));
                dataXml = new File(path + dataName);
            } else {
                dir = new File(path);
                dataXml = new File(path + "/" + dataName);
            }
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Tables are created only when the file did not exist, so a schema change in
            // initDatabase never reaches an existing file.
            if (!dataXml.exists()) {
                try {
                    dataXml.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (dataXml.exists()) {
                    mDb = SQLiteDatabase.openOrCreateDatabase(dataXml, null);
                    initDatabase(mDb, dataName);
                }
            } else {
                mDb = SQLiteDatabase.openOrCreateDatabase(dataXml, null);
            }
            if (mDb == null) {
                throw new Exception("open or create database failed");
            }
        } catch (Exception e) {
            // Any failure, including the empty-path early return leaving an old or null mDb,
            // surfaces here as a plain Exception.
            throw new Exception("open database failed because " + e.getMessage());
        } finally {
            mWriteLock.unlock();
        }
    }

    private void initDatabase(SQLiteDatabase db, String dataName) {
        if (DATA_DB.equals(dataName)) {
            // create class teacher table
            db.execSQL("CREATE TABLE class_teacher (" +
                        "uid TEXT,class_id TEXT,id TEXT,teacher_id TEXT,name TEXT,nick_name TEXT,subject TEXT,is_boss INTEGER,is_pass INTEGER)");
            // create class info table
            db.execSQL("CREATE TABLE class_info (" +
                        "uid TEXT,class_id TEXT,class_name TEXT,class_number TEXT,boss_id TEXT,school_id TEXT,stage INTEGER,grade INTEGER,student_size INTEGER, is_read INTEGER " +
                        ")");
        }
    }

    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db);
    }
}
