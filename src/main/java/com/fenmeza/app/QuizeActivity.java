/*
 * Shows one question set of the quiz linked to a content item, grades the user's radio-button
 * choices and moves the quiz through its LetsTest, FailSome and Fail states. onCreate reads the
 * content id from the intent, checks that the content is available, and loads the content, its
 * quiz and the current question set. arrengeInterface then builds the question views from those
 * records. The single check button acts according to the quiz state: it scores and saves answers,
 * advances to the next set, or resets the quiz and closes. The click handler reads quizzeData,
 * questionSetData and questionsData, which onCreate and arrengeInterface fill in.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenmeza.app.Content.ContentData;
import com.fenmeza.app.Content.ContentState;
import com.fenmeza.common.Farsi;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

public class QuizeActivity extends Activity {
	private TextView textViewQuizeNumber;
	private TextView textViewScore;
	LinearLayout quizeQuestionLayout;
	private Button quizeCheckMeButton;

	/**
	 * Stays -1 until the id is parsed from the intent extras.
	 */
	private Integer passedContentId = -1;
	/**
	 * Starts from the intent's state ordinal and is replaced by the stored content state when the
	 * content record is found; arrengeInterface branches on it.
	 */
	private ContentState passedContentState;
	private String contentName = "";
	/**
	 * -1 means the content has no known course, which skips the certificate check after a pass.
	 */
	private Integer courseId = -1;
	private QuestionSet.QuestionSetData questionSetData;
	private Quizze.QuizzeData quizzeData;
	/**
	 * Filled by arrengeInterface in the same order the question groups are added to the layout;
	 * scoring walks this array to find each group again.
	 */
	private Question.QuestionData[] questionsData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quize);
		textViewQuizeNumber = (TextView) findViewById(R.id.textViewQuizeNumber);
		textViewScore = (TextView) findViewById(R.id.textViewScore);
		quizeQuestionLayout = (LinearLayout) findViewById(R.id.quizeQuestionLayout);
		quizeCheckMeButton = (Button) findViewById(R.id.quizeCheckMeButton);
		quizeCheckMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (quizzeData.State) {
				case LetsTest:
					// The score is a 0–100 percentage, rounded and narrowed from long to int.
					final Integer userScore = (int) checkUserScoreAndSetUserChecked();
					Content content = new Content(getApplicationContext());
					Runnable closeAfterDialogShow = new Runnable() {
						@Override
						public void run() {
							finish();
						}
					};
					// Passing needs at least the set's Score threshold, e.g. a score of 75 passes
					// a threshold of 70.
					if (userScore >= questionSetData.Score) {
						// Handed to the pass dialog; it either shows a second course-passed dialog
						// or closes the activity.
						Runnable finalQuizePass = new Runnable() {
							public void run() {
								// The course dialog appears only for content with a course id that
								// Course reports ready for a certificate; the message is built
								// from three strings around the course name.
								if (courseId != -1
										&& new Course(getApplicationContext())
												.isReadyForCertificate(courseId)) {
									String courseName = new Course(
											getApplicationContext()).getCourseById(
											courseId).Name;
									(new RightJustifyAlertDialog(QuizeActivity.this,
											Farsi.Convert(getResources()
													.getString( 
															R.string.alert_close_button_label)),
											Farsi.Convert(getResources()
													.getString(
															R.string.course_passed_toast)),
											Farsi.Convert(getResources()
													.getString(
															R.string.passed_course_first_part)
													+ " "
													+ courseName
													+ " "
													+ getResources()
															.getString(
																	R.string.passed_course_second_part)
													+ "\n"
													+ getResources()
															.getString(
																	R.string.passed_course_how_to_get_certificate)),
											false, closeAfterDialogShow, false,
											null)).show();
								} else {
									finish();
								}
							}
						};
						(new RightJustifyAlertDialog(QuizeActivity.this,
								Farsi.Convert(getResources().getString(
										R.string.alert_close_button_label)),
								Farsi.Convert(getResources().getString(
										R.string.quize_passed_toast)),
								Farsi.Convert(getResources().getString(
										R.string.passed_exam_first_part)
										+ "\n"
										+ userScore.toString()
										+ "\n"
										+ getResources()
												.getString(
														R.string.passed_exam_second_part)
										+ "\n :)"), false, finalQuizePass,
								false, null)).show();
						// A pass marks the content completed in both the field and storage, while
						// the quiz state stays LetsTest.
						passedContentState = ContentState.Complited;
						content.updateContentStatus(passedContentId,
								ContentState.Complited);
					} else {
						(new RightJustifyAlertDialog(QuizeActivity.this,
								Farsi.Convert(getResources().getString(
										R.string.alert_close_button_label)),
								Farsi.Convert(getResources().getString(
										R.string.quize_failed_toast)),
								Farsi.Convert(getResources().getString(
										R.string.passed_exam_first_part)
										+ "\n"
										+ userScore.toString()
										+ "\n"
										+ getResources()
												.getString(
														R.string.failed_exam_second_part)
										+ "\n :("), false, closeAfterDialogShow,
								false, null)).show();
						// If another set follows the current set number, FailSome lets the user
						// move on to it; otherwise the quiz is marked Fail.
						if (new QuestionSet(getApplicationContext())
								.moreSetExists(quizzeData.Id,
										quizzeData.CurrentSetNumber)) {
							quizzeData.State = Quizze.QuizzeState.FailSome;
						} else {
							quizzeData.State = Quizze.QuizzeState.Fail;
						}
						new Quizze(getApplicationContext()).updateQuizzeStatus(
								quizzeData.Id, quizzeData.State);
						passedContentState = ContentState.Failed;
						content.updateContentStatus(passedContentId,
								passedContentState);
					}
					break;
				// Moves to the next set, saves the new number and state, then rebuilds the views
				// in place without closing the activity.
				case FailSome:
					Quizze quizze = new Quizze(getApplicationContext());
					quizzeData.State = Quizze.QuizzeState.LetsTest;
					quizzeData.CurrentSetNumber++;
					quizze.updateQuizzeCurrentSetNumber(quizzeData.Id,
							quizzeData.CurrentSetNumber);
					quizze.updateQuizzeStatus(quizzeData.Id, quizzeData.State);
					questionSetData = new QuestionSet(getApplicationContext())
							.getQuestionSetByCurrentSetNumber(quizzeData.Id,
									quizzeData.CurrentSetNumber);
					arrengeInterface();
					break;
				// Resets to set 0 in LetsTest, flags the content to be reviewed again and closes
				// the activity.
				case Fail:
					quizze = new Quizze(getApplicationContext());
					quizzeData.State = Quizze.QuizzeState.LetsTest;
					quizzeData.CurrentSetNumber = 0;
					quizze.updateQuizzeCurrentSetNumber(quizzeData.Id,
							quizzeData.CurrentSetNumber);
					quizze.updateQuizzeStatus(quizzeData.Id, quizzeData.State);
					new Content(getApplicationContext()).reviewAgain(
							passedContentId, true);
					finish();
					break;
				}
			}
		});
		// With no extras nothing is loaded, so the layout stays without questions.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The id arrives as a String; a non-numeric value makes parseInt throw.
			passedContentId = Integer.parseInt(extras
					.getString("EXTRA_CONTENT_ID"));
			if (!new Content(getApplicationContext())
					.checkIfAvailable(passedContentId)) {
				Runnable closeAfterDialogShow = new Runnable() {
					@Override
					public void run() {
						finish();
					}
				};
				(new RightJustifyAlertDialog(
						QuizeActivity.this,
						Farsi.Convert(getResources().getString(
								R.string.alert_close_button_label)),
						Farsi.Convert(getResources().getString(
								R.string.error_title_label)),
						Farsi.Convert(getResources().getString(
								R.string.quiz_access_error_description)),
						false, closeAfterDialogShow, false, null)).show();
			} else {
				// The int extra is used as an ordinal into ContentState; getInt gives 0 when the
				// key is absent, which selects the first constant.
				passedContentState = Content.ContentState.values()[extras
						.getInt("EXTRA_CONTENT_STATE")];
				Content fContent = new Content(getApplicationContext());
				ContentData fContentData = fContent
						.getContentByContentId(passedContentId);
				if (fContentData != null) {
					contentName = fContentData.Name;
					courseId = fContentData.CourseId;
					passedContentState = fContentData.State;
				}
				Quizze fQuizze = new Quizze(getApplicationContext());
				// A null quiz leaves questionSetData null, and arrengeInterface then returns
				// without building anything.
				quizzeData = fQuizze.getQuizzeByContentId(passedContentId);
				if (quizzeData != null) {
					QuestionSet fQuestionSet = new QuestionSet(
							getApplicationContext());
					questionSetData = fQuestionSet
							.getQuestionSetByCurrentSetNumber(quizzeData.Id,
									quizzeData.CurrentSetNumber);
				}
				arrengeInterface();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start the analytics tracking
		try {
			// Tracking failures are only logged and never stop the activity.
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception ex) {
			Log.d("Fenmeza", ex.getMessage());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception ex) {
			Log.d("Fenmeza", ex.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu_quize, menu);
		return true;
	}

	/**
	 * To handle clicks on menu items; shows views for selected menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case R.id.menu_about:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			result = true;

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void arrengeInterface() {
		// Stops before touching any view when the quiz or set is missing or has id -1.
		if (quizzeData == null || quizzeData.Id == -1 || questionSetData == null
				|| questionSetData.Id == -1)
			return;
		else
			textViewScore.setText(Farsi.Convert(getResources().getString(
					R.string.quizze_score_label))
					+ "  " + questionSetData.Score.toString());
		// enabled allows answering, showUserChecked restores the saved choices, and buttonEnabled
		// with buttonCaption sets up the check button.
		Boolean enabled = false;
		Boolean showUserChecked = false;
		Boolean buttonEnabled = false;
		String buttonCaption = "";
		switch (quizzeData.State) {
		case LetsTest:
			// Example: LetsTest with Complited content shows the saved answers read-only with the
			// button disabled, while Failed content allows a retry and shows the content name
			// above the questions.
			switch (passedContentState) {
			case NotStarted:
				enabled = true;
				buttonEnabled = true;
				textViewQuizeNumber.setVisibility(View.GONE);
				break;
			case Complited:
				enabled = false;
				buttonEnabled = false;
				showUserChecked = true;
				break;
			case Failed:
				enabled = true;
				buttonEnabled = true;
				textViewQuizeNumber.setText(Farsi.Convert(getResources()
						.getString(R.string.quizze_seccond_label))
						+ "  "
						+ contentName);
				textViewQuizeNumber.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			buttonCaption = Farsi.Convert(getResources().getString(
					R.string.quize_check_me_button));
			break;
		case FailSome:
			showUserChecked = true;
			buttonEnabled = true;
			textViewQuizeNumber.setVisibility(View.GONE);
			buttonCaption = Farsi.Convert(getResources().getString(
					R.string.quize_check_me_button_fail_some));
			break;
		case Fail:
			showUserChecked = true;
			buttonEnabled = true;
			textViewQuizeNumber.setVisibility(View.GONE);
			buttonCaption = Farsi.Convert(getResources().getString(
					R.string.quize_check_me_button_fail));
			break;
		default:
			break;
		}
		// Clearing first stops duplicate groups when the FailSome branch rebuilds the screen.
		quizeQuestionLayout.removeAllViews();
		Question fQuestion = new Question(getApplicationContext());
		questionsData = fQuestion.getQuestionByQuestionSetId(questionSetData.Id);
		for (int i = 0; i < questionsData.length; i++) {
			// The right answer is never appended to the text on this path, since showRightAnswer
			// is false.
			createQuestion(questionsData[i], false, enabled, showUserChecked);
		}
		setFocusOnPageTop();
		quizeCheckMeButton.setEnabled(buttonEnabled);
		quizeCheckMeButton.setText(buttonCaption);
	}

	private void createQuestion(Question.QuestionData questionData,
			Boolean showRightAnswer, Boolean enabled, Boolean showUserChecked) {
		RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setEnabled(enabled);
		// The description doubles as the lookup key in scoring, and findViewWithTag returns the
		// first match, so questions with equal descriptions resolve to the same group.
		radioGroup.setTag(questionData.Description);
		LayoutParams radioGroupP = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		radioGroupP.gravity = Gravity.RIGHT;
		quizeQuestionLayout.addView(radioGroup, radioGroupP);
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.RIGHT);
		textView.setLayoutParams(radioGroupP);
		String questionDescription = Farsi.Convert(questionData.Description);
		// The right answer is shown 1-based, e.g. RightAnswer 2 is shown as 3.
		if (showRightAnswer) {
			questionDescription = questionDescription
					+ "("
					+ Farsi.Convert(getResources().getString(
							R.string.quize_right_answer_is))
					+ Integer.valueOf(questionData.RightAnswer + 1).toString()
					+ ")";
		}
		textView.setText(questionDescription);
		// Dimension strings end in a three-character unit such as "dip"
		String dimDoubleText = getResources().getString(
				R.dimen.textSizedouble);
		// For a value like "24.0dip", dropping the last three characters leaves "24.0"; the double
		// size is used for the question and the plain size for the answers.
		float dimSizeDouble = Float.parseFloat(dimDoubleText.substring(0,
				dimDoubleText.length() - 3));
		String dimText = getResources().getString(R.dimen.textSize);
		float dimSize = Float.parseFloat(dimText.substring(0, dimText.length() - 3));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dimSizeDouble);
		radioGroup.addView(textView, radioGroupP);
		for (int i = 0; i < questionData.Answers.length; i++) {
			LayoutParams radioP = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			radioP.setMargins(0, 0, 0, 0);
			RadioButton radioButtonView = new RadioButton(this);
			radioButtonView.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			radioButtonView.setText(Farsi.Convert(questionData.Answers[i]));
			radioButtonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dimSize);
			// The radio image is drawn on the right as a compound drawable and the default button
			// is hidden, which suits right-aligned text.
			radioButtonView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					android.R.drawable.btn_radio, 0);
			radioButtonView.setButtonDrawable(android.R.color.transparent);
			if (showUserChecked) {
				// UserChecked holds the index of the saved answer, so only the matching button is
				// checked.
				if (i == questionData.UserChecked)
					radioButtonView.setChecked(true);
			}
			radioButtonView.setEnabled(enabled);
			radioGroup.addView(radioButtonView, radioP);
		}
	}

	private void setFocusOnPageTop() {
		ScrollView mainScrollView = (ScrollView) findViewById(R.id.ScrollView01);
		// Scrolls back to the top so a rebuilt set starts at its first question.
		mainScrollView.scrollTo(0, 0);
	}

	private long checkUserScoreAndSetUserChecked() {
		// Counts wrong answers: a missing group or a group with nothing selected counts as wrong,
		// like a wrong choice.
		Integer numberOfwrong = 0;
		for (int i = 0; i < questionsData.length; i++) {
			RadioGroup radioGroup = (RadioGroup) quizeQuestionLayout
					.findViewWithTag(questionsData[i].Description);
			if (radioGroup == null) {
				numberOfwrong++;
			} else {
				Integer checkedId = radioGroup.getCheckedRadioButtonId();
				RadioButton radioButton = (RadioButton) radioGroup
						.findViewById(checkedId);
				if (radioButton == null) {
					numberOfwrong++;
				} else {
					String userSelectedAnswer = radioButton.getText().toString();
					String rightAnswer = Farsi
							.Convert(questionsData[i].Answers[questionsData[i].RightAnswer]);
					// Answers are matched by their converted text, not by view id, so the
					// comparison needs the same Farsi.Convert used when the buttons were labelled.
					if (rightAnswer.compareTo(userSelectedAnswer) != 0) {
						numberOfwrong++;
					}
					// Every answer of the question is written, true for each one whose text equals
					// the selection and false for the rest, replacing earlier choices.
					for (int j = 0; j < questionsData[i].Answers.length; j++) {
						String answerText = Farsi
								.Convert(questionsData[i].Answers[j]);
						if (answerText.compareTo(userSelectedAnswer) == 0) {
							questionsData[i].UserChecked = j;
							new Answer(getApplicationContext()).updateUserChecked(
									questionsData[i].AnswerIds[j], true);
						} else {
							new Answer(getApplicationContext()).updateUserChecked(
									questionsData[i].AnswerIds[j], false);
						}
					}
				}
			}
		}
		// Example: 3 questions with 1 wrong gives 100 - 33.33 = 66.67, which rounds to 67. With
		// zero questions the division yields NaN, which Math.round turns into 0.
		return Math.round(100.0 - (numberOfwrong * (100.0 / questionsData.length)));
	}
}
