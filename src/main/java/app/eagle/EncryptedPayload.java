/*
 * Pairs an IV with a ciphertext and writes them under keys "2" and "3" into a Bundle or a JSON
 * object.
 */
package app.eagle;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class EncryptedPayload
{
	private final String iv;
	private final String ciphertext;

	EncryptedPayload(String iv, String ciphertext)
	{
		this.iv = iv;
		this.ciphertext = ciphertext;
	}

	Bundle toBundle()
	{
		Bundle output = new Bundle();
		output.putString("2", iv);
		output.putString("3", ciphertext);
		return output;
	}

	JSONObject toJson()
	{
		// Null if put throws a JSONException.
		JSONObject output = null;

		try {
			output = new JSONObject()
					.put("2", iv)
					.put("3", ciphertext);
		}
		catch (JSONException ignore) {
		}

		return output;
	}
}
