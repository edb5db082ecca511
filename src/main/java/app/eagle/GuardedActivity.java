/*
 * Adds a lock check for signed-in users: on resume a locked session opens LoginActivity, else
 * onAuthenticated runs; on pause onLeave runs when touchSession returns true.
 */
package app.eagle;

import android.content.Intent;

public abstract class GuardedActivity
		extends BaseLoginActivity {

    @Override
    protected final void checkLoginState() {
        if (session.checkSessionLocked()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            onAuthenticated();
        }
    }

    @Override
    protected final void onPause() {
        if (session.touchSession()) {
            onLeave();
        }
        super.onPause();
    }

    protected abstract void onAuthenticated();
    protected abstract void onLeave();
}
