/*
 * File picker that browses external storage and returns one chosen file of at most 5 MB to the
 * caller as an activity result. The current folder lives in currentParent and currentFiles.
 * inflateListView turns currentFiles into rows for FileAdapters and wires taps that either select
 * a file or enter a folder. A breadcrumb bar in pathLayout is rebuilt by initFileLayout from the
 * canonical path after each move, and imageTextListener climbs back up to a tapped segment.
 * Selection fields decide where the check mark is drawn as folders change, and the confirm button
 * sends back the path, name and size.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AttachmentActivity extends CloudActivity implements View.OnClickListener, HeadView.HeadLeftViewClickListener {

    private HeadView headView;

    /**
     * Both values are read once when the activity object is constructed; sdCardPath is the root
     * that browsing starts from.
     */
    boolean sdCardExist = Environment.getExternalStorageState()
            .equals(android.os.Environment.MEDIA_MOUNTED);
    private String sdCardPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    private ListView lvFiles;
    private TextView tvSure;
    private LinearLayout pathLayout;


    /**
     * Folder being shown and its listing; positions in currentFiles match the adapter's rows.
     */
    File currentParent;
    File[] currentFiles;
    FileAdapters adapter;
    ArrayList<Map<String, Object>> listItems;
    /**
     * Row index of the picked file within the folder it was picked in; -1 before any pick.
     */
    int pons = -1;
    /**
     * Row view that currently shows the check mark, so the next pick can hide it; reset whenever
     * the list is rebuilt.
     */
    private View views = null;
    /**
     * viewIsShow becomes true once a file is picked. viewIsShows becomes true after navigation
     * unless the shown folder holds the picked file. getView draws the mark only when viewIsShow
     * is true and viewIsShows is false.
     */
    boolean viewIsShow = false;
    boolean viewIsShows = false;
    /**
     * The picked file, returned by the confirm button.
     */
    File checkFilePath;

    private View view_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        lvFiles = (ListView) findViewById(R.id.work_fujian_files);
        tvSure = (TextView) findViewById(R.id.work_fujian_btnParent);
        pathLayout = (LinearLayout) findViewById(R.id.work_fujian_tvpath);

        tvSure.setOnClickListener(this);

        // Create the root if it is absent, then list it; the breadcrumb is built with type 1 from
        // its canonical path.
        File root = new File(sdCardPath);
        if (!root.exists()) {
            root.mkdirs();
        }
        if (root.exists()) {
            currentParent = root;
            currentFiles = root.listFiles();

            inflateListView(currentFiles);
        }
        try {
            // For example, "/storage/emulated/0" splits into ["", "storage", "emulated", "0"]; the
            // empty first element is why initFileLayout starts at index 1.
            String[] strPath = currentParent.getCanonicalPath().split("/");
            initFileLayout(strPath, 1, false, 0);
        } catch (IOException e1) {
            e1.printStackTrace();
        }


    }

    /**
     * 初始化FILE路径
     * <p/>
     * /mnt/sdcard
     */
    private void initFileLayout(String[] strPath, int type, Boolean isCount, int count) {
        // Builds one tile per path element. Type 1 is the initial bar and type 2 follows entering
        // a folder; any other type follows a breadcrumb tap and stops at index count instead of
        // the array end. Element 1 gets no text, element 2 shows the root name and later elements
        // their own names, so the example path gives tiles reading blank, root name, "0".
        for (int i = 1; i < (!isCount ? strPath.length : count + 1); i++) {// 解决了第一个多一个/的

            TextView imageText = new TextView(this);
            FrameLayout frameLayout = new FrameLayout(this);

            LinearLayout mLinearLayout = new LinearLayout(this);
            imageText.setGravity(Gravity.CENTER);
            if (i == 1) {
            } else if (i == 2) {
                imageText.setPadding(10, 0, 10, 0);
                imageText.setText(R.string.attachment_root_name);// 文件路径显示名称
            } else {
                imageText.setPadding(10, 0, 10, 0);
                imageText.setText(strPath[i]);
            }

            // Bar after a breadcrumb tap: the tile at count gets the end style and earlier ones
            // the middle style. Tiles after the first are clickable with length count + 1, so any
            // climb is measured from count.
            if (type != 1 && type != 2) {
                if (i == 1) {
                } else if (i == count) {
                    mLinearLayout
                            .setBackgroundResource(R.drawable.rights_);
                } else {
                    mLinearLayout
                            .setBackgroundResource(R.drawable.middle);
                }
                if (i > 1) {
                    imageText.setOnClickListener(new imageTextListener(i,
                            count + 1, strPath));
                }
            } else {
                // Full-path bars: the last element gets the end style. Type 1 gives earlier tiles
                // the left style and no click handlers; type 2 gives them the middle style and
                // puts click handlers on the background layout.
                if (i == strPath.length - 1) {
                    mLinearLayout
                            .setBackgroundResource(R.drawable.rights_);
                } else if (type == 1) {
                    if (i != 1) {
                        mLinearLayout
                                .setBackgroundResource(R.drawable.lefts_);
                    }


                } else if (type == 2) {
                    mLinearLayout
                            .setBackgroundResource(R.drawable.middle);
                }
                if (type == 2) {
                    if (i > 1) {
                        mLinearLayout.setOnClickListener(new imageTextListener(i,
                                strPath.length, strPath));
                    }
                }
            }

            frameLayout.addView(mLinearLayout);
            frameLayout.addView(imageText);
            pathLayout.addView(frameLayout);
        }
    }

    /**
     * Click handler for one breadcrumb tile; count is the tile's index and length is one more than
     * the index of the folder being shown.
     */
    class imageTextListener implements View.OnClickListener {
        int count;
        int length;
        String[] strPath;

        public imageTextListener(int count, int length, String[] strPath) {
            this.count = count;
            this.length = length;
            this.strPath = strPath;

        }

        @Override
        public void onClick(View v) {
            File target = currentParent;
            // Climbs length - 1 - count parents. For example, while showing
            // /storage/emulated/0/Download (length 5), tapping tile 2 climbs 2 levels to
            // /storage/emulated.
            for (int j = count; j < length - 1; j++) {
                target = target.getParentFile();
            }
            File[] tem = target.listFiles();
            // listFiles returns null when the target cannot be listed; the view then stays where
            // it is.
            if (tem == null) {
                CloudToast.create(AttachmentActivity.this, getString(R.string.attachment_root_limit), 2000).show();
                return;
            }
            views = null;
            viewIsShows = true;
            // Keep the check mark hidden unless the tapped segment's name equals the last folder
            // name in the picked file's parent path.
            if (checkFilePath != null && currentParent != null) {
                String[] check = checkFilePath.toString().substring(0, checkFilePath.toString().lastIndexOf("/")).split("/");
                if (strPath[count].equals(check[check.length - 1])) {
                    viewIsShows = false;
                }
            }
            currentParent = target;
            currentFiles = tem;
            inflateListView(currentFiles);
            pathLayout.removeAllViews();
            // strPath still holds the deeper path, so the rebuilt bar is cut off at count.
            initFileLayout(strPath, 3, true, count);
        }
    }

    private void inflateListView(File[] files) {
        // Rebuilds the rows from files and clears the marked row; each map holds an icon resource
        // and a name, which FileAdapters reads back by these keys.
        views = null;
        listItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();


            if (files[i].isDirectory()) {
                listItem.put("icon", R.drawable.work_fujian_folder);
            } else {
                listItem.put("icon", R.drawable.work_fujian_file);
            }
            listItem.put("filename", files[i].getName());
            new File(files[i].getName());
            listItems.add(listItem);
        }
        adapter = new FileAdapters();
        lvFiles.setAdapter(adapter);
        try {
            String[] strPath = currentParent.getCanonicalPath().split("/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {
                // position indexes currentFiles directly, since the rows were built from that
                // array in order.
                if (currentFiles[position].isFile()) {
                    pons = position;
                    checkFilePath = currentFiles[position];
                    view_index = v;
                    // Move the check mark: hide it on the previously marked row, if there is one,
                    // and show it on the tapped row.
                    if (views == null) {
                        ((ImageView) v.findViewById(R.id.check_image)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) views.findViewById(R.id.check_image)).setVisibility(View.GONE);
                        ((ImageView) v.findViewById(R.id.check_image)).setVisibility(View.VISIBLE);
                    }
                    views = v;
                    viewIsShow = true;
                    viewIsShows = false;
                } else {

                    File tem[] = currentFiles[position].listFiles();
                    // Empty or unlistable folders are not entered; a toast is shown instead.
                    if (tem == null || tem.length == 0) {
                        CloudToast.create(AttachmentActivity.this, getString(R.string.attachment_root_limit), 2000).show();
                        return;
                    } else {
                        currentParent = currentFiles[position];
                        currentFiles = tem;
                        views = null;
                        viewIsShows = true;
                        inflateListView(currentFiles);
                        try {
                            String[] strPath = currentParent.getCanonicalPath().split("/");
                            // Show the mark again when the entered folder is the picked file's
                            // parent, compared by path string.
                            if (checkFilePath != null && currentParent != null) {
                                String check = currentParent.toString();
                                String flePpach = checkFilePath.toString().substring(0, checkFilePath.toString().lastIndexOf("/"));
                                if (check.equals(flePpach)) {
                                    String[] strPath4 = currentParent.toString().split("/");
                                    if (strPath[strPath.length - 1].equals(strPath4[strPath4.length - 1])) {
                                        viewIsShows = false;
                                    }
                                }
                            }
                            pathLayout.removeAllViews();
                            initFileLayout(strPath, 2, false, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (v == tvSure) {
            if (checkFilePath != null) {
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a larger file only shows a
                // toast.
                if (checkFilePath.length() <= 5 * 1024 * 1024) {
                    Intent data = new Intent();
                    data.putExtra("path", checkFilePath.getAbsolutePath());
                    // filename is the text after the last "/"; filelength is sent as a decimal
                    // string.
                    data.putExtra("filename", checkFilePath.getAbsolutePath().substring(checkFilePath.toString().lastIndexOf("/") + 1));
                    data.putExtra("filelength", String.valueOf(checkFilePath.length()));

                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    CloudToast.create(this, getString(R.string.attachment_file_too_large), 2000).show();
                }
            } else {
                CloudToast.create(this, getString(R.string.attachment_no_select), 2000).show();
            }
        }

    }

    // Adapter
    class FileAdapters extends BaseAdapter {
        private LayoutInflater inflater = null;

        public FileAdapters() {
            inflater = LayoutInflater.from(AttachmentActivity.this);
        }

        @Override
        public int getCount() {
            return listItems.size();

        }

        @Override
        public Object getItem(int position) {

            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.item_work_fujian, null);

            TextView file_name = (TextView) v.findViewById(R.id.file_name);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            ImageView check_image = (ImageView) v.findViewById(R.id.check_image);

            file_name.setText(listItems.get(position).get("filename")
                    .toString());
            icon.setBackgroundResource(Integer.parseInt(listItems.get(position)
                    .get("icon").toString()));

            // Mark the picked row only while its folder is shown, and remember the row in views so
            // the next pick can clear it.
            if (pons == position && viewIsShow && !viewIsShows) {
                check_image.setVisibility(View.VISIBLE);
                views = v;

            }
            return v;
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        // Finishing without setResult leaves the caller with a cancelled result.
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }


}
