/*
 * Runs sendRoomMembers for the long-pressed list entry off the main thread and reports the outcome
 * as a toast on the main thread. doInBackground and onPostExecute only delegate to buildResult and
 * showResult.
 */
package app.eagle;

import android.os.AsyncTask;
import android.widget.ExpandableListView;
import android.widget.Toast;

class CreateRoomTask extends AsyncTask<Void, Void, Integer> {

    final UserListFragment fragment;

    final ExpandableListView.ExpandableListContextMenuInfo menuInfo;

    CreateRoomTask(UserListFragment fragment,
                   ExpandableListView.ExpandableListContextMenuInfo menuInfo) {

        this.fragment = fragment;
        this.menuInfo = menuInfo;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        return buildResult(params);
    }

    @Override
    protected void onPostExecute(Integer integer) {

        showResult(integer);
    }

    protected Integer buildResult(Void... params) {

        // menuInfo.id is the id of the entry under the context menu; a true result becomes the
        // room-created message and false the not-created one.
        return this.fragment.session.sendRoomMembers(this.menuInfo.id)
                ? R.string.toast_room_created : R.string.toast_room_not_created;
    }

    protected void showResult(Integer integer) {

        // the toast needs the activity, which is gone once the user has left the screen
        if (this.fragment.getActivity() != null) {
            Toast.makeText(this.fragment.getActivity(), integer.intValue(), Toast.LENGTH_SHORT).show();
        }
    }
}
