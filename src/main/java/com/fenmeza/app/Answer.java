/*
 * Wraps the answers table behind the app's content provider. AnswerColumn holds the URI and column
 * names, and AnswerData is one row. The instance methods turn rows into AnswerData arrays and back
 * through the Context's ContentResolver. Reads and writes catch their errors and log them through
 * LogToFile, while the two delete methods let exceptions reach the caller.
 */
package com.fenmeza.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class Answer
{
	private Context fContext;
	public Answer(Context context)
	{
		fContext = context;
	}
	
	 public static final class AnswerColumn implements BaseColumns {
			
			
			public AnswerColumn() {}
			
			
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.answers";

			
		    public final static String ID				= "_id";			
		    public final static String QUESTION_ID		= "QuestionId";
		    public final static String DESCRIPTION		= "Description";
		    public final static String IS_CORRECT    	= "IsCorrect";		    
		    public final static String USER_CHECKED  	= "UserChecked";
		    
		    public static final Uri CONTENT_URI     	= Uri.parse("content://com.fenmeza.app.providers.fenmeza/Answers");
			

		};
		
		public static class AnswerData
		{
			public Integer Id;
			public Integer QuestionId;
			public String Description;
			public Boolean IsCorrect;
			public Boolean UserChecked;
		}
		
		
		/**
		 * Returns every answer for the question in cursor order, or null if the query fails before
		 * the array is built; an exception midway leaves later slots null.
		 */
		public Answer.AnswerData[] getAnswerByQuestionId(Integer QuestionId)
		{
			Cursor cur  = null;
			Answer.AnswerData[] fResult = null;

			try
			{
			
			    cur = fContext.getContentResolver().query(
			    		Answer.AnswerColumn.CONTENT_URI	,
			    		null,
			    		Answer.AnswerColumn.QUESTION_ID + "= ?",
			    		new String[]{QuestionId.toString()},
			    		null);
			    
			    Answer.AnswerData fAnswerData;
			    
			    cur.moveToFirst();
				 
				Integer i = 0;
				
				// The array is sized from the row count up front, so i stays within bounds while
				// the loop walks each row once.
				fResult =  new AnswerData[cur.getCount()];	
		 
				while(!cur.isAfterLast()) 
				{
					fAnswerData = new Answer.AnswerData();
					fAnswerData.Id 			= 	cur.getInt(cur.getColumnIndex(Answer.AnswerColumn.ID));
					// QuestionId is copied from the argument instead of read from the cursor,
					// since the selection already fixes it.
					fAnswerData.QuestionId  	=	QuestionId;
					fAnswerData.Description  	=	cur.getString(cur.getColumnIndex(Answer.AnswerColumn.DESCRIPTION));				
					// Stored flags are integers: 1 maps to true and any other value, such as 0,
					// maps to false.
					fAnswerData.IsCorrect = cur.getInt(cur.getColumnIndex(Answer.AnswerColumn.IS_CORRECT))==1 ? true:false;		
					fAnswerData.UserChecked = cur.getInt(cur.getColumnIndex(Answer.AnswerColumn.USER_CHECKED))==1 ? true:false;							
					
					fResult[i] = fAnswerData;
					cur.moveToNext();
					i++;
				}
			}
			catch(Exception SqlEx) {
				LogToFile.WriteLog(SqlEx);
			}
			finally	
			{
				// Closing in finally releases the cursor on both the normal and the error path.
				if(cur!=null && cur.isClosed()==false)
				{
					cur.close();
				}
			}	
			return fResult;
		}
		
		
		/**
		 * Returns the new row id parsed from the URI the provider gives back, for example 7 from
		 * .../Answers/7, or -1 if the insert throws.
		 */
		public long insertAnswer(Answer.AnswerData answerData)
		{
			long result = -1;
			try 
			{			
					ContentValues cv = new ContentValues();
					
					cv.put(Answer.AnswerColumn.QUESTION_ID, answerData.QuestionId);
					cv.put(Answer.AnswerColumn.DESCRIPTION, answerData.Description);
					cv.put(Answer.AnswerColumn.IS_CORRECT, answerData.IsCorrect);	
					cv.put(Answer.AnswerColumn.USER_CHECKED, answerData.UserChecked);						
					
					result = ContentUris.parseId(fContext.getContentResolver().insert(Answer.AnswerColumn.CONTENT_URI, cv));
			}
			catch (Exception ex)
			{
				LogToFile.WriteLog(ex);	
			}
			return result;
		}
		
		
		public void deleteAnswer()
		{
			// With no selection, the delete is not limited to any question.
			fContext.getContentResolver().delete(Answer.AnswerColumn.CONTENT_URI, null, null);
		}
		
		public void deleteAnswerByQuestionId(Integer QuestionId)
		{

			fContext.getContentResolver().delete(
					Answer.AnswerColumn.CONTENT_URI, 
					Answer.AnswerColumn.QUESTION_ID + "=?", 
					new String[]{QuestionId.toString()});
	 
		}
		
		
		public void updateUserChecked(Integer id, Boolean userChecked)
		{
			try 
			{			
					ContentValues cv = new ContentValues();
					// Only the UserChecked column is written, and the row is matched by its id.
					cv.put(Answer.AnswerColumn.USER_CHECKED, userChecked);					
					fContext.getContentResolver().update(
							Answer.AnswerColumn.CONTENT_URI ,
							cv, 
							Answer.AnswerColumn.ID +"=?", 
							new String[]{id.toString()});
			}
			catch (Exception ex)
			{
				LogToFile.WriteLog(ex);	
			}
		}

}
