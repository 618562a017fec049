/*
 * Keeps scheduled notification rows in a content provider at the Notifications URI and reads back
 * the ones that are due. The generator methods fill a NotificationData with a delivery time,
 * either now or a fixed number of minutes after a base date, and insert it. The type is stored as
 * its enum ordinal and the time as a "yyyy-MM-dd HH:mm:ss" string. getUnNotifiedNotificationByDate
 * returns rows whose Notified flag is 0 and whose time is before the given date.
 * setNotificationNotified and clearUnneccesaryNotifications set the flag so those rows leave later
 * queries. The query, insert and update methods log exceptions through LogToFile instead of
 * throwing them.
 */
package com.fenmeza.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DarsnameNotification {
	
	/**
	 * Offsets in minutes added to a base date, in rising order so the alerts fire in sequence;
	 * 1440 minutes is one day.
	 */
	public static Integer CAN_DO_PERIOD = 1440;  // 24*60 min later
	public static Integer FIRST_EXPIRATION_PERIOD = 2880;  // 2*24*60 min later
	public static Integer SECOND_EXPIRATION_PERIOD = 3960;   // 2 days, 18 hrs later
	/**
	 * 4260 minutes is 2 days 23 hours, one hour before EXPIRE_PERIOD.
	 */
	public static Integer THIRD_EXPIRATION_PERIOD = 4260;  // 2.96days later
	public static Integer EXPIRE_PERIOD = 4320;  // 3 days later
	
	/**
	 * Rows store the ordinal of these constants and reading indexes values() by it, so reordering
	 * or inserting constants changes the meaning of stored rows.
	 */
	public static enum NotificationType
	{
		CanDo,
		FirstExpireAlert,
		SecondExpireAlert,
		ThirdExpireAlert,
		Expire,
		Message,
		NewCourse
	}

	/**
	 * Used both for the content resolver and for string resources.
	 */
	private Context fContext;

	public DarsnameNotification(Context context) {
		fContext = context;
	}

	/**
	 * One provider row in memory; Notified reads true only when the stored flag is exactly 1.
	 */
	public static class NotificationData {
		public Integer Id;
		public NotificationType NotificationType;
		public String Message;
		public Date DeliveryTime;
		public Boolean Notified;
		public Integer ContentId;
		
	}
	
	public static final class NotificationColumn implements BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fenmeza.notifications";
		/**
		 * Same value as BaseColumns._ID, the key that setNotificationNotified matches on.
		 */
		public static final String ID = "_id";
		public static final String NOTIFICATION_TYPE = "NotificationType";
		public static final String MESSAGE = "Message";
		public static final String DELIVERY_TIME = "DeliveryTime";
		public static final String NOTIFIED = "Notified";
		public static final String CONTENT_ID = "ContentId";
		private static final String AUTHORITY = "com.fenmeza.app.providers.fenmeza";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Notifications");
	}

	/**
	 * Returns the due, unnotified rows, an empty array when none are due, or null if anything in
	 * the query or copy throws.
	 */
	public NotificationData[] getUnNotifiedNotificationByDate(Date queryDate) {
		NotificationData[] result = null;
		Cursor cur = null;
		try {
			// The selection filters only on the flag; the date test is done in Java because the
			// time is stored as text.
			cur = fContext.getContentResolver().query(NotificationColumn.CONTENT_URI, null, 
					NotificationColumn.NOTIFIED+" = 0", new String[] {}, null);

			cur.moveToFirst();
			Integer i = 0;
			// Sized to every unnotified row, an upper bound; only the due ones are kept.
			NotificationData[] tempresult = new NotificationData[cur.getCount()];
			while (!cur.isAfterLast()) {
				NotificationData fNotificationData = new NotificationData();
				fNotificationData.Id = cur.getInt(cur.getColumnIndex(NotificationColumn.ID));
				fNotificationData.NotificationType = NotificationType.values()[cur.getInt(cur.getColumnIndex(NotificationColumn.NOTIFICATION_TYPE))];
				fNotificationData.Message = cur.getString(cur.getColumnIndex(NotificationColumn.MESSAGE));
				try {
					// The pattern must match the one used by insertNotification; on a parse
					// failure DeliveryTime stays null and the filter below skips the row.
					fNotificationData.DeliveryTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(cur.getString(cur.getColumnIndex(NotificationColumn.DELIVERY_TIME)));
				}
				catch (Exception e)
				{	
					Log.d("Notification","Converting time Exception : " + e.getMessage());
					fNotificationData.DeliveryTime = null;
					LogToFile.WriteLog(e);
				}
				fNotificationData.Notified = cur.getInt(cur.getColumnIndex(NotificationColumn.NOTIFIED)) == 1;
				fNotificationData.ContentId = cur.getInt(cur.getColumnIndex(NotificationColumn.CONTENT_ID));
				Log.d("Notification","queryDate :  " + queryDate.toString());
				Log.d("Notification","fNotificationData.DeliveryTime :  " + fNotificationData.DeliveryTime);
				// The comparison is strict: a row due at exactly queryDate is returned only by a
				// later query.
				if (fNotificationData.DeliveryTime != null && queryDate.after(fNotificationData.DeliveryTime)) {
					tempresult[i] = fNotificationData;
					i++;
				}
				cur.moveToNext();
			}
			// Copies the i kept entries into an array of exact length so callers see no null tail.
			result = new NotificationData[i];
			for (int j = 0; j < i; j++)
			{
				result[j] = tempresult[j];
			}

		} catch (Exception e) {
			LogToFile.WriteLog(e);
		} finally {
			// Closing in finally frees the cursor on both the normal and the exception path.
			if (cur != null && cur.isClosed() == false)
				cur.close();
		}
		return result;
	}

	/**
	 * Returns the new row id parsed from the returned URI, or -1 if any step throws.
	 */
	private long insertNotification(NotificationData notificationData) {
		long result = -1;
		try {
			ContentValues cv = new ContentValues();
			// Stored as the ordinal that getUnNotifiedNotificationByDate maps back through
			// values().
			cv.put(NotificationColumn.NOTIFICATION_TYPE, notificationData.NotificationType.ordinal());
			cv.put(NotificationColumn.MESSAGE, notificationData.Message);
			cv.put(NotificationColumn.DELIVERY_TIME, (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(notificationData.DeliveryTime));
			cv.put(NotificationColumn.NOTIFIED, notificationData.Notified);
			cv.put(NotificationColumn.CONTENT_ID, notificationData.ContentId);
			result = ContentUris.parseId(fContext.getContentResolver().insert(NotificationColumn.CONTENT_URI, cv));
		} catch (Exception e) {
			LogToFile.WriteLog(e);
		}
		return result;

	}

	/**
	 * Due at once, so the next query made after this instant returns it; ContentId -1 ties it to
	 * no content.
	 */
	public void generateMessageNotification(String message) {
		NotificationData fNotificationData = new NotificationData();
		fNotificationData.NotificationType = NotificationType.Message;
		fNotificationData.Message = message;
		fNotificationData.DeliveryTime = new Date();
		fNotificationData.Notified = false;
		fNotificationData.ContentId = -1;
		insertNotification(fNotificationData);
	}
	
	public void generateNewCourseNotification(String courseName,int courseId) {
		NotificationData fNotificationData = new NotificationData();
		fNotificationData.NotificationType = NotificationType.NewCourse;
		// The text is a fixed resource string; the course is identified only by ContentId.
		fNotificationData.Message = fContext.getResources().getString(R.string.new_course);
		fNotificationData.DeliveryTime = new Date();
		fNotificationData.Notified = false;
		fNotificationData.ContentId = courseId;
		insertNotification(fNotificationData);
	}


	/**
	 * Always inserts a CanDo row one day after baseDate; for Quize content it adds four alerts.
	 * For a base of Monday 10:00 the rows are due Tuesday 10:00, Wednesday 10:00, Thursday 04:00,
	 * Thursday 09:00 and Thursday 10:00.
	 */
	public void generateCanDoNotification(String contentName,Date baseDate, Integer contentId) {
		NotificationData fNotificationData = new NotificationData();
		fNotificationData.NotificationType = NotificationType.CanDo;
		fNotificationData.Message =fContext.getResources().getString(R.string.notification_cando_first_part) + " " + contentName + " " + fContext.getResources().getString(R.string.notification_cando_second_part);
		// Each row starts a fresh calendar from baseDate, so every offset is measured from the
		// base and not from the previous alert.
		Calendar calInstance = new GregorianCalendar();
		calInstance.setTime(baseDate);
		calInstance.add(Calendar.MINUTE , CAN_DO_PERIOD);
		fNotificationData.DeliveryTime = calInstance.getTime();
		fNotificationData.Notified = false;
		fNotificationData.ContentId = contentId;
		insertNotification(fNotificationData);

		// Runs after the CanDo insert, so that row is already stored whatever this lookup returns.
		Content fContent = new Content(fContext);
		if (fContent.getContentByContentId(contentId).Type == Content.ContentType.Quize)
		{
			NotificationData f1NotificationData = new NotificationData();
			f1NotificationData.NotificationType = NotificationType.FirstExpireAlert;
			f1NotificationData.Message =fContext.getResources().getString(R.string.notification_first_expire_alert_first_part) + " " + contentName + " " + fContext.getResources().getString(R.string.notification_expire_alert_second_part);
			Calendar cal1Instance = new GregorianCalendar();
			cal1Instance.setTime(baseDate);
			cal1Instance.add(Calendar.MINUTE , FIRST_EXPIRATION_PERIOD); // 2*24*60  ==> 2 days later
			f1NotificationData.DeliveryTime = cal1Instance.getTime();
			f1NotificationData.Notified = false;
			f1NotificationData.ContentId = contentId;
			insertNotification(f1NotificationData);

			NotificationData f2NotificationData = new NotificationData();
			f2NotificationData.NotificationType = NotificationType.SecondExpireAlert;
			f2NotificationData.Message =fContext.getResources().getString(R.string.notification_second_expire_alert_first_part) + " " + contentName + " " + fContext.getResources().getString(R.string.notification_expire_alert_second_part);
			Calendar cal2Instance = new GregorianCalendar();
			cal2Instance.setTime(baseDate);
			cal2Instance.add(Calendar.MINUTE , SECOND_EXPIRATION_PERIOD);  // 2 days, 18 hrs later
			f2NotificationData.DeliveryTime = cal2Instance.getTime();
			f2NotificationData.Notified = false;
			f2NotificationData.ContentId = contentId;
			insertNotification(f2NotificationData);

			NotificationData f3NotificationData = new NotificationData();
			f3NotificationData.NotificationType = NotificationType.ThirdExpireAlert;
			f3NotificationData.Message =fContext.getResources().getString(R.string.notification_third_expire_alert_first_part) + " " + contentName + " " + fContext.getResources().getString(R.string.notification_expire_alert_second_part);
			Calendar cal3Instance = new GregorianCalendar();
			cal3Instance.setTime(baseDate);
			cal3Instance.add(Calendar.MINUTE , THIRD_EXPIRATION_PERIOD);   // 2.96days later
			f3NotificationData.DeliveryTime = cal3Instance.getTime();
			f3NotificationData.Notified = false;
			f3NotificationData.ContentId = contentId;
			insertNotification(f3NotificationData);

			NotificationData f4NotificationData = new NotificationData();
			f4NotificationData.NotificationType = NotificationType.Expire;
			f4NotificationData.Message =fContext.getResources().getString(R.string.notification_expire_alert_first_part) + " " + contentName + " " + fContext.getResources().getString(R.string.notification_expire_alert_second_part);
			Calendar cal4Instance = new GregorianCalendar();
			cal4Instance.setTime(baseDate);
			cal4Instance.add(Calendar.MINUTE , EXPIRE_PERIOD);  // 3 days later
			f4NotificationData.DeliveryTime = cal4Instance.getTime();
			f4NotificationData.Notified = false;
			f4NotificationData.ContentId = contentId;
			insertNotification(f4NotificationData);
		}

		
	}

	/**
	 * Flags a single row by its _id so it drops out of later unnotified queries.
	 */
	public void setNotificationNotified(Integer notificationId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(NotificationColumn.NOTIFIED, true);
			fContext.getContentResolver().update(NotificationColumn.CONTENT_URI, cv,NotificationColumn.ID +"=?", new String[] {notificationId.toString()});
		} catch (Exception e) {
			LogToFile.WriteLog(e);
		}
	}

	/**
	 * Flags every row for this content, including expire alerts still in the future, so none of
	 * them is returned again.
	 */
	public void clearUnneccesaryNotifications(Integer contentId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(NotificationColumn.NOTIFIED, true);
			fContext.getContentResolver().update(NotificationColumn.CONTENT_URI, cv,NotificationColumn.CONTENT_ID +"=?", new String[] {contentId.toString()});		} catch (Exception e) {
			LogToFile.WriteLog(e);
		}
	}


}
