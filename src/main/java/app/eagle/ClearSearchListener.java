/*
 * A tap on the clear button empties the query text; a tap when it is already empty hides the
 * search bar through the fragment.
 */
package app.eagle;

import android.view.View;
import android.widget.EditText;

class ClearSearchListener implements View.OnClickListener {

    final SearchableFragment fragment;
    final EditText queryField;

    ClearSearchListener(SearchableFragment searchableFragment, EditText field) {
        fragment = searchableFragment;
        queryField = field;
    }

    @Override
    public void onClick(View v) {
        if (queryField.getText().length()==0) {
            fragment.hideSearchBar();
        } else {
            queryField.setText("");
        }
    }
}
