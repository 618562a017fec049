/*
 * Stores lesson pages. Each lesson's HTML is written to a file named after its content id under
 * LocalStorage's content path, and a Lessons provider row links that content id to the file's
 * absolute path. Deleting one lesson also removes its attachment rows and its file.
 */
package com.fenmeza.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;

public class Lesson {
	private Context fContext;
	/**
	 * While this is false, lesson text is written without Farsi conversion.
	 */
	private static Boolean convertFarsi =false;
	
	public Lesson(Context context)
	{
		this.fContext = context;
	}
	
	/**
	 * Returns the first row matching contentId, or null when no row matches or the query fails.
	 * The cursor is closed in every case.
	 */
	public LessonData getLessonByContentId(Integer contentId)
	{
		Cursor cur =  null;
		LessonData result=null;
		
		try{
			cur = fContext.getContentResolver().query(LessonColumn.CONTENT_URI, null, LessonColumn.CONTENT_ID+"= ? ", new String[] { contentId.toString() }, null);
	        if (cur.moveToFirst())
	        {
	        	result = new LessonData();
	        	result.Id = cur.getInt(cur.getColumnIndex(LessonColumn.ID));
	        	result.ContentId = cur.getInt(cur.getColumnIndex(LessonColumn.CONTENT_ID));
	        	result.Content = cur.getString(cur.getColumnIndex(LessonColumn.CONTENT));
	        }
		}catch(Exception ex){
			LogToFile.WriteLog (ex);
		}finally{
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		
		return result;
	}
	
	
	/**
	 * The file is written before the row is inserted, so the stored Content column always holds a
	 * written path. Returns the new row id, or -1 if either step throws.
	 */
	public long insertLessonContent(Integer contentId, String lessonContent) {
		long result = -1;
		
		try
		{
		
			String contentPath = saveLessonContentLocal (contentId, lessonContent);
	    	
			ContentValues cv = new ContentValues();
	    	cv.put(LessonColumn.CONTENT_ID, contentId);
	    	cv.put(LessonColumn.CONTENT, contentPath);
	    	
	    	result = ContentUris.parseId(fContext.getContentResolver().insert(LessonColumn.CONTENT_URI, cv));
		}
		catch (Exception ex)
		{
			LogToFile.WriteLog (ex);
		}
		
		return result;
    }
	
	/**
	 * Copies content to the file in chunks: the text up to each embedded PNG data URI, then the
	 * URI up to its closing quote. For a<img src="data:image/png;base64,XYZ">b, the first pass
	 * writes a<img src=" and then data:image/png;base64,XYZ, and the second pass writes ">b. Only
	 * the text chunks can pass through Farsi conversion.
	 */
	private String saveLessonContentLocal(Integer contentId, String content) throws Exception
	{
		File file = new File (LocalStorage.getContentPath(), contentId.toString());
		FileOutputStream out = new FileOutputStream(file);

		int imageStart=0;
		int imageEnd=0;
		
		while (content.length() > 0)
		{
			 imageStart = content.indexOf("data:image/png;base64");
			
			 if (imageStart == -1)
				 imageStart = content.length();
			
			 String farsiContent;
			 
			 if (convertFarsi)
				 farsiContent = Farsi.Convert(content.substring(0, imageStart));
			 else
				 farsiContent = content.substring(0, imageStart);
			 
			 out.write(farsiContent.getBytes());
			 content = content.substring(imageStart);
			 // The search starts at the marker and finds the quote that ends the data URI. If
			 // there is no quote, the rest of the content is written as is.
			 imageEnd = content.indexOf('"');
			 
			 if  (imageEnd == -1)
				 imageEnd = content.length();
			 
			 out.write(content.substring(0, imageEnd).getBytes());
			 content = content.substring(imageEnd);
			
		}
		
		out.close();
		
		return file.getAbsolutePath();
	}
	

    /**
     * Deletes every lesson row, and leaves the files and attachment rows in place.
     */
    public void deleteLesson()
    {
    	fContext.getContentResolver().delete(LessonColumn.CONTENT_URI, null, null);
    }
    
    /**
     * Does nothing when no lesson exists for contentId. Otherwise it removes the attachments, then
     * the file, then the row, because the row supplies the id and the path that the first two
     * steps need.
     */
    public void deleteLesson (Integer contentId)
    {
    	LessonData lessonData = getLessonByContentId(contentId);
    	
    	if (lessonData != null)
		{
    		//Delete all attachments record from lesson
			new Attachment(fContext).deleteAttachmentsByLessonId(lessonData.Id);
			
			//Delete lesson file
			LocalStorage.deleteFile(lessonData.Content);
			
    		fContext.getContentResolver().delete(LessonColumn.CONTENT_URI, LessonColumn.CONTENT_ID+"=?", new String[]{contentId.toString()});
		}
    }
    
    public static final class LessonColumn implements BaseColumns {
        public static final String ID = "_id";
        public static final String CONTENT_ID = "ContentId";
        public static final String CONTENT = "Content";
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.lessons";

        public static final Uri CONTENT_URI = Uri.parse("content://com.fenmeza.app.providers.fenmeza/Lessons");
    }
    
    
    public static class LessonData
    {
    	public Integer Id;
    	public Integer ContentId;
    	public String Content;
    }
}
