package com.fenmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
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
