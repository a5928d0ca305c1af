/*
 * Hosts the class setup flow in one container. It opens a student join screen for role 2 and a
 * grade-choice screen otherwise, then swaps in join, create and pre-check fragments as the user
 * moves on. It is the shared callback for all of those fragments and holds the stage, grade,
 * pre-check response and class limit that they read and write between steps. On every resume it
 * fetches the user's classes, and for role 3 the response recomputes how many more classes may be
 * created. Setting a class updates the in-memory user, then writes it to the content provider on a
 * background task.
 */
package com.zendeza.cloud.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.content.TrackAsyncTask;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassActivity extends CloudActivity
        implements GradeChooseFragment.Callback, JoinFragment.Callback, CreateFragment.Callback,
        ClassPreCheckFragment.Callback, StudentJoinFragment.Callback {

    public static final String TAG = "ClassActivity";
    /**
     * Stored by the pre-check step and read back by later fragments through the callback getters.
     */
    private JSONObject mPreCheckResponse;
    private int mStage;
    private int mGrade;
    /**
     * How many more classes the user may create. It starts from the intent extra (default 5) and
     * is recalculated from the server response for role 3.
     */
    private int mClassLimit;
    /**
     * Holds the running database update, so that a new update can cancel the previous one.
     */
    private UpdateUserTask mUpdateUserTask;
    private Request mGetClazzRequest;
    private int mFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        final Intent intent = getIntent();
        // Read first because the role check below depends on it.
        mUser = intent.getParcelableExtra("extra-args-user");
        refreshUser();
        mFrom = intent.getIntExtra("extra-args-from", 0);
        mClassLimit = intent.getIntExtra("extra-args-class-limit", 5);
        // A null user falls through to the grade-choice screen.
        if (mUser != null && mUser.mRole == 2) {
            StudentJoinFragment sjf = StudentJoinFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, sjf, "StudentJoinFragment").commit();
        } else {
            GradeChooseFragment gcf = GradeChooseFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, gcf, "GradeChooseFragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Classes are reloaded on every resume, so the limit follows the server each time the
        // activity comes back to the front.
        initData();
    }

    private void initData() {
        // Drops a fetch that is still running, so two responses cannot both set the limit.
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }

        // Without a user there are no classes to load, so this path skips the request, like the
        // getters below skip a missing user.
        if (mUser == null) {
            return;
        }
        final String id = String.valueOf(mUser.mId);
        Requests.add(mGetClazzRequest = Requests.getInstance().getUserClasses(
                mUser.mRole, id, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The field is nulled after cancelling, so the next initData has nothing stale to
                // cancel; the error then goes to onNetWorkError with LoginActivity as the target.
                mGetClazzRequest.cancel();
                mGetClazzRequest = null;
                onNetWorkError(error,getActivityContext(),LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                // Codes 1 and 2 succeed, and 2 also shows its message for 2000 ms; other codes
                // show their message for 3500 ms and reuse the error path with a null error.
                if (code != 2 && code != 1) {
                    final String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                } else {
                    if (code == 2) {
                        final String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    List<Clazz> clazzList = Lists.newArrayList();
                    if (mUser.mRole == 3) {
                        // The server's classLimit replaces the intent value before active classes
                        // are subtracted. With classLimit 5, three classes of status 0 and one of
                        // another status, the result is 2; seven active classes would give -2,
                        // which is clamped to 0.
                        mClassLimit = response.optInt("classLimit");
                        final JSONArray classes = response.optJSONArray("classes");
                        // A missing array or a bad entry stops parsing at that point; classes
                        // added before it are still counted, and a missing array counts none.
                        try {
                            for (int i = 0; i < classes.length(); i++) {
                                clazzList.add(new Clazz(classes.optJSONObject(i)));
                            }
                        } catch (Exception e) {
                        }
                        // each active class uses up one slot of the limit
                        for (final Clazz clazz : clazzList) {
                            if (clazz != null && clazz.mStatus == 0) {
                                mClassLimit--;
                            }
                        }
                        if (mClassLimit < 0) {
                            mClassLimit = 0;
                        }
                    } else {
                        // Other roles get a single class object under the key "class", and a
                        // failure to build it is ignored.
                        final JSONObject clazz = response.optJSONObject("class");
                        try {
                            clazzList.add(new Clazz(clazz));
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }));

    }


    @Override
    public int getFrom() {
        return mFrom;
    }

    @Override
    public String getSchoolID() {
        // Returns null, not an empty string, when there is no user or no school ID, unlike the
        // name getters below, which return "".
        return mUser != null && !TextUtils.isEmpty(mUser.mSchool.mId) ? mUser.mSchool.mId : null;
    }

    @Override
    public String getSchoolName() {
        return mUser != null && !TextUtils.isEmpty(mUser.mSchool.mName) ? mUser.mSchool.mName : "";
    }

    @Override
    public String getUserNickName() {
        return mUser != null && !TextUtils.isEmpty(mUser.mNickName) ? mUser.mNickName : "";
    }

    @Override
    public String getClazz() {
        return mUser.mClazz;
    }

    @Override
    public JSONObject getPreCheckResponse() {
        return mPreCheckResponse;
    }

    @Override
    public int getStage() {
        return mStage;
    }

    @Override
    public int getClassLimit() {
        return mClassLimit;
    }


    @Override
    public int getGrade() {
        return mGrade;
    }

    @Override
    public void setPreCheckResponse(JSONObject response) {
        mPreCheckResponse = response;
    }

    @Override
    public void setStage(int stage) {
        mStage = stage;
    }

    @Override
    public void setGrade(int grade) {
        mGrade = grade;
    }

    @Override
    public String getTeacherID() {
        return mUser != null ? String.valueOf(mUser.mId) : null;
    }

    @Override
    public String getSubject() {
        return mUser != null ? mUser.mSubject : null;
    }

    @Override
    public void setClazz(String clazz) {
        // The in-memory user changes first, so the getters see the new class at once; the database
        // write follows asynchronously.
        mUser.mClazz = clazz;
        updateUserInfo();
    }

    @Override
    public void showMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void showJoinFragment(GradeChooseFragment gradeChooseFragment) {
        // Each show method hides the calling fragment, then reuses a fragment found by its tag or
        // adds a new one together with a back-stack entry, so Back removes the added fragment
        // again.
        hide(gradeChooseFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        JoinFragment jf = (JoinFragment) findFragment("JoinFragment");
        if (jf == null) {
            jf = JoinFragment.newInstance();
            ft.add(R.id.container, jf, "JoinFragment").addToBackStack(TAG);
        } else {
            if (jf.isHidden()) {
                ft.show(jf);
            }
            // A reused fragment gets onFragmentResume called directly, because showing a hidden
            // fragment does not run its resume lifecycle.
            jf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showCreateFragment(GradeChooseFragment gradeChooseFragment) {
        hide(gradeChooseFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        CreateFragment cf = (CreateFragment) findFragment("CreateFragment");
        if (cf == null) {
            cf = CreateFragment.newInstance();
            ft.add(R.id.container, cf, "CreateFragment").addToBackStack(TAG);
        } else {
            if (cf.isHidden()) {
                ft.show(cf);
            }
            cf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showClassPreCheckFragment(CreateFragment createFragment) {
        hide(createFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        ClassPreCheckFragment cf = (ClassPreCheckFragment) findFragment("ClassPreCheckFragment");
        if (cf == null) {
            cf = ClassPreCheckFragment.newInstance();
            ft.add(R.id.container, cf, "ClassPreCheckFragment").addToBackStack(TAG);
        } else {
            if (cf.isHidden()) {
                ft.show(cf);
            }
            cf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showCreateFragment(JoinFragment joinFragment, boolean isPopStack) {
        if (isPopStack) {
            // Pops the top back-stack entry synchronously before the new transaction is built, so
            // the create fragment is not stacked above that entry.
            getSupportFragmentManager().popBackStackImmediate();
        }
        hide(joinFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        CreateFragment cf = (CreateFragment) findFragment("CreateFragment");
        if (cf == null) {
            cf = CreateFragment.newInstance();
            ft.add(R.id.container, cf, "CreateFragment").addToBackStack(TAG);
        } else {
            if (cf.isHidden()) {
                ft.show(cf);
            }
            cf.onFragmentResume();
        }
        ft.commit();
    }

    private void updateUserInfo() {
        // Cancelling first means only the most recent user state is written.
        if (mUpdateUserTask != null) {
            mUpdateUserTask.cancel(true);
        }
        mUpdateUserTask = new UpdateUserTask();
        mUpdateUserTask.executeParallel();
    }

    class UpdateUserTask extends TrackAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no user there is nothing to write, so the task reports false.
            if (mUser == null) {
                return false;
            }
            // Writes all of the user's column values to the Users row whose id matches; the result
            // is true only if at least one row changed.
            final ContentValues values = mUser.contentValues();
            int count = getActivityContext().getContentResolver().update(
                    CloudContact.Users.CONTENT_URI, values, "id=? ", new String[]{
                    String.valueOf(mUser.mId)
            });
            return count > 0;
        }

        @Override
        protected void onSuccess(Boolean result) {
            super.onSuccess(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mUpdateUserTask = null;
        }
    }

}
