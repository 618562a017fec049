/*
 * Shows the contents of one course, whose id arrives as the string extra "EXTRA_COURSE_ID", and
 * moves that course from NotStarted to InProgress the first time it is opened. The list is
 * reloaded on each resume, so states changed by LessonActivity or QuizeActivity show up on return.
 * A click either opens the matching activity or, if the previous item was completed less than
 * DarsnameNotification.CAN_DO_PERIOD minutes ago, shows a dialog with the remaining wait time.
 */
package com.fenmeza.app;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.fenmeza.app.Content.ContentData;
import com.fenmeza.app.Content.ContentState;
import com.fenmeza.app.Content.ContentType;
import com.fenmeza.app.Course.CourseState;
import com.fenmeza.app.Course.UserCourseState;
import com.fenmeza.common.Farsi;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContentActivity extends ListActivity {
	private Integer passedCourseId;
	private ContentData[] contentData;
	
	public ContentActivity(){
		// -1 marks that no course was passed; onResume then skips loading, and onListItemClick
		// depends on contentData having been loaded.
		passedCourseId = -1;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.getActionBar().setHomeButtonEnabled(false);
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String courseId = extras.getString("EXTRA_COURSE_ID");
			// The id arrives as a string and must parse as an integer.
			passedCourseId = Integer.parseInt(courseId);
			if (passedCourseId != -1) {
				Course course = new Course(getApplicationContext());
				String courseName = course.getCourseById(passedCourseId).Name;
				this.setTitle(this.getTitle() + "-" + Farsi.Convert(courseName));
			} 
			
			// a course that is opened for the first time becomes in progress
			UserCourseState uc = new Course(getApplicationContext()).getLocalUserCourseState(passedCourseId);
			if (uc != null) {
				if (uc.State == CourseState.NotStarted){
					uc.State = CourseState.InProgress;
					uc.StateSavedTime = new Date();
					new Course(getApplicationContext()).setLocalUserCourseState(passedCourseId, uc);
				}
			}
		}
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    try {
	    	EasyTracker.getInstance().activityStart(this); 
	    } catch (Exception e) {
	    	Log.d("Fenmeza", e.getMessage());
	    }
	}

	@Override
	public void onStop() {
	    super.onStop();
	    try {
	    	EasyTracker.getInstance().activityStop(this); 
	    } catch (Exception e) {
	    	Log.d("Fenmeza", e.getMessage());
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (passedCourseId != -1) {
			Content content = new Content(getApplicationContext());
			// Loading here rather than in onCreate keeps contentData, which click handling indexes
			// by position, in step with the rows on screen.
			contentData = content.getContentsByCourseId(passedCourseId);
		
			ContentArreyAdapter adaptor = new ContentArreyAdapter(this, contentData);
			setListAdapter(adaptor);
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView,
              View v,
              int position,
              long id){
		
		// check if user can do this lesson or not!
		if (position != 0 && 
			contentData[position].State != ContentState.Complited &&
			contentData[position-1].Type != ContentType.Quize) {			
			Date baseDate = contentData[position-1].CompletedTime;
			if (baseDate != null) {
				Calendar calInstance = new GregorianCalendar();
				calInstance.setTime(baseDate);
				calInstance.add(Calendar.MINUTE, DarsnameNotification.CAN_DO_PERIOD);
				Date candoDate = calInstance.getTime();
				Date now = new Date();
				// Example: previous item completed at 10:00 with a 60-minute period gives
				// candoDate 11:00; a click at 10:20 shows the dialog and does not open the item.
				if (candoDate.after(now)){
					// time period has not passed, user can not do this content
					String waitTime = getWaitTimeString(candoDate, now);
					RightJustifyAlertDialog alertDialog = new RightJustifyAlertDialog(
							this,
							Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
							Farsi.Convert(getResources().getString(R.string.error_title_label)),
							((contentData[position].Type == ContentType.Lesson) ?
							Farsi.Convert(getResources().getString(R.string.can_do_lesson_error_description)) + " " :
							Farsi.Convert(getResources().getString(R.string.can_do_quizz_error_description))) +  " " +
									Farsi.Convert(waitTime) + " " +
									Farsi.Convert(getResources().getString(R.string.can_do_error_last_part)),
									false,
									null,
									false,
									null);
					
					alertDialog.show();
					return;
				}
				
			}
		}
		
		Intent intent = null;
		// Lessons receive the id and name; quizzes receive the id and the state ordinal, so
		// QuizeActivity can tell a retake from a first attempt.
		if (contentData[position].Type == ContentType.Lesson) {
			intent = new Intent( this, LessonActivity.class );
			intent.putExtra("EXTRA_CONTENT_ID", contentData[position].Id.toString());
			intent.putExtra("EXTRA_CONTENT_NAME", contentData[position].Name);
		} else {
			intent = new Intent( this, QuizeActivity.class );
			intent.putExtra("EXTRA_CONTENT_ID", contentData[position].Id.toString());
			intent.putExtra("EXTRA_CONTENT_STATE", contentData[position].State.ordinal());
		}
		startActivity(intent);

	}

	/**
	 * Integer division truncates. Example: a 5,430,000 ms gap is 5430 s, which is 1 hour with 1830
	 * s left, giving 30 minutes and the text "1 hour and 30 minute". Under 60 s both parts are
	 * zero, and the less-than-a-minute label is used.
	 */
	private String getWaitTimeString(Date candoDate, Date now) {
		String result = "";
		int seconds = (int) ((candoDate.getTime() - now.getTime())  / 1000);
		Integer hours, minutes;
		hours = seconds / 3600; 
		seconds = seconds - (hours * 3600);
		minutes = seconds / 60;
		if (hours > 0) {
			result += hours.toString() + " " + getResources().getString(R.string.hour_label) + " ";
		}
		
		if (minutes > 0){
			if (result.length() != 0) {
				result += getResources().getString(R.string.and_label) + " ";
			}
			result += minutes.toString() + " " + getResources().getString(R.string.minute_label) + " ";
		}
		
		if (result == "") {
			result = getResources().getString(R.string.less_minute_label) + " ";
		}
		
		
		return result;
	}
	
	 @Override
	    protected void onDestroy()
	    {
	        super.onDestroy();
	    }

}
