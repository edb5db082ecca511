package app.eagle;

class DelayedRefreshRunnable
		implements Runnable {

    final ChatService s;
    final long token;
    final int step;

    DelayedRefreshRunnable(ChatService s, long token, int step) {
        this.s = s;
        this.token = token;
        this.step = step;
    }

    @Override
    public void run() {
        if (s.lastInAppSoundTime==token) {
            s.onDelayedRefresh(step);
        }
    }
}
