package app.eagle;

import android.view.View;
import android.widget.Toast;

import java.util.Set;

class NextMatchListener implements View.OnClickListener {
	final ChatFragment fragment;

	NextMatchListener (final ChatFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Selects the first match below the visible rows, or the last visible row if it is a match cut
	 * off at the bottom. A row already starting at or above the top is skipped, since selecting it
	 * would not move it.
	 */
	@Override
	public void onClick (View v) {
		// for each matching message from the first to last
		for (int message : (Set<Integer>) fragment.searchMatches.keySet ()) {
			if (message == fragment.listView.getLastVisiblePosition ()) {
				// this message is the last visible one
				if (fragment.listView.getChildAt (message - fragment.listView.getFirstVisiblePosition ()).getBottom () >= fragment.listView.getHeight () &&
						fragment.listView.getChildAt (message - fragment.listView.getFirstVisiblePosition ()).getTop () > 0) {
					// this message is cut off at the bottom of the list
					fragment.listView.setSelection (message);
					return;
				}
			} else if (message > fragment.listView.getLastVisiblePosition ()) {
				// this message is below the current view
				fragment.listView.setSelection (message);
				return;
			}
		}
		Toast.makeText (fragment.getActivity(), R.string.label_not_found, Toast.LENGTH_SHORT)
		.show ();
	}
}
