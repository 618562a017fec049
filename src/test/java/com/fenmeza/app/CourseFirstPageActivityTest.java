/*
 * Robolectric tests for CourseFirstPageActivity and the Course package install it drives, run for
 * a registered, confirmed and synced user. They cover downloading and unpacking course 101 into
 * stored contents, lessons, attachments and quizzes. They also cover cancelling a download, the
 * chunked install path, a package whose lesson file points outside the unzip folder, and
 * requesting a certificate. Some tests hold back AsyncTask work through ShadowPausedAsyncTask's
 * executor, so the @After method puts the default executor back for the next test.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.account;
import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlert;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static com.fenmeza.app.TestSupport.text;
import static com.fenmeza.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fenmeza.common.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CourseFirstPageActivityTest {
	private final Course course = new Course(context());
	private final Content content = new Content(context());

	@Before
	public void syncedUser() throws Exception {
		// Registration, confirmation and one sync store the course list that the tests open by id.
		TestSupport.registerAndConfirm();
		TestSupport.sync(account());
	}

	@After
	public void realExecutor() {
		// Null restores the normal executor after a test that overrode it.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private static CourseFirstPageActivity open(int courseId) {
		Intent intent = new Intent().putExtra("EXTRA_COURSE_ID", String.valueOf(courseId));
		return Robolectric.buildActivity(CourseFirstPageActivity.class, intent).setup().get();
	}

	private static Button button(CourseFirstPageActivity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void installsTheCoursePackageAndThenOpensItsContents() throws Exception {
		CourseFirstPageActivity activity = open(101);
		assertTrue(activity.getTitle().toString().endsWith("-Study skills"));
		WebView description = (WebView) activity.findViewById(R.id.webViewcourseDescription);
		// The course description is loaded into the web view as HTML data.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Plan your study time"));
		assertEquals(text(R.string.course_state_notstarted_label), button(activity, R.id.courseDoActionButton).getText().toString());
		button(activity, R.id.courseHelpButton).performClick();
		assertEquals(text(R.string.help_download_description), latestAlertMessage());

		button(activity, R.id.courseDoActionButton).performClick();
		// The install finishes in the background and ends with a toast, so the test polls for that
		// toast.
		waitUntil(() -> text(R.string.package_installed_toast).equals(ShadowToast.getTextOfLatestToast()));

		Course.CourseData installed = course.getCourseById(101);
		assertTrue(installed.Downloaded);
		assertEquals(Course.CourseState.InProgress, installed.State);
		assertEquals(text(R.string.course_state_inprogress_label), button(activity, R.id.courseDoActionButton).getText().toString());
		assertEquals(View.GONE, button(activity, R.id.courseHelpButton).getVisibility());

		Content.ContentData[] contents = content.getContentsByCourseId(101);
		assertEquals(3, contents.length);
		assertEquals("Planning your time", contents[0].Name);
		// RemoteId carries the id from the package, apart from the local Id.
		assertEquals(Integer.valueOf(1001), contents[0].RemoteId);
		assertEquals(Content.ContentType.Quize, contents[2].Type);
		Lesson.LessonData lesson = new Lesson(context()).getLessonByContentId(contents[0].Id);
		// Lesson bodies are stored as files in the content folder and referenced by their path.
		assertTrue(lesson.Content.startsWith(LocalStorage.getContentPath()));
		assertTrue(read(lesson.Content).contains("<h1>Planning your time</h1>"));
		Attachment.AttachmentData[] attachments = new Attachment(context()).getAttachmentsByLessonId(lesson.Id);
		assertEquals("Weekly planner", attachments[0].Name);
		// Attachments are named <lesson id>-<index>.<extension>; for example, lesson 7's first
		// .txt file becomes 7-0.txt.
		assertEquals(LocalStorage.getContentPath() + lesson.Id + "-0.txt", attachments[0].FileName);
		assertTrue(read(attachments[0].FileName).startsWith("Weekly planner"));
		Quizze.QuizzeData quiz = new Quizze(context()).getQuizzeByContentId(contents[2].Id);
		QuestionSet.QuestionSetData[] sets = new QuestionSet(context()).getQuestionSetByQuizzeId(quiz.Id);
		assertEquals(2, sets.length);
		assertEquals(Integer.valueOf(100), sets[1].Score);
		Question.QuestionData[] questions = new Question(context()).getQuestionByQuestionSetId(sets[0].Id);
		assertEquals("What makes notes useful?", questions[1].Description);
		assertEquals(Integer.valueOf(1), questions[1].RightAnswer);
		// The unzip folder is left empty after the install.
		assertEquals(0, new File(LocalStorage.getUnzipPath()).list().length);

		// Once the course is installed, the same button opens the contents list instead of
		// downloading.
		button(activity, R.id.courseDoActionButton).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("EXTRA_COURSE_ID"));
	}

	@Test
	public void cancellingTheDownloadLeavesTheCourseNotDownloaded() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Queued tasks are held instead of run, so the cancel click lands before any download work
		// starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		CourseFirstPageActivity activity = open(202);
		button(activity, R.id.courseDoActionButton).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button asks for cancellation, but the progress dialog stays up until the
		// held task runs and sees the request.
		progress.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isShowing());
		// Running the held task on another thread lets it find the cancel request and report it.
		Executors.newSingleThreadExecutor().execute(held.get(0));

		waitUntil(() -> latestAlert() != null);
		// The alert shows the cancel caption, and nothing for course 202 is stored.
		assertEquals(text(R.string.cancel_button_caption), latestAlertMessage());
		assertFalse(progress.isShowing());
		assertFalse(course.getCourseById(202).Downloaded);
		assertEquals(0, content.getContentsByCourseId(202).length);
	}

	@Test
	public void chunkedDownloadInstallsTheSamePackage() {
		// A return value of 0 marks success; the course is marked downloaded, but its state stays
		// NotStarted.
		assertEquals(Integer.valueOf(0), course.insertCoursePackageRemoteData(101, false, false, null, null));
		assertTrue(course.getCourseById(101).Downloaded);
		assertEquals(Course.CourseState.NotStarted, course.getCourseById(101).State);
		Content.ContentData[] contents = content.getContentsByCourseId(101);
		assertEquals(3, contents.length);
		assertEquals(1, new Attachment(context()).getAttachmentsByLessonId(
				new Lesson(context()).getLessonByContentId(contents[0].Id).Id).length);
	}

	@Test
	public void aLessonFileOutsideTheUnzipFolderIsStoredEmpty() throws Exception {
		File zip = new File(LocalStorage.getTempPath(), "202.zip");
		// Builds a package with one lesson whose file name climbs out of the unzip folder into the
		// temp folder.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Content.json"));
			out.write(("{\"courseId\":202,\"contents\":[{\"id\":1,\"name\":\"Escape\",\"contentorder\":1,\"type\":0,"
					+ "\"filename\":\"../temp/secret.html\"}]}").getBytes("UTF-8"));
		}
		// A real file sits at that escaped path, so an empty stored lesson shows the file was not
		// read.
		Files.write(new File(LocalStorage.getTempPath(), "secret.html").toPath(), "secret".getBytes("UTF-8"));

		// Called through ReflectionHelpers with the course id; it installs from the zip named
		// after that id in the temp folder, as written above.
		assertEquals(Integer.valueOf(0), ReflectionHelpers.callInstanceMethod(course, "insertCoursePackageLocal",
				ClassParameter.from(Integer.class, 202)));
		Content.ContentData stored = content.getContentsByCourseId(202)[0];
		assertEquals("", read(new Lesson(context()).getLessonByContentId(stored.Id).Content));
	}

	@Test
	public void certificateIsRequestedWhenEveryContentIsComplete() throws Exception {
		assertEquals(Integer.valueOf(0), course.insertCoursePackageRemoteData(202, true, false, null, null));
		CourseFirstPageActivity activity = open(202);
		// The certificate button is hidden before any content of the course is complete.
		assertEquals(View.GONE, button(activity, R.id.courseRequestCertificate).getVisibility());
		for (Content.ContentData item : content.getContentsByCourseId(202))
			content.SimpleyCompliteContent(item.Id, Content.ContentState.Complited);

		// After every item is complete, reopening the page shows the button.
		activity = open(202);
		button(activity, R.id.courseRequestCertificate).performClick();
		CourseFirstPageActivity page = activity;
		// The request goes to the server first, and the next activity starts only when the server
		// answers.
		waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(RequestCertificateActivity.class.getName(), next.getComponent().getClassName());
		RequestCertificateActivity certificate = Robolectric.buildActivity(RequestCertificateActivity.class, next).setup().get();
		assertEquals(text(R.string.certification_label),
				((TextView) certificate.findViewById(R.id.textViewCertification)).getText().toString());
	}

	@Test
	public void certificateRefusedByTheServerShowsTheError() throws Exception {
		Course.CourseData unknown = new Course.CourseData();
		unknown.Id = 999;
		unknown.Name = "Withdrawn course";
		unknown.State = Course.CourseState.InProgress;
		unknown.Downloaded = true;
		// A downloaded, in-progress course stored only locally, under an id the server does not
		// know.
		course.insertCourseLocal(unknown);
		CourseFirstPageActivity activity = open(999);
		button(activity, R.id.courseRequestCertificate).performClick();

		waitUntil(() -> latestAlert() != null);
		// The server's refusal shows an error alert, and no activity is started.
		assertEquals(text(R.string.request_certification_error), latestAlertMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
