/*
 * Handles intents passed on by GcmBroadcastReceiver and routes them to the shared ChatService
 * singleton. It routes first by action, then by GCM message type for received messages. A gcm
 * message goes to handleGcmMessage, deleted_messages signs out locally, and a sent event
 * acknowledges the message id. Registration intents hand their registration_id to ChatService.
 * Every action branch ends with completeWakefulIntent, which releases the wake lock.
 */
package app.eagle;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * GCM Intent Service
 */
public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final ChatService appState = ChatService.getInstance(getApplicationContext());

        switch (intent.getAction()) {
            case "com.google.android.c2dm.intent.RECEIVE":
                final Bundle extras = intent.getExtras();
                // The message type comes from the gcm helper held by ChatService, not from reading
                // the extras directly.
                final String messageType = appState.gcm.getMessageType(intent);

                switch (messageType) {
                    case "send_error":
                        break;

                    case "deleted_messages":
                        appState.signOutLocally();
                        break;

                    case "gcm":
                        appState.handleGcmMessage(extras);
                        break;

                    case "send_event":
                        // A message is acknowledged only when the extras also carry message_type
                        // send_event and event sent. Any other send event is dropped.
                        if ("send_event".equals(extras.getString("message_type"))) {
                            if ("sent".equals(extras.getString("event"))) {
                                appState.acknowledgeMessage(extras.getString("google.message_id"));
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every path, handled or not, ends by passing the intent to
                // GcmBroadcastReceiver.completeWakefulIntent, which releases the wake lock.
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                break;

            case "com.google.android.c2dm.intent.REGISTRATION":
                appState.handleRegistrationId(intent.getStringExtra("registration_id"));
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                break;

            default:
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                break;
        }
    }
}
