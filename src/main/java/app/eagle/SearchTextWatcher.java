/*
 * Feeds text edits into a SearchableFragment's query, acting once per completed change rather than
 * during it.
 */
package app.eagle;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Applies the search field's text as the query on every change.
 */
class SearchTextWatcher implements TextWatcher {

    final SearchableFragment fragment;

    SearchTextWatcher(SearchableFragment searchableFragment) {
        fragment = searchableFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after the edit is applied, so the string is the whole current text. The two earlier
        // callbacks are left empty.
        fragment.applyQuery(s.toString());
    }
}
