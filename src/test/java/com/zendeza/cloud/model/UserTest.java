/*
 * Checks that a User built from a server JSON object keeps every field through the users table of
 * the app's provider and through a Parcel. describe joins the fields in the order of the JSON
 * keys, so one expected string serves all three checks.
 */
package com.zendeza.cloud.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.provider.CloudProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * Every key the server sends, with children empty and classID a comma-separated list, so both
     * of these cases are carried through each round trip.
     */
    private static final String SERVER_USER = "{\"id\":1042,\"roleID\":3,\"province\":\"p\","
            + "\"city\":\"c\",\"district\":\"d\",\"areaCode\":\"0571\",\"schoolID\":\"s7\","
            + "\"schoolName\":\"一中\",\"classID\":\"3,7\",\"avatar\":\"a.png\",\"gender\":\"f\","
            + "\"phoneNumber\":\"13800000000\",\"userName\":\"t1\",\"userNickName\":\"Li\","
            + "\"children\":\"\",\"subject\":\"2\",\"stage\":\"2\",\"nickNameUpdTime\":99,"
            + "\"keypadId\":\"k1\",\"fromUid\":5,\"grade\":8,\"status\":1}";

    /** Every field, in the order of SERVER_USER's keys. */
    private static String describe(User u) {
        return u.mId + "|" + u.mRole + "|" + u.mProvince + "|" + u.mCity + "|" + u.mDistrict
                + "|" + u.mAreaCode + "|" + u.mSchool.mId + "|" + u.mSchool.mName + "|" + u.mClazz
                + "|" + u.mAvatar + "|" + u.mGender + "|" + u.mMobile + "|" + u.mUserName + "|"
                + u.mNickName + "|" + u.mChildren + "|" + u.mSubject + "|" + u.mStage + "|"
                + u.mNickNameUpdTime + "|" + u.mKeypadId + "|" + u.mFromUid + "|" + u.mGrade
                + "|" + u.mStatus;
    }

    /**
     * The double bar is the empty children value, and schoolID and schoolName are read back from
     * the nested school.
     */
    private static final String EXPECTED = "1042|3|p|c|d|0571|s7|一中|3,7|a.png|f|13800000000|t1"
            + "|Li||2|2|99|k1|5|8|1";

    @Test
    public void serverUserSurvivesTheUsersTable() throws Exception {
        User user = new User(new JSONObject(SERVER_USER));
        assertEquals(EXPECTED, describe(user));

        Robolectric.setupContentProvider(CloudProvider.class, CloudContact.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(CloudContact.Users.CONTENT_URI, user.contentValues());
        // With no selection the query returns every row, and the one inserted above is the only
        // row.
        Cursor c = resolver.query(CloudContact.Users.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals(EXPECTED, describe(new User(c)));
        c.close();
    }

    @Test
    public void userSurvivesAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the fields, which is why readParcelable
        // needs a class loader that can find User.
        parcel.writeParcelable(new User(new JSONObject(SERVER_USER)), 0);
        parcel.setDataPosition(0);
        User copy = parcel.readParcelable(User.class.getClassLoader());
        assertEquals(EXPECTED, describe(copy));
        parcel.recycle();
    }
}
