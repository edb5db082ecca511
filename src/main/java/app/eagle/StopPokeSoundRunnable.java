package app.eagle;

class StopPokeSoundRunnable
		implements Runnable {

    final ChatService service;
    final long startTime;
    final int notificationId;

    StopPokeSoundRunnable(ChatService service, long startTime, int notificationId) {
        this.service = service;
        this.startTime = startTime;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        // The sound stops only if lastPokeSoundTime still equals the startTime captured when this
        // was scheduled. A newer value turns this run into a no-op.
        if (service.lastPokeSoundTime==startTime) {
            service.stopPokeSound(notificationId);
        }
    }
}
