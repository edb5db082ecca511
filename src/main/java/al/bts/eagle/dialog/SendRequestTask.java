/*
 * Confirms the dialog friend's request with the entered secret in the background. The click
 * listener has already rejected an empty secret.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class SendRequestTask extends ActionTask {

    SendRequestTask(FriendActionClickListener owner, final String secret) {
        super(owner);
        this.owner = owner;
        this.secret = secret;
    }

    final FriendActionClickListener owner;
    final String secret;

    protected ActionResult performTask(final Void... v) {
        // send friend request
        boolean requestSent = owner.store.confirmRequest(owner.friend, secret);
        // Both outcomes pass a null action, so no user list broadcast follows. True dismisses the
        // dialog, and false keeps it open with OK enabled again.
        return requestSent ?
                new ActionResult(owner, true,
                        null,
                        R.string.toast_request_sent) :
                new ActionResult(owner, false,
                        null, R.string.toast_request_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
