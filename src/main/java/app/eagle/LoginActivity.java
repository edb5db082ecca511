/*
 * Login screen that shows a LoginFragment. Pressing back sends the whole task to the background
 * instead of closing the screen. checkLoginState registers a SignOutReceiver for the sign-out and
 * layout-adjust broadcasts, then swaps in a fresh LoginFragment. onPause unregisters the receiver
 * and touches the session, and onReady finishes the activity.
 */
package app.eagle;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

/**
 * Activity for login
 */
public class LoginActivity extends BaseLoginActivity {
    @Override
    protected void onReady() {
        finish();
    }

    @Override
    protected void checkLoginState() {
        final IntentFilter filter = new IntentFilter("al.bts.eagle.sign_out");

        filter.addAction("al.bts.eagle.adjust_layout");
        registerReceiver(receiver, filter);
        showSignInFragment();
    }

    /**
     * Replaces the current fragment with a new login fragment
     */
    public void showSignInFragment() {
        final LoginFragment fragment = new LoginFragment();

        try {
            // commit can throw IllegalStateException once the activity state has been saved. In
            // that case the current fragment stays in place.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        } catch (final Exception e) {
            // Failure to commit the transaction is ignored
        }
    }

    @Override
    public void onBackPressed() {
        // The login screen cannot be backed out of to reveal the activity below it.
        moveTaskToBack(true);
    }

    /**
     * Clicked OK button
     *
     * @param view Clicked
     */
    public void onClickOK(final View view) {
        final LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.onClickOK(view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("");
        receiver = new SignOutReceiver(this);
    }

    @Override
    protected void onPause() {
        // This undoes the registration made in checkLoginState, so the receiver is active only
        // between that call and the next pause.
        unregisterReceiver(receiver);
        session.touchSession();
        super.onPause();
    }
}
