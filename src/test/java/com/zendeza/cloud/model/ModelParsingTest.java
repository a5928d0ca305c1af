/*
 * Checks that the model classes read server JSON, through org.json constructors or through Gson
 * mapping keys onto fields, and keep their values through a Parcel or through a write and read of
 * the app's content provider. Every input is written inline, so each expected value can be checked
 * against it directly.
 */
package com.zendeza.cloud.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.google.gson.Gson;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.provider.CloudProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void clazzReadsItsTeachersAndKeepsThemThroughAParcel() throws Exception {
        // Three teachers, with isBoss and isPass set differently, of whom the assertion expects
        // exactly one to count as unchecked.
        Clazz clazz = new Clazz(new JSONObject("{\"id\":\"c1\",\"name\":\"2015级3班\",\"boss\":\"9\","
                + "\"studentSize\":30,\"grade\":4,\"teachers\":["
                + "{\"id\":\"t9\",\"nickName\":\"Wang\",\"isBoss\":true},"
                + "{\"id\":\"t2\",\"nickName\":\"Li\",\"isPass\":0},"
                + "{\"id\":\"t3\",\"nickName\":\"Zhao\",\"isPass\":1}]}"));
        assertEquals(3, clazz.mTeacherList.size());
        assertEquals(1, clazz.getUnCheckTeacherSize());
        // Changes the name in place, leaving only the part after the stage prefix.
        clazz.removeStageInClassName();
        assertEquals("3班", clazz.mName);

        Parcel parcel = Parcel.obtain();
        clazz.writeToParcel(parcel, 0);
        // The position has to go back to 0 before reading, or createFromParcel would start at the
        // end of what was written.
        parcel.setDataPosition(0);
        Clazz copy = Clazz.CREATOR.createFromParcel(parcel);
        // initTeacherList on the copy must give the teachers in their original order, so index 1
        // is still the second teacher.
        assertEquals("Li", copy.initTeacherList().get(1).mNickName);
        assertEquals(1, copy.getUnCheckTeacherSize());
        assertEquals(30, copy.mStudentSize);
        parcel.recycle();
    }

    @Test
    public void completionReportSortsStudentsNotYetRemindedFirst() {
        // Gson maps the keys onto CompletionReport's fields by name, and the nested lastUpdateTime
        // keeps time as a string, which is why it is parsed below.
        CompletionReport report = new Gson().fromJson("{\"code\":1,\"done\":[],\"notDone\":["
                + "{\"id\":\"a\",\"reminded\":true,\"status\":\"1\"},"
                + "{\"id\":\"b\",\"reminded\":false,\"status\":\"2\","
                + "\"lastUpdateTime\":{\"time\":1450000000000,\"year\":115}}]}", CompletionReport.class);
        // Sorting uses the entries' own compareTo; b, not yet reminded, must come before a, which
        // was.
        Collections.sort(report.notDone);
        assertEquals("b", report.notDone.get(0).id);
        assertEquals(1450000000000L, Long.parseLong(report.notDone.get(0).lastUpdateTime.time));
        assertFalse(report.notDone.get(0).reminded);
        assertTrue(report.done.isEmpty());
    }

    @Test
    public void bookTreeReadsNestedVersionsWithCapitalisedKeys() {
        // The grade entries use the capitalised keys ID, Name and Seq, which Gson matches to
        // fields named the same way.
        BookTree tree = new Gson().fromJson("{\"books\":[{\"id\":\"b1\",\"name\":\"人教版\","
                + "\"grades\":[{\"ID\":\"g1\",\"Name\":\"一年级上\",\"Seq\":1}]}]}", BookTree.class);
        BookTree.BookVersion version = tree.books.get(0).grades.get(0);
        assertEquals("g1|一年级上|1", version.ID + "|" + version.Name + "|" + version.Seq);
    }

    @Test
    public void compositionFromTheServerSurvivesTheFavouritesTable() throws Exception {
        Composition compo = new Composition(new JSONObject("{\"title\":\"春\",\"abstra\":\"a\","
                + "\"tags\":\"x,y\",\"wordcnt\":\"600\",\"Subject\":\"1\",\"Genre\":\"g\","
                + "\"Site\":\"s\",\"url\":\"u1\"}"));
        compo.setFavoriteTime(123L);
        compo.setFavoriteUser("9");
        // Registers the provider under the app's authority so that the resolver reaches it in this
        // test.
        Robolectric.setupContentProvider(CloudProvider.class, CloudContact.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(CloudContact.CompoCollection.CONTENT_URI, compo.contentValues());
        // The row is looked up by url and favourite user together, the two values set above.
        Cursor c = resolver.query(CloudContact.CompoCollection.CONTENT_URI, null, "url=? AND user_id=? ",
                new String[]{"u1", "9"}, null);
        c.moveToFirst();
        Composition saved = new Composition(c);
        c.close();
        // All ten values must come back unchanged, the favourite time and user included.
        assertEquals("春|a|x,y|600|1|g|s|u1|123|9", saved.title + "|" + saved.abstra + "|" + saved.tags
                + "|" + saved.wordcnt + "|" + saved.Subject + "|" + saved.Genre + "|" + saved.Site
                + "|" + saved.url + "|" + saved.FavoriteTime + "|" + saved.FavoriteUser);
    }
}
