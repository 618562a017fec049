package com.fenmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the lesson server's outbox, waiting for tasks, dialogs. */
final class TestSupport {
	static final String ACCOUNT_TYPE = "com.fenmeza.app.account";
	static final String AUTHORITY = "com.fenmeza.app.providers.fenmeza";

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static String newEmail() {
		return "user-" + UUID.randomUUID() + "@mail.example";
	}

	/** The last confirmation code the stand-in lesson server mailed to this address. */
	static String confirmationCode(String email) throws Exception {
		List<String> mails = Files.readAllLines(new File("target/lessonserver/outbox.txt").toPath());
		for (int i = mails.size() - 1; i >= 0; i--)
			if (mails.get(i).startsWith(email + "\t") && mails.get(i).matches(".*code: \\d{6}"))
				return mails.get(i).substring(mails.get(i).length() - 6);
		throw new AssertionError("no code mailed to " + email);
	}

	/** Registers and confirms a new user through User, as the authentication screen does. */
	static String registerAndConfirm() throws Exception {
		String email = newEmail();
		User user = new User(context());
		assertEquals(Integer.valueOf(0), user.RegisterUser(email));
		assertEquals(Integer.valueOf(0), user.ConfirmUser(email, confirmationCode(email)));
		return email;
	}

	/**
	 * Does the sync manager's part: binds FenmezaSyncService (a new process each time, so a new
	 * adapter), starts a sync through its binder and waits for it to finish.
	 */
	static SyncResult sync(Account account) throws Exception {
		ReflectionHelpers.setStaticField(FenmezaSyncService.class, "sSyncAdapter", null);
		FenmezaSyncService service = Robolectric.setupService(FenmezaSyncService.class);
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		final SyncResult[] finished = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, AUTHORITY, account, new Bundle());
		waitUntil(() -> finished[0] != null);
		return finished[0];
	}

	/** A confirmed user whose synced course is installed by the chunked download; its contents. */
	static Content.ContentData[] installCourse(int courseId) throws Exception {
		registerAndConfirm();
		sync(account());
		assertEquals(Integer.valueOf(0), new Course(context()).insertCoursePackageRemoteData(courseId, false, false, null, null));
		return new Content(context()).getContentsByCourseId(courseId);
	}

	static Account account() {
		return AccountManager.get(context()).getAccountsByType(ACCOUNT_TYPE)[0];
	}

	/** Runs the main looper until the condition holds; background tasks go on meanwhile. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Presses the button, turns the screen while the task it starts is held back, checks that the
	 * old screen's progress dialog is gone, then lets the task end and runs what it posted.
	 */
	static void turnWhileTaskRuns(ActivityController<?> controller, int button) throws InterruptedException {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		((Button) controller.get().findViewById(button)).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		controller.recreate();
		assertFalse(progress.isShowing());
		hold.countDown();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest alert shown that is not a progress dialog, or null. */
	static AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing() ? null : dialog;
	}

	static String latestAlertMessage() {
		AlertDialog dialog = latestAlert();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static String text(int id) {
		return context().getString(id);
	}
}
