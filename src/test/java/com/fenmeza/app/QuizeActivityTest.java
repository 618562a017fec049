package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlert;
import static com.fenmeza.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuizeActivityTest {
	private final Content content = new Content(context());
	private Content.ContentData[] contents;

	@Before
	public void lessonsDone() throws Exception {
		contents = TestSupport.installCourse(101);
		content.SimpleyCompliteContent(contents[0].Id, Content.ContentState.Complited);
		content.SimpleyCompliteContent(contents[1].Id, Content.ContentState.Complited);
	}

	private QuizeActivity open() {
		Intent intent = new Intent().putExtra("EXTRA_CONTENT_ID", contents[2].Id.toString()).putExtra("EXTRA_CONTENT_STATE", 0);
		return Robolectric.buildActivity(QuizeActivity.class, intent).setup().get();
	}

	/** Picks the answer with this text for the question with this description. */
	private static void answer(QuizeActivity activity, String question, String answer) {
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.quizeQuestionLayout).findViewWithTag(question);
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().toString().equals(answer))
				group.getChildAt(i).performClick();
	}

	private static void check(QuizeActivity activity) {
		((Button) activity.findViewById(R.id.quizeCheckMeButton)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void closeDialog() {
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Quizze.QuizzeData quiz() {
		return new Quizze(context()).getQuizzeByContentId(contents[2].Id);
	}

	@Test
	public void passingTheQuizCompletesItAndTheCourse() {
		QuizeActivity activity = open();
		LinearLayout questions = (LinearLayout) activity.findViewById(R.id.quizeQuestionLayout);
		assertEquals(2, questions.getChildCount());
		assertEquals(text(R.string.quizze_score_label) + "  50", ((TextView) activity.findViewById(R.id.textViewScore)).getText().toString());

		answer(activity, "When should you plan your study week?", "At the start of the week");
		answer(activity, "What makes notes useful?", "Writing the key ideas in your own words");
		check(activity);

		assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("100"));
		assertEquals(Content.ContentState.Complited, content.getContentByContentId(contents[2].Id).State);
		Question.QuestionData[] checked = new Question(context()).getQuestionByQuestionSetId(
				new QuestionSet(context()).getQuestionSetByCurrentSetNumber(quiz().Id, 0).Id);
		assertEquals(Integer.valueOf(1), checked[1].UserChecked);
		closeDialog();
		assertEquals(text(R.string.course_passed_toast), shadowOf(latestAlert()).getTitle().toString());
		closeDialog();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSetsScoreIsThePassMark() {
		QuizeActivity activity = open();
		answer(activity, "When should you plan your study week?", "At the start of the week");
		answer(activity, "What makes notes useful?", "Copying every word");
		check(activity);
		assertEquals(text(R.string.quize_passed_toast), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Content.ContentState.Complited, content.getContentByContentId(contents[2].Id).State);
	}

	@Test
	public void failingGoesToTheNextSetThenBackToTheFirstContent() {
		QuizeActivity activity = open();
		check(activity);
		assertEquals(text(R.string.quize_failed_toast), shadowOf(latestAlert()).getTitle().toString());
		assertEquals(Quizze.QuizzeState.FailSome, quiz().State);
		assertEquals(Content.ContentState.Failed, content.getContentByContentId(contents[2].Id).State);
		latestAlert().dismiss();

		check(activity);
		assertEquals(Integer.valueOf(1), quiz().CurrentSetNumber);
		assertEquals(text(R.string.quizze_score_label) + "  100", ((TextView) activity.findViewById(R.id.textViewScore)).getText().toString());
		answer(activity, "How long should one study block be?", "About fifty minutes with a break");
		answer(activity, "When do you review your notes?", "Only before the exam");
		check(activity);
		assertEquals(Quizze.QuizzeState.Fail, quiz().State);
		latestAlert().dismiss();

		check(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Quizze.QuizzeState.LetsTest, quiz().State);
		assertEquals(Integer.valueOf(0), quiz().CurrentSetNumber);
		for (Content.ContentData item : content.getContentsByCourseId(101))
			assertEquals(Content.ContentState.NotStarted, item.State);
		assertFalse(new Course(context()).isReadyForCertificate(101));
	}
}
