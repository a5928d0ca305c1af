/*
 * Sends the app's requests to a CloudServer started for each test and checks the answers: a login
 * with the hashed password, the token grant and refresh, and refusals for a wrong password or an
 * unusable token. send queues a request and pumps the main looper until the shared listener puts a
 * response or an error into mResult. Tokens are stored on the CloudApplication instance, and later
 * authorised calls depend on them there.
 */
package com.zendeza.cloud.request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.stubserver.CloudServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApplication.class)
public class RequestsTest {
    private CloudServer mServer;
    /**
     * Holds a JSONObject or a VolleyError, whichever the listener got last; it stays null until
     * then.
     */
    private final AtomicReference<Object> mResult = new AtomicReference<>();
    private final Response.ResponseListener<JSONObject> mListener = new Response.ResponseListener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            mResult.set(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mResult.set(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = CloudServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sends the request on the app's queue and runs the main looper until it is answered. */
    private Object send(Request request) throws InterruptedException {
        // Clearing it first keeps an earlier answer from ending this wait.
        mResult.set(null);
        Requests.add(request);
        // After five seconds the wait gives up and returns null, so a missing answer fails in the
        // caller when it is used.
        long end = System.currentTimeMillis() + 5000;
        while (mResult.get() == null && System.currentTimeMillis() < end) {
            // Idling the main looper delivers answers posted back to it, and the short sleep gives
            // the request time to complete between checks.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return mResult.get();
    }

    /** The password as LoginFragment sends it. */
    private static String loginDigest(String password) throws Exception {
        // The password is prefixed and hashed, then written as 32 lowercase hex digits; %032x
        // keeps the leading zeros that BigInteger's own toString would drop.
        byte[] digest = MessageDigest.getInstance("MD5").digest(("cloud_homework-" + password).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void storeToken(JSONObject token) {
        CloudApplication app = (CloudApplication) CloudApplication.getInstance();
        app.setTokenType(token.optString("token_type"));
        app.setAuthToken(token.optString("access_token"));
        app.setAuthUserId(token.optString("user_id"));
        app.setExpiresIn(token.optLong("expires_in"));
        app.setRefreshToken(token.optString("refresh_token"));
    }

    private JSONObject teacherClasses() throws Exception {
        // Role 3 is the teacher's role, as the login's user shows, and 30001 is the user id the
        // token grant returns.
        return (JSONObject) send(Requests.getInstance().getUserClasses(3, "30001", mListener));
    }

    @Test
    public void loginWithRightPasswordYieldsUserAndToken() throws Exception {
        JSONObject login = (JSONObject) send(Requests.getInstance()
                .talkNetVersionAppLogin("teacher01", loginDigest("teach123"), mListener));
        assertEquals(1, login.getInt("code"));
        User user = new User(login.getJSONObject("user"));
        assertEquals(3, user.mRole);
        assertEquals("实验中学", user.mSchool.mName);
        assertEquals("100701", login.getJSONArray("classes").getString(0));

        // Unlike the login, the token request takes the plain password.
        JSONObject token = (JSONObject) send(Requests.getInstance().getAuthTokenRequest("teacher01", "teach123", mListener));
        assertEquals("30001", token.getString("user_id"));
        storeToken(token);
        assertEquals("初一(1)班", teacherClasses().getJSONArray("classes").getJSONObject(0).getString("name"));

        JSONObject refreshed = (JSONObject) send(Requests.getInstance().refreshTokenRequest(mListener));
        // A refresh must issue a new access token, and the classes call made after storing it
        // shows the new token is accepted.
        assertNotEquals(token.getString("access_token"), refreshed.getString("access_token"));
        storeToken(refreshed);
        assertEquals(1, teacherClasses().getInt("code"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JSONObject login = (JSONObject) send(Requests.getInstance()
                .talkNetVersionAppLogin("teacher01", loginDigest("wrong1"), mListener));
        assertEquals(0, login.getInt("code"));
        assertEquals("账号或密码错误", login.getString("msg"));
        // The app login answers a wrong password with code 0 in a normal reply, while the token
        // request is refused with HTTP 401, which reaches the listener as an error.
        VolleyError error = (VolleyError) send(Requests.getInstance().getAuthTokenRequest("teacher01", "wrong1", mListener));
        assertEquals(401, error.networkResponse.statusCode);
    }

    @Test
    public void callWithoutValidTokenGets403() throws Exception {
        // A token the server rejects makes an authorised call fail with 403.
        storeToken(new JSONObject().put("token_type", "bearer").put("access_token", "revoked").put("user_id", "30001"));
        assertEquals(403, ((VolleyError) send(Requests.getInstance().getUserClasses(3, "30001", mListener)))
                .networkResponse.statusCode);
    }
}
