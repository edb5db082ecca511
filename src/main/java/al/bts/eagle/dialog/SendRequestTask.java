package al.bts.eagle.dialog;

import app.eagle.R;

/**
 * Sends a friend request for owner.friend with the entered secret, off the UI thread. Both
 * outcomes send userlist_update, since the request may change the friend's status; success
 * dismisses, failure keeps the dialog open.
 */
class SendRequestTask extends ActionTask {

    SendRequestTask(FriendActionClickListener owner, final String secret) {
        super(owner);
        this.owner = owner;
        this.secret = secret;
    }

    final FriendActionClickListener owner;
    final String secret;

    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        // send friend request
        boolean requestSent = owner.store.confirmRequest(owner.friend, secret);
        result = requestSent ?
                new ActionResult(owner, true,
                        "al.bts.eagle.userlist_update",
                        R.string.toast_request_sent) :
                new ActionResult(owner, false,
                        "al.bts.eagle.userlist_update", R.string.toast_request_not_sent);
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
