/*
 * Stand-in for the phone's hidden telephony interface, declaring only the member Cleaner calls, so
 * that Cleaner compiles. On a phone, and under Robolectric, the platform's own class is loaded.
 */
package com.android.internal.telephony;

public interface ITelephony {
	void cancelMissedCallsNotification();
}
