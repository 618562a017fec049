package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** About, settings and the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	private static void press(android.app.Activity activity, int button) {
		((Button) activity.findViewById(button)).performClick();
	}

	@Test
	public void aboutShowsThePageAndTheVersion() throws Exception {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String page = String.join("", Files.readAllLines(new File("src/main/assets/about.html").toPath()));
		WebView view = (WebView) activity.findViewById(R.id.webViewAbout);
		assertEquals(Farsi.ConvertHtmlNoImage(page), shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
	}

	@Test
	public void settingsShowTheEmailAndUnregister() throws Exception {
		String email = TestSupport.registerAndConfirm();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(email, ((EditText) activity.findViewById(R.id.editTextEmail)).getText().toString());

		press(activity, R.id.unregisterButton);
		TestSupport.waitUntil(activity::isFinishing);
		assertEquals(0, AccountManager.get(context()).getAccountsByType(TestSupport.ACCOUNT_TYPE).length);
		Object pending = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		assertEquals(TestSupport.ACCOUNT_TYPE, ReflectionHelpers.getField(pending, "accountType"));
	}

	@Test
	public void aTurnWhileUnregisteringClosesTheDialogAndOpensNothing() throws Exception {
		TestSupport.registerAndConfirm();
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		TestSupport.turnWhileTaskRuns(controller, R.id.unregisterButton);
		assertEquals(0, AccountManager.get(context()).getAccountsByType(TestSupport.ACCOUNT_TYPE).length);
		assertNull(ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture"));
	}

	@Test
	public void settingsCleanUpEmptiesTheTablesAndTheContentFolder() throws Exception {
		Content.ContentData[] contents = TestSupport.installCourse(202);
		assertEquals(2, contents.length);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		press(activity, R.id.cleanUpButton);

		assertTrue(activity.isFinishing());
		assertEquals(0, new Course(context()).getCoursesLocalData().length);
		assertEquals(0, new Content(context()).getContentsByCourseId(202).length);
		try (Cursor quizzes = context().getContentResolver().query(Quizze.QuizzeColumn.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, quizzes.getCount());
		}
		assertEquals(0, new File(LocalStorage.getContentPath()).list().length);
	}

	@Test
	public void debugScreenRunsItsTaskThroughATurnAndOpensTheCourseList() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		press(controller.get(), R.id.registrationFormButton);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());

		// After a turn the new screen shows the progress until the task ends; the old one's is gone.
		MainActivity activity = controller.recreate().get();
		ProgressDialog turned = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(progress.isShowing());
		assertTrue(turned.isShowing());
		TestSupport.waitUntil(() -> !turned.isShowing());

		press(activity, R.id.showCourseListButton);
		assertEquals(CoursesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void debugScreenDownloadsAndUnzipsWholeAndInChunks() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		press(activity, R.id.readRemoteFileButton);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No such file"));

		LocalStorage.getExceptionsPath();
		File fenmeza = new File(Environment.getExternalStorageDirectory(), "Fenmeza");
		press(activity, R.id.readRemoteFileButton);
		press(activity, R.id.readRemoteFileCunkButton);
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(new File(fenmeza, "temp/testsmal.zip").exists());
		assertTrue(new String(Files.readAllBytes(new File(fenmeza, "unzipped/readme.txt").toPath()), "UTF-8").startsWith("A small file"));
		assertTrue(new File(fenmeza, "temp/testlarge.zip").length() > 2048);
		String large = new String(Files.readAllBytes(new File(fenmeza, "unzipped/large.txt").toPath()), "UTF-8");
		assertTrue(large.endsWith("Line 039: a larger file for the debug screen, fetched 1024 bytes at a time.\n"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
