/*
 * Tests the Cleaner activity under Robolectric. Cleaner asks the user whether the calling package
 * may clear the missed calls notification. A shadow of TelecomManager counts the clears that reach
 * it, or throws a failure set by a test. The helpers build Cleaner with a chosen calling package,
 * start it, answer its dialog, and read the result code once the activity is finishing. A
 * remembered choice is kept in the default shared preferences under the caller's package name: 1
 * means allow and -1 means deny.
 */
package com.dw.missedcallscleaner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CleanerTest.CountingTelecomManager.class)
public class CleanerTest {
	/**
	 * setUp installs this package with an icon, so Cleaner treats it as a known caller; any other
	 * name is not installed.
	 */
	private static final String CALLER = "com.example.dialer";
	/**
	 * These are boxed so they compare with the Integer from result(), where null means Cleaner
	 * stayed open.
	 */
	private static final Integer OK = Activity.RESULT_OK, CANCELED = Activity.RESULT_CANCELED;

	/** Counts the clears that reach TelecomManager, or fails them. */
	@Implements(TelecomManager.class)
	public static class CountingTelecomManager extends ShadowTelecomManager {
		/**
		 * Both fields are static because the tests cannot reach the shadow instance, and setUp
		 * resets them since static values outlive each test.
		 */
		static int cleared;
		static RuntimeException failure;

		@Implementation
		protected void cancelMissedCallsNotification() {
			// Throwing here lets a test make the clear fail, as a missing phone permission would.
			if (failure != null) {
				throw failure;
			}
			cleared++;
		}
	}

	private SharedPreferences pref;

	@Before
	public void setUp() {
		CountingTelecomManager.cleared = 0;
		CountingTelecomManager.failure = null;
		Context context = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		PackageInfo info = new PackageInfo();
		info.packageName = CALLER;
		// Registering the package lets Cleaner find CALLER; the 48 by 48 icon is later checked as
		// the width of the message's drawable.
		shadowOf(context.getPackageManager()).installPackage(info);
		ShapeDrawable icon = new ShapeDrawable();
		icon.setIntrinsicWidth(48);
		icon.setIntrinsicHeight(48);
		shadowOf(context.getPackageManager()).setApplicationIcon(CALLER, icon);
	}

	private static ActivityController<Cleaner> build(String caller) {
		ActivityController<Cleaner> controller = Robolectric.buildActivity(Cleaner.class);
		// Cleaner reads this as its calling package; passing null models a start with no known
		// caller.
		shadowOf(controller.get()).setCallingPackage(caller);
		return controller;
	}

	private static Integer result(Activity activity) {
		// A result exists only once the activity is finishing, so an open prompt yields null.
		return activity.isFinishing() ? shadowOf(activity).getResultCode() : null;
	}

	/** Starts Cleaner as caller does and returns its result code, or null while it stays open. */
	private static Integer start(String caller) {
		return result(build(caller).setup().get());
	}

	/** Starts Cleaner for CALLER, answers its prompt and returns its result code. */
	private static Integer answer(int button, boolean remember) {
		Cleaner cleaner = build(CALLER).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(remember);
		// The main looper must go idle so that work posted by the click runs and Cleaner finishes
		// before its result is read.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return result(cleaner);
	}

	@Test
	public void promptShowsCallerAndChoices() {
		assertNull(start(CALLER));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Missed Calls Cleaner", shadowOf(dialog).getTitle().toString());
		TextView message = dialog.findViewById(R.id.message);
		assertEquals(CALLER + " wants to clear the missed calls notification.",
				message.getText().toString());
		// The width of 48 comes from the icon's intrinsic width set in setUp.
		assertEquals(48, message.getCompoundDrawables()[0].getBounds().width());
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkBox1)).isChecked());
		assertEquals("Allow", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Deny", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void allowClearsAndRemembers() {
		assertEquals(OK, answer(AlertDialog.BUTTON_POSITIVE, true));
		assertEquals(1, CountingTelecomManager.cleared);
		assertEquals(1, pref.getInt(CALLER, 0));
	}

	@Test
	public void denyRefusesAndRemembers() {
		assertEquals(CANCELED, answer(AlertDialog.BUTTON_NEGATIVE, true));
		assertEquals(0, CountingTelecomManager.cleared);
		assertEquals(-1, pref.getInt(CALLER, 0));
		// Clearing the stored -1 makes the next start prompt again. Cancelling that prompt, as the
		// back key would, acts as a deny but stores nothing.
		pref.edit().clear().commit();
		Cleaner cleaner = build(CALLER).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CANCELED, result(cleaner));
		assertFalse(pref.contains(CALLER));
	}

	@Test
	public void rememberedChoiceAnswersWithoutPrompt() {
		pref.edit().putInt(CALLER, 1).commit();
		assertEquals(OK, start(CALLER));
		pref.edit().putInt(CALLER, -1).commit();
		assertEquals(CANCELED, start(CALLER));
		// Only the remembered allow reached TelecomManager; the remembered deny did not clear.
		assertEquals(1, CountingTelecomManager.cleared);
		// Neither start opened a prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void uncheckedChoiceIsAskedAgain() {
		assertEquals(OK, answer(AlertDialog.BUTTON_POSITIVE, false));
		assertEquals(CANCELED, answer(AlertDialog.BUTTON_NEGATIVE, false));
		assertFalse(pref.contains(CALLER));
		// With nothing stored, Cleaner prompts again and stays open.
		assertNull(start(CALLER));
	}

	@Test
	public void noCallerIsRefused() {
		assertEquals(CANCELED, start(null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unknownCallerIsRefused() {
		assertEquals(CANCELED, start("com.example.unknown"));
	}

	@Test
	public void failedClearIsRefused() {
		pref.edit().putInt(CALLER, 1).commit();
		// With this failure set, the clear throws, and Cleaner must still answer CANCELED.
		CountingTelecomManager.failure = new SecurityException("MODIFY_PHONE_STATE");
		assertEquals(CANCELED, start(CALLER));
		CountingTelecomManager.failure = null;
		ActivityController<Cleaner> controller = build(CALLER);
		ShadowContextImpl context = Shadow.extract(controller.get().getBaseContext());
		// With no telecom service to look up, Cleaner must also refuse.
		context.removeSystemService(Context.TELECOM_SERVICE);
		assertEquals(CANCELED, result(controller.setup().get()));
		// Neither attempt counted a clear: the first threw before the count, and the second never
		// reached TelecomManager.
		assertEquals(0, CountingTelecomManager.cleared);
	}
}
