/*
 * Sign-up screen backed by a NotSignedUpReceiver. onReady registers for layout-adjust broadcasts
 * and cancels notification 0, the sign-in notice. Sign-up runs checkPlayServices and then a
 * SignUpTask. The file button opens a FileChooserDialog seeded with the current path.
 * onPathSelected writes the chosen path into the open ContactDialogFragment. checkLoginState just
 * finishes, and back sends the task to the background.
 */
package app.eagle;

import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.dialog.FileChooserDialog;
import al.bts.eagle.dialog.PathCallback;

/**
 * Activity for sign up
 */
public class NotSignedUpActivity extends BaseLoginActivity implements PathCallback {
    /**
     * Synchronized on the activity. It does nothing unless the session reports signed in.
     */
    final synchronized void finishIfSignedUp() {
        if (session.isSignedIn()) {
            finish();
        }
    }

    @Override
    protected void onReady() {
        final IntentFilter filter = new IntentFilter("al.bts.eagle.adjust_layout");

        registerReceiver(receiver, filter);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
    }

    @Override
    public void onPathSelected(final String path) {
        ((TextView) ((ContactDialogFragment) getSupportFragmentManager().findFragmentByTag(ContactDialogFragment.class.getSimpleName())).getDialog().findViewById(R.id.input_filepath)).setText(path);
    }

    @Override
    protected void checkLoginState() {
        finish();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Clicked sign up button
     *
     * @param view Clicked
     */
    public void onClickSignUp(final View view) {
        checkPlayServices();
        new SignUpTask(this, view).execute();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_signed_up);
        setTitle("");
        receiver = new NotSignedUpReceiver(this);
    }

    @Override
    protected void onPause() {
        // This undoes the registration made in onReady.
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Clicked set file button
     *
     * @param view Clicked
     */
    public void showFileDialog(final View view) {
        final Bundle args = new Bundle();
        final FileChooserDialog dialog;

        args.putInt("type", 0);
        // The starting path is read from the input_filepath view in the clicked button's parent
        // layout.
        args.putString("path", ((TextView) ((LinearLayout) view.getParent()).findViewById(R.id.input_filepath)).getText().toString());

        dialog = new FileChooserDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "FileDialog");
    }
}
