/*
 * Maps lesson attachments between the content provider's Attachments table and AttachmentData
 * objects, using the Context given at construction for every ContentResolver call. Lookups build
 * one object per row for a lesson, and inserts return the new row id. Deleting a lesson's
 * attachments first reads them with the lookup, so each stored file can be removed along with its
 * row.
 */
package com.fenmeza.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenmeza.common.LocalStorage;

public class Attachment
{
	private Context fContext;
	public Attachment(Context context)
	{
		fContext = context;
	}
	
	public static final class AttachmentColumn implements BaseColumns {
		
		
		public AttachmentColumn() {}
		
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.attachments";

		
	    public final static String ID				= "_id";			
	    public final static String LESSON_ID		= "LessonId";
	    public final static String NAME		= "Name";
	    public final static String FILE_NAME    	= "FileName";
	    
	    public static final Uri CONTENT_URI     	= Uri.parse("content://com.fenmeza.app.providers.fenmeza/Attachments");
		

	}
	
	public static class AttachmentData
	{
		public Integer Id;
		public Integer LessonId;
		public String Name;
		public String FileName;
	}
	
	

	
	
	/**
	 * Returns the lesson's attachments in cursor order. On a query error the failure is logged and
	 * null is returned, and an error midway leaves unfilled slots null.
	 */
	public Attachment.AttachmentData[] getAttachmentsByLessonId(Integer pLessonId)
	{
		Cursor cur  = null;
		Attachment.AttachmentData[] fResult = null;

		try
		{
			cur = fContext.getContentResolver().query(
					Attachment.AttachmentColumn.CONTENT_URI	,
					null,
					Attachment.AttachmentColumn.LESSON_ID + "= ? ",
			    	new String[]{ pLessonId.toString()},
			    	null);
		    
		    Attachment.AttachmentData fAttachmentData;
		    
		    cur.moveToFirst();
			 
			Integer i = 0;
			
			fResult =  new AttachmentData[cur.getCount()];	
	 
			while(!cur.isAfterLast()) 
			{
				fAttachmentData = new Attachment.AttachmentData();
				fAttachmentData.Id 			= 	cur.getInt(cur.getColumnIndex(Attachment.AttachmentColumn.ID));
				// LessonId comes from the argument, which the selection already makes match every
				// row.
				fAttachmentData.LessonId  	=	pLessonId;
				fAttachmentData.Name  	=	cur.getString(cur.getColumnIndex(Attachment.AttachmentColumn.NAME));				
				fAttachmentData.FileName = cur.getString(cur.getColumnIndex(Attachment.AttachmentColumn.FILE_NAME));	
				fResult[i] = fAttachmentData;
				cur.moveToNext();
				i++;
			}
		}
		catch(Exception SqlEx) {
			LogToFile.WriteLog(SqlEx);
		}
		finally	
		{
			if(cur!=null && cur.isClosed()==false)
			{
				cur.close();
			}
		}	
		return fResult;
	}
	
	
	public void deleteAttachmentsByLessonId(Integer pLessonId)
	{
		// Rows are fetched first to learn each file path before the row holding it is removed.
		Attachment.AttachmentData[] attachmentsData =  getAttachmentsByLessonId(pLessonId);
		for(Attachment.AttachmentData attachmentData : attachmentsData)
		{
			// The local file goes before its row, and rows are deleted one by one by id, so a
			// lesson with three attachments makes three delete calls.
			LocalStorage.deleteFile(attachmentData.FileName);
			fContext.getContentResolver().delete(
					Attachment.AttachmentColumn.CONTENT_URI, 
					Attachment.AttachmentColumn.ID + "=?", 
					new String[]{attachmentData.Id.toString()});
		}				
	}
	
	public long insertAttachment(Attachment.AttachmentData attachmentData)
	{
		long result = -1;
		try 
		{			
				ContentValues cv = new ContentValues();
				cv.put(Attachment.AttachmentColumn.LESSON_ID, attachmentData.LessonId);
				cv.put(Attachment.AttachmentColumn.NAME, attachmentData.Name);
				cv.put(Attachment.AttachmentColumn.FILE_NAME, attachmentData.FileName);	
				// The provider answers with the new row's URI, and its last segment becomes the
				// returned id; -1 stays when an exception is caught.
				result = ContentUris.parseId(fContext.getContentResolver().insert(Attachment.AttachmentColumn.CONTENT_URI, cv));
		}
		catch (Exception ex)
		{
			LogToFile.WriteLog(ex);	
		}
		return result;
	}
	
	
}
