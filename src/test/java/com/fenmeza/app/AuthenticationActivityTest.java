/*
 * Robolectric tests for AuthenticationActivity's register, confirm, cancel and unregister pages,
 * run against the account manager and the server used by TestSupport. Registration creates a local
 * account with no token. Confirmation stores a 32-character token, turns on sync, and answers the
 * account manager through the response carried in the intent. Unregistering removes the account.
 * Background work finishes asynchronously, so tests wait with waitUntil before asserting, and they
 * idle the main looper after clicks that change the layout.
 */
package com.fenmeza.app;

import static com.fenmeza.app.TestSupport.ACCOUNT_TYPE;
import static com.fenmeza.app.TestSupport.AUTHORITY;
import static com.fenmeza.app.TestSupport.context;
import static com.fenmeza.app.TestSupport.latestAlert;
import static com.fenmeza.app.TestSupport.latestAlertMessage;
import static com.fenmeza.app.TestSupport.text;
import static com.fenmeza.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
	/**
	 * Reads the accounts the activity writes, through the same application context.
	 */
	private final AccountManager accounts = AccountManager.get(context());

	private AuthenticationActivity open(Intent intent) {
		return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static void press(Activity activity, int button) {
		((Button) activity.findViewById(button)).performClick();
	}

	/** Asks the authenticator, bound through its service as the account manager binds it, to add an account. */
	private static Intent addAccountThroughService(Response response) throws Exception {
		// The binder's addAccount checks for this permission before it calls into the
		// authenticator.
		shadowOf(context()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		FenmezaAuthenticatorService service = Robolectric.setupService(FenmezaAuthenticatorService.class);
		// Going through the Stub binder uses the same transport the system uses, instead of
		// calling the authenticator's Java method directly.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		authenticator.addAccount(response, ACCOUNT_TYPE, "auth.token", null, new Bundle());
		// The first result is addAccount's own bundle, whose KEY_INTENT entry is the
		// AuthenticationActivity intent.
		return response.results.get(0).getParcelable(AccountManager.KEY_INTENT);
	}

	@Test
	public void registerSendsTheEmailAndLeadsToTheConfirmationPage() throws Exception {
		String email = TestSupport.newEmail();
		AuthenticationActivity activity = open(new Intent());
		type(activity, R.id.editTextEmail, email);
		press(activity, R.id.registerButton);
		// Registration runs off the main thread, and the alert appears only when it finishes.
		waitUntil(() -> latestAlert() != null);

		assertEquals(text(R.string.confirmationcode_entering_toast), latestAlertMessage());
		Account[] registered = accounts.getAccountsByType(ACCOUNT_TYPE);
		assertEquals(email, registered[0].name);
		// A registered but unconfirmed account has no token yet.
		assertNull(accounts.peekAuthToken(registered[0], "auth.token"));
		// Asks the server for this email's code; the value returned is not used here.
		TestSupport.confirmationCode(email);

		// Accepting the alert switches to the confirmation page; idling the main looper lets that
		// layout change run before the views are looked up.
		latestAlert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.confirmButton));
		assertEquals(email, ((EditText) activity.findViewById(R.id.editTextEmail)).getText().toString());
	}

	@Test
	public void aTurnWhileRegisteringLeavesTheNewScreenAlone() throws Exception {
		String email = TestSupport.newEmail();
		ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, new Intent()).setup();
		type(controller.get(), R.id.editTextEmail, email);
		// The account still gets created, but the finished task shows no alert on the recreated
		// screen.
		TestSupport.turnWhileTaskRuns(controller, R.id.registerButton);
		assertEquals(email, accounts.getAccountsByType(ACCOUNT_TYPE)[0].name);
		assertNull(latestAlert());
	}

	@Test
	public void registerPageRefusesABlankEmailAndAnOfflineDevice() {
		AuthenticationActivity activity = open(new Intent());
		// Whitespace alone counts as blank, so nothing is sent.
		type(activity, R.id.editTextEmail, "  ");
		press(activity, R.id.registerButton);
		assertEquals(text(R.string.email_blank_error), latestAlertMessage());
		latestAlert().dismiss();

		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Helper.isNetworkAvailable false, so registration stops
		// before any account is added.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(activity, R.id.editTextEmail, TestSupport.newEmail());
		press(activity, R.id.registerButton);
		assertEquals(text(R.string.network_error_description), latestAlertMessage());
		assertEquals(0, accounts.getAccountsByType(ACCOUNT_TYPE).length);
	}

	@Test
	public void confirmStoresTheTokenSetsTheSyncAndHandsTheAccountBack() throws Exception {
		String email = TestSupport.newEmail();
		// An already registered user makes the activity open on the confirmation page.
		new User(context()).RegisterUser(email);
		Response response = new Response();
		Intent intent = addAccountThroughService(response);
		assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());

		AuthenticationActivity activity = open(intent);
		type(activity, R.id.editTextConfirmation, TestSupport.confirmationCode(email));
		press(activity, R.id.confirmButton);
		// The activity finishes once confirmation has succeeded and the result has been handed
		// back.
		waitUntil(activity::isFinishing);

		Account account = accounts.getAccountsByType(ACCOUNT_TYPE)[0];
		String token = accounts.peekAuthToken(account, "auth.token");
		// The stored token must be 32 characters long.
		assertEquals(32, token.length());
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		// A period of 43200 seconds is a periodic sync every 12 hours.
		assertEquals(43200, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Index 1 holds the second onResult, sent by the activity after addAccount's own result at
		// index 0.
		assertEquals(email, response.results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(token, response.results.get(1).getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void confirmationPageRefusesABlankOrWrongCode() throws Exception {
		String email = TestSupport.newEmail();
		new User(context()).RegisterUser(email);
		AuthenticationActivity activity = open(new Intent());
		press(activity, R.id.confirmButton);
		assertEquals(text(R.string.confirmationcode_blank_error), latestAlertMessage());
		latestAlert().dismiss();

		String code = TestSupport.confirmationCode(email);
		// Picks whichever of two six-digit codes differs from the real one, so the code sent is
		// certain to be wrong.
		type(activity, R.id.editTextConfirmation, code.equals("000000") ? "111111" : "000000");
		press(activity, R.id.confirmButton);
		waitUntil(() -> latestAlert() != null);
		assertEquals(text(R.string.not_confirmed_toast), latestAlertMessage());
		// A wrong code leaves the account without a token and keeps the activity open.
		assertNull(accounts.peekAuthToken(accounts.getAccountsByType(ACCOUNT_TYPE)[0], "auth.token"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelRegistrationRemovesTheLocalAccount() throws Exception {
		new User(context()).RegisterUser(TestSupport.newEmail());
		AuthenticationActivity activity = open(new Intent());
		// For an unconfirmed account, this button removes only the local account and returns to
		// the register page at once, with no wait.
		press(activity, R.id.unregisterButton);

		assertEquals(0, accounts.getAccountsByType(ACCOUNT_TYPE).length);
		assertNotNull(activity.findViewById(R.id.registerButton));
	}

	@Test
	public void unregisterDropsTheUserOnTheServerAndTheAccount() throws Exception {
		TestSupport.registerAndConfirm();
		AuthenticationActivity activity = open(new Intent());
		// The clean-up button marks this as the page for a confirmed account.
		assertNotNull(activity.findViewById(R.id.cleanUpButton));
		press(activity, R.id.unregisterButton);
		waitUntil(() -> activity.findViewById(R.id.registerButton) != null);

		assertEquals(0, accounts.getAccountsByType(ACCOUNT_TYPE).length);
		// The test expects -1 when UnregisterUser is called again for the user that was just
		// removed.
		assertEquals(Integer.valueOf(-1), new User(context()).UnregisterUser(true));
	}

	/** The account manager's side of a response: it keeps each result handed to it. */
	private static class Response extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Index 0 holds addAccount's result; later entries come from the activity.
		 */
		final List<Bundle> results = new ArrayList<>();

		@Override
		public void onResult(Bundle bundle) {
			results.add(bundle);
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
		}
	}
}
