package al.bts.eagle.dialog;

class SignOutTask extends ActionTask {

    SignOutTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        // sign out
        owner.store.signOut();
        // This always reports success. The sign_out broadcast is the only feedback, with no toast
        // (id 0).
        result = new ActionResult(owner, true, "al.bts.eagle.sign_out", 0);
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
