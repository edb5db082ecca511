/*
 * Base list fragment with a search bar. searchQuery doubles as the bar state: null means hidden,
 * and non-null, even empty, means shown. applyQuery sets it along with a case-insensitive pattern
 * and then calls the subclass's onQueryChanged to reload. The fragment is retained, so the query
 * outlives activity recreation and onActivityCreated reopens the bar. It also registers the list
 * for context menus between onStart and onStop, closes the subclass's cursor on destroy, and
 * forwards pause and resume to subclass hooks while the session is locked.
 */
package app.eagle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

abstract class SearchableFragment extends android.support.v4.app.ListFragment {

    String searchQuery = null;
    Pattern searchPattern;
    BroadcastReceiver receiver;
    ChatService session;
    final SearchTextWatcher watcher = new SearchTextWatcher(this);

    protected abstract void onQueryChanged();
    protected abstract Cursor getCursor();
    protected abstract void onPauseSession();
    protected abstract void onResumeSession();

    void applyQuery(String query) {
        if (query==null) {
            searchQuery = null;
            searchPattern = null;
        } else {
            // Example: " ann " is trimmed to "ann" and quoted as \Qann\E, giving (?si)\Qann\E. For
            // "kim" the quote is split around the i, giving \Qk\E, then the four-character class,
            // then \Qm\E, so any of the four listed characters matches there, and flag i makes the
            // rest case-insensitive.
            searchQuery = query.trim();
            searchPattern = Pattern.compile(
                    String.format(
                            "(?si)%s",
                            Pattern.quote(searchQuery).replaceAll("[\u0131Ii\u0130]", "\\\\E[\u0131Ii\u0130]\\\\Q")
                    )
            );
        }
        // Called on every change, including null, so subclasses reload both when a filter is set
        // and when it is cleared.
        onQueryChanged();
    }

    void showSearchBar() {
        Activity activity = getActivity();
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.search_bar);
        bar.setVisibility(View.VISIBLE);
        EditText query = (EditText) bar.findViewById(R.id.search_query);
        query.requestFocus();
        query.removeTextChangedListener(watcher);   // one watcher, however often the bar opens
        query.addTextChangedListener(watcher);
        // New listeners are built on each opening; setOnEditorActionListener and
        // setOnClickListener replace earlier ones, unlike text watchers, which would pile up
        // without the removal above.
        query.setOnEditorActionListener(new SearchEditorListener(this, bar));
        InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!methodManager.showSoftInput(query, 0)) {    // fall back to toggling the keyboard
            methodManager.toggleSoftInput(0, 0);
        }
        bar.findViewById(R.id.button_clear).setOnClickListener(new ClearSearchListener(this, query));
    }

    void hideSearchBar() {
        View searchBar = getActivity().findViewById(R.id.search_bar);
        searchBar.setVisibility(View.GONE);
        ((InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        // Clearing searchQuery also marks the bar hidden for onOptionsItemSelected and
        // onActivityCreated.
        applyQuery(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        session = ChatService.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_search:
                if (searchQuery ==null) {
                    // search bar hidden yet, show and apply whatever saved
                    showSearchBar();
                    EditText query = (EditText) getActivity().findViewById(R.id.search_query);
                    // Text left in the field from an earlier search is applied at once; an empty
                    // field gives searchQuery "", which still counts as shown.
                    applyQuery(query.getText().toString());
                } else {
                    // search bar already visible, hide and reset query
                    hideSearchBar();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // searchQuery was kept by the retained instance, so a bar open before recreation is shown
        // again in the new activity's layout.
        if (searchQuery !=null) {
            showSearchBar();
        }
    }

    @Override
    public void onDestroy() {
        // getCursor may return null. The cursor is closed before super.onDestroy(), not with the
        // view, since a retained fragment keeps its adapter.
        Cursor cursor = getCursor();
        if (cursor !=null) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Paired with registerForContextMenu in onStart, so context menus are registered only
        // while the fragment is started.
        unregisterForContextMenu(getListView());
        super.onStop();
    }

    @Override
    public void onPause() {
        // onPauseSession runs before super.onPause(), and only while session.isLocked() is true.
        if (session.isLocked()) {
            onPauseSession();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResumeSession runs after super.onResume(), and only while the session is locked.
        if (session.isLocked()) {
            onResumeSession();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerForContextMenu(getListView());
    }
}
