/*
 * Shows a list of videos, each with a title and a check box. Tapping the title opens
 * VideoPreviewActivity with the video's mHtml and mSite. Tapping the box toggles the video's
 * selection. The selection lives in isChecked, keyed by row position and seeded from each Video's
 * mIsCheck by initVideoList, which also swaps in the list and refreshes. Both initVideoList and
 * setOnVideoPreviewClickListener must run before rows are drawn, because getView reads the map and
 * calls the callback.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.ui.VideoPreviewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignmentsSinglePreviewVideoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    Context context;
    private VideoPreviewAdapterCallback mVideoPreviewAdapterCallback;
    List<Video> mVideoList;
    /**
     * Maps row position to checked state. It is null until initVideoList runs and is rebuilt from
     * scratch on each call.
     */
    public Map<Integer, Boolean> isChecked;

    public AssignmentsSinglePreviewVideoAdapter(Context activityContext, List<Video> videoList) {
        context = activityContext;
        inflater = LayoutInflater.from(context);
        mVideoList = videoList;
    }

    public void initVideoList(List<Video> videos) {
        mVideoList = videos;
        isChecked = new HashMap<>();

        // Keys follow list order, so a list whose videos at indexes 0 and 2 have mIsCheck true,
        // and index 1 false, gives {0=true, 1=false, 2=true}.
        for (int i = 0; i < mVideoList.size(); i++) {
            isChecked.put(i, mVideoList.get(i).mIsCheck);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        final Video video = mVideoList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_assignments_singlepreview_video, viewGroup, false);

            holder = new ViewHolder();
            holder.mVideoTitleView = (TextView) convertView.findViewById(R.id.video_title);
            holder.mVideoSelectView = (CheckedTextView) convertView.findViewById(R.id.video_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A final copy so the click listener below can reach the holder used in this bind.
        final ViewHolder holder2 = holder;
        holder.mVideoTitleView.setText(video.mTitle);
        // A checked row reports its video to the callback every time it is bound, not only when
        // tapped, so the callback sees the same video again whenever the row is redrawn.
        if (isChecked.get(position)) {
            holder.mVideoSelectView.setChecked(true);
            mVideoPreviewAdapterCallback.selectVideoQuestions(video);
        } else {
            holder.mVideoSelectView.setChecked(false);
        }
        // A new listener is attached on every bind, replacing the one a recycled view carried, so
        // it acts on the current position and video.
        holder.mVideoSelectView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isChecked.get(position)) {
                    holder2.mVideoSelectView.setChecked(false);
                    isChecked.put(position, false);
                    video.mIsCheck = false;

                } else {
                    holder2.mVideoSelectView.setChecked(true);
                    isChecked.put(position, true);
                    video.mIsCheck = true;

                }
                // Called after both checking and unchecking, with the map and mIsCheck already
                // holding the new state.
                mVideoPreviewAdapterCallback.selectVideoQuestions(video);
            }
        });

        holder.mVideoTitleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoPreviewActivity.class);
                intent.putExtra("url", video.mHtml);
                intent.putExtra("site", video.mSite);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    public void setOnVideoPreviewClickListener(VideoPreviewAdapterCallback videoPreviewClickListener) {
        mVideoPreviewAdapterCallback = videoPreviewClickListener;
    }

    private class ViewHolder {
        TextView mVideoTitleView;
        CheckedTextView mVideoSelectView;
    }

    public interface VideoPreviewAdapterCallback {
        public void selectVideoQuestions(Video video);
    }
}
