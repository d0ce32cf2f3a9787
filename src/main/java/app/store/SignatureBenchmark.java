/*
 * Times 3000 MD5withRSA signatures, then 3000 verifications, of one random 30-byte sample, using a
 * freshly generated 512-bit RSA key pair. Prints each loop's elapsed milliseconds.
 */
package app.store;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;

public class SignatureBenchmark {
	private static final int SAMPLE_SIZE = 30;
	private static final int ITERATIONS = 3000;

	public static void main(String[] args) throws Exception {
		// generate key pair
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		SecureRandom rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
		kpg.initialize(512, rng);
		KeyPair kp = kpg.generateKeyPair();
		PrivateKey key = kp.getPrivate();
		PublicKey pub = kp.getPublic();
		
		// random sample
		byte[] data = new byte[SAMPLE_SIZE];
		Random x = new Random();
		x.nextBytes(data);
		
		// signature benchmark
		byte[] signature = null;
		// One engine is reused: sign() resets it after each call, so every iteration signs the
		// same 30 bytes again. initVerify then switches the same engine to verification.
		Signature engine = Signature.getInstance("MD5withRSA");
		engine.initSign(key);
		long t0 = System.currentTimeMillis();
		for (int i=0; i<ITERATIONS; i++) {
			engine.update(data);
			signature = engine.sign();
		}
		long delta = System.currentTimeMillis()-t0;
		System.out.println("signature : elapsed time="+delta);	
		
		// verification benchmark
		engine.initVerify(pub);		
		long t1 = System.currentTimeMillis();
		for (int i=0; i<ITERATIONS; i++) {
			engine.update(data);
			// The result is discarded; only the time is measured, checking against the signature
			// left by the last iteration of the first loop.
			engine.verify(signature);
		}
		long delta2 = System.currentTimeMillis()-t1;
		System.out.println("verify : elapsed time="+delta2);
	}
}
