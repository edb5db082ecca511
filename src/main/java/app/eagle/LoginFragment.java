/*
 * Picks the login screen from the session state and starts the matching background task on OK. An
 * unencrypted database shows the PIN-and-password setup form handled by PinSetupTask. An encrypted
 * one shows a password form when the database or PIN is not yet open, or else a PIN form, both
 * handled by PasswordUnlockTask. okEnabled survives view rebuilds because the fragment is
 * retained, so a running task keeps its button disabled after the view is recreated.
 */
package app.eagle;

import al.bts.eagle.dialog.ContactDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LoginFragment extends android.support.v4.app.Fragment {

    ChatService session;
    boolean okEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        if (!session.isDatabaseEncrypted()) {
            layout = inflater.inflate(R.layout.fragment_login_need_to_encrypt, container, false);
        } else {
            synchronized (session) {
                // Locked on session, the same monitor the login tasks hold while unlocking, so the
                // choice never sees an unlock halfway done.
                if (session.database ==null || session.getPin() ==null) {
                    layout = inflater.inflate(R.layout.fragment_login_password, container, false);
                    // Only the password form offers the export and reset menu.
                    setHasOptionsMenu(true);
                } else {
                    layout = inflater.inflate(R.layout.fragment_login_pin, container, false);
                }
            }
            TextView input = (TextView) layout.findViewById(R.id.input_pin_or_password);
            input.setOnEditorActionListener(new OkEditorActionListener(this));
            // False while a LoginTask is running; a view rebuilt in that time starts with the wait
            // text and a disabled button.
            if (!okEnabled) {
                Button button = (Button) layout.findViewById(R.id.button_ok);
                button.setText(R.string.button_wait);
                button.setEnabled(false);
            }
        }
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so okEnabled and the session reference outlive activity recreation while a task
        // runs.
        setRetainInstance(true);
        session = ChatService.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.o_menu_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_export_from_login:
            case R.id.action_reset_settings:
                new ContactDialogFragment().runAction(id, new Bundle(), getActivity());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onClickOK(View button) {
        Activity activity = getActivity();
        if (!session.isDatabaseEncrypted()) {
            // The tasks read the input fields in their constructors, on this thread, before
            // execute starts background work.
            new PinSetupTask(this, button, activity).execute(new Void[0]);
        } else {
            new PasswordUnlockTask(this, button, activity).execute(new Void[0]);
        }
    }
}
