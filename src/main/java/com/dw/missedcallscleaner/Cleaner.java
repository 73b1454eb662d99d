/*
 * Starts for result from another app, reads a per-package choice from default shared preferences,
 * and then clears the missed-calls notification, refuses, or asks the user with a dialog whose
 * checkbox can save the answer. Clearing tries TelecomManager on Lollipop and later, then a
 * reflected ITelephony. Each path sets a result and calls finish.
 */
package com.dw.missedcallscleaner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Cleaner extends Activity {
	private static final String TAG = "Cleaner";

	/**
	 * Reflects TelephonyManager's declared no-argument getITelephony, makes it accessible and
	 * invokes it on the telephony system service. It returns null when the method does not exist
	 * or when the invoke throws.
	 */
	public static ITelephony getITelephony(Context context) {
		Method getITelephonyMethod = null;
		ITelephony telephony = null;
		try {
			getITelephonyMethod = TelephonyManager.class.getDeclaredMethod(
					"getITelephony", (Class[]) null); // 获取声明的方法

			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
			return telephony;
		}

		try {
			telephony = (ITelephony) getITelephonyMethod
					.invoke(context
							.getSystemService(Context.TELEPHONY_SERVICE),
							(Object[]) null); // 获取实例
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return telephony;
	}

	/**
	 * Stored per calling package. Zero, the default that getInt returns, means nothing is
	 * remembered, so the dialog is shown.
	 */
	private static final int REFUSE = -1;
	private static final int ALLOW = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Non-empty only when the caller used startActivityForResult; without a caller package the
		// request is cancelled.
		final String packageName = this.getCallingPackage();

		if (TextUtils.isEmpty(packageName)) {
			cancel();
		} else {
			// For example, a stored -1 cancels without asking and a stored 1 clears at once.
			switch (pref.getInt(packageName, 0)) {
			case REFUSE:
				cancel();
				break;
			case ALLOW:
				clear();
				break;
			default:
				try {
					final PackageManager pm = getPackageManager();
					final ApplicationInfo ai = pm.getApplicationInfo(
							packageName, 0);
					final Drawable icon = pm.getApplicationIcon(packageName);
					final CharSequence label = pm.getApplicationLabel(ai);
					// setCompoundDrawables draws using the bounds already set, so they must be the
					// icon's intrinsic size.
					icon.setBounds(0, 0, icon.getIntrinsicWidth(),
							icon.getIntrinsicHeight());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					// Inflating through the dialog's context gives the prompt views the dialog's
					// theme.
					Context context = createAlertDialogContext(this, builder);
					LayoutInflater li = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View root = li.inflate(R.layout.prompt, null);
					TextView messageView = root
							.findViewById(R.id.message);
					final CheckBox checkBox = root
							.findViewById(R.id.checkBox1);
					messageView.setText(getString(R.string.prompt_clearCallLog,
							label));
					messageView.setCompoundDrawables(icon, null, null, null);
					builder.setView(root)
							.setTitle(R.string.app_name)
							.setPositiveButton(R.string.allow,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											clear();
											// The clear happens either way; the checkbox only
											// decides whether ALLOW is remembered for this
											// package.
											if (checkBox.isChecked()) {
												pref.edit()
														.putInt(packageName,
																ALLOW).commit();
											}
										}
									}).setNegativeButton(R.string.deny,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											cancel();
											// Saving REFUSE makes later requests from this package
											// cancel without the dialog.
											if (checkBox.isChecked()) {
												pref.edit()
														.putInt(packageName,
																REFUSE)
														.commit();
											}
										}
									}).setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											cancel();
										}
									}).show();

				} catch (Exception e) {
					// Covers an unknown package name from getApplicationInfo and any failure while
					// building the dialog.
					e.printStackTrace();
					cancel();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Context createAlertDialogContext(final Context context,
			final AlertDialog.Builder builder) {
		// Before Honeycomb the builder has no getContext, so a light-themed wrapper is used
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return builder.getContext();
		} else {
			return new ContextThemeWrapper(context, android.R.style.Theme_Light);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void clear() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On success it returns at once, so the ITelephony fallback runs only when the
				// TelecomManager is null or on older versions.
				TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
				if (telecomManager != null) {
					telecomManager.cancelMissedCallsNotification();
					setResult(RESULT_OK, getIntent());
					finish();
					return;
				} else {
					Log.w(TAG,
							"Telephony service is null, can't call cancelMissedCallsNotification");
				}
			}
			ITelephony iTelephony = Cleaner.getITelephony(this);
			if (iTelephony != null) {
				iTelephony.cancelMissedCallsNotification();
				setResult(RESULT_OK, getIntent());
				finish();
				return;
			} else {
				Log.w(TAG,
						"Telephony service is null, can't call cancelMissedCallsNotification");
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"Failed to clear missed calls notification due to remote exception");
			e.printStackTrace();
		}
		// Reached only when neither route cleared the notification.
		cancel();
	}

	private void cancel() {
		// Sends the launching intent back with the cancelled result, so the caller can tell that
		// nothing was cleared.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
}
