package app.eagle;

class DelayedRefreshRunnable
		implements Runnable {

    final ChatService service;
    final long token;
    final int notificationId;

    DelayedRefreshRunnable(ChatService service, long token, int notificationId) {
        this.service = service;
        this.token = token;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        if (service.lastInAppSoundTime==token) {
            service.onDelayedRefresh(notificationId);
        }
    }
}
