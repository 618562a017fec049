/*
 * Shows the certificate screen: it loads the request_certificate layout, fills its label with the
 * certification string passed through Farsi.Convert, and reports the screen's start and stop to
 * EasyTracker. Any tracker exception is written to the debug log so that it does not end the
 * activity.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.fenmeza.common.Farsi;
import com.google.analytics.tracking.android.EasyTracker;

/**
 *  With this activity User receives the certificate
 */
public class RequestCertificateActivity extends Activity{
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_certificate);
		
		//Set text of certificate text-view
		TextView certificateLabel = (TextView)findViewById(R.id.textViewCertification);
		certificateLabel.setText(Farsi.Convert(getResources().getString(R.string.certification_label)));
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    try{
	    	EasyTracker.getInstance().activityStart(this);
	    }catch(Exception exp){
	    	Log.d("Fenmeza", exp.getMessage());
	    }
	}
	
	@Override 
	public void onStop()
	{
	   super.onStop();
	   try{
		   EasyTracker.getInstance().activityStop(this);
	   }catch(Exception exp){
	    	Log.d("Fenmeza", exp.getMessage());
	   	}
	}
	
}
