package al.bts.eagle.dialog;

/**
 * success becomes the dismiss flag and message the broadcast action. A resultId of 0 means no
 * toast.
 */
class ActionResult {

    final FriendActionClickListener owner;
    final boolean success;
    final String message;
    final int resultId;

    ActionResult(FriendActionClickListener owner,
                    boolean success, String message, int resultId) {
        this.owner = owner;
        this.success = success;
        this.message = message;
        this.resultId = resultId;
    }
}
