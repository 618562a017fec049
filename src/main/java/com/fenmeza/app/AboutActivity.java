/*
 * Shows the app's about screen. The about.html asset is read into one string, passed through
 * Farsi.ConvertHtmlNoImage and rendered in a WebView, and a text view shows the installed version
 * name. onStart and onStop report the activity's visible span to EasyTracker. Every failure in
 * these steps is logged rather than shown to the user.
 */
package com.fenmeza.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenmeza.common.Farsi;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends Activity {
    private WebView webViewAbout;
	private TextView txtVersion;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        webViewAbout = (WebView) findViewById(R.id.webViewAbout);
        // Starts empty so that, if the asset cannot be read, the WebView still gets a string to
        // load.
        String fHtmlData="";
		AssetManager assetManager = getAssets();
		try {
		    InputStream ims  = assetManager.open("about.html");
		    InputStreamReader s = new InputStreamReader(ims);
		    BufferedReader b = new BufferedReader(s);
		    String line = b.readLine();
		    while (line != null){
		    	// Lines are joined with no separator, so the line breaks of the file are not kept.
		    	fHtmlData += line;
		        line = b.readLine();
		    }
		    b.close();
		}
		catch(Exception e) { 
		    LogToFile.WriteLog(e);
		}
		
		fHtmlData =Farsi.ConvertHtmlNoImage(fHtmlData);
		// The base URL points into the assets folder, so relative links in the page resolve
		// against bundled files.
		webViewAbout.loadDataWithBaseURL("file:///android_asset/template.html", fHtmlData, "text/html","UTF-8", "");	        
	 
				
		txtVersion = (TextView)findViewById(R.id.txtVersion);
		try {
			PackageInfo fPackageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0); 
			txtVersion.setText("Version: " + fPackageInfo.versionName);
	     }
		 catch (Exception e) {
			 LogToFile.WriteLog(e);
	     } 
    }
 
    @Override
    public void onStart()
    {
        super.onStart();
        try 
		 {
			 EasyTracker.getInstance().activityStart(this);	
		 } 
		 catch(Exception e)
		 {
		   	Log.d("Fenmeza", e.getMessage());
		 }
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
        try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			Log.d("Fenmeza", e.getMessage());
		}
    }


}
