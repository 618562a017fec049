/*
 * Runs the sync adapter for a registered, confirmed account and checks what it stores, broadcasts
 * and notifies. Each test calls sync(account()) and then drains the recorded broadcasts and
 * notifications with the two helpers, so each assertion sees only what happened since the last
 * drain. Course lists from the server are added locally only when they are missing. Course states
 * are reconciled both ways by comparing the saved times of the local and server copies.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.AUTHORITY;
import static com.fenmeza.app.TestSupport.account;
import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.widget.Button;

import com.fenmeza.common.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FenmezaSyncAdapterTest {
	private final Course course = new Course(context());

	/**
	 * Every sync here needs a registered, confirmed account, which is set up before each test.
	 */
	@Before
	public void confirmedUser() throws Exception {
		TestSupport.registerAndConfirm();
	}

	/**
	 * Returns the actions broadcast since the last call and then clears them, so two calls in a
	 * row never report the same intent.
	 */
	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(context()).getBroadcastIntents())
			actions.add(intent.getAction());
		shadowOf(context()).clearBroadcastIntents();
		return actions;
	}

	/**
	 * Collects the intent behind each posted notification and fails if its PendingIntent was
	 * cancelled, then cancels all notifications so the next call starts empty.
	 */
	private static List<Intent> notificationIntents() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Intent> intents = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			assertFalse(shadowOf(notification.contentIntent).isCanceled());
			intents.add(shadowOf(notification.contentIntent).getSavedIntent());
		}
		manager.cancelAll();
		return intents;
	}

	@Test
	public void refreshRequestsASyncThatStoresEveryCourse() throws Exception {
		// A periodic sync that an older version registered with other extras gives way to this one.
		for (PeriodicSync registered : new ArrayList<>(ContentResolver.getPeriodicSyncs(account(), AUTHORITY)))
			ContentResolver.removePeriodicSync(account(), AUTHORITY, registered.extras);
		// Registers a one-hour periodic sync; after the sync exactly one is expected, with a
		// six-hour period, so the sync replaces it rather than adding a second.
		ContentResolver.addPeriodicSync(account(), AUTHORITY, new Bundle(), 3600);
		CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class).setup().get();
		((Button) activity.findViewById(R.id.refreshContentButton)).performClick();
		// The refresh button only requests a sync; the sync itself runs on the next line.
		TestSupport.waitUntil(() -> ShadowContentResolver.getStatus(account(), AUTHORITY).syncRequests == 1);

		sync(account());
		// The list refills from CourseAdded broadcasts, so the test polls until both courses are
		// shown.
		TestSupport.waitUntil(() -> activity.getListAdapter().getCount() == 2);

		// Expected order: one start, one CourseAdded per new course, then one finish.
		assertEquals(List.of("SyncStarted", "CourseAdded", "CourseAdded", "SyncFinished"), broadcasts());
		Course.CourseData badge = course.getCourseById(202);
		assertEquals("First aid basics", badge.Name);
		assertTrue(badge.Description.contains("first minutes"));
		// The stored image bytes must decode to a bitmap.
		assertNotNull(android.graphics.BitmapFactory.decodeByteArray(badge.Image, 0, badge.Image.length));
		assertEquals(Course.CourseState.NotStarted, badge.State);
		assertEquals("Study skills", course.getCourseById(101).Name);
		assertEquals(1, ContentResolver.getPeriodicSyncs(account(), AUTHORITY).size());
		assertEquals(6 * 60 * 60, ContentResolver.getPeriodicSyncs(account(), AUTHORITY).get(0).period);
		List<Intent> notified = notificationIntents();
		assertEquals(1, notified.size());
		assertTrue(notified.get(0).getStringExtra("EXTRA_MESSAGE").startsWith("Welcome to Fenmeza"));
	}

	@Test
	public void laterSyncsAddOnlyNewCoursesAndNotifyEachOnItsOwn() throws Exception {
		// The first sync stores both courses; only its broadcasts are discarded, and its
		// notifications are left in place.
		sync(account());
		broadcasts();
		String email = new User(context()).getEmail();
		// Registering and confirming again is expected to add one more welcome message; the count
		// of two also covers the one from the first sync, which was not drained.
		new User(context()).RegisterUser(email);
		new User(context()).ConfirmUser(email, TestSupport.confirmationCode(email));

		sync(account());
		assertEquals(List.of("SyncFinished"), broadcasts());
		List<Intent> notified = notificationIntents();
		assertEquals(2, notified.size());
		for (Intent message : notified)
			assertTrue(message.getStringExtra("EXTRA_MESSAGE").startsWith("Welcome to Fenmeza"));

		// Stores a copy of course 101 as 303, then deletes every other course, so the next sync
		// re-adds 101 and 202: two CourseAdded broadcasts, 3 courses, and one notification opening
		// each re-added course.
		Course.CourseData kept = course.getCourseById(101);
		kept.Id = 303;
		course.insertCourseLocal(kept);
		context().getContentResolver().delete(Course.CourseColumn.CONTENT_URI, "_id<>?", new String[] { "303" });
		sync(account());
		assertEquals(List.of("CourseAdded", "CourseAdded", "SyncFinished"), broadcasts());
		assertEquals(3, course.getCoursesLocalData().length);
		Set<String> opened = new HashSet<>();
		for (Intent intent : notificationIntents()) {
			assertEquals(CourseFirstPageActivity.class.getName(), intent.getComponent().getClassName());
			opened.add(intent.getStringExtra("EXTRA_COURSE_ID"));
		}
		assertEquals(Set.of("101", "202"), opened);
	}

	@Test
	public void newerLocalStateGoesUpAndNewerServerStateComesDown() throws Exception {
		// After two syncs, course 101 has a saved time on the server.
		sync(account());
		sync(account());
		assertNotNull(course.getRemoteUserCourseState(101).StateSavedTime);

		// The local state is stamped an hour ahead, so it is newer and the sync uploads Certified.
		course.updateCourseStatus(101, Course.CourseState.Certified, new Date(System.currentTimeMillis() + 3600000));
		sync(account());
		assertEquals(Course.CourseState.Certified, course.getRemoteUserCourseState(101).State);

		Course.UserCourseState fromAnotherDevice = new Course.UserCourseState();
		fromAnotherDevice.State = Course.CourseState.InProgress;
		// The server copy of 202 says InProgress while the local time is an hour behind, so the
		// server wins and 202 comes down, while 101 keeps Certified.
		course.setRemoteUserCourseState(202, fromAnotherDevice);
		course.updateCourseStateSavedTime(202, new Date(System.currentTimeMillis() - 3600000));
		sync(account());
		assertEquals(Course.CourseState.InProgress, course.getCourseById(202).State);
		assertEquals(Course.CourseState.Certified, course.getCourseById(101).State);

		// A server state that this version cannot read gives way to the local one, and the courses
		// after it are still reconciled.
		RestClient client = new RestClient("", "https://api.example/app_api/index.php?v=1");
		client.AddParam("service", "SetStudentStateByCourse");
		client.AddParam("token", new User(context()).getToken());
		client.AddParam("course_id", "101");
		// Posts a state for course 101 straight to the server that the adapter cannot read as a
		// CourseState.
		client.AddParam("course_state", "{\"state\":7}");
		client.Execute(RestClient.RequestMethod.POST);
		// Both local copies are stamped an hour ahead; after the sync both server states read
		// Certified, so the unreadable state for 101 did not stop 202 from being reconciled.
		course.updateCourseStateSavedTime(101, new Date(System.currentTimeMillis() + 3600000));
		course.updateCourseStatus(202, Course.CourseState.Certified, new Date(System.currentTimeMillis() + 3600000));
		sync(account());
		assertEquals(Course.CourseState.Certified, course.getRemoteUserCourseState(101).State);
		assertEquals(Course.CourseState.Certified, course.getRemoteUserCourseState(202).State);
	}
}
