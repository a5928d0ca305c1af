/*
 * Deletes cached pictures on a background thread; the first execute argument must be a File
 * directory and the second a String name, and both are passed with the stored context to
 * PictureUtil.deletePic.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.os.AsyncTask;

import com.zendeza.cloud.request.Requests;

import java.io.File;

public class ClearCacheTask extends AsyncTask<Object, Void, Boolean>
{
    private Context mContext;

    public ClearCacheTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Object... params)
    {
        File dir = (File)params[0];
        String homeworkName = (String)params[1];

        return PictureUtil.deletePic(mContext, dir, homeworkName);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        if (Requests.DEBUG_ENABLED && mContext != null)
        {
        }
    }
}
