/*
 * Appends a one-line record of an exception to a daily file in LocalStorage's exceptions folder.
 * The file name is the current date with a .stacktrace suffix.
 */
package com.fenmeza.app;

import com.fenmeza.common.LocalStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogToFile {

	private static Boolean WRITE_LOG_TO_FILES=true;
	public static void WriteLog(Exception passedException)
	{
		if (WRITE_LOG_TO_FILES)
		{
			String timestamp = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

			String localPath = "";
			
			try
			{
				// If the folder cannot be found, the path prefix stays empty. File errors in this
				// method are ignored.
				localPath =  LocalStorage.getExceptionsPath();
			}
			catch (Exception e)
			{
			}
			
			String filename = timestamp+".stacktrace";
			
			
			File logFile = new File(localPath+"//"+filename);
	
			if (!logFile.exists()){
				try{
					logFile.createNewFile();
				} catch (IOException e){}
			}
	
			try{
				// The file is opened in append mode, so the day's earlier entries are kept.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			
				Date d = new Date();
				// Each line holds the GMT time, the top stack frame and the message, separated by
				// ---.
				buf.append(d.toGMTString()+"---"+passedException.getStackTrace()[0]+"---"+passedException.getMessage());
				buf.newLine();
				buf.close();
			}catch (IOException e){}
		}
	}
}
