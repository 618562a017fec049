/*
 * Wires the main screen's buttons: one runs a ProgressTask, one opens CoursesActivity, and two
 * download a zip file, write it under Fenmeza/temp on external storage and unzip it into
 * Fenmeza/unzipped. The downloads arrive as Base64 text inside JSON, either whole or in a loop of
 * chunks that ends when the server says no more remain. The progress task outlives a configuration
 * change: onRetainNonConfigurationInstance detaches it and hands it over, and onCreate reattaches
 * it to the new instance. The activity and the task share the progDailog field, which either side
 * may show or dismiss.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenmeza.common.Base64;
import com.fenmeza.common.Decompress;
import com.fenmeza.common.Farsi;
import com.fenmeza.common.RestClient;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Screen whose buttons run a progress task, open the course list, or download zip files into
 * Fenmeza folders on external storage and unzip them.
 */
public class MainActivity extends Activity {

	private Button registrationFormButton;
	private Button pushCourseDataButton; 
	private  Button showCourseListButton;
	private  Button unzipButton;
	private  Button unzipCourseData;
	private  Button readRemoteFileButton;
	private  Button readRemoteFileCunkButton;
	private  Button alertDialogShow;
	 
	
	/**
	 * Shown by the task's onPreExecute, or by onCreate when a retained task is still running. It
	 * is dismissed either through taskCompleted on the attached activity or when the configuration
	 * changes.
	 */
	private ProgressDialog progDailog;
	/**
	 * Holds only the most recent task, so after two clicks only the second one is handed over on a
	 * configuration change.
	 */
	private ProgressTask fTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the running ProgressTask comes back here from
		// onRetainNonConfigurationInstance. It is re-pointed at this new instance so it never uses
		// the destroyed one.
		Object retained = getLastNonConfigurationInstance();
        
		if (retained instanceof ProgressTask) {
			fTask = (ProgressTask) retained;
			fTask.setActivity(this);
			
			// The turned screen's dialog went with it, so this one shows its own while the task runs.
			if(!fTask.fCompleted)
				progDailog = ProgressDialog.show(this, "", Farsi.Convert(getResources().getString(
						R.string.confirm_progressdialog_title)), true);
		}
		 
		
		setContentView(R.layout.activity_main);

		registrationFormButton = (Button) findViewById(R.id.registrationFormButton);

		registrationFormButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				
				// A new task is built on each click because an AsyncTask can be executed only
				// once. doInBackground does not read the arguments passed here.
				fTask = new ProgressTask(MainActivity.this); 
				fTask.execute("","0");
				

			}
		});

		pushCourseDataButton = (Button) findViewById(R.id.pushCourseDataButton);

		pushCourseDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {

					String url = "http://lessons-api.example/SetStudentStateByCourse.json?course_id=1&email=user@mail.example&course_state=%7B%22state%22:1%7D";

					HttpGet httpGet = new HttpGet(url);

				} catch (Exception ex) {
					Log.d("MainActivity", ex.getMessage());
				}

			}
		});

		showCourseListButton = (Button) findViewById(R.id.showCourseListButton);

		showCourseListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent openCoursesActivity = new Intent(MainActivity.this,
						CoursesActivity.class);

				startActivity(openCoursesActivity);

			}
		});

		unzipButton = (Button) findViewById(R.id.unzipButton);

		unzipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		readRemoteFileButton = (Button) findViewById(R.id.readRemoteFileButton);

		readRemoteFileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				RestClient restClient = new RestClient(
						"getmyfile.json?filename=testsmal.zip",
						"http://lessons-api.example/");

				try {

					restClient.Execute(RestClient.RequestMethod.GET);

					String value = restClient.getResponse();

					JSONObject json = new JSONObject(value);

					// The reply must be a JSON object whose "filecontent" field holds the whole
					// zip as Base64. If the field is missing, getString throws a JSONException,
					// which is toasted below.
					String content = json.getString("filecontent");

					byte[] fileContent = Base64.decode(content);

					File sd = Environment.getExternalStorageDirectory();
					File dest = new File(sd.getAbsolutePath()
							+ "//Fenmeza//temp");
					if (!dest.isDirectory()) {
						// mkdir creates only the last level, so the Fenmeza folder must already
						// exist. Otherwise the FileOutputStream below throws and the message is
						// toasted.
						dest.mkdir();
					}
					// Opening the stream truncates any earlier testsmal.zip, so each click writes
					// a fresh copy.
					FileOutputStream fos = new FileOutputStream(new File(dest,
							"testsmal.zip"));
					fos.write(fileContent, 0, fileContent.length);
					fos.flush();
					// The stream is closed before Decompress opens the same path, so every written
					// byte is in the file it reads.
					fos.close();

					// Builds the same path again as a string for Decompress, because it takes
					// string paths rather than the File used above.
					String zipFile = sd.getAbsolutePath()
							+ "//Fenmeza//temp//testsmal.zip";
					String unzipLocation = sd.getAbsolutePath()
							+ "//Fenmeza//unzipped//";
					Decompress d = new Decompress(zipFile, unzipLocation);
					d.unzip();

				} catch (Exception e) {

					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();

				}
			}
		});

		readRemoteFileCunkButton = (Button) findViewById(R.id.readRemoteFileCunkButton);

		readRemoteFileCunkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {

					File sd = Environment.getExternalStorageDirectory();
					File dest = new File(sd.getAbsolutePath()
							+ "//Fenmeza//temp");
					if (!dest.isDirectory()) {
						dest.mkdir();
					}
					FileOutputStream fos = new FileOutputStream(new File(dest,
							"testlarge.zip"));

					// Byte offset sent as the position parameter. It grows by 1024 after each
					// chunk, so the third request asks for position=2048.
					Integer fileIndex = 0;
					Boolean moreChunk = false;

					// Download the file chunk by chunk until the server reports no more data
					while (true) {

						RestClient restClient = new RestClient(
								"getfilepartial.json?filename=testlarge.zip&position="
										+ fileIndex.toString(),
								"http://lessons-api.example/");

						restClient.Execute(RestClient.RequestMethod.GET);

						String value = restClient.getResponse();

						JSONObject json = new JSONObject(value);

						// Each chunk's "Data" is decoded and appended in arrival order, so the
						// file is built up in the order of the offsets.
						String content = json.getString("Data");

						byte[] fileContent = Base64.decode(content);

						fos.write(fileContent, 0, fileContent.length);

						moreChunk = json.getBoolean("MoreChunk");

						// The loop ends only on MoreChunk false. A missing key throws a
						// JSONException and jumps to the catch, skipping both close and unzip.
						if (moreChunk == false) {

							break;
						}
						fileIndex += 1024;
					}
					// Flush and close happen once, after the last chunk, because the same stream
					// gets every chunk.
					fos.flush();
					fos.close();

					String zipFile = sd.getAbsolutePath()
							+ "//Fenmeza//temp//testlarge.zip";
					String unzipLocation = sd.getAbsolutePath()
							+ "//Fenmeza//unzipped//";
					Decompress d = new Decompress(zipFile, unzipLocation);
					d.unzip();

				} catch (Exception e) {

					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();

				}
			}
		});

		unzipCourseData = (Button) findViewById(R.id.unzipCourseData);

		unzipCourseData.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		alertDialogShow = (Button) findViewById(R.id.alertDialogShow);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu show.
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// No items of its own are handled, so every selection goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	/**
	 * Called on a configuration change. The task is detached so it holds no reference to the old
	 * activity, whose dialog is closed. The returned object reaches the next onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (fTask!=null)
			fTask.setActivity(null);
		if (progDailog!=null)
			progDailog.dismiss();
		
		// Returns null when no task was ever started, so the next onCreate's instanceof check
		// fails and nothing is restored.
		return fTask;
	}

	/**
	 * Non-static, so onPreExecute can reach the outer activity's progDailog field and resources.
	 * fActivity is the instance it reports completion to.
	 */
	private class ProgressTask extends AsyncTask<String, Void,String> {
		private MainActivity fActivity = null;
		/**
		 * Set in onPostExecute. onCreate reads it to decide whether to show a dialog, and
		 * setActivity reads it to decide whether to finish completion at once.
		 */
		private boolean fCompleted = false;
		
	    public ProgressTask(MainActivity activity) {
	        super();
	        fActivity = activity;
	    }

	    @Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Writes the enclosing instance's field: an indeterminate dialog with an empty title,
			// whose message is the resource text passed through Farsi.Convert.
			progDailog = ProgressDialog.show(fActivity,
					"",
					Farsi.Convert(getResources().getString(
							R.string.confirm_progressdialog_title)), true);
		}

	    @Override
	    protected String doInBackground(String... confirms) {
	    	String response="";
	    	
	    	try {
	    	
	    		// The only background work is a 4000 ms wait. If interrupted, it prints the trace
	    		// and still returns the empty string, so onPostExecute runs either way.
	    		Thread.sleep(4000);
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	}
			
	    	return response;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // Set before taskCompleted, so that if fActivity is null at this moment, the next
	        // setActivity still sees the task as done and dismisses that activity's dialog.
	        fCompleted = true;
	        taskCompleted();
	    }
	    
	    /**
	     * If the task finished while detached, completion runs here.
	     */
	    public void setActivity(MainActivity activity) {
	    	fActivity = activity;
	    	
	    	if (fCompleted)
	    		taskCompleted();	        
	    }
	    
	    private void taskCompleted()
	    {
	    	// Dismisses the dialog of the activity the task is attached to.
	    	if (fActivity != null && fActivity.progDailog != null)
	    		fActivity.progDailog.dismiss();
	    }
	};    
}
