/*
 * Shows a chat screen that hosts one ChatFragment and forwards send-button clicks to it. When the
 * activity is the root of its task, onCreate instead rebuilds the parent back stack from the
 * launching intent. The onAuthenticated hook registers a FinishReceiver for the sign-out action,
 * onLeave unregisters it, and onReady finishes the activity.
 */
package app.eagle;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

/**
 * Activity for chat
 */
public class ChatActivity extends GuardedActivity {

    @Override
    protected void onReady() {
        finish();
    }

    @Override
    protected void onLeave() {
        unregisterReceiver(receiver);
    }

    @Override
    protected void onAuthenticated() {
        final IntentFilter filter = new IntentFilter("al.bts.eagle.sign_out");

        registerReceiver(receiver, filter);
    }

    /**
     * Clicked send button
     *
     * @param view Clicked
     */
    public void onClickSend(final View view) {
        // The cast assumes that the fragment in R.id.fragment is a ChatFragment.
        final ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.onClickSend(view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            // In this branch no content view is set and no FinishReceiver is created.
            TaskStackBuilder.create(this).addNextIntentWithParentStack(getIntent()).startActivities();
        } else {
            setContentView(R.layout.activity_chat);

            // This check stops a second ChatFragment from being added when the fragment manager
            // has restored one after recreation.
            if (getSupportFragmentManager().findFragmentById(R.id.fragment) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment, new ChatFragment()).commit();
            }

            receiver = new FinishReceiver(this);
        }
    }
}
