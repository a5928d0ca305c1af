/*
 * Drives an expandable list that previews an assignment's items in groups, each group a list of
 * PreviewHomeworkInfo whose first entry's type picks a mini-class or single-question title.
 * Children are drawn either as a video row with a thumbnail or as a question rendered into a
 * CloudWebView from an HTML asset template. Selection state lives in two structures filled by
 * initIsChecked: a flag per group and a map of child flags per group. The group and child click
 * listeners update these and report each change in the checked total through
 * PreviewAdapterCallback. getGroupList then returns only the unchecked items, and checkboxes show
 * only while the head view's right text equals the cancel string.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PreviewHomeworkInfo;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.AssignmentsPreviewFragment;
import com.zendeza.cloud.ui.VideoPreviewActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SelectableRoundedImageView;
import com.zendeza.common.util.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignmentsPreviewAdapter extends BaseExpandableListAdapter {
    /**
     * Child view type codes. They must stay within 0 to getChildTypeCount() minus one, because the
     * list keeps a recycled view pool per type and getChildView casts a recycled view's tag
     * according to this value.
     */
    final int TYPE_Single = 1;
    final int TYPE_Video = 0;
    private LayoutInflater inflater;
    AssignmentsPreviewFragment context;
    /**
     * The outer index is the group position and the inner index is the child position. Both
     * checked-state structures are keyed by these same indices, so a changed list needs
     * initIsChecked to run again.
     */
    List<List<PreviewHomeworkInfo>> mGroupList;
    private HeadView mHeadView;
    private DisplayImageOptions mOptions;

    /**
     * Maps group position to whether the whole group is checked. getGroupView unboxes its value,
     * so every group needs an entry before it is drawn.
     */
    public Map<Integer,Boolean> groupIsChecked;
    /**
     * Holds only the child map that initIsChecked built last; the per-group maps are read from
     * groupIsCheckedList.
     */
    public Map<Integer,Boolean> childIsChecked;
    /**
     * One map per group, from child position to checked, in the same order as mGroupList.
     */
    public List<Map<Integer,Boolean>> groupIsCheckedList;

    public AssignmentsPreviewAdapter(AssignmentsPreviewFragment activityContext,
                                     List<List<PreviewHomeworkInfo>> groupList,
                                     HeadView headView) {
        context = activityContext;
        mGroupList = groupList;
        mHeadView=headView;
        inflater = LayoutInflater.from(context.getActivityContext());

        // Images decode with RGB_565 and in-sample scaling to keep thumbnail memory low. The
        // application headers are passed to the downloader as its extra object.
        mOptions = new DisplayImageOptions.Builder().cloneFrom(
                DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_cache_img_default_large)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default_large)
                .showImageOnFail(R.drawable.ic_cache_img_default_large)
                .cacheInMemory(true)
                .extraForDownloader(
                        ((CloudApplication) CloudApplication.getInstance())
                                .getHeaders())
                .build();
    }


    /**
     * Replaces the data, rebuilds every flag to isCheck with a fresh child map per group, and then
     * redraws. It has to run before the list is first drawn, because getGroupView and getChildView
     * read these maps without null checks. It does not call the callback, so any count the
     * receiver holds must be set separately.
     */
    public void initIsChecked(List<List<PreviewHomeworkInfo>> groupList,boolean isCheck) {
        mGroupList = groupList;
        groupIsCheckedList = Lists.newArrayList();
        groupIsChecked=new HashMap<Integer, Boolean>();
        for(int i=0;i<mGroupList.size();i++){
            childIsChecked = new HashMap<Integer, Boolean>();
            for(int j=0;j<mGroupList.get(i).size();j++){
                childIsChecked.put(j,isCheck);
            }
            groupIsCheckedList.add(childIsChecked);
            groupIsChecked.put(i,isCheck);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroupList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Every child shares id 0 and ids are declared unstable, so the list tracks children only by
     * position.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // get(0) means an empty group would throw here. The first item's mType stands for the
        // whole group's title.
        PreviewHomeworkInfo previewHomeworkInfo = mGroupList.get(groupPosition).get(0);
        String type = previewHomeworkInfo.mType;
        int childSize = mGroupList.get(groupPosition).size();
        final GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.view_preview_title,
                    parent, false);
            holder.mCheckedTextView = (CheckedTextView) convertView.findViewById(R.id.select_check);
            holder.mTitleView = (TextView) convertView
                    .findViewById(R.id.single_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Selection mode is read from the head view's right button text: while it reads cancel,
        // the checkboxes are shown, and the same test is repeated for each child row.
        if (mHeadView.getRightText().equals(context.getString(R.string.cancel))) {
            holder.mCheckedTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckedTextView.setVisibility(View.GONE);
        }

        if (type.equals("video")) {
            holder.mTitleView.setText(context.getString(R.string.assignment_mini_class, childSize));
        } else {
            holder.mTitleView.setText(context.getString(R.string.assignment_single, childSize));
        }
        // A checked group forces all of its children to checked every time it is drawn. Unchecking
        // a child clears the group flag, so the next redraw of the group does not re-check it.
        if (groupIsChecked.get(groupPosition)) {
            holder.mCheckedTextView.setChecked(true);
            for(int i=0;i<groupIsCheckedList.get(groupPosition).size();i++){
                groupIsCheckedList.get(groupPosition).put(i, true);
            }
        } else {
            holder.mCheckedTextView.setChecked(false);
        }
        holder.mCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // count ends as the number of children whose state actually flips. When
                // unchecking, it starts at the group size and each unchecked child takes one off:
                // with 3 children of which 2 are checked it goes 3, 3, 2, giving decreaseCount(2).
                // When checking, it starts at 0 and each unchecked child adds one: 3 children with
                // 1 checked gives increaseCount(2).
                int count = 0;
                if(holder.mCheckedTextView.isChecked()){
                    count = groupIsCheckedList.get(groupPosition).size();
                    for(int i=0;i<groupIsCheckedList.get(groupPosition).size();i++){
                        count--;
                        if(groupIsCheckedList.get(groupPosition).get(i)){
                            count++;
                        }
                        groupIsCheckedList.get(groupPosition).put(i,false);
                        holder.mCheckedTextView.setChecked(false);
                        groupIsChecked.put(groupPosition,false);
                    }
                    mPreviewAdapterCallback.decreaseCount(count);
                }else{
                    for(int i=0;i<groupIsCheckedList.get(groupPosition).size();i++){
                        count++;
                        if(groupIsCheckedList.get(groupPosition).get(i)){
                            count--;
                        }
                        groupIsCheckedList.get(groupPosition).put(i,true);
                        holder.mCheckedTextView.setChecked(true);
                        groupIsChecked.put(groupPosition,true);
                    }
                    mPreviewAdapterCallback.increaseCount(count);
                }
                // Redraws so every child checkbox in the group shows the new state at once.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final PreviewHomeworkInfo previewHomeworkInfo = mGroupList.get(groupPosition).get(childPosition);
        int type = getChildType(groupPosition, childPosition);
        ChildViewHolder2 holder2 = null;
        ChildViewHolder1 holder1 = null;
        // Which layout is inflated and which holder is built both follow the child type, so a
        // recycled view always carries the holder class matching its type.
        if (convertView == null) {
            switch (type) {
                case TYPE_Video:
                    convertView = inflater.inflate(R.layout.item_view_child_preview_video, parent, false);
                    holder2 = new ChildViewHolder2();
                    holder2.mCheckedTextView = (CheckedTextView) convertView.findViewById(R.id.select_check);
                    holder2.mSelectableRoundedImageView = (SelectableRoundedImageView) convertView.findViewById(R.id.photo_image);
                    holder2.mNameView = (TextView) convertView.findViewById(R.id.tv_name);
                    convertView.setTag(holder2);
                    break;
                case TYPE_Single:
                    convertView = inflater.inflate(R.layout.item_view_child_preview_single, parent, false);
                    holder1 = new ChildViewHolder1();
                    holder1.titleLeftView = (TextView) convertView.findViewById(R.id.title_left);
                    holder1.difficultyView = (TextView) convertView.findViewById(R.id.difficultly);
                    holder1.contentView = (CloudWebView) convertView.findViewById(R.id.tv_content);
                    holder1.selectCheckView = (CheckedTextView) convertView.findViewById(R.id.select_check);
                    holder1.itemClickRelative=(RelativeLayout) convertView.findViewById(R.id.item_click_relative);
                    holder1.contentView.setOnTouchEnable(false);

                    holder1.contentView.setWebViewClient(new CloudWebView.CloudWebViewClient());
                    convertView.setTag(holder1);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_Video:
                    holder2 = (ChildViewHolder2) convertView.getTag();
                    break;
                case TYPE_Single:
                    holder1 = (ChildViewHolder1) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case TYPE_Video:
                if (mHeadView.getRightText().equals(context.getString(R.string.cancel))) {
                    holder2.mCheckedTextView.setVisibility(View.VISIBLE);
                } else {
                    holder2.mCheckedTextView.setVisibility(View.GONE);
                }
                ImageLoader.getInstance().displayImage(previewHomeworkInfo.mThumbnail,
                        holder2.mSelectableRoundedImageView, mOptions);
                holder2.mNameView.setText(previewHomeworkInfo.mTitle);

                // The checkbox state is reapplied from the map on each bind, because a recycled
                // view still shows the state of the row it last held.
                if(groupIsCheckedList.get(groupPosition).get(childPosition)){
                    holder2.mCheckedTextView.setChecked(true);
                }else{
                    holder2.mCheckedTextView.setChecked(false);
                }


                final ChildViewHolder2 finalHolder2 = holder2;
                holder2.mCheckedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unchecking a child also clears the group flag, but checking one never
                        // sets it, even when it completes the group. Each toggle reports a change
                        // of one.
                        if (groupIsCheckedList.get(groupPosition).get(childPosition)) {
                            finalHolder2.mCheckedTextView.setChecked(false);
                            groupIsCheckedList.get(groupPosition).put(childPosition, false);
                            groupIsChecked.put(groupPosition, false);
                            mPreviewAdapterCallback.decreaseCount(1);
                        } else {
                            finalHolder2.mCheckedTextView.setChecked(true);
                            groupIsCheckedList.get(groupPosition).put(childPosition, true);
                            mPreviewAdapterCallback.increaseCount(1);
                        }
                    }
                });

                // Tapping the thumbnail opens VideoPreviewActivity, passing the item's mHtml as
                // url and its mSite as site.
                holder2.mSelectableRoundedImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context.getActivityContext(), VideoPreviewActivity.class);
                        intent.putExtra("url", previewHomeworkInfo.mHtml);
                        intent.putExtra("site",previewHomeworkInfo.mSite);
                        context.getActivityContext().startActivity(intent);
                    }
                });
                break;

            case TYPE_Single:
                if (mHeadView.getRightText().equals(context.getString(R.string.cancel))) {
                    holder1.selectCheckView.setVisibility(View.VISIBLE);
                } else {
                    holder1.selectCheckView.setVisibility(View.GONE);
                }
                holder1.titleLeftView.setText(previewHomeworkInfo.mTitle);
                holder1.difficultyView.setText(Utils.getDifficulty(previewHomeworkInfo.mDifficulty));
                // Loading a blank page first drops the previous question from a recycled web view
                // before the new HTML is loaded.
                holder1.contentView.loadUrl("about:blank");
                holder1.contentView.loadDataWithBaseURL(null, generateHtml(previewHomeworkInfo.mContent), "text/html", "UTF-8", null);
                if (groupIsCheckedList.get(groupPosition).get(childPosition)) {
                    holder1.selectCheckView.setChecked(true);
                } else {
                    holder1.selectCheckView.setChecked(false);
                }

                final ChildViewHolder1 finalHolder = holder1;
                holder1.selectCheckView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectCheck(groupPosition, childPosition, finalHolder);
                    }
                });
                // In selection mode, a tap on the row toggles the checkbox just like a tap on the
                // box itself. Otherwise it asks the fragment to show the question, passing only
                // the child position.
                holder1.itemClickRelative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(finalHolder.selectCheckView.getVisibility()==View.VISIBLE)onSelectCheck(groupPosition, childPosition, finalHolder);
                        else context.showWebview(childPosition);
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * Toggles one single-question child and reports a change of one. The group flag is cleared on
     * uncheck and left alone on check, matching the video child's listener.
     */
    private void onSelectCheck(int groupPosition, int childPosition, ChildViewHolder1 finalHolder) {
        if (groupIsCheckedList.get(groupPosition).get(childPosition)) {
            finalHolder.selectCheckView.setChecked(false);
            groupIsCheckedList.get(groupPosition).put(childPosition, false);
            groupIsChecked.put(groupPosition, false);
            mPreviewAdapterCallback.decreaseCount(1);
        } else {
            finalHolder.selectCheckView.setChecked(true);
            groupIsCheckedList.get(groupPosition).put(childPosition, true);
            mPreviewAdapterCallback.increaseCount(1);
        }
    }

    /**
     * The list's own child selection is off, so taps on children act only through the listeners
     * set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Only mType "single" maps to the question layout; any other type, including "video", gets
        // the video row.
        return mGroupList.get(groupPosition).get(childPosition).mType.equals("single") ? TYPE_Single : TYPE_Video;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    class GroupViewHolder {
        TextView mTitleView;
        CheckedTextView mCheckedTextView;
    }

    private class ChildViewHolder1 {
        TextView titleLeftView;
        TextView difficultyView;
        CloudWebView contentView;
        CheckedTextView selectCheckView;
        RelativeLayout itemClickRelative;
    }

    private class ChildViewHolder2{
        TextView mNameView;
        CheckedTextView mCheckedTextView;
        SelectableRoundedImageView mSelectableRoundedImageView;
    }

    /**
     * Builds new lists that hold only the unchecked children, in their original order, and drops
     * groups left empty. For example, a group of 3 with 1 checked comes back with 2 items. A
     * checked item is therefore one marked for removal, and mGroupList itself is not changed.
     */
    public List<List<PreviewHomeworkInfo>> getGroupList() {
        List<List<PreviewHomeworkInfo>> mNewGroupList = Lists.newArrayList();
        for (int i = 0; i<mGroupList.size(); i++) {
            List<PreviewHomeworkInfo> mChildList = Lists.newArrayList();
            for (int j = 0; j < mGroupList.get(i).size(); j++) {
                boolean isCheckDelete = groupIsCheckedList.get(i).get(j);
                if (!isCheckDelete) {
                    mChildList.add(mGroupList.get(i).get(j));
                }
            }
            if (mChildList != null && mChildList.size() > 0) {
                mNewGroupList.add(mChildList);
            }
        }
        return mNewGroupList;
    }

    /**
     * The callback must be set before any checkbox is tapped, since the listeners call it without
     * a null check.
     */
    public void setOnPreviewClickListener(PreviewAdapterCallback previewClickListener) {
        mPreviewAdapterCallback = previewClickListener;
    }

    private PreviewAdapterCallback mPreviewAdapterCallback;

    public interface PreviewAdapterCallback {
        void increaseCount(int count);
        void decreaseCount(int count);
    }

    /**
     * Reads the preview template from assets on every call. Self-closing custom tags are expanded
     * into open and close pairs, because an HTML parser treats an unknown tag ending in /> as
     * still open and would nest the following content inside it. The content is inserted with
     * replace, which is literal, so a $ or backslash in it is not read as a regex replacement
     * group.
     */
    private String generateHtml(String content) {
        String template = Utils.readFileFromAssets(context.getActivityContext(), "ques_preview.html");

        String s = content.replaceAll("<brack/>", "<brack></brack>")
                .replaceAll("<fill/>", "<fill></fill>")
                .replaceAll("<longFill/>", "<longFill></longFill>")
                .replaceAll("<cloze/>", "<cloze></cloze>")
                .replaceAll("<tab/>", "<tab></tab>")
                .replaceAll("<blank/>", "<blank></blank>");
        return template.replaceAll("##domain##", Requests.getInstance().getServer(false))
                .replace("##html-content##", s);
    }

}
