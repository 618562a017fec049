/*
 * Stores and reads quiz rows through a content provider at the Quizzes URI, each row holding a
 * content id, a state and a current set number. QuizzeData carries a row between callers and the
 * resolver, and QuizzeState is saved as its ordinal integer and mapped back by position. Lookups
 * go by content id, but both update methods match the row's _id, so callers first fetch the row to
 * learn its Id. Deleting by content id also removes the quiz's question sets through QuestionSet.
 */
package com.fenmeza.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class Quizze {

	public static class QuizzeData{
		public Integer Id;
		public Integer ContentId;
		public QuizzeState State ;
		public Integer CurrentSetNumber;
	}
	
	/**
	 * Values are stored by ordinal, so reordering or inserting constants changes the meaning of
	 * rows already saved; for example a stored 1 reads back as FailSome.
	 */
	public enum QuizzeState {
		LetsTest,
		FailSome,
		Fail
	}
	
	public static final class QuizzeColumn implements BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.quizzes";
		public static final Uri CONTENT_URI = Uri.parse("content://com.fenmeza.app.providers.fenmeza/Quizzes");
		public static final String ID = "_id";
		public static final String CONTENT_ID = "ContentId"; 
		public static final String STATE = "State";
		public static final String CURRENT_SET_NUMBER = "CurrentSetNumber";
	}
	
	private Context fContext;
	public Quizze(Context context){
		fContext = context;
	}
	
	public long insertQuizze(QuizzeData data){
		long rowId = -1;
		
		try{
			ContentValues cValue = new ContentValues();
			cValue.put(QuizzeColumn.CONTENT_ID, data.ContentId);
			// State must be non-null; a null throws here, is logged below, and -1 is returned.
			cValue.put(QuizzeColumn.STATE, data.State.ordinal());
			cValue.put(QuizzeColumn.CURRENT_SET_NUMBER, data.CurrentSetNumber);
			
			// parseId reads the trailing number of the URI the provider returns; any exception on
			// the way leaves rowId at -1.
			rowId = ContentUris.parseId(fContext.getContentResolver().insert(QuizzeColumn.CONTENT_URI, cValue));
		}catch(Exception exp){
			LogToFile.WriteLog(exp);
		}
		return rowId;
	}
	
	public QuizzeData getQuizzeByContentId(Integer contentId){
		QuizzeData qdata = null;
		Cursor cursor = null;
		String selection = QuizzeColumn.CONTENT_ID + "= ? ";
		String[] selectionArgs = new String[]{(contentId.toString())};
		try{
			cursor = fContext.getContentResolver().query(QuizzeColumn.CONTENT_URI, null, selection, selectionArgs, null);
			// Only the first matching row is read; with no match, null is returned.
			if(cursor.moveToFirst()){
				qdata = new QuizzeData();
				qdata.Id = cursor.getInt(cursor.getColumnIndex(QuizzeColumn.ID));
				qdata.ContentId = contentId;
				qdata.State = QuizzeState.values()[cursor.getInt(cursor.getColumnIndex(QuizzeColumn.STATE))];
				qdata.CurrentSetNumber = cursor.getInt(cursor.getColumnIndex(QuizzeColumn.CURRENT_SET_NUMBER));
			}								
		}catch(Exception exp){
			LogToFile.WriteLog(exp);
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return qdata;
	}
	
	public void deleteQuizze(){
		fContext.getContentResolver().delete(QuizzeColumn.CONTENT_URI, null, null);
	}
	
	public void deleteQuizze(Integer contentId){
		QuizzeData quizzeData = getQuizzeByContentId(contentId);
		if(quizzeData != null){
			QuestionSet qSet = new QuestionSet(fContext);
			// Question sets are removed by the quiz's Id before its row is deleted, since after
			// the delete that Id can no longer be found from the content id.
			qSet.deleteQuestionSet(quizzeData.Id);
		}
		fContext.getContentResolver().delete(QuizzeColumn.CONTENT_URI, QuizzeColumn.CONTENT_ID + "=?", new String[] {contentId.toString()});
	}
	
	public void updateQuizzeStatus(Integer quizzeId, QuizzeState state){
		try{
			ContentValues cValue = new ContentValues();
			cValue.put(QuizzeColumn.STATE, state.ordinal());
			// Matches on _id, so quizzeId is the Id from getQuizzeByContentId, not a content id.
			fContext.getContentResolver().update(QuizzeColumn.CONTENT_URI, cValue, QuizzeColumn.ID + "=?", new String[] {quizzeId.toString()});
		}catch(Exception exp){
			LogToFile.WriteLog(exp);
		}
	}
	
	public void updateQuizzeCurrentSetNumber(Integer quizzeId, Integer currentSetNumber){
		try{
			ContentValues cValue = new ContentValues();
			cValue.put(QuizzeColumn.CURRENT_SET_NUMBER, currentSetNumber);
			fContext.getContentResolver().update(QuizzeColumn.CONTENT_URI, cValue, QuizzeColumn.ID + "=?", new String[] {quizzeId.toString()});
		}catch(Exception exp){
			LogToFile.WriteLog(exp);
		}
	}
}
