/*
 * Lists the attachments of one lesson and opens a tapped one in whatever installed app handles its
 * file type. The lesson id arrives as a string intent extra in onCreate, and the list is rebuilt
 * from the provider in each onResume. A tap looks up the same array the adapter shows, so
 * positions line up. If no MIME type is known for the extension, or no app can view it, an error
 * dialog is shown instead.
 */
package com.fenmeza.app;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.LocalStorage;
import com.fenmeza.common.RightJustifyAlertDialog;

import java.io.File;

public class AttachmentActivity extends ListActivity {
	private Attachment.AttachmentData[] attachmentData;
	/**
	 * -1 means no lesson id was passed, and in that case no list is loaded.
	 */
	private Integer passedLessonId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
	    	String value = extras.getString("EXTRA_LESSON_ID");   	
	    	// The extra must hold a decimal integer string; parseInt throws on anything else.
	    	passedLessonId = Integer.parseInt(value);
    	}         
     }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Loading here rather than in onCreate refreshes the list each time the screen returns to
    	// the front.
    	if(passedLessonId!=-1)
    	{
    		 Attachment fAttachment = new Attachment(getApplicationContext());
    		 attachmentData = fAttachment.getAttachmentsByLessonId(passedLessonId);
    		 setListAdapter(new AttachmentArreyAdapter(this, attachmentData));
    	}  
    }
    
    @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    		MimeTypeMap mime = MimeTypeMap.getSingleton();
            String fileExtension = LocalStorage.getFileExtension(attachmentData[position].FileName);
            // The MIME type depends only on the extension LocalStorage returns, not on the file's
            // contents.
            String type = mime.getMimeTypeFromExtension(fileExtension);
            if(type!=null)
            {
	    	     Intent intent = new Intent();
	             intent.setAction(Intent.ACTION_VIEW);
	             Uri uri = Uri.fromFile(new File(attachmentData[position].FileName));
	             intent.setDataAndType(uri, type);
	             try
	             {
	                   // ActivityNotFoundException means no app accepts this type for viewing.
	                   startActivity(intent);
	             }
	             catch (ActivityNotFoundException e)
	             {
	    	        	 	new RightJustifyAlertDialog(
	  		        		 this, 
	  		        		 Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
	  		        		 Farsi.Convert(getResources().getString(R.string.error_title_label)), 
	  		        		 Farsi.Convert(getResources().getString(R.string.no_mime_type_toast) + " " +type) , 
	  		        		 true, 
	  		        		 null, 
	  		        		 false,
	  		        		 null).show();
	    	         LogToFile.WriteLog(e);    	         				                    
	             }
            }
            else
            {
            	  	new RightJustifyAlertDialog(
			        		 this, 
			        		 Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
			        		 Farsi.Convert(getResources().getString(R.string.error_title_label)), 
			        		 Farsi.Convert(getResources().getString(R.string.no_mime_type_toast) + " " +type) , 
			        		 true, 
			        		 null, 
			        		 false,
			        		 null).show();
            }
    	}
    
    @Override
    protected void onDestroy() { 
      super.onDestroy(); 
    } 
    
    
}
