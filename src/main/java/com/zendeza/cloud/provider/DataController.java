/*
 * Stores each user's classes and their teachers in a local SQLite file and reads them back. Every
 * public operation queues a job on a cached thread pool and returns at once. Each job runs inside
 * one transaction through the shared TmpDatabase. The insert methods replace rows matched by uid
 * and class_id by deleting them first and then inserting. The query delivers its results only
 * through registered listeners, called on the pool thread. An instance, and with it the database
 * helper, exists only after getInstance has been called.
 */
package com.zendeza.cloud.provider;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.listeners.BaseDataListener;
import com.zendeza.common.util.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataController {
    /**
     * Process-wide singleton, created lazily in getInstance.
     */
    private static DataController mDataController = null;
    /**
     * Static but only assigned together with the singleton, so every instance method sees a
     * non-null helper.
     */
    private static TmpDatabase mDatabase = null;

    private Application mApplication;
    /**
     * Copy-on-write lets pool threads iterate the listeners while the UI adds or removes them.
     * Adding the same listener twice keeps one entry.
     */
    private Set<BaseDataListener> mListeners = new CopyOnWriteArraySet<BaseDataListener>();
    /**
     * Jobs may run on separate threads at the same time. TmpDatabase.execute serialises them on
     * its write lock, but submission order is not guaranteed to be execution order, so an insert
     * queued before a query may still run after it.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    private DataController(Application application) {
        mApplication = application;
    }

    /**
     * The application argument only matters on the first call. Later calls return the existing
     * instance and ignore it.
     */
    public synchronized static DataController getInstance(Application application) {
        if(mDataController == null) {
            mDataController = new DataController(application);
            mDatabase = new TmpDatabase(application);
        }
        return mDataController;
    }

    /**
     * Returns this so registrations can be chained.
     */
    public DataController addListener(BaseDataListener listener) {
        mListeners.add(listener);
        return this;
    }

    public void removeListener(BaseDataListener listener) {
        mListeners.remove(listener);
    }

    public Set<BaseDataListener> getListeners() {
        return mListeners;
    }

    /**
     * With null, the live set is returned. Otherwise a HashSet copy with the extra listener added
     * is returned, so a one-off listener gets callbacks without being registered. Changes to that
     * copy never reach mListeners.
     */
    public Set<BaseDataListener> getListeners(BaseDataListener listener) {
        if (listener == null) {
            return mListeners;
        } else {
            HashSet<BaseDataListener> temp = new HashSet(mListeners);
            temp.add(listener);
            return temp;
        }
    }

    /**
     * Null arguments make this a silent no-op. The whole list is written in one transaction; if
     * any step throws, execute catches it, the transaction is not marked successful and no class
     * in the list is saved.
     */
    public void insertClazzInfo(final User user, final List<Clazz> clazzList) {
        if (user != null && clazzList != null) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    mDatabase.execute(false, true, new TmpDatabase.DbCallback<Void>() {
                        @Override
                        public Void doDbWork(SQLiteDatabase db) {
                            for (Clazz clazz : clazzList) {
                                Cursor cursor = null;
                                // The defaults stand for "no stored row": the size check below is
                                // skipped and is_read stays 1.
                                int mStudentSize = -1;
                                int mIsListRead = 1;
                                try {
                                    cursor = db.query("class_info", new String[]{
                                            "student_size",
                                            "is_read"
                                            }, " uid=? AND class_id=? ", new String[]{String.valueOf(user.mId), clazz.mId}, null, null, null);
                                    if (cursor != null) {
                                        // If several rows match, the last one's values win.
                                        for (; cursor.moveToNext(); ) {
                                            mStudentSize = cursor.getInt(0);
                                            mIsListRead = cursor.getInt(1);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                                // class_info has no key, so deleting before the insert is what
                                // keeps one row per uid and class_id. It must come after the read
                                // above, or the previous size and flag would be lost.
                                db.delete("class_info", " uid=? AND class_id=? ", new String[]{String.valueOf(user.mId), clazz.mId});
                                ContentValues clazztValues = new ContentValues();
                                clazztValues.put("uid", String.valueOf(user.mId));
                                clazztValues.put("class_id", clazz.mId);
                                clazztValues.put("class_name", clazz.mName);
                                clazztValues.put("class_number", clazz.mClassNumber);
                                clazztValues.put("boss_id", clazz.mBoss);
                                clazztValues.put("school_id", clazz.mSchoolId);
                                clazztValues.put("stage", clazz.mStage);
                                clazztValues.put("grade", clazz.mGrade);
                                clazztValues.put("student_size", clazz.mStudentSize);
                                // A class whose student count grew since the last save is marked
                                // unread. Stored 30, incoming 32 gives is_read 0. Incoming 30 or
                                // 28 keeps the stored flag. A class with no stored row gets 1.
                                if (mStudentSize != -1 && clazz.mStudentSize > mStudentSize) {
                                    clazztValues.put("is_read", 0);
                                } else {
                                    clazztValues.put("is_read", mIsListRead);
                                }
                                db.insert("class_info", null, clazztValues);
                                List<Teacher> teacherList = clazz.initTeacherList();
                                // Teachers are replaced wholesale: all stored rows for this class
                                // are removed even when the new list is empty.
                                db.delete("class_teacher", " uid=? AND class_id=? ", new String[]{String.valueOf(user.mId), clazz.mId});
                                for (Teacher teacher : teacherList) {
                                    ContentValues teacherValues = new ContentValues();
                                    teacherValues.put("uid", String.valueOf(user.mId));
                                    teacherValues.put("class_id", clazz.mId);
                                    teacherValues.put("id", teacher.mId);
                                    teacherValues.put("teacher_id", teacher.mTeacherId);
                                    teacherValues.put("name", teacher.mName);
                                    teacherValues.put("nick_name", teacher.mNickName);
                                    teacherValues.put("subject", teacher.mSubject);
                                    // Stored as 1 or 0; the query turns any non-zero value back
                                    // into true.
                                    teacherValues.put("is_boss", teacher.mIsBoss ? 1 : 0);
                                    teacherValues.put("is_pass", teacher.mIsPass);
                                    db.insert("class_teacher", null, teacherValues);
                                }
                            }
                            return null;
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike the list version, the read flag comes from the object itself rather than from the
     * stored row. class_teacher is left untouched.
     */
    public void insertSingleClazzInfo(final User user, final Clazz clazz) {
        if (user != null && clazz != null) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    mDatabase.execute(false, true, new TmpDatabase.DbCallback<Void>() {
                        @Override
                        public Void doDbWork(SQLiteDatabase db) {
                            // The delete keeps a single row per uid and class_id, as in
                            // insertClazzInfo.
                            db.delete("class_info", " uid=? AND class_id=? ", new String[]{String.valueOf(user.mId), clazz.mId});
                            ContentValues clazztValues = new ContentValues();
                            clazztValues.put("uid", String.valueOf(user.mId));
                            clazztValues.put("class_id", clazz.mId);
                            clazztValues.put("class_name", clazz.mName);
                            clazztValues.put("class_number", clazz.mClassNumber);
                            clazztValues.put("boss_id", clazz.mBoss);
                            clazztValues.put("school_id", clazz.mSchoolId);
                            clazztValues.put("stage", clazz.mStage);
                            clazztValues.put("grade", clazz.mGrade);
                            clazztValues.put("student_size", clazz.mStudentSize);
                            clazztValues.put("is_read", clazz.isChangesRead() ? 1 : 0);
                            db.insert("class_info", null, clazztValues);
                            return null;
                        }
                    });
                }
            });
        }
    }

    /**
     * A null user or an id of 0 skips the query, and no listener is called. Nothing is returned to
     * the caller; results arrive through onQueryClazzInfoFinish.
     */
    public void queryClazzInfo(final User user) {
        if (user != null) {
            if (user.mId != 0) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        mDatabase.execute(false, true, new TmpDatabase.DbCallback<Void>() {
                            @Override
                            public Void doDbWork(SQLiteDatabase db) {
                                List<Clazz> clazzList = Lists.newArrayList();
                                Cursor cursor = null;
                                try {
                                    // If this query throws, the list holds whatever rows were read
                                    // before the failure, and listeners still get that partial
                                    // list.
                                    cursor = db.query("class_info", new String[]{
                                            "class_id",
                                            "class_name",
                                            "class_number",
                                            "boss_id",
                                            "school_id",
                                            "stage",
                                            "grade",
                                            "student_size",
                                            "is_read"
                                    }, " uid=? ", new String[]{String.valueOf(user.mId)}, null, null, null);
                                    if (cursor != null) {
                                        for (; cursor.moveToNext(); ) {
                                            Clazz c = new Clazz(cursor.getString(0), cursor.getString(1),
                                                    cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                                    cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
                                            // Only a stored 1 counts as read; 0 or any other value
                                            // gives false.
                                            c.setIsChangesRead(cursor.getInt(8) == 1 ? true : false);
                                            clazzList.add(c);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                                for (Clazz clazz : clazzList) {
                                    List<Teacher> teacherList = Lists.newArrayList();
                                    try {
                                        // The cursor variable is reused for each class. The
                                        // previous cursor was already closed in its finally block.
                                        cursor = db.query("class_teacher", new String[]{
                                                "id",
                                                "teacher_id",
                                                "name",
                                                "nick_name",
                                                "subject",
                                                "is_boss",
                                                "is_pass"
                                        }, " uid=? AND class_id=? ", new String[]{String.valueOf(user.mId), clazz.mId}, null, null, null);
                                        if (cursor != null) {
                                            for (; cursor.moveToNext(); ) {
                                                Teacher t = new Teacher(cursor.getString(0), cursor.getString(1),
                                                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                                        cursor.getInt(5) == 0 ? false : true, cursor.getInt(6));
                                                teacherList.add(t);
                                            }
                                        }
                                        // Only reached when the query did not throw. On an
                                        // exception the class keeps whatever teacher list it
                                        // already had.
                                        clazz.setTeacherList(teacherList);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }

                                // Listeners run on the pool thread while the transaction and the
                                // write lock are still held, so a slow callback delays every other
                                // database job. Callbacks that touch UI need to switch threads
                                // themselves.
                                for (BaseDataListener listener : getListeners(null)) {
                                    listener.onQueryClazzInfoFinish(user, clazzList);
                                }
                                return null;
                            }
                        });
                    }
                });
            }
        }
    }
}
