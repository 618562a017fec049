/*
 * Shows one lesson. It reads the HTML file recorded for the content id given in the intent, loads
 * the file into a zoomable WebView and marks the content Complited. If the content is not
 * available, it shows an error dialog whose action finishes the activity. The options menu opens
 * the about screen or the attachment list of the lesson on screen, and analytics tracking starts
 * and stops with the activity.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LessonActivity extends Activity {

	private WebView webViewLesson;
	private Lesson.LessonData lessonData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson);
		
		webViewLesson = (WebView)this.findViewById(R.id.webViewLesson);

		//To enable Zoom in webview
		webViewLesson.getSettings().setBuiltInZoomControls(true);

		
		
		Bundle extras = getIntent().getExtras();
		
        if(extras != null)
        {
        	// Both extras arrive as strings. The content id is parsed to an Integer, which throws
        	// NumberFormatException if it is absent or not numeric.
        	String contentName = extras.getString("EXTRA_CONTENT_NAME");
            setTitle(getTitle() + "-" + Farsi.Convert(contentName));
            
        	Integer contentId = Integer.parseInt( extras.getString("EXTRA_CONTENT_ID") );
            
        	//Check if content not exist, show error and close the activity
    		if (!new Content(getApplicationContext()).checkIfAvailable(contentId))
    		{
    			
    			//Create dialog manually
    			Runnable closeAfterDialogShow = new Runnable() { 
 	               public void run() { 
 	                   finish();
 	               } 
    			}; 
    			
    			new RightJustifyAlertDialog(this, 
    					Farsi.Convert (getResources().getString(R.string.alert_close_button_label)), 
 	       			       	Farsi.Convert(getResources().getString(R.string.error_title_label)), 
 	       			       	Farsi.Convert(getResources().getString(R.string.lesson_access_error_description)), 
 	       			       	false, 
 	       			       	closeAfterDialogShow,
 	       			       	false, 
 	       			       	null).show();
    		}
    		else
    		{
    			Lesson lesson = new Lesson(getApplicationContext());
    			lessonData = lesson.getLessonByContentId(contentId);  
    			// Content holds the absolute path of the file written by
    			// Lesson.insertLessonContent.
    			String customHTMLPath = lessonData.Content;
    			    			
    			File file = new File(customHTMLPath);

    			StringBuilder text = new StringBuilder();
    	       
	String line;
    	       
    	       try {
    	           BufferedReader br = new BufferedReader(new FileReader(file));
    	           
    	           // readLine strips line endings, so '\n' is appended back to keep the text's
    	           // line breaks.
    	           while ((line = br.readLine()) != null) {
    	               text.append(line);
    	               text.append('\n');
    	           }
    	           
    	           br.close();
    	       }
    	       catch (IOException e) {
    	    	   // A read error is shown and logged, and whatever was read before the error is
    	    	   // still loaded below.
    	    	   Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    	    	   LogToFile.WriteLog (e);
    	       }
    	        
    	       // The asset base URL makes relative links and resources in the lesson resolve
    	       // against the app's assets folder.
    	       webViewLesson.loadDataWithBaseURL("file:///android_asset/template.html", text.toString(), "text/html", "UTF-8", "");
    	       
    	       
    	       Content content = new Content(getApplicationContext());
    	       // The state is written only when it changes, so reopening a finished lesson causes
    	       // no update.
    	       if (content.getContentByContentId(contentId).State != Content.ContentState.Complited)
    	    	   content.updateContentStatus(contentId, Content.ContentState.Complited);
    	       
    		}
        }
	}
	@Override
	public void onStart() {
		super.onStart();
		try{
			// Analytics errors are logged and do not stop the activity from starting.
			EasyTracker.getInstance().activityStart(this);
		}catch(Exception ex){
			Log.d("Fenmeza", ex.getMessage());
		}
	}
 
	@Override
	public void onStop() {
		super.onStop();
		try{
			EasyTracker.getInstance().activityStop(this);
		}catch(Exception ex){
			Log.d("Fenmeza", ex.getMessage());
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.menu_attachment, menu);
	    return true;
	  }
	  
	  
	  @Override 
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
		  switch (item.getItemId()) {
	        case R.id.menu_about:
	        	
	            Intent aboutIntent = new Intent(this, AboutActivity.class);
	        	startActivity(aboutIntent);
	            
	            break;
	        case R.id.menu_attachment:
	        	
	            Intent attachmentIntent = new Intent(this, AttachmentActivity.class);
	            // Passes the lesson row id, not the content id, as a string.
	            attachmentIntent.putExtra("EXTRA_LESSON_ID", lessonData.Id.toString());
	        	startActivity(attachmentIntent);
	            
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
		
		
		return true;
	  }

}
