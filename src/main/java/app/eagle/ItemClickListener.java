/*
 * Toggles the checked state of the list row holding the clicked view, going through the adapter's
 * owning fragment to reach its list view.
 */
package app.eagle;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final MessageAdapter adapter;

    ItemClickListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = adapter.owner.listView.getPositionForView(v);
        adapter.owner.listView.setItemChecked(position,
                !adapter.owner.listView.isItemChecked(position));
    }
}
