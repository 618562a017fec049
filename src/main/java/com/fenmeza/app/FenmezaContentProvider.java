/*
 * Exposes a local SQLite database of nine tables through the Android content provider interface,
 * with one flat URI path per table under AUTHORITY. Every public entry point first runs the URI
 * through the shared static UriMatcher, then switches on the resulting code to pick a table name,
 * and for queries also a column projection map. The nested helper owns the schema: it creates all
 * tables on first open and, whenever DATABASE_VERSION rises, drops and rebuilds them. The helper
 * is built in onCreate, and the database itself is opened lazily by the first query, insert,
 * update or delete.
 */
package com.fenmeza.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class FenmezaContentProvider extends ContentProvider {
	/**
	 * Host part every request URI must carry; the matcher registrations below pair it with a table
	 * name as the single path segment.
	 */
	public static final String AUTHORITY = "com.fenmeza.app.providers.fenmeza";

	/**
	 * Each name is used twice: as the SQL table name and as the URI path registered with the
	 * matcher. Renaming one therefore changes both the schema and the URIs callers must use.
	 */
	public static final String COURSES_TABLE_NAME = "Courses";
	public static final String CONTENTS_TABLE_NAME = "Contents";
	public static final String LESSONS_TABLE_NAME = "Lessons";
	public static final String ATTACHMENTS_TABLE_NAME = "Attachments";
	public static final String QUIZZES_TABLE_NAME = "Quizzes";
	public static final String QUESTION_SET_TABLE_NAME = "QuestionSet";
	public static final String QUESTIONS_TABLE_NAME = "Questions";
	public static final String ANSWERS_TABLE_NAME = "Answers";
	public static final String NOTIFICATIONS_TABLE_NAME = "Notifications";
	
	/**
	 * Match codes returned by sUriMatcher. The values only need to be distinct from each other and
	 * from UriMatcher.NO_MATCH (-1), since every switch compares against these constants.
	 */
	private static final int COURSES = 2;
	private static final int CONTENTS = 3;
	private static final int LESSONS = 4;
	private static final int QUESTIONS = 5;
	private static final int ANSWERS = 6;
	private static final int QUIZZES = 7;
	private static final int QUESTION_SET = 8;
    private static final int ATTACHMENTS = 9;
    private static final int NOTIFICATIONS = 10;

	private static final String DATABASE_NAME = "fenmeza.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which here discards
	 * every stored row. For example, a database stored at 15 and opened with 16 runs onUpgrade(db,
	 * 15, 16), drops all nine tables and recreates them empty. A stored version above this one
	 * goes to onDowngrade, which the helper leaves at SQLiteOpenHelper's default that throws.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final UriMatcher sUriMatcher;

	/**
	 * Per-table column whitelists for SQLiteQueryBuilder. Each maps a column name to itself, so a
	 * projection may only name listed columns, and a null projection selects all listed ones.
	 */
	private static HashMap<String, String> coursesProjectionMap;
	private static HashMap<String, String> contentsProjectionMap;
	private static HashMap<String, String> lessonsProjectionMap;
	private static HashMap<String, String> attachmentsProjectionMap;
	private static HashMap<String, String> quizzesProjectionMap;
	private static HashMap<String, String> questionSetProjectionMap;
	private static HashMap<String, String> questionsProjectionMap;
	private static HashMap<String, String> answersProjectionMap;
	private static HashMap<String, String> notificationsProjectionMap;
	
	/**
	 * Created in onCreate and shared by all calls. SQLiteOpenHelper caches the opened database, so
	 * repeated get*Database calls reuse the same connection.
	 */
	private DatabaseHelper dbHelper;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, COURSES_TABLE_NAME, COURSES);
		sUriMatcher.addURI(AUTHORITY, CONTENTS_TABLE_NAME, CONTENTS);
		sUriMatcher.addURI(AUTHORITY, LESSONS_TABLE_NAME, LESSONS);
		sUriMatcher.addURI(AUTHORITY, QUESTIONS_TABLE_NAME, QUESTIONS);
		sUriMatcher.addURI(AUTHORITY, ANSWERS_TABLE_NAME, ANSWERS);
		sUriMatcher.addURI(AUTHORITY, QUIZZES_TABLE_NAME, QUIZZES);
		sUriMatcher.addURI(AUTHORITY, QUESTION_SET_TABLE_NAME, QUESTION_SET);
		sUriMatcher.addURI(AUTHORITY, ATTACHMENTS_TABLE_NAME, ATTACHMENTS);
		sUriMatcher.addURI(AUTHORITY, NOTIFICATIONS_TABLE_NAME, NOTIFICATIONS);

		// Keys are the columns callers may request. A column missing here makes query throw even
		// if the table has it, so a column added in onCreate also needs an entry in the matching
		// map.
		coursesProjectionMap = new HashMap<String, String>();
		coursesProjectionMap.put("_id", "_id");
		coursesProjectionMap.put("Name", "Name");
		coursesProjectionMap.put("Description", "Description");
		coursesProjectionMap.put("Image", "Image");
		coursesProjectionMap.put("State", "State");
		coursesProjectionMap.put("StateSavedTime", "StateSavedTime");
		coursesProjectionMap.put("Downloaded", "Downloaded");
		
		contentsProjectionMap = new HashMap<String, String>();
		contentsProjectionMap.put("_id", "_id");
		contentsProjectionMap.put("CourseId", "CourseId");
		contentsProjectionMap.put("RemoteId", "RemoteId");
		contentsProjectionMap.put("Name", "Name");
		contentsProjectionMap.put("ContentOrder", "ContentOrder");
		contentsProjectionMap.put("Type", "Type");
		contentsProjectionMap.put("State", "State");
		contentsProjectionMap.put("CompletedTime", "CompletedTime");
		
		lessonsProjectionMap = new HashMap<String, String>();
		lessonsProjectionMap.put("_id", "_id");
		lessonsProjectionMap.put("ContentId", "ContentId");
		lessonsProjectionMap.put("Content", "Content");

        attachmentsProjectionMap = new HashMap<String, String>();
        attachmentsProjectionMap.put("_id", "_id");
        attachmentsProjectionMap.put("LessonId", "LessonId");
        attachmentsProjectionMap.put("Name", "Name");
        attachmentsProjectionMap.put("FileName", "FileName");

		quizzesProjectionMap = new HashMap<String, String>();
		quizzesProjectionMap.put("_id", "_id");
		quizzesProjectionMap.put("ContentId", "ContentId");
		quizzesProjectionMap.put("State", "State");
		quizzesProjectionMap.put("CurrentSetNumber", "CurrentSetNumber");

		questionSetProjectionMap = new HashMap<String, String>();
		questionSetProjectionMap.put("_id", "_id");
		// Key spelled QuizzeId to match the column created in the QuestionSet table.
		questionSetProjectionMap.put("QuizzeId", "QuizzeId");
		questionSetProjectionMap.put("Score", "Score");
		questionsProjectionMap = new HashMap<String, String>();
		questionsProjectionMap.put("_id", "_id");
		questionsProjectionMap.put("QuestionSetId", "QuestionSetId");
		questionsProjectionMap.put("Description", "Description");

        answersProjectionMap = new HashMap<String, String>();
        answersProjectionMap.put("_id", "_id");
        answersProjectionMap.put("QuestionId", "QuestionId");
        answersProjectionMap.put("Description", "Description");
        answersProjectionMap.put("IsCorrect", "IsCorrect");
        answersProjectionMap.put("UserChecked", "UserChecked");

		notificationsProjectionMap = new HashMap<String, String>();
		notificationsProjectionMap.put("_id", "_id");
        notificationsProjectionMap.put("NotificationType", "NotificationType");
        notificationsProjectionMap.put("Message", "Message");
        notificationsProjectionMap.put("DeliveryTime", "DeliveryTime");
        notificationsProjectionMap.put("Notified", "Notified");
        notificationsProjectionMap.put("ContentId", "ContentId");

	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case COURSES:
			count = db.delete(COURSES_TABLE_NAME, where, whereArgs);
			break;
		case CONTENTS:
			count = db.delete(CONTENTS_TABLE_NAME, where, whereArgs);
			break;
		case LESSONS:
			count = db.delete(LESSONS_TABLE_NAME, where, whereArgs);
			break;
		case QUESTIONS:
			count = db.delete(QUESTIONS_TABLE_NAME, where, whereArgs);
			break;
		case ANSWERS:
			count = db.delete(ANSWERS_TABLE_NAME, where, whereArgs);
			break;
		case QUIZZES:
			count = db.delete(QUIZZES_TABLE_NAME, where, whereArgs);
			break;
		case QUESTION_SET:
			count = db.delete(QUESTION_SET_TABLE_NAME, where, whereArgs);
			break;
        case ATTACHMENTS:
            count = db.delete(ATTACHMENTS_TABLE_NAME, where, whereArgs);
            break;
		case NOTIFICATIONS:
			count = db.delete(NOTIFICATIONS_TABLE_NAME, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String contentType;
		switch (sUriMatcher.match(uri)) {
		case COURSES:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.courses";
			break;
		case CONTENTS:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.contents";
			break;
		case LESSONS:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.lessons";
			break;
		case QUESTIONS:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.questions";
			break;
		case ANSWERS:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.answers";
			break;
		case QUIZZES:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.quizzes";
			break;
		case QUESTION_SET:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.questionset";
			break;
        case ATTACHMENTS:
            contentType = "vnd.android.cursor.dir/vnd.fenmeza.attachments";
            break;
		case NOTIFICATIONS:
			contentType = "vnd.android.cursor.dir/vnd.fenmeza.notifications";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		// Copies the caller's values so the insert never changes the object passed in. A null
		// argument becomes an empty set, which still reaches db.insert.
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The URI is matched here and again below: the first switch picks the table, and the
		// second builds the returned row URI.
		switch (sUriMatcher.match(uri)) {
		case COURSES:
			rowId = db.insert(COURSES_TABLE_NAME, null, values);
			break;
		case CONTENTS:
			rowId = db.insert(CONTENTS_TABLE_NAME, null, values);
			break;
		case LESSONS:
			rowId = db.insert(LESSONS_TABLE_NAME, null, values);
			break;
		case QUESTIONS:
			rowId = db.insert(QUESTIONS_TABLE_NAME, null, values);
			break;
		case ANSWERS:
			rowId = db.insert(ANSWERS_TABLE_NAME, null, values);
			break;
		case QUIZZES:
			rowId = db.insert(QUIZZES_TABLE_NAME, null, values);
			break;
		case QUESTION_SET:
			rowId = db.insert(QUESTION_SET_TABLE_NAME, null, values);
			break;
        case ATTACHMENTS:
            rowId = db.insert(ATTACHMENTS_TABLE_NAME, null, values);
            break;
		case NOTIFICATIONS:
			rowId = db.insert(NOTIFICATIONS_TABLE_NAME, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// SQLiteDatabase.insert returns -1 when the row can't be written, for instance when a NOT
		// NULL column such as Courses.Name is absent, so only a positive id leads to a row URI.
		// Because each _id is an INTEGER PRIMARY KEY, rowId is the new row's _id.
		if (rowId > 0) {
			Uri rowUri;
            // Appends the new id to the CONTENT_URI constant of the column class for that table;
            // for example, id 7 in Lessons gives that URI followed by /7.
            switch (sUriMatcher.match(uri)){
				case COURSES: rowUri = ContentUris.withAppendedId(Course.CourseColumn.CONTENT_URI,
						rowId);
					break;
				case CONTENTS: rowUri = ContentUris.withAppendedId(
						Content.ContentColumn.CONTENT_URI, rowId);
					break;
				case LESSONS: rowUri = ContentUris.withAppendedId(
						Lesson.LessonColumn.CONTENT_URI, rowId);
					break;
				case QUESTIONS: rowUri = ContentUris.withAppendedId(
						Question.QuestionColumn.CONTENT_URI, rowId);
					break;
				case ANSWERS: rowUri = ContentUris.withAppendedId(Answer.AnswerColumn.CONTENT_URI,
						rowId);
					break;
				case QUIZZES: rowUri = ContentUris.withAppendedId(Quizze.QuizzeColumn.CONTENT_URI,
						rowId);
					break;
				case QUESTION_SET: rowUri = ContentUris.withAppendedId(
						QuestionSet.QuestionSetColumn.CONTENT_URI, rowId);
					break;
                case ATTACHMENTS: rowUri = ContentUris.withAppendedId(
						Attachment.AttachmentColumn.CONTENT_URI, rowId);
					break;
				case NOTIFICATIONS: rowUri = ContentUris.withAppendedId(
						DarsnameNotification.NotificationColumn.CONTENT_URI, rowId);
					break;
				default: throw new IllegalArgumentException("Unknown URI " + uri);
			}

			return rowUri;
		}

		// Reached only when rowId is zero or negative, turning the failed insert into an
		// SQLException for the caller.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper. No database file is opened or created until the first
		// get*Database call, so this stays cheap and returns true.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case COURSES:
			qb.setTables(COURSES_TABLE_NAME);
			qb.setProjectionMap(coursesProjectionMap);
			break;

		case CONTENTS:
			qb.setTables(CONTENTS_TABLE_NAME);
			qb.setProjectionMap(contentsProjectionMap);
			break;

		case LESSONS:
			qb.setTables(LESSONS_TABLE_NAME);
			qb.setProjectionMap(lessonsProjectionMap);
			break;
		case QUESTIONS:
			qb.setTables(QUESTIONS_TABLE_NAME);
			qb.setProjectionMap(questionsProjectionMap);
			break;
        case ANSWERS:
            qb.setTables(ANSWERS_TABLE_NAME);
            qb.setProjectionMap(answersProjectionMap);
            break;
		case QUIZZES:
			qb.setTables(QUIZZES_TABLE_NAME);
			qb.setProjectionMap(quizzesProjectionMap);
			break;
		case QUESTION_SET:
			qb.setTables(QUESTION_SET_TABLE_NAME);
			qb.setProjectionMap(questionSetProjectionMap);
			break;
        case ATTACHMENTS:
            qb.setTables(ATTACHMENTS_TABLE_NAME);
            qb.setProjectionMap(attachmentsProjectionMap);
            break;
		case NOTIFICATIONS:
			qb.setTables(NOTIFICATIONS_TABLE_NAME);
			qb.setProjectionMap(notificationsProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The two nulls are GROUP BY and HAVING; selection, its arguments and sortOrder pass
		// straight through from the caller.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case COURSES:
			count = db.update(COURSES_TABLE_NAME, values, where, whereArgs);
			break;
		case CONTENTS:
			count = db.update(CONTENTS_TABLE_NAME, values, where, whereArgs);
			break;
		case LESSONS:
			count = db.update(LESSONS_TABLE_NAME, values, where, whereArgs);
			break;
		case QUESTIONS:
			count = db.update(QUESTIONS_TABLE_NAME, values, where, whereArgs);
			break;
		case ANSWERS:
			count = db.update(ANSWERS_TABLE_NAME, values, where, whereArgs);
			break;
		case QUIZZES:
			count = db.update(QUIZZES_TABLE_NAME, values, where, whereArgs);
			break;
		case QUESTION_SET:
			count = db.update(QUESTION_SET_TABLE_NAME, values, where,
					whereArgs);
			break;
        case ATTACHMENTS:
            count = db.update(ATTACHMENTS_TABLE_NAME, values, where, whereArgs);
            break;
		case NOTIFICATIONS:
			count = db.update(NOTIFICATIONS_TABLE_NAME, values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Owns the schema. SQLiteOpenHelper calls onCreate for a database with no stored version, and
	 * onUpgrade when the stored version is below DATABASE_VERSION, each inside a transaction that
	 * also records the new version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// A null cursor factory selects the default cursor.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Downloaded here, and Notified in Notifications, default to 0 when an insert omits
			// them; the other columns without NOT NULL are stored as null.
			db.execSQL("CREATE TABLE " + COURSES_TABLE_NAME + " ("
					+ "_id integer PRIMARY KEY NOT NULL UNIQUE,"
					+ "Name nvarchar(200) NOT NULL,"
					+ "Description nvarchar(500),"
					+ "Image blob,"
					+ "State integer,"
					+ "StateSavedTime datetime,"
					+ "Downloaded bool DEFAULT 0);");
			db.execSQL("CREATE TABLE " + CONTENTS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "CourseId  integer NOT NULL,"
					+ "RemoteId  integer NOT NULL,"
					+ "Name  nvarchar(200) NOT NULL,"
					+ "ContentOrder   integer NOT NULL,"
					+ "Type    integer NOT NULL,"
					+ "State    integer NOT NULL,"
					+ "CompletedTime datetime,"
					+ " FOREIGN KEY (CourseId) REFERENCES "
					+ COURSES_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + LESSONS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "ContentId integer NOT NULL ,"
					+ "Content  text,"
					+ " FOREIGN KEY (ContentId) REFERENCES "
					+ CONTENTS_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + ATTACHMENTS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
                    + "LessonId integer NOT NULL ,"
                    + "Name nvarchar(200) NOT NULL,"
                    + "FileName  text,"
					+ " FOREIGN KEY (LessonId) REFERENCES "
                    + LESSONS_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + QUIZZES_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "ContentId integer NOT NULL ,"
					+ "State  integer NOT NULL,"
                    + "CurrentSetNumber  integer NOT NULL,"
					+ " FOREIGN KEY (ContentId) REFERENCES "
					+ CONTENTS_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + QUESTION_SET_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "QuizzeId integer NOT NULL ,"
					+ "Score  integer NOT NULL,"
					+ " FOREIGN KEY (QuizzeId) REFERENCES "
					+ QUIZZES_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + QUESTIONS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "QuestionSetId integer NOT NULL,"
					+ "Description nvarchar(500) NOT NULL,"
					+ " FOREIGN KEY (QuestionSetId) REFERENCES "
					+ QUESTION_SET_TABLE_NAME + "(_id));");
			db.execSQL("CREATE TABLE " + ANSWERS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "QuestionId integer NOT NULL,"
					+ "Description nvarchar(500) NOT NULL,"
					+ "IsCorrect bool NOT NULL,"
					+ "UserChecked bool,"
					+ " FOREIGN KEY (QuestionId) REFERENCES "
					+ QUESTIONS_TABLE_NAME + "(_id));");
			// ContentId here is a plain nullable integer with no foreign key, so a notification
			// may refer to no content row.
			db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE ,"
					+ "NotificationType integer NOT NULL,"
                    + "Message nvarchar(500) NOT NULL,"
                    + "DeliveryTime datetime,"
                    + "Notified bool DEFAULT 0,"
                    + "ContentId integer);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + COURSES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CONTENTS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + LESSONS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ATTACHMENTS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + QUIZZES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + QUESTION_SET_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + QUESTIONS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ANSWERS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
			onCreate(db);
		}
	}
}
