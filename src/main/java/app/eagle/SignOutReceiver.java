/*
 * Finishes the LoginActivity on the sign-out action and, for any other broadcast it receives,
 * shows the sign-in fragment instead.
 */
package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SignOutReceiver extends BroadcastReceiver {

	final LoginActivity activity;

	SignOutReceiver(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent broadcastIntent) {
		if ("al.bts.eagle.sign_out".equals(broadcastIntent.getAction())) {
			activity.finish();
		} else {
			activity.showSignInFragment();
		}
	}
}
