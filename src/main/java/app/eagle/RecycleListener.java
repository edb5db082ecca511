/*
 * When the list moves a row to the scrap heap, cancels any SeenMarker pending on it, so a recycled
 * row cannot later mark its old message seen.
 */
package app.eagle;

import android.view.View;
import android.widget.AbsListView;

class RecycleListener implements AbsListView.RecyclerListener {
    final ChatFragment fragment;

    RecycleListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        SeenMarker marker = (SeenMarker) view.getTag();
        if (marker != null) {
            marker.cancel();
        }
    }
}
