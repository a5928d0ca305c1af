/*
 * Shows the app version on an about screen, plus a hidden build-info toast. onViewCreated fills in
 * the version from the package manager, reads the channel name and picks the server label, and
 * wires the logo so that three taps within half a second show a toast with those values. The back
 * arrow and the back key both go through the activity's back handling.
 */
package com.zendeza.cloud.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

public class AboutFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener {
    public static final String TAG = "AboutFragment";
    /**
     * Uptimes of the last three logo taps, oldest first; the starting zeros fall outside the
     * half-second window once uptime passes 500 ms.
     */
    long[] mHits = new long[3];
    private String mChannelName;
    private String mServer;
    /**
     * Cleared while the toast is up and set again after 3500 ms, so taps during that time do not
     * stack toasts.
     */
    private boolean mShowFlag = true;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        TextView versionView = findView(R.id.version_value);
        // If the package lookup fails, the version view keeps its layout text.
        try {
            PackageInfo packageInfo = this.getActivityContext().getPackageManager()
                    .getPackageInfo(getActivityContext().getPackageName(), 0);
            versionView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {

        }

        // three quick taps on the logo show the build info
        View innerLogoView = findView(R.id.inner_logo);
        innerLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shift the window left and append this tap: taps at uptime 1000, 1200 and 1400
                // make mHits [1000, 1200, 1400], and 1000 >= 1400 - 500 passes, while a first tap
                // at 800 would fail.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();

                if (mHits[0] >= (SystemClock.uptimeMillis() - 500) && mShowFlag) {
                    CloudToast.create(getActivityContext(), getString(R.string.about_app_info, 20, mChannelName, mServer), 3500).show();
                    mShowFlag = false;
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mShowFlag = true;
                        }
                    }, 3500);
                }
            }
        });

        // These are set after the listener is attached but before any tap can reach it, because
        // taps are dispatched later on the same thread.
        mChannelName = CloudApplication.getInstance().getChannelName();
        // The server label is the test string only when Requests.mServer equals the fixed test
        // address; any other server counts as formal.
        mServer = Requests.mServer.equals("https://test.exam-cloud.example") ? getString(R.string.about_test) : getString(R.string.about_formal);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns true so the back press counts as handled once the activity's back handling has
        // run.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }
}
