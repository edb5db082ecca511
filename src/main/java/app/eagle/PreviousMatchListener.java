package app.eagle;

import android.view.View;
import android.widget.Toast;

import java.util.Set;

class PreviousMatchListener implements View.OnClickListener {
	final ChatFragment fragment;

	PreviousMatchListener (final ChatFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Walks matches top-down. A match partly scrolled off the top is selected; otherwise the last
	 * match above the visible rows is selected, if any.
	 */
	@Override
	public void onClick (View v) {
		int coincidentPosition = -1;
		for (int document : (Set<Integer>) fragment.searchMatches.keySet ()) {
			if (document < fragment.listView.getFirstVisiblePosition ()) {
				coincidentPosition = document;
			} else if (document > fragment.listView.getLastVisiblePosition () ||
					fragment.listView.getChildAt (document - fragment.listView.getFirstVisiblePosition ()).getTop () >= 0) {
				break;
			} else {
				fragment.listView.setSelection (document);
				return;
			}
		}
		if (coincidentPosition != -1) {
			fragment.listView.setSelection (coincidentPosition);
		} else {
			Toast.makeText (fragment.getActivity(), R.string.label_not_found, Toast.LENGTH_SHORT).show ();
		}
	}
}
