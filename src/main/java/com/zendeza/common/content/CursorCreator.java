/*
 * Turns the cursor's current row into an object; moving the cursor is left to the caller.
 */
package com.zendeza.common.content;

import android.database.Cursor;

/**
 * Builds an object from the cursor's current row.
 */
public interface CursorCreator<T> {

    T createFromCursor(Cursor cursor);
}
