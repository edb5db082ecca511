package al.bts.eagle.dialog;

/**
 * success becomes the dismiss flag and action the broadcast action. A resultId of 0 means no
 * toast.
 */
class ActionResult {

    final FriendActionClickListener owner;
    final boolean success;
    final String action;
    final int resultId;

    ActionResult(FriendActionClickListener owner,
                    boolean success, String action, int resultId) {
        this.owner = owner;
        this.success = success;
        this.action = action;
        this.resultId = resultId;
    }
}
