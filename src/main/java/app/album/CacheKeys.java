package app.album;

import app.util.Base64;
import app.util.crypto.CryptoSettings;
import app.util.crypto.PrivateSigningKey;

public class CacheKeys
{
	/**
	 * Signs the joined profile text. Any exception gives null.
	 */
	public static byte[] sign(String userId, String firstName, String lastName, String email, byte[] publicKey, int revision, PrivateSigningKey privateKey)
	{
		try
		{
			String signedText = buildSignedText(userId, firstName, lastName, email, publicKey, revision);
			return privateKey.sign(signedText);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public static boolean verify(String userId, String firstName, String lastName, String email, byte[] publicKey, int revision, CryptoSettings key, byte[] signature)
	{
		String signedText = buildSignedText(userId, firstName, lastName, email, publicKey, revision);
		// The string must be built from the same fields in the same order as in sign, or
		// verification fails.
		return key.verify(signedText, signature);
	}

	public static String buildSignedText(String userId, String firstName, String lastName, String email, byte[] publicKey, int revision)
	{
		// Fields are joined with ':' in fixed order, for example "id:first:last:mail:<base64>:1". A null
		// field appends "null". Changing the order invalidates existing signatures.
		return new StringBuffer()
		.append(userId)
		.append(":")
		.append(firstName)
		.append(":")
		.append(lastName)
		.append(":")
		.append(email)
		.append(":")
		.append(Base64.encode(publicKey))
		.append(":")
		.append(revision)
		.toString();
	}
}
