package app.eagle;

import android.content.BroadcastReceiver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public abstract class BaseLoginActivity
		extends android.support.v7.app.AppCompatActivity {

	ChatService session;
	BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// keep the window out of screenshots and the recent apps preview
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		session = ChatService.getInstance(getApplicationContext());
		// The chat id is -1 when the launching intent has no id extra.
		session.silencePokeFor(getIntent().getLongExtra("id", -1));
	}

	@Override
	protected void onStart() {
		super.onStart();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(session.actionBarColor));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// session.activity is set only between resume and pause. onPause clears it before calling
		// super.
		session.activity = this;
		if (session.isSignedIn()) {
			checkLoginState();
		} else {
			onReady();
		}
	}

	@Override
	protected void onPause() {
		session.activity = null;
		super.onPause();
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// Unregistering a receiver that is not registered throws IllegalArgumentException. It is
		// ignored, so repeated calls are harmless.
		try {
			super.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	void checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// SUCCESS means no problem. If isUserRecoverableError accepts the code, a dialog with request code 9000 is shown;
		// otherwise the activity finishes.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,9000).show();
			} else {
				finish();
			}
		}
	}

	protected abstract void onReady();
	protected abstract void checkLoginState();
}
