/*
 * Holds the contract that the database helper and content provider share: the authority, content
 * URIs, MIME types, table names, default sort orders and SQL column names for the user, keyword,
 * composition and paper tables, plus further column-name interfaces that have no table name or
 * URI. Each table class implements its column interface, so its constants read as, for example,
 * Users.ROLE. CloudDatabase builds its CREATE and ALTER statements from these same strings. The
 * projectionMap methods return identity maps that CloudProvider hands to SQLiteQueryBuilder, which
 * limits each query to the columns listed there.
 */
package com.zendeza.cloud.provider;

import android.net.Uri;

import com.zendeza.common.content.ProjectionMap;

public class CloudContact {

    /**
     * CloudProvider registers every UriMatcher pattern under this authority, so URIs built from it
     * are the ones the provider recognises.
     */
    public static final String AUTHORITY = "cn.com.zuoyetong.cloudsdk.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Adds a lowercase "id" name next to the inherited _ID ("_id"); the user table is keyed on
     * this "id", while the keyword, composition and paper tables are keyed on _ID.
     */
    public interface BaseColumns extends android.provider.BaseColumns {
        String ID = "id";
    }

    /**
     * Each string is the literal SQL column name used in CREATE TABLE, ALTER TABLE and the
     * projection map, so a changed value would no longer match the column in databases already
     * created.
     */
    public interface UserColumns extends BaseColumns {

        String ROLE = "roleID";
        String PROVINCE = "province";
        String CITY = "city";
        String DISTRICT = "district";
        String AREA_CODE = "AREA_CODE";
        String SCHOOL_ID = "schoolID";
        String SCHOOL_NAME = "schoolName";
        String SCHOOL_PINYIN = "schoolPinyin";
        String CLASS = "classID";
        String AVATAR = "avatar";
        String GENDER = "gender";
        String MOBILE = "phoneNumber";
        String USER_NAME = "userName";
        String USER_NICK_NAME = "userNickName";
        String CHILDREN = "children";
        String SUBJECT = "subject";
        String STAGE = "stage";
        /**
         * CloudDatabase.onUpgrade adds this column, KEY_PAD_ID, FROM_UID, GRADE and STATUS to
         * existing user tables, so a further user column has to be added both there and in
         * createUserTable.
         */
        String NICK_NAME_UPD_TIME = "nickNameUpdTime";
        String KEY_PAD_ID = "keypadId";
        String FROM_UID = "fromUid";
        String GRADE = "grade";
        String STATUS = "status";

    }

    /** 用户信息类 */
    public static class Users implements UserColumns {
        
        /**
         * Also the URI path segment, matching the "user" and "user/#" patterns in CloudProvider.
         */
        public static final String TABLE_NAME = "user";
        
        /**
         * Applied by CloudProvider when a query's sortOrder is null or empty; it sorts on the "id"
         * key because the user table has no _id column.
         */
        public static final String DEFAULT_SORT_ORDER = "id ASC ";
        
        /**
         * Appending a numeric id gives an item URI that CloudProvider matches as USER_ID.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/user";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/user";
        
        private Users() {
        }
        
        /**
         * Builds a new identity map of all 23 user columns on each call; set on
         * SQLiteQueryBuilder, a null projection selects exactly these columns and a plain column
         * name outside the map is rejected with IllegalArgumentException.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder()
                    .add(UserColumns.ID, UserColumns.ID)
                    .add(UserColumns.ROLE, UserColumns.ROLE)
                    .add(UserColumns.PROVINCE, UserColumns.PROVINCE)
                    .add(UserColumns.CITY, UserColumns.CITY)
                    .add(UserColumns.DISTRICT, UserColumns.DISTRICT)
                    .add(UserColumns.AREA_CODE, UserColumns.AREA_CODE)
                    .add(UserColumns.SCHOOL_ID, UserColumns.SCHOOL_ID)
                    .add(UserColumns.SCHOOL_NAME, UserColumns.SCHOOL_NAME)
                    .add(UserColumns.SCHOOL_PINYIN, UserColumns.SCHOOL_PINYIN)
                    .add(UserColumns.CLASS, UserColumns.CLASS)
                    .add(UserColumns.AVATAR, UserColumns.AVATAR)
                    .add(UserColumns.GENDER, UserColumns.GENDER)
                    .add(UserColumns.MOBILE, UserColumns.MOBILE)
                    .add(UserColumns.USER_NAME, UserColumns.USER_NAME)
                    .add(UserColumns.USER_NICK_NAME, UserColumns.USER_NICK_NAME)
                    .add(UserColumns.CHILDREN, UserColumns.CHILDREN)
                    .add(UserColumns.SUBJECT, UserColumns.SUBJECT)
                    .add(UserColumns.STAGE, UserColumns.STAGE)
                    .add(UserColumns.NICK_NAME_UPD_TIME, UserColumns.NICK_NAME_UPD_TIME)
                    .add(UserColumns.KEY_PAD_ID, UserColumns.KEY_PAD_ID)
                    .add(UserColumns.FROM_UID, UserColumns.FROM_UID)
                    .add(UserColumns.GRADE, UserColumns.GRADE)
                    .add(UserColumns.STATUS, UserColumns.STATUS)
                    .build();
        }
        
        /**
         * Returns a fresh array of the same 23 columns in the same order as projectionMap; a
         * column added to one list belongs in the other too.
         */
        public static final String[] allProjections() {
            return new String[] {
                    ID,
                    ROLE,
                    PROVINCE,
                    CITY,
                    DISTRICT,
                    AREA_CODE,
                    SCHOOL_ID,
                    SCHOOL_NAME,
                    SCHOOL_PINYIN,
                    CLASS,
                    AVATAR,
                    GENDER,
                    MOBILE,
                    USER_NAME,
                    USER_NICK_NAME,
                    CHILDREN,
                    SUBJECT,
                    STAGE,
                    NICK_NAME_UPD_TIME,
                    KEY_PAD_ID,
                    FROM_UID,
                    GRADE,
                    STATUS
            };
        }
        
    }

    /**
     * Extends the platform BaseColumns directly, so the table is keyed by _ID and there is no
     * separate "id" constant.
     */
    public interface KeywordColumns extends android.provider.BaseColumns {
        String KEYWORD = "keyword";
        /**
         * "save_time" is also the favorite-time column name of the composition and paper tables;
         * it defaults to 0 in the schema.
         */
        String TIMELINE = "save_time";
        String USER_ID = "user_id";
    }

    /** 搜索关键词收藏类 */
    public static final class KeyWord implements KeywordColumns {
        
        public static final String TABLE_NAME = "keyword";
        
        /**
         * Newest first: _id is AUTOINCREMENT in CloudDatabase, so larger ids come from later
         * inserts.
         */
        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/keyword";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/keyword";
        
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder()
                    .add(KEYWORD, KEYWORD)
                    .add(USER_ID, USER_ID)
                    .add(TIMELINE, TIMELINE)
                    .build();
        }
        
    }
    
    /**
     * SUBJECT, GENRE and SITE are capitalised exactly as written here in both CREATE TABLE and the
     * projection map.
     */
    public interface CompoCollectionColumns extends android.provider.BaseColumns {
        String ABSTRA = "abstra";
        String TAGS = "tags";
        String WORDCNT = "wordcnt";
        String TITLE = "title";
        String SUBJECT = "Subject";
        String GENRE = "Genre";
        String SITE = "Site";
        String URL = "url";
        /**
         * FAVORITE_TIME and FAVORITE_USER reuse the keyword table's "save_time" and "user_id"
         * names, so a selection on one user's saved rows is written the same way for all three
         * tables.
         */
        String FAVORITE_TIME = "save_time";
        String FAVORITE_USER = "user_id";
    }

    /** 范文收藏 */
    public static final class CompoCollection implements CompoCollectionColumns {
        
        public static final String TABLE_NAME = "compo_collection";
        
        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/compocollection";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/compocollection";
        
        /**
         * Identity map of _ID and all ten composition columns, used for both list and single-row
         * composition queries.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder()
                    .add(_ID, _ID)
                    .add(WORDCNT, WORDCNT)
                    .add(TAGS, TAGS)
                    .add(URL, URL)
                    .add(ABSTRA, ABSTRA)
                    .add(TITLE, TITLE)
                    .add(SUBJECT, SUBJECT)
                    .add(GENRE, GENRE)
                    .add(SITE, SITE)
                    .add(FAVORITE_TIME, FAVORITE_TIME)
                    .add(FAVORITE_USER, FAVORITE_USER)
                    .build();
        }
        
    }

    public interface PaperColumns extends android.provider.BaseColumns {
        /**
         * A TEXT "id" stored beside the _id key; paper/# URIs select by _ID, so this value is
         * matched only through an explicit selection.
         */
        String ID = "id";
        String YEAR = "year";
        String SUBJECT = "Subject";
        String SUBJECT_NAME = "subject_name";
        String GRADE = "grade";
        String TERM = "term";
        String AREA = "area";
        String TITLE = "title";
        String FAVORITE_TIME = "save_time";
        String FAVORITE_USER = "user_id";
    }

    /** 试卷收藏 */
    public static final class Paper implements PaperColumns {
        
        public static final String TABLE_NAME = "paper";
        
        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/paper";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/paper";
        
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder()
                    .add(_ID, _ID)
                    .add(ID, ID)
                    .add(YEAR, YEAR)
                    .add(SUBJECT, SUBJECT)
                    .add(SUBJECT_NAME, SUBJECT_NAME)
                    .add(GRADE, GRADE)
                    .add(TERM, TERM)
                    .add(AREA, AREA)
                    .add(TITLE, TITLE)
                    .add(FAVORITE_TIME, FAVORITE_TIME)
                    .add(FAVORITE_USER, FAVORITE_USER)
                    .build();
        }
        
    }

    /**
     * 教师学期报告
     */
    public interface TeacherTermReportColums extends BaseColumns {
        /**
         * Inherits ID ("id") from the local BaseColumns; CLSS_ID holds the same "classID" name as
         * UserColumns.CLASS.
         */
        String ASSIGN_STU_COUNT = "assignStuCount";
        String ASSIGN_TOTAL = "assignTotal";
        String AVG_COMPLETE = "avgComplete";
        String AVG_COMPLETE_PERCENT = "avgCompletePercent";
        String AVG_DURATION = "avgDuration";
        String AVG_SCORE = "avgScore";
        String CLASS_NAME = "className";
        String CLSS_ID = "classID";
        String COMPLETE_STU_COUNT = "completeStuCount";
        String SUBJECT_ID = "subjectID";
        String SUBJECT_NAME = "subjectName";
        String TERM = "term";
        String TERM_NAME = "termName";
    }

    /**
     * 学生学期报告
     */
    public interface StudentTermReportColumns extends BaseColumns {
        String ASSIGN_COMPLETE = "assignComplete";
        String ASSIGN_TOTAL = "assignTotal";
        String AVG_DURATION = "avgDuration";
        String AVG_SCORE = "avgScore";
        String QUESTION_TATAL = "questionTotal";
        String QUESTION_WRONG = "questionWrong";
        String TERM = "term";
        String TERM_NAME = "termName";
    }

    /**
     * 学生历史报告
     */
    public interface StudentHistoryReportColumns extends BaseColumns {
        String ANSWER_JSON = "answerJson";
        String ASSESSMENT = "assessment";
        String ASSIGN_TIME = "assignTime";
        String CLASS_ID = "classID";
        String COMPLETE_COUNT = "completeCount";
        String DURATION = "duration";
        String EXERCISE = "exercise";
        String EXERCISE_ID = "exerciseID";
        String LAST_UPDATE_TIME = "lastUpdateTime";
        String RESULT_JSON = "resultJson";
        String RIGHT_COUNT = "rightCount";
        String SCORE_JSON = "scoreJson";
        String STATUS = "status";
        String STUDENT_NAME = "studentName";
        String SUBJECT_NAME = "subjectName";
        String TOTAL_SCORE = "totalScore";
        /**
         * "userID" here, not the "user_id" used by the keyword and favorite tables.
         */
        String USER_ID = "userID";
        String WRONG_COUNT = "wrongCount";
    }

    /**
     * 学生表
     */
    public interface StudentColumns extends BaseColumns {
        String GENDER = "gender";
        /**
         * Same "userNickName" name as UserColumns.USER_NICK_NAME, and PHONE_NUM shares
         * "phoneNumber" with UserColumns.MOBILE.
         */
        String NICK_NAME = "userNickName";
        String PARENT_PHONE = "parentNumber";
        String PHONE_NUM = "phoneNumber";
        String USER_NAME = "userName";
    }

    /**
     * 学校表
     */
    public interface SchoolColumns extends BaseColumns{
        String NAME = "name";
        String PINYIN = "pinyin";
    }
    
    /**
     * The private constructor leaves this class a holder for SchoolColumns constants, reached as
     * Schools.NAME; it has no table name or URI.
     */
    public static class Schools implements SchoolColumns{
        private Schools(){}
    }
    
    /**
     * 题目表
     */
    public interface DetailColumns extends BaseColumns {
        String EQ_ID = "eqID";
        String TITLE = "title";
        String CONTENT = "content";
        String OPTIONS = "options";
        String ANSWER = "answer";
        String ANSWER_NUM = "answerNum";
        String ANSWER_CHAR = "answerChar";
        String DIFFICULTY = "difficulty";
        String KNOWLEDGE = "knowledge";
        String METHOD = "method";
        String ANALYSIS = "analysis";
        String DISCUSS = "discuss";
    }
    
    /**
     * Holds the DetailColumns constants, reached as Details.TITLE and so on; being abstract with
     * only a private constructor, it cannot be instantiated.
     */
    public abstract class Details implements DetailColumns{
        
        private Details(){}
    }
    
    /**
     * 视频表
     */
    public interface VideoColumns extends  BaseColumns{
        String TITLE = "title";
        String TYPE = "type";
        /** 视频播放地址*/
        String VIDEO = "video";
        /** 视频页面URL*/
        String HTML = "html";
        /** 图片地址*/
        String THUMBNAIL = "thumbnail";
        /** 网站名称*/
        String SITE = "site";
        /**
         * Upper-case "ID" hides the inherited BaseColumns.ID ("id"), so Videos.ID resolves to
         * "ID".
         */
        String ID = "ID";

    }
    
    public static class Videos implements VideoColumns{
        private Videos(){}
    }
    
    /**
     * 单表
     */
    public interface SingleColumns extends BaseColumns{
        /**
         * Hides BaseColumns.ID the same way; most names here are capitalised, while OPTIONS stays
         * lowercase.
         */
        String ID = "ID";
        String PARENT = "Parent";
        String TITLE = "Title";
        String CONTENT = "Content";
        String OPTIONS = "options";
        /** 难度值*/
        String DIFFICULTY = "Difficulty";
    }
    
    public static class Singles implements SingleColumns{
        
        private Singles(){
        }
    
    }
    
    /**
     * 科目表
     */
    public interface SubjectColumns extends BaseColumns{
        String STAGE = "stage";
        String NAME = "name";
        String SHORT_NAME = "shortName";
        /** 教材ID*/
        String TEXT_BOOK_ID = "textBookID";
        String CODE = "code";
    }
    
    public static class Subjects implements SubjectColumns{
        private Subjects(){}
    }
    
    /**
     * 教师表
     */
    public interface TeacherColumns extends BaseColumns{
        String SUBJECT = "subject";
        String NICK_NAME = "nickName";
        String NAME= "name";
        String IS_BOSS = "isBoss";
    }
    
    public static class Teachers implements TeacherColumns{
        private Teachers(){}
    }
    
    /**
     * 班级表
     */
    public interface ClazzColumns extends BaseColumns{
        String NAME = "name";
        String TYPE = "type";
        String BOSS = "boss";
        /** 班级总人数 */
        String STUDENT_SIZE = "studentSize";
        String CLASS_NUMBER = "classNumber";
        /**
         * Spelled "schoolId", unlike UserColumns.SCHOOL_ID's "schoolID", so each interface's own
         * constant has to be used.
         */
        String SCHOOL_ID = "schoolId";
        
        String STATUS = "status";
        
        String TEACHERS = "teachers";
        String GRADE = "grade";
        String STAGE = "stage";

    }
    
    public static class Clazzs implements ClazzColumns{
        private Clazzs(){}
    }
}
