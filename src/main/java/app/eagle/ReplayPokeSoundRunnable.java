/*
 * Replays the poke sound for one notification only while the service's lastPokeSoundTime still
 * equals the start time captured at construction. Any other value makes run do nothing.
 */
package app.eagle;

class ReplayPokeSoundRunnable
		implements Runnable {

    final ChatService service;
    final long startTime;
    final int notificationId;

    ReplayPokeSoundRunnable(ChatService service, long startTime, int notificationId) {
        this.service = service;
        this.startTime = startTime;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        if (service.lastPokeSoundTime==startTime) {
            service.replayPokeSound(notificationId);
        }
    }
}
