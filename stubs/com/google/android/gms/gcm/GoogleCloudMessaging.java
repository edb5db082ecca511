/*
 * Stand-in for Google's com.google.android.gms.gcm.GoogleCloudMessaging, because
 * play-services-gcm is not served by any Maven repository. It plays the push service with the
 * members the app calls: register answers a registration id that stays the same for the install,
 * send accepts the upstream packet and, as the push service does once a packet has gone out,
 * reports it sent to the app's GCM receiver (a com.google.android.c2dm.intent.RECEIVE broadcast
 * with message_type send_event, event sent and google.message_id), and getMessageType tells the
 * type of such an intent. The packets it took upstream stay readable in order, as the server
 * would receive them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging instance;

	private final Context context;

	// the packets taken upstream, in order, as the server receives them
	public final List<Bundle> upstream = new ArrayList<>();

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

		if (instance == null || instance.context != appContext) {
			instance = new GoogleCloudMessaging(appContext);
		}

		return instance;
	}

	// the id is made once and kept apart from the app's own preferences, as the push service keeps it
	public synchronized String register(String... senderIds) throws IOException
	{
		SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		String registrationId = preferences.getString("registration_id", null);

		if (registrationId == null) {
			byte[] random = new byte[105];
			new SecureRandom().nextBytes(random);
			registrationId = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			preferences.edit().putString("registration_id", registrationId).commit();
		}

		return registrationId;
	}

	// the packet is taken upstream; the push service then tells the app it was sent
	public void send(String to, String msgId, Bundle data) throws IOException
	{
		upstream.add(data);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(context.getPackageName())
				.putExtra("message_type", "send_event")
				.putExtra("event", "sent")
				.putExtra("google.message_id", msgId);

		context.sendBroadcast(intent);
	}

	// "gcm" for a downstream message, else the message_type extra (send_event, send_error, deleted_messages)
	public String getMessageType(Intent intent)
	{
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}

		String messageType = intent.getStringExtra("message_type");

		return messageType != null ? messageType : "gcm";
	}
}
