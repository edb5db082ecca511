/*
 * Retained fragment that inflates the sign-up layout and adds an options menu. Only the import
 * item is handled. It runs ContactDialogFragment's action with an empty Bundle and the host
 * activity. Every other item goes to the default handling.
 */
package app.eagle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import al.bts.eagle.dialog.ContactDialogFragment;

/**
 * Fragment for sign up
 */
public class NotSignedUpFragment extends android.support.v4.app.Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // This enables menu callbacks, so onCreateOptionsMenu can add this fragment's items.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_not_signed_up, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.o_menu_user_list_not_signed_up, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean processed;

        switch (itemId) {
            case R.id.action_import:
                // The item id is passed so that runAction knows which action to run.
                new ContactDialogFragment().runAction(itemId, new Bundle(), getActivity());
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

}
