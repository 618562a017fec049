/*
 * Robolectric tests for ContentActivity's list of the contents of course 101, as installed by
 * TestSupport. They cover ordering and icons, locking an item until its predecessor is complete,
 * the waiting period before the next item, and which activity a tap opens and with what extras.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
	private final Content content = new Content(context());
	private Content.ContentData[] contents;

	@Before
	public void installedCourse() throws Exception {
		// Course 101 holds three items: a lesson first and a quiz last.
		contents = TestSupport.installCourse(101);
	}

	private static ContentActivity open() {
		return Robolectric.buildActivity(ContentActivity.class, new Intent().putExtra("EXTRA_COURSE_ID", "101")).setup().get();
	}

	/**
	 * Returns the resource id the image was created from, so icons are compared by drawable id.
	 */
	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsTheContentsInOrderAndOpensALesson() {
		// Opening the list moves the course from NotStarted to InProgress.
		assertEquals(Course.CourseState.NotStarted, new Course(context()).getCourseById(101).State);
		ContentActivity activity = open();
		assertEquals(Course.CourseState.InProgress, new Course(context()).getCourseById(101).State);
		assertTrue(activity.getTitle().toString().endsWith("-Study skills"));

		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		View first = adapter.getView(0, null, list);
		assertEquals(R.drawable.lesson, icon(first, R.id.contentlogo));
		// Before anything is done, the first item shows the unlocked state.
		assertEquals(R.drawable.unlock, icon(first, R.id.contentstatelogo));
		assertEquals(R.drawable.quiz, icon(adapter.getView(2, null, list), R.id.contentlogo));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(LessonActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(contents[0].Id.toString(), opened.getStringExtra("EXTRA_CONTENT_ID"));
		assertEquals("Planning your time", opened.getStringExtra("EXTRA_CONTENT_NAME"));
	}

	@Test
	public void anItemIsLockedUntilItsPredecessorIsComplete() {
		// In these tests, completing an item with SimpleyCompliteContent lets the next item open
		// at once, while updateContentStatus, used in the next test, starts a waiting period.
		content.SimpleyCompliteContent(contents[0].Id, Content.ContentState.Complited);
		ListView list = open().getListView();
		ListAdapter adapter = list.getAdapter();

		assertTrue(adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(2));
		View locked = adapter.getView(2, null, list);
		assertEquals(R.drawable.locked, icon(locked, R.id.contentstatelogo));
		// A locked row is greyed and disabled, while the completed first item shows the downloaded
		// icon.
		assertEquals(Color.GRAY, ((ColorDrawable) locked.getBackground()).getColor());
		assertEquals(R.drawable.downloaded, icon(adapter.getView(0, null, list), R.id.contentstatelogo));
	}

	@Test
	public void theNextItemWaitsForTheCanDoPeriod() {
		content.updateContentStatus(contents[0].Id, Content.ContentState.Complited);
		ContentActivity activity = open();
		shadowOf(activity.getListView()).performItemClick(1);

		assertNull(shadowOf(activity).getNextStartedActivity());
		String message = latestAlertMessage();
		assertTrue(message, message.startsWith(TestSupport.text(R.string.can_do_lesson_error_description)));
		// The remaining wait is reported in hours and minutes; just after completion it reads 23
		// hours and 59 minutes.
		assertTrue(message, message.contains("23 hour(s) and 59 minute(s)"));

		content.SimpleyCompliteContent(contents[1].Id, Content.ContentState.Complited);
		activity = open();
		shadowOf(activity.getListView()).performItemClick(2);
		Intent quiz = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuizeActivity.class.getName(), quiz.getComponent().getClassName());
		// A quiz opens QuizeActivity with the quiz's own state passed as an ordinal, NotStarted
		// here.
		assertEquals(Content.ContentState.NotStarted.ordinal(), quiz.getIntExtra("EXTRA_CONTENT_STATE", -1));
	}
}
