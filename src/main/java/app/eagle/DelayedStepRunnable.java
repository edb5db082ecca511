package app.eagle;

class DelayedStepRunnable
		implements Runnable {

    final ChatService s;
    final long token;
    final int step;

    DelayedStepRunnable(ChatService s, long token, int step) {
        this.s = s;
        this.token = token;
        this.step = step;
    }

    @Override
    public void run() {
        // The step runs only if lastInAppSoundTime still equals the token captured when this was
        // scheduled. A newer value turns this run into a no-op.
        if (s.lastInAppSoundTime==token) {
            s.onDelayedStep(step);
        }
    }
}
