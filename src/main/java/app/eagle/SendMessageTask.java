/*
 * Sends the typed text off the UI thread and updates the chat when the send returns. The status
 * code drives the outcome: -1 means nothing was sent, 0 means everything was, and any other value
 * means a partial send. The input is cleared and the button disabled before starting, and the
 * button is always re-enabled at the end.
 */
package app.eagle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SendMessageTask extends AsyncTask<Void, Void, Integer> {
	final ChatFragment fragment;
	final View sendButton;
	final EditText inputField;
	final String message;

	SendMessageTask (final ChatFragment fragment, View sendButton, EditText inputField, String message) {
		this.fragment = fragment;
		this.sendButton = sendButton;
		this.inputField = inputField;
		this.message = message;
	}

	@Override
	protected Integer doInBackground (Void... nothing) {
		return fragment.session.sendRoomMessages (fragment.conversation, message);
	}

	@Override
	protected void onPostExecute (Integer status) {
		boolean success = status != -1;
		// For example, a status of 2 shows "some not sent", and a status of -1 shows "not sent".
		if (status != 0) {
			Toast.makeText (fragment.getActivity(), success ? R.string.toast_some_messages_not_sent : R.string.toast_message_not_sent,
					Toast.LENGTH_SHORT).show ();
		}
		// After any send that was not a total failure, the list is requeried and scrolled to its
		// last row. A partial send puts the whole message back in the input field.
		if (status != -1) {
			fragment.onQueryChanged ();
			try {
				fragment.listView.setSelection (fragment.messageAdapter.getCount () - 1);
				if (status != 0) { // not all messages were sent successfully
					((EditText) fragment.getActivity().findViewById (R.id.input_message)).setText (message); // put the entire message back in the input field
				}
			} catch (Exception exception) {
				// ignore
			}
		}
		sendButton.setEnabled (true);
	}

	@Override
	protected void onPreExecute () {
		// Disabling the button keeps a second tap from starting another send while this one runs.
		sendButton.setEnabled (false);
		inputField.setText ("");
	}
}
