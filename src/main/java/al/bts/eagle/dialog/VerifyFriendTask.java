package al.bts.eagle.dialog;

import app.eagle.R;

class VerifyFriendTask extends ActionTask {

    VerifyFriendTask(FriendActionClickListener owner,
                              final String givenName, final long groupId,
                              final String newGroupName, final String secret) {
        super(owner);
        this.owner = owner;
        this.givenName = givenName;
        this.groupId = groupId;
        this.newGroupName = newGroupName;
        this.secret = secret;
    }

    final FriendActionClickListener owner;
    final String givenName;
    final long groupId;
    final String newGroupName;
    final String secret;

    /**
     * A group id of -1 is resolved through getOrCreateGroupId here in the background. Any result
     * other than toast_verification_failed counts as success, and every outcome sends
     * userlist_update.
     */
    protected ActionResult performTask(final Void... v) {
        // verify friend request
        int resultId = owner.store.verifyFriendRequest(owner.friend,
                givenName, (groupId != -1l ? groupId : owner.store.getOrCreateGroupId(newGroupName)), secret);
        return new ActionResult(owner,
                resultId != R.string.toast_verification_failed,
                "al.bts.eagle.userlist_update", resultId);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
