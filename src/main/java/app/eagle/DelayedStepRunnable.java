package app.eagle;

class DelayedStepRunnable
		implements Runnable {

    final ChatService service;
    final long token;
    final int notificationId;

    DelayedStepRunnable(ChatService service, long token, int notificationId) {
        this.service = service;
        this.token = token;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        // The step runs only if lastInAppSoundTime still equals the token captured when this was
        // scheduled. A newer value turns this run into a no-op.
        if (service.lastInAppSoundTime==token) {
            service.onDelayedStep(notificationId);
        }
    }
}
