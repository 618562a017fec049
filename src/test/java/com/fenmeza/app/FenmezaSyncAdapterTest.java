package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.AUTHORITY;
import static com.fenmeza.app.TestSupport.account;
import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenmezaSyncAdapterTest {
	private final Course course = new Course(context());

	@Before
	public void confirmedUser() throws Exception {
		TestSupport.registerAndConfirm();
	}

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(context()).getBroadcastIntents())
			actions.add(intent.getAction());
		shadowOf(context()).clearBroadcastIntents();
		return actions;
	}

	private static List<Intent> notificationIntents() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Intent> intents = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications())
			intents.add(shadowOf(notification.contentIntent).getSavedIntent());
		manager.cancelAll();
		return intents;
	}

	@Test
	public void refreshRequestsASyncThatStoresEveryCourse() throws Exception {
		CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class).setup().get();
		((Button) activity.findViewById(R.id.refreshContentButton)).performClick();
		TestSupport.waitUntil(() -> ShadowContentResolver.getStatus(account(), AUTHORITY).syncRequests == 1);

		sync(account());
		TestSupport.waitUntil(() -> activity.getListAdapter().getCount() == 2);

		assertEquals(List.of("SyncStarted", "CourseAdded", "CourseAdded", "SyncFinished"), broadcasts());
		Course.CourseData badge = course.getCourseById(202);
		assertEquals("First aid basics", badge.Name);
		assertTrue(badge.Description.contains("first minutes"));
		assertNotNull(android.graphics.BitmapFactory.decodeByteArray(badge.Image, 0, badge.Image.length));
		assertEquals(Course.CourseState.NotStarted, badge.State);
		assertEquals("Study skills", course.getCourseById(101).Name);
		assertEquals(6 * 60 * 60, ContentResolver.getPeriodicSyncs(account(), AUTHORITY).get(0).period);
		List<Intent> notified = notificationIntents();
		assertEquals(1, notified.size());
		assertTrue(notified.get(0).getStringExtra("EXTRA_MESSAGE").startsWith("Welcome to Fenmeza"));
	}

	@Test
	public void laterSyncsAddOnlyNewCoursesAndNotifyThem() throws Exception {
		sync(account());
		notificationIntents();
		broadcasts();

		sync(account());
		assertEquals(List.of("SyncFinished"), broadcasts());
		assertTrue(notificationIntents().isEmpty());

		context().getContentResolver().delete(Course.CourseColumn.CONTENT_URI, "_id=?", new String[] { "202" });
		sync(account());
		assertEquals(List.of("CourseAdded", "SyncFinished"), broadcasts());
		assertEquals(2, course.getCoursesLocalData().length);
		List<Intent> notified = notificationIntents();
		assertEquals(1, notified.size());
		assertEquals("202", notified.get(0).getStringExtra("EXTRA_COURSE_ID"));
		assertEquals(CourseFirstPageActivity.class.getName(), notified.get(0).getComponent().getClassName());
	}

	@Test
	public void newerLocalStateGoesUpAndNewerServerStateComesDown() throws Exception {
		sync(account());
		sync(account());
		assertNotNull(course.getRemoteUserCourseState(101).StateSavedTime);

		course.updateCourseStatus(101, Course.CourseState.Certified, new Date(System.currentTimeMillis() + 3600000));
		sync(account());
		assertEquals(Course.CourseState.Certified, course.getRemoteUserCourseState(101).State);

		Course.UserCourseState fromAnotherDevice = new Course.UserCourseState();
		fromAnotherDevice.State = Course.CourseState.InProgress;
		course.setRemoteUserCourseState(202, fromAnotherDevice);
		course.updateCourseStateSavedTime(202, new Date(System.currentTimeMillis() - 3600000));
		sync(account());
		assertEquals(Course.CourseState.InProgress, course.getCourseById(202).State);
		assertEquals(Course.CourseState.Certified, course.getCourseById(101).State);
	}
}
