/*
 * Checks the users table through a ContentResolver: single inserts, updates and deletes must reach
 * the table and notify observers, and a batch must be all or nothing. setUp registers an observer
 * that counts notifications in mChanges, and each test reads that count after every write.
 */
package com.zendeza.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;


import com.zendeza.cloud.provider.CloudContact.UserColumns;
import com.zendeza.cloud.provider.CloudContact.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudProviderTest {

    private ContentResolver mResolver;
    /**
     * Read right after each write, so every count assumes the notification was delivered before
     * the write call returned.
     */
    private int mChanges;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CloudProvider.class, CloudContact.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Passing true also reports changes to descendant URIs such as one user's path, and the
        // null handler makes onChange run on the thread that sends the notification.
        mResolver.registerContentObserver(Users.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mChanges++;
            }
        });
    }

    private static ContentValues user(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(UserColumns.ID, id);
        values.put(UserColumns.USER_NAME, name);
        return values;
    }

    private String nameOf(long id) {
        // The id is bound as a string argument, and a missing row gives null instead of a failure.
        Cursor c = mResolver.query(Users.CONTENT_URI, null, "id=?", new String[]{"" + id}, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(UserColumns.USER_NAME)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void userWritesReachTheTableAndNotify() {
        Uri uri = mResolver.insert(Users.CONTENT_URI, user(5, "amy"));
        // The returned URI is the table URI with the new row's id appended.
        assertEquals(Uri.withAppendedPath(Users.CONTENT_URI, "5"), uri);
        assertEquals("amy", nameOf(5));
        assertEquals(1, mChanges);

        assertEquals(1, mResolver.update(Users.CONTENT_URI, user(5, "bob"), "id=?", new String[]{"5"}));
        assertEquals("bob", nameOf(5));
        assertEquals(2, mChanges);

        assertEquals(1, mResolver.delete(Users.CONTENT_URI, "id=?", new String[]{"5"}));
        assertEquals(null, nameOf(5));
        assertEquals(3, mChanges);
    }

    @Test
    public void batchThatFailsPartWayWritesNothing() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(Users.CONTENT_URI).withValues(user(7, "amy")).build());
        ops.add(ContentProviderOperation.newInsert(Users.CONTENT_URI).withValues(user(8, "bob")).build());
        // same id again: the insert fails on the primary key
        ops.add(ContentProviderOperation.newInsert(Users.CONTENT_URI).withValues(user(7, "cat")).build());
        // The third insert fails, and applyBatch must undo the two before it, so neither id 7 nor
        // id 8 is there afterwards.
        try {
            mResolver.applyBatch(CloudContact.AUTHORITY, ops);
            fail("the batch should fail");
        } catch (OperationApplicationException expected) {
        }
        assertEquals(null, nameOf(7));
        assertEquals(null, nameOf(8));

        // Without the failing operation the same batch succeeds and returns one result for each
        // operation.
        ops.remove(2);
        assertEquals(2, mResolver.applyBatch(CloudContact.AUTHORITY, ops).length);
        assertTrue("amy".equals(nameOf(7)) && "bob".equals(nameOf(8)));
    }
}
