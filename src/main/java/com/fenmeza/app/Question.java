/*
 * Reads and writes the Questions table through the content provider at QuestionColumn.CONTENT_URI.
 * Reading by question set first builds one QuestionData per row, then fills each one's answers
 * from Answer and records the index of the correct and the user-checked answer. Deleting by
 * question set reuses that read and removes each question's answers before the question row. Read
 * and insert failures are written to LogToFile and show up as null or -1 rather than being thrown.
 */
package com.fenmeza.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class Question {

	public QuestionData[] getQuestionByQuestionSetId(Integer questionSetId) {
		// Stays null when the query or cursor work throws before the array is made.
		QuestionData[] result = null;

		Cursor cur = null;

		try {

			cur = fContext.getContentResolver().query(QuestionColumn.CONTENT_URI, null,
					QuestionColumn.QUESTION_SET_ID + "= ? ", new String[] { questionSetId.toString() }, null);

			// On an empty cursor, isAfterLast is true right away, so the loop never runs and a
			// zero-length array is returned.
			cur.moveToFirst();

			Integer i = 0;

			result = new QuestionData[cur.getCount()];

			while (!cur.isAfterLast()) {

				QuestionData fQuestionData = new QuestionData();

				fQuestionData.Id = cur.getInt(cur.getColumnIndex(QuestionColumn.ID));
				fQuestionData.QuestionSetId = questionSetId;
				fQuestionData.Description = cur.getString(cur.getColumnIndex(QuestionColumn.DESCRIPTION));
				// A value of -1 means no answer is marked. It stays -1 when no answer row carries
				// the flag, or when there are no answers at all.
				fQuestionData.RightAnswer = -1;
				fQuestionData.UserChecked = -1;

				result[i] = fQuestionData;

				cur.moveToNext();
				i++;
			}

			Answer fAnswer = new Answer(fContext);

			for (int j = 0; j < result.length; j++) {

				Answer.AnswerData[] answerData = fAnswer.getAnswerByQuestionId(result[j].Id);

				// When Answer returns null, Answers and AnswerIds stay null for that question.
				if (answerData != null) {
					// Answers and AnswerIds are parallel arrays: index k in each refers to the
					// same answer row.
					result[j].Answers = new String[answerData.length];
					result[j].AnswerIds = new Integer[answerData.length];
					
					for (int k = 0; k < answerData.length; k++) {
						result[j].Answers[k] = answerData[k].Description;
						result[j].AnswerIds[k] = answerData[k].Id;
						
						if (answerData[k].IsCorrect) {
							// When more than one answer is flagged, the last one wins. With
							// IsCorrect flags false, true, true, RightAnswer ends up as 2.
							// UserChecked works the same way.
							result[j].RightAnswer = k;
						}

						if (answerData[k].UserChecked) {
							result[j].UserChecked = k;
						}
					}
				}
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
	
	
	public Question(Context context) {
		
		fContext = context;
	}
	
	/**
	 * 
	 * @param questionData
	 * @return Id of the inserted question and -1 if failed.
	 */
	public long insertQuestion(QuestionData questionData) {
		 
		long result = -1;
		
		try{
			
			ContentValues cv = new ContentValues();
		
			cv.put(QuestionColumn.QUESTION_SET_ID, questionData.QuestionSetId);
			cv.put(QuestionColumn.DESCRIPTION, questionData.Description);

			// parseId reads the numeric last path segment of the returned Uri. If the Uri is null
			// or has no such segment, an exception is thrown and logged, leaving -1.
			result = ContentUris.parseId(fContext.getContentResolver().insert(QuestionColumn.CONTENT_URI, cv));
		
		}catch(Exception ex)
		{
			 LogToFile.WriteLog(ex);
		}

		return result;
	}

	/**
	 * Delete all questions.
	 */
	public void deleteQuestion() {

		// Nothing here is caught, so provider errors reach the caller. Answer rows are not
		// touched.
		fContext.getContentResolver().delete(QuestionColumn.CONTENT_URI, null, null);

	}
	
	/**
	 * Delete the questions of a question set together with their answers.
	 */
	public void deleteQuestionByQuestionSetId(Integer questionSetId) {
		
		QuestionData[] questionsData = getQuestionByQuestionSetId(questionSetId);
		// A failed lookup gives null, or null entries after the rows it read.
		if (questionsData == null)
			return;
		
		for(QuestionData questionData : questionsData)
		{	
			if (questionData == null)
				continue;
			Answer a = new Answer(fContext);
			// The question's answers are removed first, then its own row by _ID.
			a.deleteAnswerByQuestionId(questionData.Id);
			
			fContext.getContentResolver().delete(QuestionColumn.CONTENT_URI ,QuestionColumn.ID +"=?", new String[]{ questionData.Id.toString() } );
		}
		
	}
	
	
	private Context fContext;

	
	
	/**
	 * The column names for the 'Questions' table.
	 */
	public static final class QuestionColumn implements BaseColumns {

		public static final Uri CONTENT_URI =  Uri.parse("content://com.fenmeza.app.providers.fenmeza/Questions");
		
		public static final String CONTENT_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.fenmeza.questions";
		
		public static final String ID = BaseColumns._ID;
				
		public static final String QUESTION_SET_ID = "QuestionSetId";
		
		public static final String DESCRIPTION =  "Description";
	}
	
	/**
	 * The data for an entry in the 'Questions' table.
	 */
	public static class QuestionData {
		
		public Integer Id;
		
		public Integer QuestionSetId;

		public String Description;
		
		public String[] Answers;
		
		public Integer[] AnswerIds;
		
		public Integer RightAnswer;
		
		public Integer UserChecked;
	}
}
