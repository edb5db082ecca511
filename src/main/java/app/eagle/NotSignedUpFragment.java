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
public class NotSignedUpFragment extends android.support.v4.app.o {
    @Override
    public View a(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        d(true);

        // attachToRoot is false, so the container only supplies layout params and the view is
        // returned to be attached.
        return inflater.inflate(R.layout.fragment_not_signed_up, container, false);
    }

    @Override
    public void a(final Bundle savedInstanceState) {
        super.a(savedInstanceState);
        c(true);
    }

    @Override
    public void a(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.o_menu_user_list_not_signed_up, menu);
    }

    @Override
    public boolean b(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean processed;

        // Only action_import is handled here; other items go to the superclass, whose result is
        // returned.
        switch (itemId) {
            case R.id.action_import:
                // Import runs through a new ContactDialogFragment with an empty Bundle.
                new ContactDialogFragment().runAction(itemId, new Bundle(), q());
                processed = true;
                break;

            default:
                processed = super.b(item);
                break;
        }

        return processed;
    }

}
