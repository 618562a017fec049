/*
 * Opens LessonActivity for the contents of a course installed by TestSupport.installCourse(101)
 * and checks the page, the title, the menu targets and the content's completion. Opening an
 * available content is expected to mark it Complited and to store notifications for the content
 * after it. A content opened before the one before it is complete shows an access error and
 * closes, leaving its state unchanged.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlert;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static com.fenmeza.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LessonActivityTest {
	private final Content content = new Content(context());
	/**
	 * Filled before each test and indexed as installCourse returns them, so contents[1] follows
	 * contents[0].
	 */
	private Content.ContentData[] contents;

	@Before
	public void installedCourse() throws Exception {
		contents = TestSupport.installCourse(101);
	}

	private static LessonActivity open(Content.ContentData item) {
		// The content id is passed as a string extra, together with the name the title is built
		// from.
		Intent intent = new Intent().putExtra("EXTRA_CONTENT_ID", item.Id.toString()).putExtra("EXTRA_CONTENT_NAME", item.Name);
		return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
	}

	/** Notifications stored for a content, due at any time. */
	private static int notificationsFor(Content.ContentData item) {
		// A date of Long.MAX_VALUE makes every unnotified notification count as due, so the count
		// ignores delivery times.
		int count = 0;
		for (DarsnameNotification.NotificationData data : new DarsnameNotification(context())
				.getUnNotifiedNotificationByDate(new Date(Long.MAX_VALUE)))
			if (data.ContentId.equals(item.Id))
				count++;
		return count;
	}

	@Test
	public void showsTheLessonAndCompletesIt() {
		LessonActivity activity = open(contents[0]);
		WebView page = (WebView) activity.findViewById(R.id.webViewLesson);
		// The page comes from loadDataWithBaseURL and must contain the lesson's heading; the title
		// ends with "-" followed by the content name.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Planning your time</h1>"));
		assertTrue(activity.getTitle().toString().endsWith("-Planning your time"));
		assertEquals(Content.ContentState.Complited, content.getContentByContentId(contents[0].Id).State);
		// Completing the first content leaves one notification stored for the second.
		assertEquals(1, notificationsFor(contents[1]));

		// The second content opens normally only because the first is already complete; it leaves
		// five notifications for the third.
		open(contents[1]);
		assertEquals(5, notificationsFor(contents[2]));

		// The attachment menu passes the id of the lesson behind the first content, as a string.
		shadowOf(activity).clickMenuItem(R.id.menu_attachment);
		Intent attachments = shadowOf(activity).getNextStartedActivity();
		assertEquals(AttachmentActivity.class.getName(), attachments.getComponent().getClassName());
		assertEquals(new Lesson(context()).getLessonByContentId(contents[0].Id).Id.toString(),
				attachments.getStringExtra("EXTRA_LESSON_ID"));
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLessonNotYetAvailableShowsTheErrorAndCloses() {
		// The first content was never completed here, so opening the second shows the access
		// error, and after OK the activity finishes with the state still NotStarted.
		LessonActivity activity = open(contents[1]);
		assertEquals(text(R.string.lesson_access_error_description), latestAlertMessage());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Content.ContentState.NotStarted, content.getContentByContentId(contents[1].Id).State);
	}
}
