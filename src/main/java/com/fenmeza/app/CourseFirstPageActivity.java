/*
 * Shows one course's description with an action button whose label and effect follow the course's
 * download flag and state, plus help and certificate-request buttons. The course id arrives as a
 * string extra, and onResume reloads the course record on every resume. arrengeInterface redraws
 * the description and buttons from that cached record, including after a configuration change
 * rebuilds the layout. Downloading runs in an AsyncTask behind a progress dialog whose cancel
 * button sets installCanceld, which the download polls through CheckDownloadCanceld, found by
 * reflection. The certificate request runs in a second AsyncTask and opens the request screen when
 * it succeeds.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.Helper;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Method;

public class CourseFirstPageActivity extends Activity  {

	/**
	 * A value of -1 means no course id was passed, and onResume and onConfigurationChanged then
	 * leave the screen without course data.
	 */
	private Integer passedCourseId = -1;
    /**
     * This cached course record is null until onResume loads it. The click handlers read it at the
     * moment of the press, and a finished install replaces it.
     */
    private Course.CourseData fCourseData;
    private Button courseDoActionButton;
    private Button courseHelpButton;
    private Button courseRequestButton;
    private WebView webViewcourseDescription;
    
    /**
     * The progress dialog's cancel button writes this on the UI thread, and the install task's
     * worker thread reads it through CheckDownloadCanceld. showProgressDialogWithCancel resets it
     * to false for each new install.
     */
    public Boolean installCanceld=false;
    
    /**
     * This is public so the install task can find it by name among getMethods, which lists only
     * public methods.
     */
    public Boolean CheckDownloadCanceld()
    {
    	return installCanceld;
    }
    
    
@Override
public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		makeLayout();
		
		fCourseData=null;
		
 		Bundle extras = getIntent().getExtras();
 		if (extras != null) {
 			// The extra must hold a decimal integer string, because parseInt throws on anything
 			// else.
 			passedCourseId = Integer.parseInt(extras.getString("EXTRA_COURSE_ID"));
 			if(passedCourseId!=-1)
 			{
 				String courseName = new Course(getApplicationContext()).getCourseById(passedCourseId).Name;
            		
 				// Appends the converted course name to the current title with a hyphen, for
 				// example "Title-Name".
 				setTitle(this.getTitle()+"-"+Farsi.Convert(courseName));
 			}
		}
 		
 		
 		
	}
	
	
	
	@Override
	public void onStart() {
	    super.onStart();

	    try
	    {
	    	// Analytics failures are only logged, so they do not stop the activity from starting.
	    	EasyTracker.getInstance().activityStart(this);
	    }
	    catch(Exception ex)
	    {
	    	Log.d("Fenmeza", ex.getMessage());
	    }
	}
	
	
	@Override
	  public void onStop() {
	    super.onStop();

	    try
	    {
	    	EasyTracker.getInstance().activityStop(this);
	    }
	    catch(Exception ex)
	    {
	    	Log.d("Fenmeza", ex.getMessage());
	    }
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    // Only menu_about is handled in onOptionsItemSelected; every other item goes to the base
	    // class.
	    inflater.inflate(R.layout.menu_quize, menu);
	    return true;
	}
	
	@Override
   public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;		
		
    switch (item.getItemId()) {    	
	 case R.id.menu_about:
		    Intent intentabout = new Intent(this, AboutActivity.class);
			startActivity(intentabout);	
		result = true;
		break;
	 default:
		result = super.onOptionsItemSelected(item);
	}
    return result;
	    
	}
	
	    @Override
	    public void onResume() {
	        super.onResume();
	        if(passedCourseId!=-1)
	        {
	        	// Reloading on each resume means that returning from the content screen shows the
	        	// current download flag and state.
	        	fCourseData = new Course(getApplicationContext()).getCourseById(passedCourseId);
	        	//update buttons and description
		        if (fCourseData!=null)
		        {
			        arrengeInterface();		        
		        }
	        }
	    }
 
	    @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
	       
			// setContentView replaces all views, so makeLayout fetches the buttons again and
			// reattaches their listeners. The cached fCourseData is then redrawn without being
			// reloaded.
			makeLayout();
			
			if(passedCourseId!=-1)
	        {
	        	//update buttons and description
		        if (fCourseData!=null)
		        {			    
			        arrengeInterface();		        
		        }
	        }
	        
		}
	
	
	/**
	 * Inflates the layout and wires the three buttons. It must run before arrengeInterface, which
	 * writes into the views stored here.
	 */
	private void makeLayout()
	{
 		setContentView(R.layout.activity_course_first_page);
 		
 		courseDoActionButton = (Button) findViewById(R.id.courseDoActionButton);
 		
 		// A course that is not downloaded starts the install task if the network is up. A
 		// downloaded course in NotStarted, InProgress or Certified opens ContentActivity with the
 		// course id as a string extra.
 		courseDoActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
 				//if the course is not downloaded, download it
				if(!fCourseData.Downloaded)
				{
					
					if(checkInternetConnection())
					{
						InstallCoursePackageTask installPackage = new InstallCoursePackageTask(CourseFirstPageActivity.this);
						// The id is passed as a string and parsed back in doInBackground.
						installPackage.execute(fCourseData.Id.toString());
					}
					
					
					
				}
				else
				{
					switch (fCourseData.State)
					 {
					 case NotStarted:	    		
					 case InProgress:
						
						Intent intentinprogres = new Intent(CourseFirstPageActivity.this, ContentActivity.class);
						intentinprogres.putExtra("EXTRA_COURSE_ID", fCourseData.Id.toString());
						startActivity(intentinprogres);	 
				    	break;
				    case Certified:
				    	Intent intentcertified = new Intent(CourseFirstPageActivity.this, ContentActivity.class);
				    	intentcertified.putExtra("EXTRA_COURSE_ID", fCourseData.Id.toString());
						startActivity(intentcertified);	 
				    	break;
					 }
				}
			}
		});
 		
 		courseRequestButton = (Button) findViewById(R.id.courseRequestCertificate);
 		
 		courseRequestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				// checkInternetConnection shows its own alert when offline, so the click then does
				// nothing more.
				if(checkInternetConnection())
				{					
					RequestForCertificateTask requstCertification = new RequestForCertificateTask(CourseFirstPageActivity.this); 
					requstCertification.execute(fCourseData.Id.toString());
					
				}
			}
		});
 		
 		courseHelpButton = (Button) findViewById(R.id.courseHelpButton);
 		
 		courseHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
 			
 				(new RightJustifyAlertDialog(CourseFirstPageActivity.this, 
 							Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
 							Farsi.Convert(getResources().getString(R.string.help_title_label)), 
 							Farsi.Convert(getResources().getString(R.string.help_download_description)), 
 							false, 
 							null, 
 							false, 
 							null)).show();
			}
		});
 		
 		// The description is loaded later by arrengeInterface, once course data exists.
 		webViewcourseDescription = (WebView) findViewById(R.id.webViewcourseDescription);
 		
 		
	}
	
	
	private void arrengeInterface()
	{
		
		// Wraps the stored description in a page that links style.css. The base URL below points
		// into android_asset, so that relative link resolves against the app's asset files.
		String descriptionHtml = Farsi.ConvertHtmlNoImage("<html><head><link type='text/css' rel='stylesheet' href='style.css' /></head><body>" + fCourseData.Description + "</body>");			 			
 			
 		
		webViewcourseDescription.loadDataWithBaseURL("file:///android_asset/template.html", descriptionHtml , "text/html", "UTF-8", "");
		
    	// The button is hidden first so that it shows only in one case: the course is downloaded,
    	// its state is NotStarted or InProgress, and isReadyForCertificate returns true.
    	courseRequestButton.setVisibility(View.GONE);
        if(!fCourseData.Downloaded)
        {
        	// For a course that is not downloaded, the action button offers the download and the
        	// help button that explains it is shown.
        	courseDoActionButton.setText(Farsi.Convert(getResources().getString(R.string.course_state_notstarted_label)));
        	courseHelpButton.setVisibility(View.VISIBLE);
        }
        else
        {
        	courseHelpButton.setVisibility(View.GONE);
        	
        	switch (fCourseData.State)
            {
        	
        	case NotStarted:
        	case InProgress:
        		if(new Course(getApplicationContext()).isReadyForCertificate(passedCourseId))
    			{
                	courseRequestButton.setVisibility(View.VISIBLE);
    			}
            	courseDoActionButton.setText(Farsi.Convert(getResources().getString(R.string.course_state_inprogress_label)));
            	break;
            case Certified:
            	courseDoActionButton.setText(Farsi.Convert(getResources().getString(R.string.course_state_certified_label)));
            	break;    	
            
            }
        }
		
	}
	
	
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    
	}
	
	public ProgressDialog showProgressDialog(String dialogTitle)
	{
		// Shows an indeterminate dialog with an empty title; the caller keeps the returned dialog
		// to pass to dissmissProgressDialog.
		return ProgressDialog.show(this,"", dialogTitle, true);
	}
	
	public void dissmissProgressDialog(ProgressDialog progDailog)
	{
		if(progDailog!=null)
			progDailog.dismiss();
	}
	
	
	/**
	 * Back press cannot close this dialog, and its neutral button only sets installCanceld. The
	 * dialog stays on screen until dissmissProgressDialogManually, while the download notices the
	 * flag and ends its own work.
	 */
	public ProgressDialogWithNoAutomaticDissmiss showProgressDialogWithCancel(String dialogTitle)
	{
		installCanceld=false;
		ProgressDialogWithNoAutomaticDissmiss progDailog  = new ProgressDialogWithNoAutomaticDissmiss(this);
		progDailog.setTitle(dialogTitle);
		progDailog.setMessage("");
		progDailog.setCancelable(false);
		progDailog.setIndeterminate(false);
		progDailog.setButton(ProgressDialog.BUTTON_NEUTRAL, 
				Farsi.Convert(getResources().getString(R.string.cancel_button_caption)), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	installCanceld=true; 
                    }

                });

		progDailog.show();
		return progDailog ;
	}
	
	public void dissmissProgressDialogManually(ProgressDialogWithNoAutomaticDissmiss progDailog)
	{
		if(progDailog!=null)
			progDailog.dismissManually();
	}
	
	
	/**
	 * When Helper reports no network, this shows a network-error alert before returning false.
	 */
	public Boolean checkInternetConnection(){
		
		Boolean result = Helper.isNetworkAvailable(this.getApplicationContext());
		
		if(!result)
		{
			(new RightJustifyAlertDialog(CourseFirstPageActivity.this, 
						Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
						Farsi.Convert(getResources().getString(R.string.network_error_title)), 
						Farsi.Convert(getResources().getString(R.string.network_error_description)), 
						false, 
						null, 
						false, 
						null)).show();
		}
		
		return result;
	}
	
	/***Installcourse task **************/
	private class InstallCoursePackageTask extends  AsyncTask<String, Void, String>
	{
		/**
		 * Holds the parsed course id so onPostExecute can reload that course after a successful
		 * install.
		 */
		private Integer fCourseId=-1;
		CourseFirstPageActivity fActivity=null;
		private ProgressDialogWithNoAutomaticDissmiss progDailog=null;
		
		public InstallCoursePackageTask(CourseFirstPageActivity activity) {
	        super();
	        fActivity = activity;
	    }
		
		@Override
	    protected void onPreExecute()  {
	        super.onPreExecute();
	        
	        if(fActivity!=null)
	        {
	        	// Opens the cancellable dialog, which also resets installCanceld before the worker
	        	// thread starts.
	        	progDailog = fActivity.showProgressDialogWithCancel(Farsi.Convert(getResources().getString(R.string.installpackage_progressdialog_title)));
	        }
	       
	    }

		@Override
		protected String doInBackground(String... courseIds) {
			
			// The value stays "-1" if parsing or the install throws, and onPostExecute reports
			// that as an install problem.
			String response ="-1";
			
			try {			
				fCourseId = Integer.parseInt(courseIds[0]);
				
				// looked up by name so the download can poll for cancellation
				Method method = null;
				for (Method m : CourseFirstPageActivity.class.getMethods()) {
					  if (m.getName().equals("CheckDownloadCanceld")) {
					    method = m;
					    break;
					  }
				}
				
				// Passes the activity and the CheckDownloadCanceld method so the install can
				// invoke it on the activity. The numeric result becomes a string for
				// onPostExecute.
				response =( new Course(getApplicationContext())).insertCoursePackageRemoteData(fCourseId, true, true,fActivity,method).toString();

			}catch (final Exception e)  {
				// The toast is shown on the UI thread; this worker thread has no looper.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
						toast.show();
					}
				});
				LogToFile.WriteLog(e);
			}
			return response;
		}
	
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        if(fActivity!=null)
	        {
		        // Only dismissManually closes this dialog, because its dismiss override does
		        // nothing.
		        fActivity.dissmissProgressDialogManually(progDailog);
		        // A result of 0 means installed, so the course is reloaded and the screen redrawn.
		        // A result of -100 shows an alert that uses the cancel caption as both title and
		        // text. Any other value shows the install-problem alert.
		        if(Integer.parseInt(result)==0)
		        {
		        	
		        	Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources().getString(R.string.package_installed_toast)), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					
					//reload the course data
					Course fCourse = new Course(getApplicationContext());
			        fCourseData = fCourse.getCourseById(fCourseId);
			        
			        //update buttons and description
			        if (fCourseData!=null)
			        {
				        
				        arrengeInterface();
				        
			        }
		        }
		        else 
	        	{
		        	if(Integer.parseInt(result)==-100)
			        {
			        	(new RightJustifyAlertDialog(CourseFirstPageActivity.this, 
		        			Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
		        			Farsi.Convert(getResources().getString(R.string.cancel_button_caption)), 
		        			Farsi.Convert(getResources().getString(R.string.cancel_button_caption)), 
		        			false, 
		        			null, 
		        			false, 
		        			null)).show();
			        }
		        	else
		        	{
			        	(new RightJustifyAlertDialog(CourseFirstPageActivity.this,
		        			Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
		        			Farsi.Convert(getResources().getString(R.string.error_title_label)), 
		        			Farsi.Convert(getResources().getString(R.string.package_instalation_problem_toast)), 
		        			false, 
		        			null, 
		        			false, 
		        			null)).show();
		        	}
	        	}
	        	
	        }
	        
	       
	    }
	
	}
	

	private class RequestForCertificateTask extends  AsyncTask<String, Void, String>
	{
		private Integer fCourseId=-1;
		CourseFirstPageActivity fActivity=null;
		private ProgressDialog progDailog=null;
		
		public RequestForCertificateTask(CourseFirstPageActivity activity) {
	        super();
	        fActivity = activity;
	    }
		
		@Override
	    protected void onPreExecute()  {
	        super.onPreExecute();
	        
	        if(fActivity!=null)
	        {
	        	progDailog = fActivity.showProgressDialog(Farsi.Convert(getResources().getString(R.string.request_certificate_progressdialog_title)));
	        }
	       
	    }

		@Override
		protected String doInBackground(String... courseIds) {
			
			String response ="-1";
			
			try {			
				fCourseId = Integer.parseInt(courseIds[0]);
					
				// Maps the boolean outcome to "0" or "-1" so onPostExecute can parse and check it
				// the same way the install task does.
				if((new Course(getApplicationContext())).RequestCertificateForStudent(fCourseId))
				{
					response ="0";
				}
				else		
				{
					response ="-1";
				}
				
			}catch (final Exception e)  {
				// The toast is shown on the UI thread; this worker thread has no looper.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
			return response;
		}
	
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        if(fActivity!=null)
	        {
		        fActivity.dissmissProgressDialog(progDailog);
		        // A result of "0" opens RequestCertificateActivity without extras. Anything else,
		        // including the "-1" left by an exception in the worker, shows the certification
		        // error alert.
		        if(Integer.parseInt(result)==0)
		        {		        	
		        	Intent certificateIntent = new Intent(fActivity, RequestCertificateActivity.class);
					startActivity(certificateIntent);
				}
		        else
		        {		        	
		        	(new RightJustifyAlertDialog(CourseFirstPageActivity.this,
		        			Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
		        			Farsi.Convert(getResources().getString(R.string.error_title_label)), 
		        			Farsi.Convert(getResources().getString(R.string.request_certification_error)), 
		        			false, 
		        			null, 
		        			false, 
		        			null)).show();
		        }
	        	
	        }
	        
	       
	    }
	
	}
	
	/**
	 * Stays open after its cancel button is pressed, so the install's progress remains visible
	 * until onPostExecute. dismissManually is the only path to the base dismiss.
	 */
	public class ProgressDialogWithNoAutomaticDissmiss extends ProgressDialog {

	    public ProgressDialogWithNoAutomaticDissmiss(Context context) {
	        super(context);
	    }

	    @Override
	    public void dismiss() {
	        // Do nothing at this point
	        // That will stop automatic dismissal
	    }

	    public void dismissManually() {
	        super.dismiss();
	    }

	}
}
