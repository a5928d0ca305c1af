/*
 * Screen for choosing how homework is assigned: it offers textbook, other and paper options and
 * hands each choice to the host activity through Callback. The host owns all shared state, such as
 * the subject code, the fetched BookTree and the selected textbook, so the fragment only reads and
 * writes that state through Callback. On each resume it fetches the book tree for the current
 * subject if the host has none yet; otherwise it makes sure a default textbook is chosen. Pausing
 * cancels any pending fetch. The paper option is shown or hidden from the subject code when the
 * view is created.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONObject;

/**
 * 作业风格
 * </p>
 */
public class AssignmentsStyleFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        View.OnClickListener {

    public static final String TAG = "AssignmentsStyleFragment";
    /**
     * Set in onAttach, which throws for hosts that do not implement Callback, so later lifecycle
     * methods use it without a null check.
     */
    private Callback mCallback;
    private View mHomeworkView, mHomeworkOthersView, mHomeworkPagerView;
    /**
     * The in-flight book tree request, kept so that a new fetch or a pause can cancel it.
     */
    private Request mGetVersionRequest;
    /**
     * Title and divider that go with the paper option; they are hidden or shown together with it.
     */
    private View mHomeworkPagerTitleView;
    private View mHomeworkPagerLineView;

    public static AssignmentsStyleFragment newInstance() {
        return new AssignmentsStyleFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the AssignmentsStyleFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homework_style, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mHomeworkView = findView(R.id.homework_view);
        mHomeworkOthersView = findView(R.id.homework_others_view);
        mHomeworkPagerView = findView(R.id.homework_pager_view);
				mHomeworkPagerTitleView = findView(R.id.homework_pager_title_view);
				mHomeworkPagerLineView = findView(R.id.homework_pager_line_view);
				mHomeworkPagerView.setOnClickListener(this);
        mHomeworkView.setOnClickListener(this);
        mHomeworkOthersView.setOnClickListener(this);
				
		// 科目代码末位为4、6、7、8时隐藏试卷，14、16、24、26除外
		if (mCallback.getSubject() % 10 == 4 || mCallback.getSubject() % 10 == 6 || mCallback.getSubject() % 10 == 7 || mCallback.getSubject() % 10 == 8 ) {
			mHomeworkPagerView.setVisibility(View.GONE);
			mHomeworkPagerTitleView.setVisibility(View.GONE);
			mHomeworkPagerLineView.setVisibility(View.GONE);
			// Codes 14, 16, 24 and 26 end in 4 or 6 but get the paper option back, so 34 stays
			// hidden while 14 is shown again. Java's % keeps the sign, so a negative code such as
			// -4 gives -4 and falls to the visible branch.
			if(mCallback.getSubject() == 14 || mCallback.getSubject() == 24 || mCallback.getSubject() == 16 || mCallback.getSubject() == 26) {
				mHomeworkPagerView.setVisibility(View.VISIBLE);
				mHomeworkPagerTitleView.setVisibility(View.VISIBLE);
				mHomeworkPagerLineView.setVisibility(View.VISIBLE);
			 }
		  } else {
			mHomeworkPagerView.setVisibility(View.VISIBLE);
			mHomeworkPagerTitleView.setVisibility(View.VISIBLE);
			mHomeworkPagerLineView.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // With no tree yet, fetch one; the response handler then sets the default textbook. With a
        // tree already held, fill in a default only if the version or textbook is still empty.
        if (mCallback.getBookTree() == null) {
            requestTextBookVersion();
        } else {
            if (TextUtils.isEmpty(mCallback.getTextbookVersion()) || TextUtils.isEmpty(mCallback.getTextbook())) {
                mCallback.setDefaultTextBook();
            }
        }
    }

    void requestTextBookVersion() {
        // Cancel an earlier fetch so only the newest response updates the host.
        if (mGetVersionRequest != null)
            mGetVersionRequest.cancel();
        mGetVersionRequest = Requests.getInstance().getBookTree(
                mCallback.getSubject(), new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached both from a network failure and, with a null error, from an
                        // unexpected response code below; the request is cancelled and the error
                        // goes to onNetWorkError along with LoginActivity.
                        mGetVersionRequest.cancel();
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both carry a usable tree; code 2 also shows the server's
                        // msg, with duration 3500, before parsing.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            try {
                                // Parse the whole response into a BookTree; any failure lands in
                                // the catch and leaves the host's tree unchanged.
                                BookTree bookTree = Utils.jsonToolGetObject(
                                        response.toString(), BookTree.class);
                                mCallback.setBookTree(bookTree);

                                if (TextUtils.isEmpty(mCallback.getTextbookVersion()) ||
                                        TextUtils.isEmpty(mCallback.getTextbook())) {
                                    mCallback.setDefaultTextBook();
                                }
                            } catch (Exception e) {
                                // The toast needs a context, so it is skipped when none is
                                // available; when Requests.DEBUG_ENABLED is set, the exception
                                // message is appended.
                                if (getActivityContext() != null) {
                                    String error = getString(R.string.get_textbook_failed);
                                    if (Requests.DEBUG_ENABLED)
                                        error += " " + e.getMessage();
                                    CloudToast.create(getActivityContext(), error, 3500).show();
                                }
                            }
                        } else {
                            // Any other code shows msg only if it is present, then takes the same
                            // error path with a null error.
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg))
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            onErrorResponse(null);
                        }
                    }
                });
        Requests.add(mGetVersionRequest);
    }

    @Override
    public void onFragmentPause() {
        // Drop a pending fetch on pause; onFragmentResume starts a fresh one if the host still has
        // no tree.
        if (mGetVersionRequest != null)
            mGetVersionRequest.cancel();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        // The header's back button shares the fragment's back handling.
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Compared by identity against the three option views registered in onViewCreated; clicks
        // from other views are ignored.
        if (v == mHomeworkView) {
            mCallback.showTextbookFragment(this);
        } else if (v == mHomeworkOthersView) {
            mCallback.showMessageFragment(this);
        } else if (v == mHomeworkPagerView) {
            mCallback.showPaperFragment(this);
        }
    }

    /**
     * Contract the host activity must fulfil: it holds the subject, grade, book tree and textbook
     * selection, and it navigates to the textbook, message and paper screens.
     */
    public interface Callback {

        int getSubject();

        int getGrade();

        BookTree getBookTree();

        void setBookTree(BookTree bookTree);

        String getTextbookVersion();

        void setTextbookVersion(String version);

        String getTextbook();

        String getTextbookVersionName();

        void setTextbookVersionName(String name);

        String getTextbookName();

        void showTextbookFragment(AssignmentsStyleFragment assignmentsStyleFragment);

        void showMessageFragment(AssignmentsStyleFragment assignmentsStyleFragment);

		void showPaperFragment(AssignmentsStyleFragment assignmentsStyleFragment);
		
        void updateTextbookByJson(BookTree.Book book);

        void setDefaultTextBook();
    }

}
