/*
 * Jumps to the previous search match relative to the visible rows. Matches are visited in
 * ascending position order.
 */
package app.eagle;

import android.view.View;
import android.widget.Toast;

import java.util.Set;

class PreviousMatchListener implements View.OnClickListener {
	final ChatFragment fragment;

	PreviousMatchListener (final ChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick (View v) {
		// Holds the nearest match entirely above the first visible row, or -1.
		int lastMatchAbove = -1;
		for (int match : (Set<Integer>) fragment.searchMatches.keySet ()) {
			if (match < fragment.listView.getFirstVisiblePosition ()) {
				lastMatchAbove = match;
			} else if (match > fragment.listView.getLastVisiblePosition () ||
					fragment.listView.getChildAt (match - fragment.listView.getFirstVisiblePosition ()).getTop () >= 0) {
				break;
			} else {
				fragment.listView.setSelection (match);
				return;
			}
		}
		if (lastMatchAbove != -1) {
			fragment.listView.setSelection (lastMatchAbove);
		} else {
			Toast.makeText (fragment.getActivity(), R.string.label_not_found, Toast.LENGTH_SHORT).show ();
		}
	}
}
