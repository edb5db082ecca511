/*
 * Handles the keyboard Search action in the search bar by hiding the soft keyboard and consuming
 * the action; the query itself is not applied here. Other actions return false for default
 * handling.
 */
package app.eagle;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {

    final SearchableFragment fragment;
    final LinearLayout searchBar;

    SearchEditorListener(SearchableFragment fragment_, LinearLayout bar) {
        fragment = fragment_;
        searchBar = bar;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId==EditorInfo.IME_ACTION_SEARCH) {
            //noinspection ConstantConditions
            InputMethodManager methodManager = (InputMethodManager)
                    fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            methodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            // Returning true keeps the editor from running its own handling of the Search action.
            return true;
        }
        return false;
    }
}
