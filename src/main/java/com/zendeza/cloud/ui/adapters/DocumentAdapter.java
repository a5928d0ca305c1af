/*
 * Lists homework attachments, and a row click either opens the file or starts a system download
 * for it. Two lists parallel to the documents, one of download ids and one of done flags, link
 * each download enqueued from getView to the completion broadcast passed to onReceive. onReceive
 * marks the row done and redraws it, so its label switches to open. Off Wi-Fi, a dialog is shown
 * first, and each of its buttons decides which networks the request may use before it is enqueued.
 */
package com.zendeza.cloud.ui.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.MessageHomeworkFragment;
import com.zendeza.cloud.util.NetUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.ScrollForeverTextView;
import com.zendeza.common.util.Lists;

import java.io.File;
import java.util.List;

public class DocumentAdapter extends BaseAdapter implements MessageHomeworkFragment.Listener {


    private final List<MessageHomeworkFragment.DocumentModel> mList;
    private final LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Download id per position, 0 until a download is enqueued for that row; sized once in the
     * constructor, so the document list must keep its size while the adapter is in use.
     */
    private List<Long> mIdList;
    /**
     * Done flag per position, set to true only by onReceive when a download this adapter started
     * completes.
     */
    private List<Boolean> mDoneList;

    public DocumentAdapter(Context context, List<MessageHomeworkFragment.DocumentModel> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        mList = list;
        mIdList = Lists.newArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            mIdList.add((long) 0);
        }

        mDoneList = Lists.newArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            mDoneList.add(false);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public MessageHomeworkFragment.DocumentModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_download_list_item, parent, false);
            holder.titleView = (ScrollForeverTextView) convertView.findViewById(R.id.title);
            holder.descView = (TextView) convertView.findViewById(R.id.desc);
            holder.rightDescView = (TextView) convertView.findViewById(R.id.right_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MessageHomeworkFragment.DocumentModel document = mList.get(position);
        holder.titleView.setText(document.mFileName);
        // mFileLength holds a decimal byte count as a string; Long.parseLong throws
        // NumberFormatException on anything else.
        holder.descView.setText(Utils.computeSize(Long.parseLong(document.mFileLength)));
        final boolean hasDone = mDoneList.get(position);
        // Both flags are captured when the row is bound, and the click handler acts on those
        // values; they refresh only when the row is bound again, as after onReceive calls
        // notifyDataSetChanged.
        final boolean isDownload = Utils.isFileDownload(document.mFileName);
        holder.rightDescView.setText(mContext.getString(!hasDone && !isDownload ? R.string.assignment_click_download : R.string.open));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasDone && !isDownload) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(document.mUrl));
                    // Saves into a Cloud subfolder of the public downloads directory, e.g.
                    // Cloud/report.pdf for a file named report.pdf.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Cloud" + File.separator + document.mFileName);
                    request.setTitle(document.mFileName);
                    request.setDescription(mContext.getString(R.string.downloading));
                    request.setVisibleInDownloadsUi(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Only Wi-Fi is allowed unless the user confirms mobile data in the dialog,
                    // which is answered before the request is enqueued.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    if (!NetUtils.isConnectedWifi(mContext)) {
                        showDialog(request, position);
                    } else {
                        enqueueDownload(request, position);
                    }
                } else {
                    Utils.openFile(mContext , document);
                }
            }
        });
        return convertView;
    }

    @Override
    public void onReceive(Intent intent) {
        // The key is the value of DownloadManager.EXTRA_DOWNLOAD_ID. Ids this adapter did not
        // enqueue, and a missing extra (-1), give index -1 and are ignored.
        long downloadId = intent.getLongExtra("extra_download_id", -1);
        int position = mIdList.indexOf(downloadId);
        if (position != -1) {
            mDoneList.set(position, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the id returned by enqueue at the row's position; this is what lets onReceive find
     * the row later.
     */
    private void enqueueDownload(DownloadManager.Request request, int position) {
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);
        mIdList.set(position, downloadId);
    }

    /**
     * Both buttons enqueue. Confirming widens the allowed networks to Wi-Fi or mobile, while
     * cancelling keeps the request Wi-Fi only, so that download waits until Wi-Fi is available.
     */
    private void showDialog(final DownloadManager.Request request, final int position) {
        CloudDialog dialog = new CloudDialog(mContext, CloudDialog.ButtonStyle.CANCEL_OK, mContext.getString(R.string.message_no_wifi_title),
                mContext.getString(R.string.message_no_wifi_desc), mContext.getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                enqueueDownload(request, position);
            }

            @Override
            public void negativeClicked() {
                enqueueDownload(request, position);
            }
        });
        dialog.show();
    }

    static class ViewHolder {
        private ScrollForeverTextView titleView;
        private TextView descView;
        private TextView rightDescView;
    }

}
