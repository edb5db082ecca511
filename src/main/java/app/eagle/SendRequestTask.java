/*
 * Sends a join request for the given user id in the background and shows the outcome as a toast on
 * the main thread. requestJoinRoom's return code is mapped to a message: 1 means not sent, 0 means
 * unverified owner, and any other value means sent.
 */
package app.eagle;

import android.os.AsyncTask;
import android.widget.Toast;

class SendRequestTask extends AsyncTask<Void, Void, Integer> {

    final UserListFragment fragment;
    final String userId;

    SendRequestTask(UserListFragment fragment, String userId) {

        this.fragment = fragment;
        this.userId = userId;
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

        int result;

        switch (this.fragment.session.requestJoinRoom(this.userId, null)) {

            case 1:

                result = R.string.toast_request_not_sent;

                break;

            case 0:

                result = R.string.toast_unverified_owner;

                break;

            // For example, both 2 and -1 fall here and report the request as sent.
            default:

                result = R.string.toast_request_sent;
        }

        return result;
    }

    protected void showResult(Integer integer) {

        Toast.makeText(this.fragment.getActivity(), integer.intValue(), Toast.LENGTH_SHORT).show();
    }
}
