/*
 * Shows single questions as a flat list, each rendered into a CloudWebView from the
 * ques_preview.html asset template, with a checkbox driven by a map keyed by position.
 * initSingleList copies each question's mIsCheck into that map and must run before the first draw.
 * Toggling a row's check area updates both the map and the question's mIsCheck, then hands the
 * question to SinglePreviewAdapterCallback. Tapping the rest of the row asks the fragment to show
 * that question.
 */
package com.zendeza.cloud.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.AssignmentsSinglePreviewFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedRelativeLayout;
import com.zendeza.cloud.view.CloudWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignmentsSinglePreviewAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    AssignmentsSinglePreviewFragment context;
    List<Single> mSingleList;
    /**
     * Maps position to checked and is seeded from each Single's mIsCheck. getView unboxes its
     * value, so every position needs an entry.
     */
    public Map<Integer,Boolean> isChecked;

    public AssignmentsSinglePreviewAdapter(AssignmentsSinglePreviewFragment activityContext,List<Single> singleList){
        context = activityContext;
        inflater = LayoutInflater.from(context.getActivityContext());
        mSingleList=singleList;
    }


    /**
     * Rebuilds the map for the new list and redraws. It must be called before getView, which reads
     * the map without a null check.
     */
    public void initSingleList(List<Single> singleList){
        mSingleList = singleList;
        isChecked=new HashMap<Integer, Boolean>();
        for(int i=0;i<mSingleList.size();i++){
            isChecked.put(i,mSingleList.get(i).mIsCheck);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSingleList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSingleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_assignments_singlepreview, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleLeftView = (TextView) convertView.findViewById(R.id.title_left);
            viewHolder.difficultyView = (TextView) convertView.findViewById(R.id.difficultly);
            viewHolder.contentView=(CloudWebView) convertView.findViewById(R.id.tv_content);
            viewHolder.selectQuestionView=(CheckedTextView)convertView.findViewById(R.id.setTextbook);
            viewHolder.mCheckRelativeLayout=(CheckedRelativeLayout)convertView.findViewById(R.id.select_check_relative);
            viewHolder.mItemClickRelative = (RelativeLayout) convertView.findViewById(R.id.item_click_relative);
            viewHolder.contentView.setOnTouchEnable(false);
            viewHolder.contentView.setWebViewClient(new CloudWebView.CloudWebViewClient());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Single single = mSingleList.get(position);
        viewHolder.titleLeftView.setText(single.mTitle);
        viewHolder.difficultyView.setText(Utils.getDifficulty(single.mDifficulty));
        // A blank page clears a recycled web view's previous question before the new HTML loads.
        viewHolder.contentView.loadUrl("about:blank");
        viewHolder.contentView.loadDataWithBaseURL(null, generateHtml(single.mContent), "text/html", "UTF-8", null);
        // A checked row reports its question to the callback on every bind, not only when tapped.
        // The receiver therefore sees the same question again each time its row scrolls back into
        // view and must tolerate duplicates. The callback also has to be set before the first
        // checked row is drawn.
        if(isChecked.get(position)){
            viewHolder.selectQuestionView.setChecked(true);
            mSinglePreviewAdapterCallback.selectSingleQuestions(single);
        }else{
            viewHolder.selectQuestionView.setChecked(false);
        }

        final ViewHolder holder=viewHolder;
        // Checking and unchecking both go through the same callback method. The receiver tells
        // them apart by the question's mIsCheck, which is updated before the call.
        viewHolder.mCheckRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isChecked.get(position)){
                    holder.selectQuestionView.setChecked(false);
                    isChecked.put(position,false);
                    single.mIsCheck=false;
                }else{
                    holder.selectQuestionView.setChecked(true);
                    isChecked.put(position,true);
                    single.mIsCheck=true;
                }
                mSinglePreviewAdapterCallback.selectSingleQuestions(single);
            }
        });

        // Taps outside the check area open the question at this position through the fragment.
        viewHolder.mItemClickRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showWebview(position);

            }
        });

        return convertView;
    }

    public void setOnSinglePreviewClickListener(SinglePreviewAdapterCallback singlePreviewAdapterCallback) {
        mSinglePreviewAdapterCallback = singlePreviewAdapterCallback;
    }
    private SinglePreviewAdapterCallback mSinglePreviewAdapterCallback;

    public interface SinglePreviewAdapterCallback {
        void selectSingleQuestions(Single single);
    }

    private class ViewHolder {
        TextView titleLeftView;
        TextView difficultyView;
        CloudWebView contentView;
        CheckedTextView selectQuestionView;
        CheckedRelativeLayout mCheckRelativeLayout;
        RelativeLayout mItemClickRelative;
    }


    /**
     * Fills the template the same way as the grouped preview adapter. Self-closing custom tags
     * become open and close pairs so the HTML parser does not leave them open, and the content is
     * inserted with a literal replace.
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
