/*
 * Scrolls the list to the lowest-position search match. The caller ensures searchMatches is
 * non-empty.
 */
package app.eagle;

class ScrollToFirstMatch implements Runnable {
	final ChatFragment fragment;

	ScrollToFirstMatch (ChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run () {
		fragment.listView.setSelection (((Integer) fragment.searchMatches.keySet ().iterator ().next ()));
	}
}
