/*
 * getShareModel builds the invitation text from string resources and weakly remembers the context
 * it was given. share later sends that text through a chooser started from the remembered context.
 * The two calls must therefore come in that order, and only the most recent context is used.
 */
package com.zendeza.cloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.ShareModel;

import java.lang.ref.WeakReference;

/**
 * Shares a class invitation through Android's share sheet.
 */
public class UMShareHelper {
    /** The screen that built the last share model; share starts the share sheet from it. */
    private static WeakReference<Context> sContext;

    /**
     * Builds the invitation to join a class: who invites, the class and its number. Returns null
     * when the class has no number, since nobody could join with it.
     */
    public static ShareModel getShareModel(Context context, String classNumber, String classInfo,
                                           String nickName) {
        if (context == null || TextUtils.isEmpty(classNumber)) {
            return null;
        }
        // Held weakly so that a finished screen is not kept alive just for a later share.
        sContext = new WeakReference<Context>(context);
        String title = context.getString(R.string.share_class_title);
        String content = context.getString(R.string.share_class_invite,
                nickName == null ? "" : nickName, classInfo == null ? "" : classInfo, classNumber);
        return new ShareModel(title, content, null);
    }

    /** Opens the share sheet with the model's text; does nothing once that screen is gone. */
    public static void share(ShareModel model) {
        Context context = sContext == null ? null : sContext.get();
        if (context == null || model == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, model.mTitle);
        // The model's url, when set, is appended after a space. The models built by getShareModel
        // always have none.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(model.mUrl)
                ? model.mContent : model.mContent + " " + model.mUrl);
        Intent chooser = Intent.createChooser(intent, model.mTitle);
        // Starting an activity from a context that is not an activity needs a new task, or the
        // platform refuses the start.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
