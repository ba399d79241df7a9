/*
 * Verification is one static call: the key is decoded and parsed into an RSA public key, a
 * verifier is built and fed the data, and the decoded signature is checked. Any exception along
 * the way becomes false, so callers only ever see a yes or a no.
 */
package com.pelsanix.common.gameservices;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature on purchase data: SHA1withRSA, with the app's public key given as
 * base64 X.509.
 */
final class SignatureVerifier
{

	private SignatureVerifier() {}

	/**
	 * False for an empty or malformed key, data or signature, and for one that does not match.
	 */
	static boolean verify(String base64PublicKey, String signedData, String base64Signature)
	{
		// TextUtils.isEmpty also treats null as empty, so null inputs return here before any
		// decoding.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Signature))
			return false;
		
		try
		{
			final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			final Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			// The data is checked as its UTF-8 bytes, so the signer must have signed exactly those
			// bytes; a single added space fails.
			signature.update(signedData.getBytes("UTF-8"));
			return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
		}
		catch (Exception ex)
		{
			// Base64.decode throws IllegalArgumentException on text that is not base64, so bad
			// base64 ends here, as do keys that do not parse and provider errors.
			return false;
		}
	}
}
