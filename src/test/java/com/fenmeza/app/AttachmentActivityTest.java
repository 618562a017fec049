/*
 * Robolectric tests for AttachmentActivity over a course installed by TestSupport. Each test opens
 * the activity for the first lesson's id, passed as a string extra, and checks what a tap on a
 * listed attachment starts or shows.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static com.fenmeza.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AttachmentActivityTest {
	private Integer lessonId;

	@Before
	public void installedCourse() throws Exception {
		// installCourse(101) stores the course's contents; the first one is the lesson whose
		// attachments are listed.
		Content.ContentData[] contents = TestSupport.installCourse(101);
		lessonId = new Lesson(context()).getLessonByContentId(contents[0].Id).Id;
	}

	private AttachmentActivity open() {
		Intent intent = new Intent().putExtra("EXTRA_LESSON_ID", lessonId.toString());
		return Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
	}

	@Test
	public void opensTheAttachmentWithAViewerForItsType() {
		AttachmentActivity activity = open();
		ListView list = activity.getListView();
		assertEquals("Weekly planner", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lessonlabel)).getText().toString());

		// Tapping the first row should start a view intent whose type comes from the file's
		// extension, here text/plain for the stored .txt file.
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		Attachment.AttachmentData stored = new Attachment(context()).getAttachmentsByLessonId(lessonId)[0];
		assertEquals(Uri.fromFile(new File(stored.FileName)), view.getData());
	}

	@Test
	public void noViewerOrAnUnknownTypeShowsTheError() {
		// checkActivities(true) makes starting an activity with no matching handler fail, which
		// the activity reports in an alert that names the type.
		shadowOf(context()).checkActivities(true);
		AttachmentActivity activity = open();
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals(text(R.string.no_mime_type_toast) + " text/plain", latestAlertMessage());

		Attachment.AttachmentData odd = new Attachment.AttachmentData();
		odd.LessonId = lessonId;
		odd.Name = "Odd file";
		odd.FileName = "/sdcard/odd.unknownext";
		// An extension with no known type gives a null type, which appears as the word null in the
		// message, and no activity is started.
		new Attachment(context()).insertAttachment(odd);
		activity = open();
		shadowOf(activity.getListView()).performItemClick(1);
		assertEquals(text(R.string.no_mime_type_toast) + " null", latestAlertMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
