/*
 * Reads and writes a course's contents (lessons and quizzes) through a content provider, turning
 * each row into a ContentData with Type and State stored as enum ordinals and CompletedTime as
 * "yyyy-MM-dd HH:mm:ss" text. List reads are sorted by CONTENT_ORDER, and that position decides
 * the unlocking rule: an item is available if it is completed, is first, or follows a completed
 * item. Marking an item completed through updateContentStatus also schedules a notification for
 * the next item and refreshes the course's saved time. Exceptions are logged with LogToFile and
 * swallowed, so callers get null, -1 or no effect instead.
 */
package com.fenmeza.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Content {
	
	private Context fContext;
	
	/**
	 * ID has the same value as BaseColumns._ID, so provider cursors can use it as their key
	 * column.
	 */
	public static final class ContentColumn implements BaseColumns{
		public static final String ID = "_id";
		public static final String COURSE_ID = "CourseId";
		public static final String REMOTE_ID = "RemoteId";
		public static final String NAME = "Name";
		public static final String CONTENT_ORDER = "ContentOrder";
		public static final String TYPE = "Type";
		public static final String STATE = "State";
		public static final String COMPLETED_TIME = "CompletedTime";
		
		public static final Uri CONTENT_URI = Uri.parse("content://com.fenmeza.app.providers.fenmeza/Contents");
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.fenmeza.contents";
	}
	
	/**
	 * Stored by ordinal in the STATE column (NotStarted=0, Complited=1, Failed=2), so reordering
	 * these constants changes the meaning of saved rows.
	 */
	public static enum ContentState {
		NotStarted,
		Complited,
		Failed
	}
	
	/**
	 * Stored by ordinal in the TYPE column (Lesson=0, Quize=1); the same reordering rule applies.
	 */
	public static enum ContentType {
		Lesson,
		Quize
	}
	
	public static class ContentData {
		public Integer Id;
		public Integer CourseId;
		public Integer RemoteId;
		public Integer ContentOrder;
		public String Name;
		public ContentType Type;
		public ContentState State;
		public Date CompletedTime;
	}
	
	public Content(Context context) {
		this.fContext = context;
	}
	
	
	/**
	 * Returns the course's items in ascending CONTENT_ORDER, an empty array when the course has
	 * none, or null if the query itself throws. A missing or unparsable completion time becomes
	 * null.
	 */
	public ContentData[] getContentsByCourseId(Integer courseId){
		ContentData[] fContents = null;
		Cursor cur = null;
		try {
			cur = fContext.getContentResolver().query(
					ContentColumn.CONTENT_URI, 
					null, 
					ContentColumn.COURSE_ID + "= ?", 
					new String[] {courseId.toString()}, 
					ContentColumn.CONTENT_ORDER);
			// With zero rows isAfterLast is already true, so the loop is skipped and a length-0
			// array is returned.
			cur.moveToFirst();
			
			Integer i = 0;
			fContents = new ContentData[cur.getCount()];
			while (cur.isAfterLast() == false) {
				ContentData fContent = new ContentData();
				fContent.Id = cur.getInt(cur.getColumnIndex(ContentColumn.ID));
				fContent.CourseId = cur.getInt(cur.getColumnIndex(ContentColumn.COURSE_ID));
				fContent.RemoteId = cur.getInt(cur.getColumnIndex(ContentColumn.REMOTE_ID));
				fContent.Name = cur.getString(cur.getColumnIndex(ContentColumn.NAME));
				fContent.ContentOrder = cur.getInt(cur.getColumnIndex(ContentColumn.CONTENT_ORDER));
				fContent.Type = ContentType.values()[cur.getInt(cur.getColumnIndex(ContentColumn.TYPE))];
				fContent.State = ContentState.values()[cur.getInt(cur.getColumnIndex(ContentColumn.STATE))];
				
				try {
					// A row that was never completed has a null COMPLETED_TIME, so parse throws
					// and the catch leaves CompletedTime null; the pattern must match the one used
					// by every write.
					fContent.CompletedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(cur.getColumnIndex(ContentColumn.COMPLETED_TIME)));
				} catch (Exception e) {
					Log.d("----", "1---- Converting time Exception : " + e.getMessage());
					fContent.CompletedTime = null;
					LogToFile.WriteLog(e);
				}
					
				fContents[i] = fContent;
				cur.moveToNext();
				i++;
			}
			
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}finally {
			if (cur!= null && !cur.isClosed()){
				cur.close();
			}
		}
		
		return fContents;
	}

	
	/**
	 * Looks up one row by _id; returns null when no row matches or the query fails.
	 */
	public ContentData getContentByContentId(Integer contentId){
		ContentData fContent = null;
		Cursor cur = null;
		
		try {
			cur = fContext.getContentResolver().query(
					ContentColumn.CONTENT_URI, 
					null, 
					ContentColumn.ID + "= ?", 
					new String[] {contentId.toString() }, 
					ContentColumn.CONTENT_ORDER);
			
			if (cur.moveToFirst()){
				fContent = new ContentData();
				
				fContent.Id = cur.getInt(cur.getColumnIndex(ContentColumn.ID));
				fContent.CourseId = cur.getInt(cur.getColumnIndex(ContentColumn.COURSE_ID));
				fContent.RemoteId = cur.getInt(cur.getColumnIndex(ContentColumn.REMOTE_ID));
				fContent.Name = cur.getString(cur.getColumnIndex(ContentColumn.NAME));
				fContent.ContentOrder = cur.getInt(cur.getColumnIndex(ContentColumn.CONTENT_ORDER));
				fContent.Type = ContentType.values()[cur.getInt(cur.getColumnIndex(ContentColumn.TYPE))];
				fContent.State = ContentState.values()[cur.getInt(cur.getColumnIndex(ContentColumn.STATE))];
				
				try {
					fContent.CompletedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(cur.getColumnIndex(ContentColumn.COMPLETED_TIME)));
				} catch (Exception e) {
					Log.d("----", "1---- Converting time Exception : " + e.getMessage());
					fContent.CompletedTime = null;
					LogToFile.WriteLog(e);
				}
				
			}
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}finally {
			if (cur!= null && !cur.isClosed()){
				cur.close();
			}
		}
		
		return fContent;
	}

	/**
	 * Returns the new row id parsed from the URI the provider returns, or -1 on any failure. Type
	 * and State must be set because their ordinals are stored; a null CompletedTime leaves that
	 * column out of the insert.
	 */
	public long insertContent(ContentData contentData) {
		long newId = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put(ContentColumn.COURSE_ID, contentData.CourseId);
			cv.put(ContentColumn.REMOTE_ID, contentData.RemoteId);
			cv.put(ContentColumn.NAME, contentData.Name);
			cv.put(ContentColumn.CONTENT_ORDER, contentData.ContentOrder);
			cv.put(ContentColumn.TYPE, contentData.Type.ordinal());
			cv.put(ContentColumn.STATE, contentData.State.ordinal());
			if (contentData.CompletedTime != null)
				cv.put(ContentColumn.COMPLETED_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(contentData.CompletedTime));
			
			newId = ContentUris.parseId(fContext.getContentResolver().insert(ContentColumn.CONTENT_URI, cv));
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}
		
		return newId;
	}

	/**
	 * Only the Complited state triggers side effects; the same complitedDate feeds the next-item
	 * notification and the stored time, so the two agree. The course's saved time is refreshed
	 * after every state change.
	 */
	public void updateContentStatus(Integer contentId, ContentState contentState) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(ContentColumn.STATE, contentState.ordinal());
			if (contentState == ContentState.Complited){
				Date complitedDate = new Date();
				// If the id has no row, cd is null and the resulting exception is caught below, so
				// nothing is updated.
				ContentData cd = getContentByContentId(contentId);
				if (cd.Type == ContentType.Quize) {
					new DarsnameNotification(fContext).clearUnneccesaryNotifications(contentId);
				}
				generateNotificationForNextItem(contentId, complitedDate);
				cv.put(ContentColumn.COMPLETED_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(complitedDate));
			}
			fContext.getContentResolver().update(
										ContentColumn.CONTENT_URI, 
										cv, 
										ContentColumn.ID + "=?", 
										new String[] {contentId.toString()});
			
			Integer courseId = getCourseIdById(contentId);
			new Course(fContext).updateCourseStateSavedTime(courseId, new Date());
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}
	}
	

	/**
	 * Sets the state with a fixed completion time of 2000-01-01 00:00:00 and no notifications or
	 * course update. Because that time is far in the past, the wait check in ContentActivity never
	 * blocks the following item.
	 */
	public void SimpleyCompliteContent(Integer contentId, ContentState contentState) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(ContentColumn.STATE, contentState.ordinal());
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			cv.put(ContentColumn.COMPLETED_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(formatter.parse("2000-01-01")));
			
			fContext.getContentResolver().update(
										ContentColumn.CONTENT_URI, 
										cv, 
										ContentColumn.ID + "=?", 
										new String[] {contentId.toString()});
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}
	}
	
	
	/**
	 * Matches on REMOTE_ID, so every row sharing that remote id is updated; unlike
	 * updateContentStatus it sends no notifications and leaves the course time untouched.
	 */
	public void updateContentStatusByRemoteId(Integer remoteId, ContentState contentState){
		try {
			ContentValues cv = new ContentValues();
			cv.put(ContentColumn.STATE, contentState.ordinal());
			if (contentState == ContentState.Complited){
				Date complitedDate = new Date();
				cv.put(ContentColumn.COMPLETED_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(complitedDate));
			}
			fContext.getContentResolver().update(
										ContentColumn.CONTENT_URI, 
										cv, 
										ContentColumn.REMOTE_ID + "=?", 
										new String[] {remoteId.toString()});
		}catch (Exception e){
			LogToFile.WriteLog(e);
		}
	}
	
	
	private void generateNotificationForNextItem(Integer contentId, Date complitedDate){
		Integer nextContentId = getNextContentId(contentId);
		// -1 means the completed item is last in its course, so no follow-up notification is
		// created.
		if (nextContentId != -1) 
			new DarsnameNotification(fContext).generateCanDoNotification(getContentByContentId(nextContentId).Name, complitedDate, nextContentId);
	}


	/**
	 * Finds the id that follows contentId in CONTENT_ORDER. Example: ids ordered [7, 9, 12] give
	 * 12 for 9, and -1 for 12 or for an id not in the list.
	 */
	private Integer getNextContentId(Integer contentId) {
		Integer result = -1;
		
		ContentData[] allcontents = getContentsByCourseId(getCourseIdById(contentId));
		for (int i=0; i<allcontents.length; i++){
			if (allcontents[i].Id.equals(contentId)){
				if (i != allcontents.length - 1)
				result = allcontents[i + 1].Id;
				break;
			}
		}
		return result;
	}


	/**
	 * Returns -1 when no row has this id or the query fails.
	 */
	private Integer getCourseIdById(Integer contentId) {
		Integer courseId = -1;
		Cursor cur = null;
		try {
		cur = fContext.getContentResolver().query(
				ContentColumn.CONTENT_URI, 
				null, 
				ContentColumn.ID + "= ?", 
				new String[] {contentId.toString() }, 
				null);
		if (cur.moveToFirst()){
			courseId = cur.getInt(cur.getColumnIndex(ContentColumn.COURSE_ID));
		}
		}catch(Exception e){
			LogToFile.WriteLog(e);
		} finally {
			if (cur!= null && !cur.isClosed()){
				cur.close();
			}
		}
		return courseId;
	}
	
	
	/**
	 * Resets items to NotStarted, walking backwards from contentId. With fromFirst true it resets
	 * contentId and everything before it; with false it stops at the nearest earlier quiz, which
	 * itself stays. Example: types [Lesson, Quize, Lesson, Lesson] with contentId at index 3
	 * resets indexes 3 and 2.
	 */
	public void reviewAgain(Integer contentId, Boolean fromFirst){
		Integer courseId = getCourseIdById(contentId);
		if (courseId != -1) {
		ContentData[] contentData = getContentsByCourseId(courseId);
		Integer contentPlace = -1;
		for (int i=0; i<contentData.length; i++) {
			if (contentData[i].Id.equals(contentId)){
				contentPlace = i;
				break;
			}
		}
		
		Integer i =  contentPlace;
		while (i >= 0){
			if (fromFirst == false && i != contentPlace && contentData[i].Type == ContentType.Quize)
				break;
			
			// Goes through updateContentStatus, so each reset also refreshes the course's saved
			// time.
			updateContentStatus(contentData[i].Id, ContentState.NotStarted);
			i--;
			
		}
		}
	}

	/**
	 * No selection, so every content row of every course is removed.
	 */
	public void deleteContent(){
		fContext.getContentResolver().delete(ContentColumn.CONTENT_URI, null , null );
	}

	/**
	 * Removes the linked lesson or quiz record by the content id first, then the content row
	 * itself; any type other than Lesson is treated as a quiz.
	 */
	public void deleteContent(ContentData contentData) {
		if (contentData.Type == ContentType.Lesson){
			new Lesson(fContext).deleteLesson(contentData.Id);
		} else {
			new Quizze(fContext).deleteQuizze(contentData.Id);
		}
		fContext.getContentResolver().delete(ContentColumn.CONTENT_URI, 
				ContentColumn.ID + "=?", 
				new String[] {contentData.Id.toString() });
	}
	
	
	
	/**
	 * Example: states [Complited, NotStarted, NotStarted] make index 1 available and index 2
	 * unavailable. An id not found in its course gives false.
	 */
	public Boolean checkIfAvailable(Integer contentId){
		Boolean avalable = false;
		Integer courseId = getCourseIdById(contentId);
		ContentData[] contents = getContentsByCourseId(courseId);
		Integer foundIndex = -1;
		for (int i=0; i<contents.length; i ++){
			if (contents[i].Id.equals(contentId)) {
				foundIndex = i;
				break;
			}
		}
		
		if (foundIndex != -1){
			if (contents[foundIndex].State == ContentState.Complited) {
				avalable = true;
			} else {
				if (foundIndex == 0) {
					avalable = true;
				} else if (contents[foundIndex - 1].State == ContentState.Complited){
					avalable = true;
				}
			}
		}
		
		return avalable;
	}
	
}
