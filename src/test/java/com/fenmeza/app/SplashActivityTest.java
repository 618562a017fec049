package com.fenmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private SplashActivity startSplash() {
		return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	@Test
	public void registeredAccountOpensCourseListAfterThreeSeconds() {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("a@mail.example", "com.fenmeza.app.account");
		am.addAccountExplicitly(account, "", null);
		am.setAuthToken(account, "auth.token", "token");

		SplashActivity splash = startSplash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(CoursesActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void leavingWithinThreeSecondsOpensNothingAndComingBackOpensOneScreen() {
		Account account = new Account("a@mail.example", "com.fenmeza.app.account");
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "", null);
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "auth.token", "token");
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(CoursesActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void withoutAccountAsksForTheAddAccountFlow() {
		SplashActivity splash = startSplash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

		Object pending = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		assertEquals("com.fenmeza.app.account", ReflectionHelpers.getField(pending, "accountType"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}
}
