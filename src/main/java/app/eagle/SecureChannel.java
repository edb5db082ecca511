/*
 * Manages Diffie-Hellman and AES keys kept in the settings table and encrypts or decrypts JSON
 * with them. The constructor either generates a key pair and session key and stores them, or
 * rebuilds all three from stored values, then derives sharedKey from its own public value. encrypt
 * places a random nonce, the plaintext and a SHA-256 hash of plaintext plus nonce in a JSON array
 * before AES-CBC, and decrypt returns the inner JSON only when that hash matches.
 */
package app.eagle;

import android.os.Bundle;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import al.bts.eagle.database.EncryptedDatabaseHelper;
import al.bts.eagle.database.SettingsTable;

public class SecureChannel
{
	private DHPublicKey publicKey;
	private DHPrivateKey privateKey;
	/**
	 * Null when setup failed or the derived secret was unusable.
	 */
	private SecretKey sharedKey;
	/**
	 * Stored Base64-encoded under serverAESKey and used by the Bundle methods and
	 * decryptWithSessionKey.
	 */
	private SecretKey sessionKey;
	private static final Random random = new Random();

	public SecureChannel(EncryptedDatabaseHelper helper)
	{
		String base64Key = SettingsTable.instance.getValue(helper, "serverAESKey");

		try
		{
			// A stored serverAESKey selects the reload branch, which then also needs publicKey and
			// privateKey; a missing one makes new BigInteger throw an uncaught
			// NullPointerException. Both are stored as decimal strings of Y and X.
			if (base64Key == null) {
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");

				DHParameterSpec dhSpec = new DHParameterSpec(PrefsMigration.DH_PRIME,
															 					PrefsMigration.DH_GENERATOR);
				keyGen.initialize(dhSpec);
				KeyPair keypair = keyGen.genKeyPair();

				publicKey = (DHPublicKey) keypair.getPublic();
				privateKey = (DHPrivateKey) keypair.getPrivate();
				sessionKey = toAesKey(generateAesKey());
				// serverAESKey is written last, so an interruption before it sends the next
				// construction back to generation, which overwrites the two key values.
				SettingsTable.instance.setValue(helper, "publicKey", publicKey.getY().toString());
				SettingsTable.instance.setValue(helper, "privateKey", privateKey.getX().toString());
				SettingsTable.instance.setValue(helper, "serverAESKey", Base64.encodeToString(sessionKey.getEncoded(), Base64.DEFAULT));
			}
			else {
				KeyFactory keyFactory = KeyFactory.getInstance("DH");

				DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(
						new BigInteger(SettingsTable.instance.getValue(helper, "publicKey")),
						PrefsMigration.DH_PRIME,
						PrefsMigration.DH_GENERATOR
				);
				publicKey = (DHPublicKey) keyFactory.generatePublic(publicKeySpec);

				DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(
						new BigInteger(SettingsTable.instance.getValue(helper, "privateKey")),
						PrefsMigration.DH_PRIME,
						PrefsMigration.DH_GENERATOR
				);
				privateKey = (DHPrivateKey) keyFactory.generatePrivate(privateKeySpec);
				sessionKey = toAesKey(Base64.decode(base64Key, Base64.DEFAULT));
			}

			// If a caught exception occurs above, this step is skipped and sharedKey stays null.
			sharedKey = deriveSharedKey(publicKey.getY());
		}
		catch (InvalidAlgorithmParameterException
				 | InvalidKeySpecException
				 | NoSuchAlgorithmException ignore) {
		}
	}

	public SecretKey deriveSharedKey(BigInteger remotePublicKey)
	{
		SecretKey aesKey = null;

		// Any failure returns null, including a secret under 32 bytes, which toAesKey rejects;
		// longer secrets are cut to their first 32 bytes.
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
			keyAgreement.init(privateKey);

			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			PublicKey nativePublicKey = keyFactory.generatePublic(new DHPublicKeySpec(
					remotePublicKey,
					PrefsMigration.DH_PRIME,
					PrefsMigration.DH_GENERATOR
			));

			keyAgreement.doPhase(nativePublicKey, true);
			aesKey = toAesKey(keyAgreement.generateSecret());
		}
		catch (Exception ignore) {
		}

		return aesKey;
	}

	public BigInteger getPublicValue()
	{
		return publicKey.getY();
	}

	public JSONObject encryptWithSharedKey(JSONObject json)
	{
		return encrypt(json.toString(), sharedKey).toJson();
	}

	public Bundle encryptToBundle(JSONObject json)
	{
		return encrypt(json.toString(), sessionKey).toBundle();
	}

	public JSONObject decryptWithSessionKey(JSONObject payload)
	{
		return decryptJson(payload, sessionKey);
	}

	public JSONObject decryptWithSharedKey(JSONObject payload)
	{
		return decryptJson(payload, sharedKey);
	}

	public JSONObject decryptFromBundle(Bundle bundle)
	{
		// Missing entries give null strings, so decrypt fails and returns null.
		return decrypt(bundle.getString("2"), bundle.getString("3"), sessionKey);
	}

	// core stuff

	private static EncryptedPayload encrypt(String plaintext, SecretKey key)
	{
		EncryptedPayload output;

		try {
			String nonce = String.valueOf(random.nextLong());
			// Example: plaintext x with nonce 42 becomes ["42","x",Base64 of SHA-256 over x42];
			// the random decimal nonce changes the array and hash for equal plaintexts.
			JSONArray payload = new JSONArray()
					.put(nonce)
					.put(plaintext)
					.put(hashBase64(plaintext + nonce));

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Without explicit parameters the cipher picks a random IV, which getIV returns for
			// sending beside the ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			output = new EncryptedPayload(
					Base64.encodeToString(cipher.getIV(), Base64.DEFAULT),
					Base64.encodeToString(cipher.doFinal(payload.toString().getBytes("UTF-8")), Base64.DEFAULT));
		}
		catch (Exception ignore) {
			// With both fields null, toJson yields an empty object, since put with a null value
			// stores nothing, and toBundle holds nulls.
			output = new EncryptedPayload(null, null);
		}

		return output;
	}

	private static JSONObject decrypt(String iv, String base64data, SecretKey key)
	{
		JSONObject output = null;

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
			// The plaintext must be the three-element array that encrypt builds: nonce, data,
			// hash.
			JSONArray decrypted = new JSONArray(new String(cipher.doFinal(Base64.decode(base64data, Base64.DEFAULT)), "UTF-8"));

			String nonce = decrypted.getString(0);
			String data = decrypted.getString(1);
			String hash = decrypted.getString(2);

			// A hash mismatch leaves the result null; Base64, padding and JSON errors also end in
			// null.
			if (verifyHash(data + nonce, hash)) {
				output = new JSONObject(data);
			}
		}
		catch (Exception ignore) {}

		return output;
	}

	public static String hashBase64(String data)
	{
		return Base64.encodeToString(hashBytes(data), Base64.DEFAULT);
	}
	public static boolean verifyHash(String data, String challengeBase64)
	{
		// Decoding drops the line breaks that Base64.DEFAULT adds, so the raw digest bytes are
		// compared.
		return (Arrays.equals(Base64.decode(challengeBase64, Base64.DEFAULT), hashBytes(data)));
	}

	private static byte[] hashBytes(String data)
	{
		byte[] hash;

		try {
			hash = sha256(data.getBytes("UTF-8"));
		}
		catch (Exception ignore) {
			hash = new byte[0];
		}

		return hash;
	}

	private static byte[] sha256(byte[] input) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return digest.digest(input);
	}

	// static util

	public static JSONObject encryptJson(JSONObject payload, SecretKey key)
	{
		return encrypt(payload.toString(), key).toJson();
	}

	public static JSONObject decryptJson(JSONObject payload, SecretKey key)
	{
		JSONObject result = null;

		try {
			// getString throws when either key is absent, which also ends in null.
			result = decrypt(payload.getString("2"), payload.getString("3"), key);
		}
		catch (Exception ignore) {
		}

		return result;
	}

	public static SecretKey toAesKey(final byte[] fixedLengthKey)
	{
		// Takes bytes 0 to 31 as a 256-bit key; longer input is truncated and shorter input throws
		// IllegalArgumentException.
		return new SecretKeySpec(fixedLengthKey, 0, 256 / 8, "AES");
	}

	public static byte[] generateAesKey()
	{
		byte[] bytes = null;

		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			// A 256-bit request gives a 32-byte encoding, matching what toAesKey takes; the result
			// is null if AES is unavailable.
			generator.init(256);
			SecretKey key = generator.generateKey();
			bytes = key.getEncoded();
		}
		catch (NoSuchAlgorithmException ignore) {
		}

		return bytes;
	}

	public static byte[] pbeEncrypt(String password, byte[] plaintext)
	{
		return pbeCipher(password, plaintext, Cipher.ENCRYPT_MODE);
	}

	public static byte[] pbeDecrypt(String password, byte[] ciphertext)
	{
		return pbeCipher(password, ciphertext, Cipher.DECRYPT_MODE);
	}

	private static byte[] pbeCipher(String password, byte[] content, int cipherMode)
	{
		// placeholder salt
		final byte[] salt = new byte[] {
				(byte) 0,  (byte) 0,  (byte) 0,   (byte) 0,  (byte) 0,  (byte) 0,  (byte) 0,  (byte) 0
		};
		// Encrypt and decrypt build identical key and parameter specs, 20 being the iteration
		// count, so only the same password reverses the operation.
		PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, 20);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());

		byte[] result = null;

		try {
			// Any failure returns null, for example an unsupported algorithm name or bad padding
			// after decrypting with a wrong password.
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
			final SecretKey secretKey = factory.generateSecret(pbeKeySpec);

			final Cipher cipher = Cipher.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
			cipher.init(cipherMode, secretKey, pbeParameterSpec);

			result = cipher.doFinal(content);
		}
		catch (Exception ignore) {
		}

		return result;
	}
}
