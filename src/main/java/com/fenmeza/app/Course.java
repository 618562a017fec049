/*
 * Keeps a local course table, reached through a content provider, in step with a remote service
 * that takes form POSTs and answers in JSON, and turns downloaded course packages into lesson,
 * attachment, quiz, question set, question and answer rows. Course lists go from
 * getCoursesRemoteData through parseCourse, which may also fetch a badge image and the user's
 * remote state for each course, into insertCoursesLocal, insertCourseLocal or updateCourse. A
 * package download writes a temp zip, either in chunks or as one stream the caller can cancel, and
 * insertCoursePackageLocal then unzips it, clears the course's old content and rebuilds it from
 * Content.json. User progress moves between server and local rows as UserCourseState, with enum
 * ordinals as the stored and sent form. Most methods catch their exceptions, log them and return
 * -1, null or false.
 */
package com.fenmeza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.fenmeza.common.Base64;
import com.fenmeza.common.Decompress;
import com.fenmeza.common.Helper;
import com.fenmeza.common.LocalStorage;
import com.fenmeza.common.RestClient;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Course {
	/**
	 * Passed to every RestClient here and opened directly by the streaming download; the operation
	 * each request performs is picked by its service parameter.
	 */
	private static final String HOST_PATH = "https://api.example/app_api/index.php?v=1";
	private static final String GET_COURSE_LIST_URL = "";
	private static final String GET_COURSE_PACKAGE_URL = ""; 
	private static final String GET_COURSE_PACKAGE_STREAM_URL = ""; 
	private static final String GET_STUDENT_STATE_BY_COURSE = "";
	private static final String SET_STUDENT_STATE_BY_COURSE = "";
	private static final String REQUEST_CERTIFICATE_FOR_STUDENT_BY_COURSE = "";

	/**
	 * Used for the content resolver, for string resources such as the API key, and to build the
	 * User, Content, Lesson, Quizze and other helpers each call needs.
	 */
	private Context fContext;
	
	public Course(Context Context)
	{
		fContext=Context;
	}
	
	/**
	 * Replaces the whole local course table with the remote list. Deletion runs before the fetch,
	 * so when the fetch returns null the table stays empty and -1 is returned; otherwise the
	 * result of insertCoursesLocal is returned, 0 on success.
	 */
	public Integer insertCoursesRemoteData()
	{
		Log.d("Course","Insert Courses remote data started");
		Integer ret=-1;
		if (deleteCourses()==0)
		{
			CourseData[] data=getCoursesRemoteData(true,true);
			if (data!=null)
			{
				ret=insertCoursesLocal(data);
			}
		}
		Log.d("Course","Insert Courses remote data ended");
		return ret;
	}
	
	/**
	 * Merges the remote list into local rows by Id instead of wiping the table, so local state,
	 * state time and downloaded flags of existing courses survive: updateCourse only rewrites
	 * name, description and image.
	 */
	public void refreshCoursesFromRemoteData()
	{
		//sync between remote and local data
		//get local data
		CourseData[] CoursesLocalData=getCoursesLocalData();
		//get remote data
		CourseData[] Courses=getCoursesRemoteData(true,true);
		// Offline or refused by the server, the local courses stay as they are.
		if (Courses==null)
			return;
		//insert new courses, update existing ones
		for (CourseData course:Courses)
		{
			// A course that failed to parse is skipped.
			if (course==null)
				continue;
			// Linear search of the local rows for a matching Id; -1 means the course is new
			// locally.
			Integer existingCourseIndex=-1;
			for (int i=0;i<CoursesLocalData.length;i++)
			{
				if (CoursesLocalData[i].Id.equals(course.Id))
				{
					existingCourseIndex=i;
					break;
				}
			}
			
			if (existingCourseIndex==-1)
			{
				insertCourseLocal(course);
			}
			else
			{
				updateCourse(course);
			}
		}
		
		//delete local courses that no longer exist remotely
		for (CourseData course:CoursesLocalData)
		{
			// A local course is deleted only when no remote entry matches its Id and no remote
			// entry is null, since a null entry ends the search as if it matched.
			Integer existingCourseIndex=-1;
			for (int i=0;i<Courses.length;i++)
			{
				// A course that failed to parse may be this one, so it is kept.
				if (Courses[i]==null || Courses[i].Id.equals(course.Id))
				{
					existingCourseIndex=i;
					break;
				}
			}
			
			if (existingCourseIndex==-1)
			{
				// Goes through deleteCourse, which removes the course's content rows before the
				// course row itself.
				deleteCourse(course.Id);
			}
		}
	}
	
	/**
	 * Downloads and installs a course package, then optionally restores progress. Returns 0 when
	 * download and unpacking succeed, the unpacking result (-1) when that fails, or the download's
	 * code when the download fails: -1 for an error and -100 when the streaming download was
	 * cancelled. threadObject and method are used only by the streaming path.
	 */
	public Integer insertCoursePackageRemoteData(Integer CourseId,Boolean WithState,Boolean AllInOne,Object threadObject,Method method)
	{
		Integer result=-1;
		Integer getRemoteResult=-1;
		// AllInOne picks one streamed response polled for cancellation; otherwise the package is
		// pulled in Base64 chunks by position.
		if (AllInOne)
			getRemoteResult=getCoursePackageRemoteDataStream(CourseId,threadObject,method);
		else
			getRemoteResult=getCoursePackageRemoteData(CourseId);
    	
		if (getRemoteResult==0)
    	{
    		// The downloaded flag is set only after the zip was unpacked into local rows without
    		// error.
    		result=insertCoursePackageLocal(CourseId);
    		if (result==0)
    		{
    			updateCourseDownloaded(CourseId,true);
    		}
    		
    		// State restoring runs whenever the download succeeded, even if unpacking returned -1.
    		// Without a remote state the course is marked InProgress with the current time, so a
    		// freshly downloaded course never stays NotStarted locally.
    		if (WithState)
    		{
    			UserCourseState ucs=getRemoteUserCourseState(CourseId);
    			if (ucs!=null)
    			{
    				setLocalUserCourseState(CourseId,ucs);	
    			}
    			else
    			{
    				ucs=new UserCourseState();
    				ucs.State=CourseState.InProgress;
    				ucs.StateSavedTime=new Date();
    				setLocalUserCourseState(CourseId, ucs);
    			}				    				
    		}
    	}
		else
		{
			result=getRemoteResult;
		}
		return result;
	}
	
	/**
	 * Reads every local course, newest _id first. Returns null if the query or any row read
	 * throws, and an array of the row count otherwise; the cursor is always closed in the finally
	 * block.
	 */
	public CourseData[] getCoursesLocalData()
	{
		CourseData[] m_Courses=null;
		Cursor cur=null;
		try 
		{		
			try
			{
				cur=fContext.getContentResolver().query(CourseColumn.CONTENT_URI,null,null, new String[]{},"_id Desc");
			}
			catch (Exception e1) 
			{
				Log.d("--0--", e1.getMessage());
				LogToFile.WriteLog(e1);
			}
			cur.moveToFirst();
			Integer Index=0;
			// Sized from the row count so each row fills one slot in cursor order, tracked by
			// Index.
			m_Courses=new CourseData[cur.getCount()];
			while (cur.isAfterLast()==false)
			{
				CourseData fCourse=new CourseData();
				fCourse.Id=cur.getInt(cur.getColumnIndex(CourseColumn.ID));
				fCourse.Name=cur.getString(cur.getColumnIndex(CourseColumn.NAME));
				fCourse.Description=cur.getString(cur.getColumnIndex(CourseColumn.DESCRIPTION));
				fCourse.Image=cur.getBlob(cur.getColumnIndex(CourseColumn.IMAGE));
				// STATE holds the enum ordinal, so 1 maps to CourseState.values()[1], InProgress;
				// an out-of-range number throws and ends the whole read.
				fCourse.State=CourseState.values()[cur.getInt(cur.getColumnIndex(CourseColumn.STATE))];
				
				try {
					java.text.SimpleDateFormat simpleDateFormat= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The saved time is text in the same pattern used when writing; a missing or
					// malformed value leaves StateSavedTime null instead of failing the row.
					fCourse.StateSavedTime=simpleDateFormat.parse(cur.getString(cur.getColumnIndex(CourseColumn.STATE_SAVED_TIME)));
				} catch (Exception ex) {
					Log.d("Course", "Converting time Exception : " + ex.getMessage());
					fCourse.StateSavedTime = null;
					LogToFile.WriteLog(ex);
				}
				
				// DOWNLOADED is stored as an integer, 1 meaning true and anything else false.
				fCourse.Downloaded=cur.getInt(cur.getColumnIndex(CourseColumn.DOWNLOADED))==1?true:false;
				m_Courses[Index]=fCourse;
				cur.moveToNext();
				Index++;
			}
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);
		}	
		finally
		{
			if(cur != null && !cur.isClosed()){
    			cur.close();
    		}
		}
		return m_Courses;
	}
	
	/**
	 * Loads one course row by _id with the same column decoding as getCoursesLocalData; returns
	 * null when no row matches or the read throws.
	 */
	public CourseData getCourseById(Integer Id)
	{
		CourseData fCourse=null;
		Cursor cur=null;
	
			try 
			{								
				cur=fContext.getContentResolver().query(CourseColumn.CONTENT_URI,null,"_id= ?", new String[]{Id.toString()},null);
				if (cur.moveToFirst())
				{				
					fCourse=new CourseData();
					fCourse.Id=cur.getInt(cur.getColumnIndex(CourseColumn.ID));
					fCourse.Name=cur.getString(cur.getColumnIndex(CourseColumn.NAME));
					fCourse.Description=cur.getString(cur.getColumnIndex(CourseColumn.DESCRIPTION));
					fCourse.Image=cur.getBlob(cur.getColumnIndex(CourseColumn.IMAGE));
					fCourse.State=CourseState.values()[cur.getInt(cur.getColumnIndex(CourseColumn.STATE))];
					try {
						java.text.SimpleDateFormat simpleDateFormat= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						fCourse.StateSavedTime=simpleDateFormat.parse(cur.getString(cur.getColumnIndex(CourseColumn.STATE_SAVED_TIME)));
					} catch (Exception ex) {
						Log.d("Course", "Converting time Exception : " + ex.getMessage());
						fCourse.StateSavedTime = null;
						LogToFile.WriteLog(ex);
					}
					fCourse.Downloaded=cur.getInt(cur.getColumnIndex(CourseColumn.DOWNLOADED))==1?true:false;
				}
			} 
			catch (Exception e) 
			{
				LogToFile.WriteLog(e);
			}	
			finally
			{
				if(cur != null && !cur.isClosed()){
	    			cur.close();
	    		}
			}
		
		return fCourse;
	}
	
	/**
	 * Removes every course row with a null selection; returns 0 when the provider call did not
	 * throw, -1 otherwise. Content rows are not touched here.
	 */
	private Integer deleteCourses()
	{
		Integer ret=-1;
		try 
		{						
			fContext.getContentResolver().delete(CourseColumn.CONTENT_URI, null,null);
			ret=0;
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);
		}
		return ret;
	}
	
	/**
	 * Deletes a single course: first each of its content rows through Content.deleteContent, then
	 * the course row, so no content is left pointing at a missing course. Returns 0 on success and
	 * -1 if any step throws.
	 */
	private Integer deleteCourse(Integer CourseId)
	{
		Integer ret=-1;
		try 
		{						
			Content objContent=new Content(fContext);
			Content.ContentData[] contentsdata=objContent.getContentsByCourseId(CourseId);
			for (Content.ContentData contentdata:contentsdata)
			{
				objContent.deleteContent(contentdata);
			}
			
			
			fContext.getContentResolver().delete(CourseColumn.CONTENT_URI, "_id=?",new String[]{CourseId.toString()});
			ret=0;
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);
		}
		return ret;
	}
	
	/**
	 * Rewrites only the descriptive columns of an existing row, matched by _id; state, saved time
	 * and downloaded flag are left as they are. Failures are only logged.
	 */
	private void updateCourse(CourseData Course) 
	{
		try 
		{
			ContentValues cv = new ContentValues();				
			cv.put(CourseColumn.NAME,Course.Name);		
			cv.put(CourseColumn.DESCRIPTION,Course.Description);
			cv.put(CourseColumn.IMAGE, Course.Image);
			fContext.getContentResolver().update(CourseColumn.CONTENT_URI, cv, "_id=?", new String[]{Course.Id.toString()});
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);				
		}		
	}
	
	/**
	 * Bulk insert used after the table was emptied. Returns 0 when the loop finishes and -1 if any
	 * insert throws, in which case the courses before it stay inserted.
	 */
	private Integer insertCoursesLocal(CourseData[] Course)
	{
		Log.d("Course","insert Courses local started");
		Integer result=-1;		  
				try {					
					// One ContentValues object is reused for all courses; each pass puts the same
					// keys again, replacing the previous course's values before its insert.
					ContentValues cv = new ContentValues();				
					for (int i=0;i<Course.length;i++)
					{
						// A course that failed to parse is skipped.
						if (Course[i]==null)
							continue;
						cv.put(CourseColumn.ID,Course[i].Id);
						cv.put(CourseColumn.NAME,Course[i].Name);
						cv.put(CourseColumn.DESCRIPTION,Course[i].Description);
						cv.put(CourseColumn.IMAGE, Course[i].Image);
						cv.put(CourseColumn.STATE, Course[i].State.ordinal());
						// A missing saved time is stored as the current time, so every inserted
						// row has a parsable STATE_SAVED_TIME.
						Date d=Course[i].StateSavedTime==null?new Date():Course[i].StateSavedTime;
						Log.d("CoursesActity","insert Courses local StateSavedTime :" + d);
						try {
							java.text.SimpleDateFormat simpleDateFormat= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							cv.put(CourseColumn.STATE_SAVED_TIME, simpleDateFormat.format(d));
						} catch (Exception ex) {
							Log.d("----","3---- Converting time Exception : " + ex.getMessage());
							LogToFile.WriteLog(ex);
						}
						// A null Downloaded is written as false.
						cv.put(CourseColumn.DOWNLOADED,Course[i].Downloaded==null?false:Course[i].Downloaded);
						fContext.getContentResolver().insert(CourseColumn.CONTENT_URI, cv);
					}
					result=0;
				}
				catch (Exception ex) 
				{
					Log.d("CoursesActity","insert Courses local exception " + ex.getMessage());
					LogToFile.WriteLog(ex);
				}		
				Log.d("Course","insert Courses local ended");
				return result;
			}		
	
	/**
	 * Inserts one course with the same column rules as insertCoursesLocal: current time when
	 * StateSavedTime is null and false when Downloaded is null. Returns 0 on success, -1 on any
	 * exception, including a null State.
	 */
	public Integer insertCourseLocal(CourseData Course)
	{
		Integer result=-1;		  
				try {					
					ContentValues cv = new ContentValues();				
					cv.put(CourseColumn.ID,Course.Id);
					cv.put(CourseColumn.NAME,Course.Name);
					cv.put(CourseColumn.DESCRIPTION,Course.Description);
					cv.put(CourseColumn.IMAGE, Course.Image);
					cv.put(CourseColumn.STATE, Course.State.ordinal());
					Date d=(Course.StateSavedTime==null?new Date():Course.StateSavedTime);
					try {
						java.text.SimpleDateFormat simpleDateFormat= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						cv.put(CourseColumn.STATE_SAVED_TIME, simpleDateFormat.format(d));
					} catch (Exception ex) {
						Log.d("Courses", "Converting time Exception : " + ex.getMessage());
						LogToFile.WriteLog(ex);
					}
					cv.put(CourseColumn.DOWNLOADED,Course.Downloaded==null?false:Course.Downloaded);
					fContext.getContentResolver().insert(CourseColumn.CONTENT_URI, cv);
					result=0;
				}
				catch (Exception ex) 
				{
					Log.d("Courses",ex.getMessage());
					LogToFile.WriteLog(ex);
				}		
				return result;
			}	
	
	
	/**
	 * Strips every newline from a server reply before it is handed to the JSON parser.
	 */
	private String cleanContent(String In)
	{
		return In.replace("\n", "");
	}
	
	/**
	 * Result of getCoursesSavedStateTime: Data holds only Id and StateSavedTime per course, Sync a
	 * number from the reply and Message a server text.
	 */
	public class CoursesSavedStateTimeData
	{
		CourseData[] Data;
		Integer Sync;
		String Message;
	}
	/**
	 * Asks the server for the saved-state time of every course. Data stays null unless the reply
	 * parses and Result is 0; then Sync falls back to 12 and Message to an empty string when the
	 * reply lacks them.
	 */
	public CoursesSavedStateTimeData getCoursesSavedStateTime()
	{
		Log.d("Course","getCoursesSavedStateTime");
		CoursesSavedStateTimeData result=new CoursesSavedStateTimeData();
		result.Data=null;
		RestClient client = new RestClient(GET_COURSE_LIST_URL,HOST_PATH);
		client.AddParam("service", "GetStudentStatesAll");
		client.AddParam("token", new User(fContext).getToken());
		client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
		try 
		{
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();	
			res=cleanContent(res);
			JSONObject json = new JSONObject(res);
			Integer iRes=json.getInt("Result");
			if (iRes==0)
			{
				JSONArray jCourses=json.getJSONArray("Courses");		
				result.Data=new CourseData[jCourses.length()];
				for (int i=0;i<jCourses.length();i++)
				{
					CourseData fCourse=new CourseData();					
					// The id arrives as a string and is parsed, so a non-numeric id throws and
					// leaves Data partly filled.
					fCourse.Id=Integer.parseInt(jCourses.getJSONObject(i).getString("id"));
					fCourse.StateSavedTime=Helper.stringToDate(jCourses.getJSONObject(i).getString("sst"));
					result.Data[i]=fCourse;
				}
				try
				{
					result.Sync=json.getInt("Sync");
				}
				catch (Exception e) 
				{
					Log.d("Fenmeza",e.getMessage());
					result.Sync=12;
				}
				
				try
				{
					result.Message=json.getString("Message");
				}
				catch (Exception e) 
				{
					result.Message="";
				}
				
			}			
		} 
		catch (Exception e) 
		{
			Log.d("Course","get Courses remote data exception : " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		return result;
	}

	/**
	 * Fetches one course's info by Id and builds it with parseCourse; returns null when the
	 * request fails, Result is not 0 or parsing fails.
	 */
	public CourseData getCourseRemoteById(Integer CourseId,Boolean WithState,Boolean WithImage)
	{
		Log.d("Course","getCourseRemoteById");
		CourseData fCourse=null;
		RestClient client = new RestClient(GET_COURSE_LIST_URL,HOST_PATH);
		client.AddParam("service", "GetCourseInfo");
		client.AddParam("token", new User(fContext).getToken());
		client.AddParam("course_id", CourseId.toString());
		client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
		try 
		{
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();	
			res=cleanContent(res);
			JSONObject json = new JSONObject(res);
			Integer iRes=json.getInt("Result");
			if (iRes==0)
			{
				JSONObject course=json.getJSONObject("Course");
				fCourse=parseCourse(course,WithState,WithImage);								
			}			
		} 
		catch (Exception e) 
		{
			Log.d("Course","get Courses remote data exception : " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		return fCourse;
	}
	
	/**
	 * Builds a CourseData from one JSON course object. Returns null if a required field
	 * (Course_id, Name, Description) is missing or the id is not numeric. With WithImage and a
	 * non-blank badge the image bytes are downloaded; with WithState one more request fetches the
	 * user's state, otherwise State is NotStarted and StateSavedTime null.
	 */
	public CourseData parseCourse(JSONObject Course,Boolean WithState,Boolean WithImage)
	{
		try
		{
			CourseData fCourse=new CourseData();
			fCourse.Id=Integer.parseInt(Course.getString("Course_id"));
			fCourse.Name=Course.getString("Name");
			fCourse.Description=Course.getString("Description");
			if (WithImage)
			{
				String ImageLink="";
				try
				{
					ImageLink=Course.getString("badge");
				}
				catch (Exception e) 
				{
					LogToFile.WriteLog(e);
				}
				// A missing badge leaves ImageLink empty, so no download is tried and Image stays
				// null.
				if (!ImageLink.trim().equals(""))
				{
					fCourse.Image=getRemoteImageData(ImageLink);
				}
			}
			fCourse.State=CourseState.NotStarted;
			fCourse.StateSavedTime=null;
			// getRemoteUserCourseState returns null on any failure, in which case the NotStarted
			// default above is kept.
			if (WithState)
			{
				UserCourseState ucs=getRemoteUserCourseState(fCourse.Id);
				if (ucs!=null)
				{
					fCourse.State=ucs.State;
					fCourse.StateSavedTime=ucs.StateSavedTime;
				}
			}
			return fCourse;
		}
		catch (Exception e) 
		{
			Log.d("Course","parse Courses remote data exception : " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		return null;
	}	
	
	/**
	 * Fetches the user's course list. Returns null when the request or parse fails or Result is
	 * not 0; otherwise an array as long as the reply's list, where a course that parseCourse
	 * rejects leaves its slot null. Callers skip those null slots.
	 */
	public CourseData[] getCoursesRemoteData(Boolean WithState,Boolean WithImage)
	{
		Log.d("Course","get Courses remote data started");
		CourseData[] Courses=null;
		RestClient client = new RestClient(GET_COURSE_LIST_URL,HOST_PATH);
		client.AddParam("service", "GetCourseList");
		client.AddParam("token", new User(fContext).getToken());
		client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
		try 
		{
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();	
			res=cleanContent(res);
			JSONObject json = new JSONObject(res);
			Integer iRes=json.getInt("Result");
			if (iRes==0)
			{
				JSONArray jCourses=json.getJSONArray("Courses");		
				Courses=new CourseData[jCourses.length()];
				for (int i=0;i<jCourses.length();i++)
				{
					// With both flags set, each course costs up to two extra network calls, one
					// for the badge image and one for the user's state.
					CourseData fCourse=parseCourse(jCourses.getJSONObject(i),WithState,WithImage);
					if (fCourse!=null)
						Courses[i]=fCourse;
				}
			}			
		} 
		catch (Exception e) 
		{
			Log.d("Course","get Courses remote data exception : " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		Log.d("Course","get Courses remote data ended : ");
		return Courses;
	}
	
	/**
	 * Downloads the bytes at the given URL, reading one byte at a time into a buffer that starts
	 * at 2048 bytes and grows as needed; returns null on any failure.
	 */
	private byte[] getRemoteImageData(String Image)
	{
		try
		{
		    URL imageUrl = new URL(Image);
		    URLConnection ucon = imageUrl.openConnection();

		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);

		    ByteArrayBuffer baf = new ByteArrayBuffer(2048);
		    int current = 0;
		    while ((current = bis.read()) != -1) {
		            baf.append((byte) current);
		    }
		    bis.close();

		    return baf.toByteArray();
		}
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);
		}
		return null;
	}

	/**
	 * Deletes all content rows of a course but keeps the course row; insertCoursePackageLocal
	 * calls it before rebuilding the content. Exceptions from Content propagate to the caller.
	 */
	public void deleteCourseContents(Integer CourseId)
	{
		Content objContent=new Content(fContext);
		Content.ContentData[] contentsdata=objContent.getContentsByCourseId(CourseId);
		for (Content.ContentData contentdata:contentsdata)
		{
			objContent.deleteContent(contentdata);
		}
	}
	
	/**
	 * Writes the state as its ordinal and then the saved time, using the current time when none is
	 * given, so a state change always refreshes STATE_SAVED_TIME.
	 */
	public void updateCourseStatus(Integer CourseId,CourseState CS,Date StateSavedTime) 
	{		
		try 
		{
			ContentValues cv = new ContentValues();				
			cv.put(CourseColumn.STATE,CS.ordinal());		
			fContext.getContentResolver().update(CourseColumn.CONTENT_URI, cv, "_id=?", new String[]{CourseId.toString()});
			if (StateSavedTime==null)
			{
				updateCourseStateSavedTime(CourseId,new Date());
			}
			else
			{
				updateCourseStateSavedTime(CourseId,StateSavedTime);
			}
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);				
		}		
	}
	
	/**
	 * Sets only the downloaded flag of the row matching Id; failures are only logged.
	 */
	public void updateCourseDownloaded(Integer Id,Boolean Downloaded) 
	{		
		try 
		{
			ContentValues cv = new ContentValues();				
			cv.put(CourseColumn.DOWNLOADED,Downloaded);
			fContext.getContentResolver().update(CourseColumn.CONTENT_URI, cv, "_id=?", new String[]{Id.toString()});
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);				
		}		
	}
	
	
	/**
	 * Chunked package download into <temp path>/<CourseId>.zip. Each request sends position, the
	 * count of bytes already written: a first chunk decoding to 1000 bytes makes the next request
	 * ask from position 1000. The loop runs while the reply says MoreChunk; a reply with Result
	 * other than 0 stops it and the method returns -1.
	 */
	private Integer getCoursePackageRemoteData(Integer CourseId)
	{
		Integer result=-1;
		try
		{
			FileOutputStream m_FileOutputStream = new FileOutputStream(new File(LocalStorage.getTempPath(),CourseId.toString() + ".zip"));
			Integer start = 0;
			Boolean morechunk =false;
			Boolean error=false;
			do
			{
				RestClient client = new RestClient(GET_COURSE_PACKAGE_URL,HOST_PATH);
				client.AddParam("service", "DownloadCourse");
				client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
				client.AddParam("token", new User(fContext).getToken());
				client.AddParam("course_id", CourseId.toString());
				client.AddParam("position", start.toString());
				client.Execute(RestClient.RequestMethod.POST);
				String res=client.getResponse();		
				JSONObject json = new JSONObject(res);
				Integer Result=json.getInt("Result");
				if (Result==0)
				{
					String data=json.getString("Data");
					// Chunk data comes Base64 encoded; only the decoded byte count advances
					// position.
					byte[] Data = Base64.decode(data);					
					Integer ByteRead=Data.length;
					m_FileOutputStream.write(Data, 0, ByteRead);
					morechunk=json.getBoolean("MoreChunk");
					start+=ByteRead;
				}
				else
				{
					error=true;
					break;
				}
			}
			while(morechunk);
			// The file is flushed and closed on the error path too, so a partial zip may stay in
			// the temp folder, but the -1 result keeps the caller from unpacking it.
			m_FileOutputStream.flush();
			m_FileOutputStream.close();
			
			if (error==false)
			{
				result=0;
			}
		}
		catch (Exception e) 
		{ 
			LogToFile.WriteLog(e);
		}
		return result;
	}
	
	/**
	 * Single-request package download. The POST body is built as form fields by hand and the whole
	 * response is written to <temp path>/<CourseId>.zip. Returns 0 when the stream ended, -100
	 * when the caller cancelled, and -1 on an exception.
	 */
	private Integer getCoursePackageRemoteDataStream(Integer CourseId,Object threadObject,Method method)
	{
		Integer result=-1;
		try 
		{
			//post data
			StringBuffer postData = new StringBuffer();
			postData.append("service");
			postData.append("=");
			postData.append("DownloadCourse");
			
			postData.append("&");
			postData.append("key");
			postData.append("=");
			postData.append(fContext.getResources().getString(R.string.fenmeza_api_key));
			
			postData.append("&");
			postData.append("token");
			postData.append("=");
			postData.append(new User(fContext).getToken());
			
			postData.append("&");
			postData.append("course_id");
			postData.append("=");
			postData.append(CourseId.toString());
			
			//open connection
			URL url = new URL(HOST_PATH);
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			try
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				
				//request data
				DataOutputStream ostream = null;
				// A failure while writing the request body is only logged; the response is still
				// read and whatever the server sends is saved.
				try
				{
					ostream = new DataOutputStream(conn.getOutputStream());
					ostream.writeBytes(postData.toString());
				}
				catch(Exception ex) 
				{
					Log.d("Course",ex.getMessage());
				}
				finally 
				{
					if (ostream != null) 
					{
						ostream.flush();
						ostream.close();
					}
				}
				
				//reading data until finished or canceled by the caller
				InputStream input = new BufferedInputStream(conn.getInputStream());	
				FileOutputStream output = new FileOutputStream(new File(LocalStorage.getTempPath(),CourseId.toString() + ".zip"));
				byte[] data = new byte[1024];
	            Boolean cancel=false;
	            // Before each read of up to 1024 bytes, method is invoked reflectively on
	            // threadObject with no arguments and must return a Boolean; true stops the
	            // download at the next check, leaving a partial file and a -100 result.
	            while ((cancel=(Boolean)method.invoke(threadObject))==false) 
	       		{		       					       			
	       			int count=input.read(data);
	       			// read returns -1 at end of stream, so cancel stays false and the result
	       			// becomes 0.
	       			if (count==-1)
	       				break;
	       			output.write(data, 0, count);
	       		}
				output.flush();
				output.close();
				input.close();
				if (cancel)
					result=-100;
				else
					result=0;
			}
			finally 
			{
				// The connection is released even when reading or the cancel check throws.
				conn.disconnect();
			}
		} 
		catch (Exception e) 
		{
			LogToFile.WriteLog(e);
		}
		return result;
	}
	
	/**
	 * Unpacks the temp zip, deletes it, removes the course's existing content and inserts new rows
	 * from Content.json. The unzip folder is cleared before and after, so leftovers of an earlier
	 * package are never read. Returns 0 only when the whole manifest was processed; any exception
	 * mid-way returns -1, leaving the rows inserted up to that point.
	 */
	private Integer insertCoursePackageLocal(Integer CourseId)
	{
		Integer result=-1;
		try
		{
			
			String coursetempzipFile=LocalStorage.getTempPath() + CourseId.toString() + ".zip";
			//clean unzip data
			LocalStorage.CleanUnzipPath();
			//unzip			
			Decompress d = new Decompress(coursetempzipFile, LocalStorage.getUnzipPath()); 
	        d.unzip();
	        
	        LocalStorage.deleteFile(coursetempzipFile);
			
			//delete local content
	        Course objCourse=new Course(fContext);
	        objCourse.deleteCourseContents(CourseId);
			//parsing Content.json
			String contentsJSON=LocalStorage.readTextFile(LocalStorage.getUnzipPath() + "Content.json");
			JSONObject json = new JSONObject(contentsJSON);
			// Content rows take the course id written in Content.json, not the CourseId argument.
			Integer internalCourseId=json.getInt("courseId");
			JSONArray contents=json.getJSONArray("contents");
			//insert contents
			for (int i=0;i<contents.length();i++)
			{
				Content.ContentData cd=new Content.ContentData();
				cd.CourseId=internalCourseId;
				cd.RemoteId=contents.getJSONObject(i).getInt("id");
				cd.Name=contents.getJSONObject(i).getString("name");
				cd.ContentOrder=contents.getJSONObject(i).getInt("contentorder");
				// type is an ordinal of Content.ContentType; Lesson rows get lesson text and
				// attachments, every other type is treated as a quiz.
				cd.Type=Content.ContentType.values()[contents.getJSONObject(i).getInt("type")];
				cd.State=Content.ContentState.NotStarted;
				// insertContent returns -1 on failure, in which case this item's lesson or quiz
				// rows are skipped.
				cd.Id=(int) new Content(fContext).insertContent(cd);
				if (cd.Id!=-1)
				{
					if (cd.Type==Content.ContentType.Lesson)
					{
						String filename=contents.getJSONObject(i).getString("filename");
						//read file
						String lessoncontents="";
						try
						{
							// A lesson file that cannot be read or resolves outside the unzip
							// folder is logged and stored as empty text rather than stopping the
							// import.
							lessoncontents=LocalStorage.readTextFile(unzipFilePath(filename));
						}
						catch (Exception e) 
						{
							LogToFile.WriteLog(e);
						}
						//insert lesson
						Integer lessonId=(int) new Lesson(fContext).insertLessonContent(cd.Id,lessoncontents);
						if (lessonId!=-1)
						{
							//extract attachments, save to contentpath, and insert as attachment
							JSONArray attachments=null;
							try
							{
								attachments=contents.getJSONObject(i).getJSONArray("attachments");
							}
							catch (Exception e) 
							{
								LogToFile.WriteLog(e);
							}							
							if (attachments!=null)
							{
								for (int a=0;a<attachments.length();a++)
								{
									Attachment.AttachmentData ad=new Attachment.AttachmentData();
									ad.LessonId=lessonId;
									ad.Name=attachments.getJSONObject(a).getString("name");
									String attachmentFileName=attachments.getJSONObject(a).getString("filename");
									// Attachments are copied under the content path as
									// <lessonId>-<index>.<extension>, so attachment 2 of lesson 7
									// becomes 7-2 plus the extension getFileExtension gives for
									// the source name.
									String attachmentPersistFileName=LocalStorage.getContentPath() + lessonId.toString() + "-" + a + "." + LocalStorage.getFileExtension(attachmentFileName);
									String attachmentSourcePath=null;
									try
									{
										attachmentSourcePath=unzipFilePath(attachmentFileName);
									}
									catch (IOException e) 
									{
										LogToFile.WriteLog(e);
									}
									// When the source path was rejected or the copy fails, the
									// attachment row is still inserted, with an empty FileName.
									Boolean copyResult=attachmentSourcePath!=null && LocalStorage.copyFile(attachmentSourcePath,attachmentPersistFileName);
									if (copyResult)
									{
										ad.FileName=attachmentPersistFileName;
									}
									else
									{
										ad.FileName="";
									}
									new Attachment(fContext).insertAttachment(ad);	
								}								
							}							
						}
					}
					else
					{
						Quizze.QuizzeData q=new Quizze.QuizzeData();
						q.ContentId=cd.Id;
						// A new quiz starts in LetsTest at set number 0; its sets, questions and
						// answers follow the manifest's nesting, each level inserted only when its
						// parent row got an id other than -1.
						q.State=Quizze.QuizzeState.LetsTest;
						q.CurrentSetNumber=0;
						q.Id=(int) new Quizze(fContext).insertQuizze(q);
						if (q.Id!=-1)
						{
							//insert set
							JSONArray sets = contents.getJSONObject(i).getJSONArray("set");
							for (int s=0;s<sets.length();s++)
							{
								QuestionSet.QuestionSetData qs=new QuestionSet.QuestionSetData();
								qs.QuizzeId=q.Id;
								qs.Score=sets.getJSONObject(s).getInt("score");								
								qs.Id=(int) new QuestionSet(fContext).insertQuestionSet(qs);
								if (qs.Id!=-1)
								{
									//insert question
									JSONArray questions=sets.getJSONObject(s).getJSONArray("questions");
									for (int j=0;j<questions.length();j++)
									{
										Question.QuestionData question= new Question.QuestionData();
										question.QuestionSetId=qs.Id;
										question.Description=questions.getJSONObject(j).getString("description");
										question.Id=(int) new Question(fContext).insertQuestion(question);
										if (question.Id!=-1)
										{
											//insert answer
											JSONArray Answers=questions.getJSONObject(j).getJSONArray("answers");
											for (int k=0;k<Answers.length();k++)
											{
												Answer.AnswerData aitem=new Answer.AnswerData();
												aitem.QuestionId=question.Id;
												aitem.Description=Answers.getJSONObject(k).getString("description");
												// iscorrect is 1 for a correct answer; any other
												// number means incorrect, and UserChecked always
												// starts false.
												aitem.IsCorrect=Answers.getJSONObject(k).getInt("iscorrect")==1?true:false;
												aitem.UserChecked=false;
												new Answer(fContext).insertAnswer(aitem);
											}
										}
									}
								}
							}							
						}
					}
				}
			}
			//clean unzip data
			LocalStorage.CleanUnzipPath();
			result=0;
		}
		catch (Exception e) 
		{ 
			Log.d("Course",e.getMessage());
			LogToFile.WriteLog(e);
		}
		return result;
	}
	
	/**
	 * Resolves a manifest file name inside the unzip folder. Both paths are made canonical and the
	 * target must start with the base plus a separator, so a name like ../x.txt that resolves
	 * above the folder throws IOException instead of returning a path.
	 */
	private String unzipFilePath(String FileName) throws IOException
	{
		String unzipPath=LocalStorage.getUnzipPath();
		String path=unzipPath + FileName;
		String base=new File(unzipPath).getCanonicalPath();
		String target=new File(path).getCanonicalPath();
		if (!target.startsWith(base.endsWith(File.separator)?base:base + File.separator))
			throw new IOException("File is outside the unzip path: " + FileName);
		return path;
	}
	
	/**
	 * Stores the date as text in the same pattern the readers parse; a null date makes format
	 * throw, and the exception is only logged.
	 */
	public void updateCourseStateSavedTime(Integer CourseId,Date StateSavedTime) 
	{
		try 
		{
			ContentValues cv = new ContentValues();
			java.text.SimpleDateFormat simpleDateFormat= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put(CourseColumn.STATE_SAVED_TIME,simpleDateFormat.format(StateSavedTime));
			fContext.getContentResolver().update(CourseColumn.CONTENT_URI, cv, "_id=?", new String[]{CourseId.toString()});
		} 
		catch (Exception e) 
		{
			Log.d("Course", "Converting time Exception : " + e.getMessage());
			LogToFile.WriteLog(e);				
		}	
	}
	
	/**
	 * Fetches the user's saved progress for one course. Returns null when the reply is empty,
	 * Result is not 0, or CourseState or StateSavedTime cannot be read.
	 */
	public UserCourseState getRemoteUserCourseState(Integer CourseId)
	{
		UserCourseState ucs=null;
		RestClient client = new RestClient(GET_STUDENT_STATE_BY_COURSE,HOST_PATH);
		client.AddParam("service", "GetStudentStateByCourse");
		client.AddParam("token", new User(fContext).getToken());
		client.AddParam("course_id",CourseId.toString());
		client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
		client.AddParam("email",new User(fContext).getEmail());
		
		try 
		{
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();		
			if (res!=null  && !res.trim().equals(""))
			{
				JSONObject json = new JSONObject(res);
				if (json.getInt("Result")==0)
				{
					JSONObject courseState = json.getJSONObject("CourseState");
					// Without a state this version can read, null is returned.
					CourseState state=CourseState.values()[courseState.getInt("state")];
					ucs=new UserCourseState();
					ucs.State=state;
					// The saved time is read from the top level of the reply, not from the
					// CourseState object.
					ucs.StateSavedTime=Helper.stringToDate(json.getString("StateSavedTime"));
					try
					{
						// A missing lessonstates array throws and is only logged, leaving
						// LessonStates empty; quiz states are still read below.
						JSONArray lessonStates = courseState.getJSONArray("lessonstates");
						if(lessonStates!=null)
						{
							for(int i=0; i<lessonStates.length(); i++)
							{
								Integer lessonID = lessonStates.getJSONObject(i).getInt("lessonid");
								Content.ContentState cs=Content.ContentState.values()[lessonStates.getJSONObject(i).getInt("state")];									
								// Map keys are the ids as strings, the same form
								// setRemoteUserCourseState sends and updateCourseContentStatus
								// parses back.
								ucs.LessonStates.put(lessonID.toString(), cs);
							}
						}
					}
					catch (Exception e) 
					{
						LogToFile.WriteLog(e);
					}
					try
					{
						JSONArray quizStates = courseState.getJSONArray("quizstates");
						if(quizStates!=null)
						{
							for(int i=0; i<quizStates.length(); i++)
							{
								Integer quizID = quizStates.getJSONObject(i).getInt("quizid");
								Content.ContentState cs=Content.ContentState.values()[quizStates.getJSONObject(i).getInt("state")];									
								ucs.QuizStates.put(quizID.toString(), cs);
							}
						}
					}
					catch (Exception e)
					{
						LogToFile.WriteLog(e);
					}
				}
			}
		}
		catch (Exception e)  
		{
			LogToFile.WriteLog(e);
		}
		return ucs;
	}
	
	/**
	 * Builds a UserCourseState from local rows: course state and time from the course row, and one
	 * entry per content row keyed by its RemoteId. Lessons go to LessonStates and every other type
	 * to QuizStates. Returns null if the course row is absent or an exception occurs.
	 */
	public UserCourseState getLocalUserCourseState(Integer CourseId)
	{
		UserCourseState ucs=null;
			
			try
			{
				CourseData course=getCourseById(CourseId);
				if (course!=null)
				{					
					ucs=new UserCourseState();
					ucs.State=course.State;
					ucs.StateSavedTime=course.StateSavedTime;
					Content objcontent=new Content(fContext);
					Content.ContentData[] contentsData=objcontent.getContentsByCourseId(CourseId);
					for (Content.ContentData contentData:contentsData)
					{
						if (contentData.Type==Content.ContentType.Lesson)
						{
							ucs.LessonStates.put(contentData.RemoteId.toString(), contentData.State);
						}
						else
						{
							ucs.QuizStates.put(contentData.RemoteId.toString(), contentData.State);
						}
					}
				}
			}
			catch (Exception e) 
			{
				LogToFile.WriteLog(e);
			}		
		return ucs;
	}	
	
	/**
	 * Applies a state in two steps: per-content statuses first, then the course state and its
	 * saved time through updateCourseStatus.
	 */
	public void setLocalUserCourseState(Integer CourseId,UserCourseState userCourseState)
	{
		//save user course state
		updateCourseContentStatus(CourseId,userCourseState);		
		//update course status
		updateCourseStatus(CourseId,userCourseState.State,userCourseState.StateSavedTime);
	}
	
	/**
	 * A Certified course marks every content row Complited and ignores the maps. Otherwise each
	 * map entry updates the content with that remote id; the keys are parsed with
	 * Integer.parseInt, so a non-numeric key throws to the caller.
	 */
	public void updateCourseContentStatus(Integer CourseId,UserCourseState userCourseState)
	{
		if (userCourseState.State==CourseState.Certified)
		{
			Content content=new Content(fContext);
			Content.ContentData[] contentDatas =content.getContentsByCourseId(CourseId);
			for (Content.ContentData contentData:contentDatas)
			{
				content.SimpleyCompliteContent(contentData.Id,Content.ContentState.Complited);							
			}
		}
		else 
		{
			if (userCourseState.LessonStates!=null)
			{				
				Content lessonContent=new Content(fContext);
				for (Map.Entry<String, Content.ContentState> lesson : userCourseState.LessonStates.entrySet())
				{
					lessonContent.updateContentStatusByRemoteId(Integer.parseInt(lesson.getKey()),lesson.getValue());
				}
			}
			
			if (userCourseState.QuizStates!=null)
			{
				Content quizContent=new Content(fContext);
				for (Map.Entry<String, Content.ContentState> quiz : userCourseState.QuizStates.entrySet()) 
				{
					quizContent.updateContentStatusByRemoteId(Integer.parseInt(quiz.getKey()),quiz.getValue());
				}
			}
		}
	}
	
	/**
	 * Sends the state to the server as JSON: state as an ordinal, plus lessonstates and quizstates
	 * arrays of {lessonid or quizid, state ordinal}, keys sent as strings. Returns the server's
	 * StateSavedTime when Result is 0, and null on any failure or other result.
	 */
	public Date setRemoteUserCourseState(Integer CourseId,UserCourseState userCourseState)
	{
		JSONObject userCourseStateJSON = new JSONObject();
		try
		{			
			userCourseStateJSON.put("state", userCourseState.State.ordinal());
			
			JSONArray lessonStates=new JSONArray();
			for (Map.Entry<String, Content.ContentState> lesson : userCourseState.LessonStates.entrySet()) 
			{
				JSONObject lessonState=new JSONObject();
				lessonState.put("lessonid", lesson.getKey());
				lessonState.put("state", lesson.getValue().ordinal());
				lessonStates.put(lessonState);
			}
			
			userCourseStateJSON.put("lessonstates", lessonStates);
			
			JSONArray quizStates=new JSONArray();
			for (Map.Entry<String, Content.ContentState> quiz: userCourseState.QuizStates.entrySet()) 
			{
				JSONObject quizState=new JSONObject();
				quizState.put("quizid", quiz.getKey());
				quizState.put("state", quiz.getValue().ordinal());
				quizStates.put(quizState);
			}
			
			userCourseStateJSON.put("quizstates", quizStates);
		
			String userCourseStateJSONString=userCourseStateJSON.toString();		
			
			RestClient client = new RestClient(SET_STUDENT_STATE_BY_COURSE,HOST_PATH);
			client.AddParam("service", "SetStudentStateByCourse");
			client.AddParam("token", new User(fContext).getToken());
			client.AddParam("course_id",CourseId.toString());
			client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
			client.AddParam("email",new User(fContext).getEmail());
			client.AddParam("course_state",userCourseStateJSONString);
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();		
			if (res!=null  && !res.trim().equals(""))
			{
				JSONObject json = new JSONObject(res);
				if (json.getInt("Result")==0)
				{					
					return Helper.stringToDate(json.getString("StateSavedTime"));
				}
			}
		}
		catch (Exception e)  
		{
			Log.d("Course","setRemoteUserCourseState Exception: " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		return null;
	}
	
	/**
	 * True only when every content row of the course is Complited; a course with no content rows
	 * also yields true.
	 */
	public Boolean isReadyForCertificate(Integer CourseId)
	{
		Boolean result=true;
		Content objContent=new Content(fContext);
		Content.ContentData[] contents=objContent.getContentsByCourseId(CourseId);
		for (Content.ContentData content : contents) {
			if (content.State!=Content.ContentState.Complited)
				{
					result=false;
					break;
				}
		}
		return result;
	}
	
	/**
	 * Returns true only when the server reply parses and its Result is 0; network or parse errors
	 * give false.
	 */
	public Boolean RequestCertificateForStudent(Integer CourseId)
	{
		Boolean result=false;
		RestClient client = new RestClient(REQUEST_CERTIFICATE_FOR_STUDENT_BY_COURSE,HOST_PATH);
		client.AddParam("service", "RequestCertificateForStudentByCourse");
		client.AddParam("token", new User(fContext).getToken());
		client.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
		client.AddParam("email",new User(fContext).getEmail());
		client.AddParam("course_id",CourseId.toString());
		try 
		{
			client.Execute(RestClient.RequestMethod.POST);
			String res=client.getResponse();	
			JSONObject json = new JSONObject(res);
			Integer iRes=json.getInt("Result");
			if (iRes==0)
				result=true;
		} 
		catch (Exception e) 
		{
			Log.d("Course","get Courses remote data exception : " + e.getMessage());
			LogToFile.WriteLog(e);
		}
		return result;
	}
	
	
	/**
	 * One course as read from local rows or the server; the server-side saved-state list fills
	 * only Id and StateSavedTime.
	 */
	public static class CourseData
	{
		public Integer Id;
		public String Name;
		public String Description;
		public byte[] Image;
		public CourseState State;
		public Date StateSavedTime;
		public Boolean Downloaded;		
	}
	
	/**
	 * Stored in the STATE column and sent to the server as ordinals, so reordering these constants
	 * changes what existing rows and replies mean.
	 */
	public static enum CourseState
	{
		NotStarted,
		InProgress,
		Certified;
	}
	
	
	/**
	 * Column names and URI of the course table in the content provider; ID is the provider's _id,
	 * which also holds the server course id.
	 */
	public static final class CourseColumn implements BaseColumns 
	{
		public static final Uri CONTENT_URI = Uri.parse("content://com.fenmeza.app.providers.fenmeza/Courses");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.courses";
		public static final String ID="_id";//_id
		public static final String NAME = "Name";//TEXT
		public static final String DESCRIPTION = "Description";//TEXT
		public static final String IMAGE = "Image";//BLOB
		public static final String STATE="State";//0,1,2 
		public static final String STATE_SAVED_TIME="StateSavedTime";//TEXT
		public static final String DOWNLOADED="Downloaded";//0  1
	}
	
	/**
	 * Course state plus per-content states, keyed by remote content id as a string. Both maps
	 * start empty, never null, so callers can put into them directly.
	 */
	public static class UserCourseState
	{
		public CourseState State;
		public Date StateSavedTime;
		public Map<String,Content.ContentState> LessonStates=new HashMap<String,Content.ContentState>();
		public Map<String,Content.ContentState> QuizStates=new HashMap<String,Content.ContentState>();
	}
}
