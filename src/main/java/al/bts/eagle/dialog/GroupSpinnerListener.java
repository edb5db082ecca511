package al.bts.eagle.dialog;

import app.eagle.R;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for changes of group spinner
 */
class GroupSpinnerListener implements AdapterView.OnItemSelectedListener {

    // tracking if listener is called initially before any selection has been made
    boolean firstSelection;
    final ContactDialogFragment fragment;

    GroupSpinnerListener(ContactDialogFragment fragment) {
        this.fragment = fragment;
        firstSelection = true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                               int position, long id) {
        // value -1 reserved for "add group" item
        View newGroupNameView = fragment.view.findViewById(R.id.input_new_group_name);
        // Id -1 is the only id that shows the new-group field. Any other id hides it again, so
        // switching away from the "add group" item removes the field.
        if (id == -1l) {
            newGroupNameView.setVisibility(View.VISIBLE);
            newGroupNameView.requestFocus();
        } else {
            newGroupNameView.setVisibility(View.GONE);
            // focus on secret field if listener is not called initially
            // before a selection has been made
            if (!firstSelection) {
                View secretView = fragment.view.findViewById(R.id.input_secret);
                // Only the secret view is null-checked. The new-group-name view must exist in
                // every layout that uses this listener.
                if (secretView != null) secretView.requestFocus();
            }
        }
        // This is cleared on every call, including one with id -1, so only the very first callback
        // skips moving the focus.
        firstSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
