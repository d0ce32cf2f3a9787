package app.album;

import app.util.Base64;
import app.util.crypto.PublicSigningKey;
import app.util.crypto.PrivateSigningKey;

public class CacheKeys
{
	/**
	 * Signs the joined key string. Any exception gives null.
	 */
	public static byte[] signKey(String timeStamp, String publicKey, String privateKey, String revision, byte[] signature, int signatureAlgorithm, PrivateSigningKey ownerPrivateKey)
	{
		try
		{
			String siteSignedRevision = buildKeyString(timeStamp, publicKey, privateKey, revision, signature, signatureAlgorithm);
			return ownerPrivateKey.sign(siteSignedRevision);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public static boolean verifyKey(String timeStamp, String publicKey, String privateKey, String revision, byte[] signature, int signatureAlgorithm, PublicSigningKey key, byte[] ownerPublicKeySignature)
	{
		String userSignedRevision = buildKeyString(timeStamp, publicKey, privateKey, revision, signature, signatureAlgorithm);
		// The string must be built from the same fields in the same order as in signKey, or
		// verification fails.
		return key.verify(userSignedRevision, ownerPublicKeySignature);
	}

	public static String buildKeyString(String timeStamp, String publicKey, String privateKey, String revision, byte[] signature, int signatureAlgorithm)
	{
		// Fields are joined with ':' in fixed order, for example "t:pub:priv:r:<base64>:1". A null
		// field appends "null". Changing the order invalidates existing signatures.
		return new StringBuffer()
		.append(timeStamp)
		.append(":")
		.append(publicKey)
		.append(":")
		.append(privateKey)
		.append(":")
		.append(revision)
		.append(":")
		.append(Base64.encode(signature))
		.append(":")
		.append(signatureAlgorithm)
		.toString();
	}
}
