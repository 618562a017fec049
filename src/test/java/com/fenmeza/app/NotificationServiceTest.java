/*
 * Follows the alarm chain from boot to NotificationService, then one run of the service over
 * stored contents and notifications. store() creates completed contents of course 5 in a given
 * order. Notifications are then scheduled for a quiz four days ago and for a lesson now, along
 * with a message, plus a raw row whose delivery time cannot be read. After one startCommand the
 * test counts the posted notifications by the activity they open, checks which notifications stay
 * unnotified, and checks which contents were reset.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	/**
	 * One day in milliseconds, used to shift delivery times.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Content content = new Content(context());

	/**
	 * RemoteId and the name follow the order, so order 3 gets RemoteId 503; every content starts
	 * Complited now, and its Id is the row id returned by the insert.
	 */
	private Content.ContentData store(int order, Content.ContentType type) {
		Content.ContentData data = new Content.ContentData();
		data.CourseId = 5;
		data.RemoteId = 500 + order;
		data.Name = type + " " + order;
		data.ContentOrder = order;
		data.Type = type;
		data.State = Content.ContentState.Complited;
		data.CompletedTime = new Date();
		data.Id = (int) content.insertContent(data);
		return data;
	}

	private static List<Notification> posted() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void bootSetsTheAlarmThatStartsTheService() {
		// A boot intent is expected to set a repeating alarm with the REPEAT_TIME interval whose
		// PendingIntent targets NotificationStartServiceReceiver; delivering that intent then
		// starts the service.
		new NotificationScheduleReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(NotificationScheduleReceiver.REPEAT_TIME, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationStartServiceReceiver.class.getName(), fired.getComponent().getClassName());

		new NotificationStartServiceReceiver().onReceive(context(), fired);
		assertEquals(NotificationService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void postsDueNotificationsMarksThemAndReviewsAnExpiredQuiz() {
		Content.ContentData firstLesson = store(1, Content.ContentType.Lesson);
		Content.ContentData firstQuiz = store(2, Content.ContentType.Quize);
		Content.ContentData lesson = store(3, Content.ContentType.Lesson);
		Content.ContentData quiz = store(4, Content.ContentType.Quize);
		DarsnameNotification notifications = new DarsnameNotification(context());
		notifications.generateCanDoNotification(quiz.Name, new Date(System.currentTimeMillis() - 4 * DAY), quiz.Id);
		notifications.generateCanDoNotification(lesson.Name, new Date(), lesson.Id);
		notifications.generateMessageNotification("Exams start on Monday");
		// Inserted straight through the resolver, because its DELIVERY_TIME is text that does not
		// parse as a date; the service must run past it.
		ContentValues unreadableTime = new ContentValues();
		unreadableTime.put(DarsnameNotification.NotificationColumn.NOTIFICATION_TYPE, DarsnameNotification.NotificationType.Message.ordinal());
		unreadableTime.put(DarsnameNotification.NotificationColumn.MESSAGE, "Some day");
		unreadableTime.put(DarsnameNotification.NotificationColumn.DELIVERY_TIME, "tomorrow");
		unreadableTime.put(DarsnameNotification.NotificationColumn.NOTIFIED, 0);
		context().getContentResolver().insert(DarsnameNotification.NotificationColumn.CONTENT_URI, unreadableTime);

		// A single start command, with startId 1, processes whatever is due.
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);

		Map<String, Integer> targets = new HashMap<>();
		for (Notification notification : posted()) {
			assertFalse(shadowOf(notification.contentIntent).isCanceled());
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			targets.merge(intent.getComponent().getShortClassName(), 1, Integer::sum);
			if (intent.getComponent().getClassName().equals(QuizeActivity.class.getName()))
				assertEquals(quiz.Id.toString(), intent.getStringExtra("EXTRA_CONTENT_ID"));
			else
				assertEquals("Exams start on Monday", intent.getStringExtra("EXTRA_MESSAGE"));
		}
		// Exactly five notifications open QuizeActivity with the expired quiz's id, and one opens
		// CoursesActivity with the message; none opens any other activity.
		assertEquals(Map.of(".QuizeActivity", 5, ".CoursesActivity", 1), targets);
		// Nothing due now is left unnotified, but one notification due within the next two days
		// still is.
		assertEquals(0, notifications.getUnNotifiedNotificationByDate(new Date()).length);
		assertEquals(1, notifications.getUnNotifiedNotificationByDate(new Date(System.currentTimeMillis() + 2 * DAY)).length);

		// The expired quiz and the lesson just before it are reset to NotStarted, while the first
		// lesson and first quiz stay Complited.
		assertEquals(Content.ContentState.NotStarted, content.getContentByContentId(quiz.Id).State);
		assertEquals(Content.ContentState.NotStarted, content.getContentByContentId(lesson.Id).State);
		assertEquals(Content.ContentState.Complited, content.getContentByContentId(firstQuiz.Id).State);
		assertEquals(Content.ContentState.Complited, content.getContentByContentId(firstLesson.Id).State);
	}
}
