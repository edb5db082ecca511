/*
 * Asks the store to refresh the registration in the background and reports whether it was sent.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class ReRegisterTask extends ActionTask {

    ReRegisterTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        // re-register on server
        boolean reSent = owner.store.refreshRegistration();
        // Success dismisses the dialog and broadcasts adjust_layout, not userlist_update. Failure
        // sends nothing, keeps the dialog open and re-enables the OK button.
        return reSent ?
                new ActionResult(owner, true,
                        "al.bts.eagle.adjust_layout",
                        R.string.toast_registration_sent) :
                new ActionResult(owner, false, null,
                        R.string.toast_registration_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
