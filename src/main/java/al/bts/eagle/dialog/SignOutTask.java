/*
 * Signs out in the background, then always dismisses the dialog and broadcasts sign_out.
 */
package al.bts.eagle.dialog;

class SignOutTask extends ActionTask {

    SignOutTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        // sign out
        owner.store.signOut();
        // A resultId of 0 makes showResult skip the toast.
        return new ActionResult(owner, true, "al.bts.eagle.sign_out", 0);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
