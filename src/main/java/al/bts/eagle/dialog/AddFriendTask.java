package al.bts.eagle.dialog;

import app.eagle.R;

class AddFriendTask extends ActionTask {

    AddFriendTask(FriendActionClickListener owner,
                          final String userId, final String givenName,
                          final long groupId, final String newGroupName,
                          final String secret) {
        super(owner);
        this.owner = owner;
        this.userId = userId;
        this.givenName = givenName;
        this.groupId = groupId;
        this.newGroupName = newGroupName;
        this.secret = secret;
    }

    final FriendActionClickListener owner;
    final String userId;
    final String givenName;
    final long groupId;
    final String newGroupName;
    final String secret;

    /**
     * A group id of -1 is resolved through getOrCreateGroupId with newGroupName here, off the UI
     * thread, before addFriendRequest runs.
     */
    protected ActionResult performTask(final Void... v) {
        // add friend with entered userId and notify activity
        boolean friendAdded = owner.store.addFriendRequest(userId,
                givenName,
                groupId != -1l ? groupId : owner.store.getOrCreateGroupId(newGroupName), secret);
        // An empty secret means no request was sent, so success shows toast_friend_added; with a
        // secret it shows toast_request_sent. Failure always shows toast_request_not_sent and
        // keeps the dialog open.
        return friendAdded ?
                new ActionResult(owner, true, "al.bts.eagle.userlist_update",
                // use special notification if friend request was sent
                        // instead of direct friend being added
                        secret.isEmpty() ?
                                R.string.toast_friend_added :
                                R.string.toast_request_sent) :
                new ActionResult(owner, false,
                        null, R.string.toast_request_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
