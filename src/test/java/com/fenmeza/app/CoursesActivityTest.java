/*
 * Drives CoursesActivity under Robolectric and checks the course rows, item clicks, the empty
 * state across a configuration change, the cleanup menu, and the about and unregister menu items.
 * Each test first stores rows through the shared Course helper and only then builds the activity,
 * so the list is filled from rows that already exist when the activity starts. After dialog clicks
 * and broadcasts the main looper is idled, so that posted work runs before any view or table is
 * read. Account and sync checks go through TestSupport and Robolectric's account manager and
 * content resolver shadows.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlert;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static com.fenmeza.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoursesActivityTest {
	/**
	 * Built on the test application's context; storeCourse and the assertions both use it, so they
	 * read and write the same local course store.
	 */
	private final Course course = new Course(context());

	/**
	 * Sets only the fields the list and its state icon use, and derives the description from the
	 * name, so "Study skills" gets "About Study skills".
	 */
	private void storeCourse(int id, String name, Course.CourseState state, boolean downloaded) {
		Course.CourseData data = new Course.CourseData();
		data.Id = id;
		data.Name = name;
		data.Description = "About " + name;
		data.State = state;
		data.Downloaded = downloaded;
		course.insertCourseLocal(data);
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so its
	 * list is already filled when the activity is returned.
	 */
	private static CoursesActivity open(Intent intent) {
		return Robolectric.buildActivity(CoursesActivity.class, intent).setup().get();
	}

	/**
	 * Reads back the resource id that the state icon's drawable was created from, so tests compare
	 * resource ids rather than bitmaps.
	 */
	private static int stateIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.coursestatelogo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsStoredCoursesAndOpensTheClickedOne() throws Exception {
		storeCourse(101, "Study skills", Course.CourseState.NotStarted, false);
		storeCourse(202, "First aid basics", Course.CourseState.Certified, true);
		// Only course 202 gets an image, written by a provider update on its _id, so rows can be
		// checked both with and without a badge.
		ContentValues badge = new ContentValues();
		badge.put(Course.CourseColumn.IMAGE, Files.readAllBytes(new File("stubs/server/catalogue/202/badge.png").toPath()));
		context().getContentResolver().update(Course.CourseColumn.CONTENT_URI, badge, "_id=?", new String[] { "202" });
		CoursesActivity activity = open(new Intent());
		ListView list = activity.getListView();

		assertEquals(View.GONE, activity.findViewById(R.id.textViewCourseEmpty).getVisibility());
		// Course 202 is expected at position 0 even though it was stored second, with its name in
		// the label.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("First aid basics", ((TextView) first.findViewById(R.id.courselabel)).getText().toString());
		// A certified course shows the certificate icon, while the course that is not downloaded
		// shows the download icon at position 1.
		assertEquals(R.drawable.certificate, stateIcon(first));
		assertNotNull(((ImageView) first.findViewById(R.id.courselogo)).getDrawable());
		// A row reused for a course without a badge shows no badge.
		View reused = list.getAdapter().getView(1, first, list);
		assertEquals(R.drawable.download, stateIcon(reused));
		assertNull(((ImageView) reused.findViewById(R.id.courselogo)).getDrawable());

		// Clicking position 1 is expected to start CourseFirstPageActivity with that row's course
		// id, 101, passed as a string extra.
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(CourseFirstPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("EXTRA_COURSE_ID"));
	}

	@Test
	public void emptyListShowsTheLabelAfterATurnAndRefreshesOnCourseAdded() throws Exception {
		// No courses are stored and an EXTRA_MESSAGE is passed, which the activity is expected to
		// show in an alert on start.
		ActivityController<CoursesActivity> controller = Robolectric.buildActivity(CoursesActivity.class,
				new Intent().putExtra("EXTRA_MESSAGE", "Exams start on Monday")).setup();
		CoursesActivity activity = controller.get();
		assertEquals("Exams start on Monday", latestAlertMessage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewCourseEmpty).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshContentButton).getVisibility());

		// The activity handles a turn itself: the new layout's label and button must work too.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		// Copies the current configuration and changes only the orientation; the views are looked
		// up again afterwards because the new layout replaces the old ones.
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		TextView label = activity.findViewById(R.id.textViewCourseEmpty);
		assertEquals(View.VISIBLE, label.getVisibility());
		// The label text is expected to have gone through Farsi.Convert, not to be the raw string
		// resource.
		assertEquals(Farsi.Convert(text(R.string.empty_course_list_label)), label.getText().toString());
		// An account of the app's type has to exist before the click, because the sync requests
		// are counted for that account and authority.
		Account account = new Account("turned@mail.example", TestSupport.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(context())).addAccount(account);
		((Button) activity.findViewById(R.id.refreshContentButton)).performClick();
		// The request is recorded asynchronously, so the test polls until exactly one sync request
		// has been counted.
		TestSupport.waitUntil(() -> ShadowContentResolver.getStatus(account, TestSupport.AUTHORITY).syncRequests == 1);

		// A course stored after start shows up only once the CourseAdded broadcast has been
		// delivered and the looper idled; then the list has 1 row and the refresh button is
		// hidden.
		storeCourse(300, "Chemistry", Course.CourseState.InProgress, true);
		context().sendBroadcast(new Intent("CourseAdded"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getListAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.refreshContentButton).getVisibility());
	}

	@Test
	public void cleanupAsksFirstThenEmptiesEveryTableAndTheContentFolder() throws Exception {
		// Puts one row in each of the course, notification and lesson tables before the activity
		// opens; a single entry is then expected in the content folder.
		storeCourse(101, "Study skills", Course.CourseState.InProgress, true);
		new DarsnameNotification(context()).generateMessageNotification("Hello");
		Lesson lesson = new Lesson(context());
		lesson.insertLessonContent(7, "<p>lesson</p>");
		File contentFolder = new File(LocalStorage.getContentPath());
		CoursesActivity activity = open(new Intent());

		// The first pass answers No, so the course is still there and the folder still holds its
		// one entry.
		shadowOf(activity).clickMenuItem(R.id.menu_cleanup);
		assertEquals(text(R.string.alert_are_you_sure_label), latestAlertMessage());
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, course.getCoursesLocalData().length);
		assertEquals(1, contentFolder.list().length);

		// The second pass answers Yes: all three tables and the content folder are expected to be
		// empty, and the empty label to show.
		shadowOf(activity).clickMenuItem(R.id.menu_cleanup);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ContentResolver resolver = context().getContentResolver();
		// Each table is queried through the resolver with no selection, so the count covers every
		// row.
		for (Uri table : new Uri[] { Course.CourseColumn.CONTENT_URI, Lesson.LessonColumn.CONTENT_URI,
				DarsnameNotification.NotificationColumn.CONTENT_URI })
			try (Cursor rows = resolver.query(table, null, null, null, null)) {
				assertEquals(0, rows.getCount());
			}
		assertEquals(0, contentFolder.list().length);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewCourseEmpty).getVisibility());
	}

	@Test
	public void menuReachesAboutAndUnregister() throws Exception {
		// Unregister acts on a registered, confirmed account, which TestSupport.registerAndConfirm
		// sets up.
		TestSupport.registerAndConfirm();
		CoursesActivity activity = open(new Intent());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_unregister);
		// Unregistering removes the account and finishes the activity asynchronously, hence the
		// wait.
		TestSupport.waitUntil(activity::isFinishing);
		assertEquals(0, AccountManager.get(context()).getAccountsByType(TestSupport.ACCOUNT_TYPE).length);
		// Reads Robolectric's private pendingAddFuture to confirm that an add-account request for
		// the same account type was started afterwards.
		Object pending = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		assertEquals(TestSupport.ACCOUNT_TYPE, ReflectionHelpers.getField(pending, "accountType"));
	}
}
