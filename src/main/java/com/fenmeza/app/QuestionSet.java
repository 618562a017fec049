/*
 * Reads and writes QuestionSet rows through the content provider at QuestionSetColumn.CONTENT_URI.
 * Every query filters by QuizzeId and sorts by _ID, so a set's zero-based place in that order is
 * its set number. getQuestionSetByCurrentSetNumber moves to that place, and moreSetExists tests
 * the next one. Deleting by quiz reads the sets, lets Question remove each set's questions along
 * with their answers, then deletes the set row. Read and insert failures are logged to LogToFile
 * and show up as null, false or -1.
 */
package com.fenmeza.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class QuestionSet {

	public QuestionSet(Context context) {
		
		fContext = context;
	}
	
	public QuestionSetData[] getQuestionSetByQuizzeId(Integer quizzeId) {

		QuestionSetData[] result = null;

		Cursor cur = null;

		try {

			// Sorting by _ID gives the same order the two set-number methods rely on.
			cur = fContext.getContentResolver().query(QuestionSetColumn.CONTENT_URI, null, QuestionSetColumn.QUIZZE_ID + "= ? ",
					new String[] { quizzeId.toString() }, QuestionSetColumn.ID);

			cur.moveToFirst();

			Integer i = 0;

			// A quiz with no sets yields a zero-length array, since the loop below never runs.
			result = new QuestionSetData[cur.getCount()];

			while (!cur.isAfterLast()) {

				QuestionSetData fQuestionSetData = new QuestionSetData();

				fQuestionSetData.Id = cur.getInt(cur.getColumnIndex(QuestionSetColumn.ID));
				fQuestionSetData.QuizzeId = quizzeId;
				fQuestionSetData.Score = cur.getInt(cur.getColumnIndex(QuestionSetColumn.SCORE));

				result[i] = fQuestionSetData;

				cur.moveToNext();
				i++;
			}
		} catch (Exception ex) {
			LogToFile.WriteLog(ex);
		} finally {

			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return result;
	}
	
	public QuestionSetData getQuestionSetByCurrentSetNumber(Integer quizzeId, Integer currentSetNumber) {

		QuestionSetData result = null;

		Cursor cur = null;

		try {

			cur = fContext.getContentResolver().query(QuestionSetColumn.CONTENT_URI, null, QuestionSetColumn.QUIZZE_ID + "= ? ",
					new String[] { quizzeId.toString() }, QuestionSetColumn.ID);

			// moveToPosition returns false for a negative position or one at or past the row
			// count. With 3 sets, numbers 0 to 2 return a set and 3 returns null.
			if (cur.moveToPosition(currentSetNumber)) {
				result = new QuestionSetData();
				result.Id = cur.getInt(cur.getColumnIndex(QuestionSetColumn.ID));
				result.QuizzeId = quizzeId;
				result.Score = cur.getInt(cur.getColumnIndex(QuestionSetColumn.SCORE));
			}

		} catch (Exception ex) {
			LogToFile.WriteLog(ex);
		} finally {

			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return result;
	}
	
	public Boolean moreSetExists(Integer quizzeId, Integer currentSetNumber) {

		// Stays false when the query throws. A null currentSetNumber throws when unboxed at the
		// addition, which the catch logs.
		Boolean result = false;

		Cursor cur = null;

		try {

			cur = fContext.getContentResolver().query(QuestionSetColumn.CONTENT_URI, null, QuestionSetColumn.QUIZZE_ID + "= ? ",
					new String[] { quizzeId.toString() }, QuestionSetColumn.ID);

			// With 3 sets, currentSetNumber 1 checks position 2 and gives true, while 2 checks
			// position 3 and gives false.
			result = cur.moveToPosition(currentSetNumber + 1);

		} catch (Exception ex) {
			LogToFile.WriteLog(ex);
		} finally {

			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return result;
	}
	
	/**
	 * Delete all question set.
	 */
	public void deleteQuestionSet() {

		// Removes every row in the table, whatever its quiz, and leaves the Questions and their
		// answers in place.
		fContext.getContentResolver().delete(QuestionSetColumn.CONTENT_URI, null, null);

	}
	
	/**
	 * Delete the question sets of a quiz together with their questions.
	 */
	public void deleteQuestionSet(Integer quizzeId) {
		
		QuestionSetData[] questionSetsData = getQuestionSetByQuizzeId(quizzeId);
		// A failed lookup gives null, or null entries after the rows it read.
		if (questionSetsData == null)
			return;
		
		for(QuestionSetData questionSetData : questionSetsData)
		{	
			if (questionSetData == null)
				continue;
			Question q = new Question(fContext);
			// Questions, and through them their answers, are deleted before the set row itself.
			q.deleteQuestionByQuestionSetId(questionSetData.Id);
			
			fContext.getContentResolver().delete(QuestionSetColumn.CONTENT_URI, QuestionSetColumn.ID +"=?", new String[]{ questionSetData.Id.toString() } );
		}
		
	}
	
	/**
	 * 
	 * @param questionSetData
	 * @return Id of the inserted question set and -1 if failed.
	 */
	public long insertQuestionSet(QuestionSetData questionSetData) {
		 
		long result = -1;
		
		try{
			
		ContentValues cv = new ContentValues();
		
		cv.put(QuestionSetColumn.QUIZZE_ID, questionSetData.QuizzeId);
		cv.put(QuestionSetColumn.SCORE, questionSetData.Score);
	
		// parseId takes the new row id from the returned Uri. A null Uri or one without a numeric
		// end throws, gets logged, and leaves -1.
		result = ContentUris.parseId(fContext.getContentResolver().insert(QuestionSetColumn.CONTENT_URI, cv));
		
		}catch(Exception ex)
		{
			 LogToFile.WriteLog(ex);
		}

		return result;
	}

	
	private Context fContext;

	
	/**
	 * The column names for the 'QuestionSet' table.
	 */
	public static final class QuestionSetColumn implements BaseColumns {

		public static final Uri CONTENT_URI =  Uri.parse("content://com.fenmeza.app.providers.fenmeza/QuestionSet");
		
		public static final String CONTENT_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.fenmeza.questionset";
		
		public static final String ID = BaseColumns._ID;
				
		public static final String QUIZZE_ID = "QuizzeId";
		
		public static final String SCORE = "Score";
	}
	
	/**
	 * The data for an entry in the 'QuestionSet' table.
	 */
	public static class QuestionSetData {
		
		public Integer Id;
		
		public Integer QuizzeId;
		
		public Integer Score;
	}
}
