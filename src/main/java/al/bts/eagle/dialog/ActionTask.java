package al.bts.eagle.dialog;

import android.os.AsyncTask;

/**
 * Action task
 */
abstract class ActionTask extends AsyncTask<Void, Void, ActionResult> {

    final FriendActionClickListener owner;

    // extracted dispatching helper
    // (needs a surrounding FriendActionClickListener object)
    protected void deliverResult(final ActionResult result) {
        try {
            // This runs from onPostExecute on the UI thread, and success doubles as the dismiss
            // flag. A RuntimeException, such as when no fragment has the tag anymore, drops the
            // result.
            owner.dispatchResult(
                    result.success,
                    result.action, result.resultId);
        } catch (final RuntimeException re) {
            // result is dropped if it can no longer be shown
        }
    }

    @Override
    protected void onPostExecute(final ActionResult result) {
        deliverResult(result);
    }

    ActionTask(FriendActionClickListener owner) {
        this.owner = owner;
    }
}
