/*
 * Exercises the app's content provider only through a ContentResolver. One test runs a full
 * insert, type, update, query and delete cycle on the courses table. Another checks that an
 * unknown table path and a single-row URI are refused. A third checks that an insert lacking a
 * required column fails.
 */
package com.fenmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenmezaContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void insertQueryUpdateDeleteThroughTheResolver() {
		ContentValues values = new ContentValues();
		// The course id is given explicitly, and the returned row URI ends in 300, so the provider
		// uses that value as the row id.
		values.put(Course.CourseColumn.ID, 300);
		values.put(Course.CourseColumn.NAME, "Chemistry");
		values.put(Course.CourseColumn.STATE, 0);
		Uri uri = resolver.insert(Course.CourseColumn.CONTENT_URI, values);
		assertEquals(300, ContentUris.parseId(uri));
		// The courses URI maps to a fixed directory MIME type.
		assertEquals("vnd.android.cursor.dir/vnd.fenmeza.courses", resolver.getType(Course.CourseColumn.CONTENT_URI));

		ContentValues update = new ContentValues();
		update.put(Course.CourseColumn.NAME, "Physics");
		assertEquals(1, resolver.update(Course.CourseColumn.CONTENT_URI, update, "_id=?", new String[] { "300" }));
		try (Cursor cursor = resolver.query(Course.CourseColumn.CONTENT_URI, null, "_id=?", new String[] { "300" }, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("Physics", cursor.getString(cursor.getColumnIndex(Course.CourseColumn.NAME)));
			// DOWNLOADED was never set but reads 0, so the column defaults to 0 when it is
			// omitted.
			assertEquals(0, cursor.getInt(cursor.getColumnIndex(Course.CourseColumn.DOWNLOADED)));
		}

		// A delete with no selection removes every row; with only course 300 stored, it reports 1.
		assertEquals(1, resolver.delete(Course.CourseColumn.CONTENT_URI, null, null));
		try (Cursor cursor = resolver.query(Course.CourseColumn.CONTENT_URI, null, null, null, null)) {
			assertFalse(cursor.moveToFirst());
		}
	}

	@Test
	public void unknownUriAndRowUriAreRefused() {
		// Both the unknown table path and the course URI with an id appended must be refused with
		// IllegalArgumentException, by query and by insert alike.
		for (Uri uri : new Uri[] { Uri.parse("content://com.fenmeza.app.providers.fenmeza/Teachers"),
				ContentUris.withAppendedId(Course.CourseColumn.CONTENT_URI, 1) }) {
			try {
				resolver.query(uri, null, null, null, null);
				fail("query accepted " + uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				resolver.insert(uri, new ContentValues());
				fail("insert accepted " + uri);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void insertMissingARequiredColumnFails() {
		ContentValues values = new ContentValues();
		// Only NAME is set, so the content has no course; the insert is expected to throw
		// SQLException rather than store the row or return null.
		values.put(Content.ContentColumn.NAME, "No course");
		try {
			resolver.insert(Content.ContentColumn.CONTENT_URI, values);
			fail("a content without its course was stored");
		} catch (android.database.SQLException expected) {
		}
	}
}
