/*
 * Renders the rows of a question tree in which each row carries a score, and lets the user change
 * that score with plus, minus and a count dialog. getConvertView binds a recycled row to a Node.
 * It picks which controls show from the node type and point, sets the label from string resources,
 * and for a parent row copies the first child's point into the parent. Clicks write the new point
 * back into the Node and then pass it to setChildrenPoint or setEditScore from the base adapter. A
 * text watcher on the count enables the minus button only above 1, and one count dialog at a time
 * is kept in a shared field.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudCountDialog;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;

import java.util.List;

/**
 * Tree adapter whose rows are built per Node; mInflater and mContext are inherited from
 * TreeListViewAdapter.
 */
public class PaperPointAdapter<T> extends TreeListViewAdapter<T> {


    /**
     * Holds the dialog opened last from any row, so a new count click can cancel it before opening
     * another.
     */
    CloudCountDialog cloudCountDialog;
    final int charMaxNum = 2;
    int editStart;
    int editEnd;
    CharSequence temp;


    /**
     * Hands the list, data and expand level to the base adapter and declares the reflective
     * exceptions of its constructor.
     */
    public PaperPointAdapter(ListView mTree, Context context,
                             List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(final Node node, int position, View convertView, ViewGroup parent) {
        // Inflates the row and caches its views in a ViewHolder tag only when no recycled view is
        // given; otherwise the cached holder is reused.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_point_treelist_item,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mCheckedRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.container);
            viewHolder.mName = (CheckedTextView) convertView
                    .findViewById(R.id.name);
            viewHolder.mCheckedImageView = (CheckedImageView) convertView
                    .findViewById(R.id.indicator);
            viewHolder.mNext = (CheckedImageView) convertView
                    .findViewById(R.id.next);
            viewHolder.mCount = (CheckedTextView) convertView.findViewById(R.id.count);
            viewHolder.mRemove = (CheckedImageView) convertView.findViewById(R.id.remove);
            viewHolder.mDivider = convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Node types: -1 all questions, 1 single select, 2 fill blank, 3 multi select, 4 judge, 9 large title
        if (node.getType() == -1 || (node.getType() == 9 && node.getPoint() == 0)) {
            viewHolder.mRemove.setVisibility(View.GONE);
            viewHolder.mCount.setVisibility(View.GONE);
            viewHolder.mNext.setVisibility(View.GONE);
        } else {
            viewHolder.mRemove.setVisibility(View.VISIBLE);
            viewHolder.mCount.setVisibility(View.VISIBLE);
            viewHolder.mNext.setVisibility(View.VISIBLE);
        }


        // An icon of -1 hides the indicator but keeps its space; a large-title root with no
        // children gets the checkable indicator drawable, other large titles their own icon, and
        // all other types the paper-structure drawable.
        if (node.getIcon() == -1) {
            viewHolder.mCheckedImageView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.mCheckedImageView.setVisibility(View.VISIBLE);
            if (node.getType() == 9) {
                if (node.getParent() == null && node.getChildren().size() == 0) {
                    viewHolder.mCheckedImageView
                            .setImageResource(R.drawable.bg_tree_checkable_indicator);
                } else {
                    viewHolder.mCheckedImageView
                            .setImageResource(node.getIcon());
                }

            } else {
                viewHolder.mCheckedImageView
                        .setImageResource(R.drawable.bg_paper_structure_checkable);
            }

        }

        // Divider and enabled state are reset on every bind because a recycled row may still carry
        // the hidden divider or the disabled state set for another node below.
        viewHolder.mDivider.setVisibility(View.VISIBLE);
        setEnableViewTrue(viewHolder);

        // Parent rows show a label with their child count; for types 4, 1, 2 and 3 the parent's
        // point is first overwritten with its first child's point, so a parent whose first child
        // holds 5 shows 5 in its count.
        if (node.getChildren() != null && node.getChildren().size() > 0) {

            if (node.getType() == 9) {
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution, node.getChildren().size()));
            } else if (node.getType() == 4) {
                node.setPoint(node.getChildren().get(0).getPoint());
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_judge, node.getChildren().size()));
                viewHolder.mCount.setText("" + node.getPoint());
            } else if (node.getType() == 1) {
                node.setPoint(node.getChildren().get(0).getPoint());
                viewHolder.mCount.setText("" + node.getPoint());
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_single_selection, node.getChildren().size()));
            } else if (node.getType() == 2) {
                node.setPoint(node.getChildren().get(0).getPoint());
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_filling_blank, node.getChildren().size()));
                viewHolder.mCount.setText("" + node.getPoint());
            } else if (node.getType() == 3) {
                node.setPoint(node.getChildren().get(0).getPoint());
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_multi_selection, node.getChildren().size()));
                viewHolder.mCount.setText("" + node.getPoint());
            }

        } else {
            // Leaf rows: a large-title node with no parent is drawn checked and disabled, while
            // its child rows hide the divider and show their own point.
            if (node.getType() == 9) {
                if (node.getParent() == null) {
                    setEnableViewFalse(viewHolder);
                    viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution, node.getChildren().size()));

                } else {
                    viewHolder.mDivider.setVisibility(View.GONE);
                    viewHolder.mCount.setText("" + node.getPoint());
                    // The name is expected to contain a dot; the text before the first one, such
                    // as 3 from a name 3.abc, fills the child label.
                    String strIndex = node.getName().substring(0, node.getName().indexOf("."));
                    viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution_child, strIndex));
                }
            } else if (node.getType() == 1) {

                // Leaf rows of types 1, 2 and 3 take their point and dot-prefixed index the same
                // way as a large-title child, but keep the divider.
                viewHolder.mCount.setText("" + node.getPoint());
                String strIndex = node.getName().substring(0, node.getName().indexOf("."));
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution_child, strIndex));
            } else if (node.getType() == 2) {
                viewHolder.mCount.setText("" + node.getPoint());
                String strIndex = node.getName().substring(0, node.getName().indexOf("."));
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution_child, strIndex));
            } else if (node.getType() == 3) {
                viewHolder.mCount.setText("" + node.getPoint());
                String strIndex = node.getName().substring(0, node.getName().indexOf("."));
                viewHolder.mName.setText(mContext.getString(R.string.assignment_paper_publish_text_solution_child, strIndex));
            }


        }
        // A final copy of the holder, since viewHolder is reassigned above and the listeners below
        // must capture it.
        final ViewHolder holder = viewHolder;
        // Each bind replaces the click listener, so the handler acts on the node now bound to this
        // row. Plus stops at 30: at 29 a click gives 30, at 30 a toast is shown and the point
        // stays.
        viewHolder.mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = node.getPoint();
                if (count == 30) {
                    CloudToast.create(mContext,
                            mContext.getString(R.string.assignment_paper_publish_addtips), 2000).show();
                    return;
                } else {
                    count = count + 1;
                    node.setPoint(count);
                    holder.mCount.setText("" + node.getPoint());
                    // The point is stored and shown before setChildrenPoint is called with true
                    // after an increase.
                    setChildrenPoint(node, true);
                }


            }
        });

        // Minus stops at 1: at 2 a click gives 1, at 1 a toast is shown and nothing changes; false
        // is passed to setChildrenPoint after a decrease.
        viewHolder.mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = node.getPoint();
                if (count == 1) {
                    CloudToast.create(mContext,
                            mContext.getString(R.string.assignment_paper_publish_removetips), 2000).show();
                    return;
                } else {
                    count = count - 1;
                    node.setPoint(count);
                    holder.mCount.setText("" + node.getPoint());
                    setChildrenPoint(node, false);
                }


            }
        });


        // Opens a count dialog seeded with the current point and titled by node type; other types
        // get an empty title.
        viewHolder.mCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typeName = "";
                if (node.getType() == 9) {
                    typeName = mContext.getString(R.string.paper_correction_solution);
                } else if (node.getType() == 1) {
                    typeName = mContext.getString(R.string.dialog_count_title_single_select);
                } else if (node.getType() == 2) {
                    typeName = mContext.getString(R.string.dialog_count_title_filling);
                } else if (node.getType() == 3) {
                    typeName = mContext.getString(R.string.dialog_count_title_multi_select);
                }
                // Cancels any dialog still open from an earlier click, so only the newest one is
                // held in the field the OK handler reads.
                if (cloudCountDialog != null) {
                    cloudCountDialog.cancel();
                }
                cloudCountDialog = new CloudCountDialog(mContext, CloudDialog.ButtonStyle.OK_CANCEL, typeName, node.getPoint() + "",
                        new CloudDialog.OnButtonClickListener() {
                            @Override
                            public void positiveClicked() {
                                // On OK the chosen count is shown first, which also runs the text
                                // watcher, and then passed with the node to setEditScore.
                                holder.mCount.setText("" + cloudCountDialog.getCount());
                                setEditScore(node, cloudCountDialog.getCount());
                            }

                            @Override
                            public void negativeClicked() {

                            }
                        });

                cloudCountDialog.show();

            }
        });


        viewHolder.mCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped; otherwise the number decides whether minus is enabled, so
                // 1 disables it and 2 enables it.
                if (!TextUtils.isEmpty(s.toString())) {
                    int value = Integer.parseInt(s.toString());
                    if (value <= 1) {
                        holder.mRemove.setEnabled(false);
                    } else {
                        holder.mRemove.setEnabled(true);
                    }
                }

            }


        });


        return convertView;
    }

    /**
     * Marks the indicator, count, plus and name as checked and disables them together with minus;
     * used for the childless large-title root.
     */
    private void setEnableViewFalse(ViewHolder viewHolder) {
        viewHolder.mCheckedImageView.setChecked(true);
        viewHolder.mCount.setChecked(true);
        viewHolder.mNext.setChecked(true);
        viewHolder.mName.setChecked(true);
        viewHolder.mCheckedImageView.setEnabled(false);
        viewHolder.mRemove.setEnabled(false);
        viewHolder.mNext.setEnabled(false);
        viewHolder.mName.setEnabled(false);
        viewHolder.mCount.setEnabled(false);
    }

    /**
     * Undoes setEnableViewFalse, restoring the unchecked and enabled state on every control it
     * touched.
     */
    private void setEnableViewTrue(ViewHolder viewHolder) {
        viewHolder.mCheckedImageView.setChecked(false);
        viewHolder.mCount.setChecked(false);
        viewHolder.mNext.setChecked(false);
        viewHolder.mName.setChecked(false);
        viewHolder.mCheckedImageView.setEnabled(true);
        viewHolder.mRemove.setEnabled(true);
        viewHolder.mNext.setEnabled(true);
        viewHolder.mName.setEnabled(true);
        viewHolder.mCount.setEnabled(true);
    }


    /**
     * Views found once per inflated row and kept in the row tag so recycled rows skip
     * findViewById.
     */
    private final class ViewHolder {
        CheckedTextView mName;
        CheckedImageView mCheckedImageView;
        CheckedImageView mNext;
        CheckedImageView mRemove;
        CheckedTextView mCount;
        RelativeLayout mCheckedRelativeLayout;
        View mDivider;

    }


}
