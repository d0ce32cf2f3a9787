/*
 * Times encrypting every file whose name ends in .JPG, in any case, from a fixed directory into
 * its "encrypted" subdirectory, then decrypting those copies into "decrypted" with a second cipher
 * built from the first cipher's key. Each pass's elapsed time is printed in whole seconds, so 1999
 * ms prints 1.
 */
package app.store;

import java.io.File;

import app.util.crypto.FileCipher;

public class EncryptionDemo {
	private static FileCipher cipher;

	public static void main(String[] args) throws Exception {
		cipher = new FileCipher();

		long t0 = System.currentTimeMillis();
		File dir = new File("/home/sample/test");

		File encDir = new File(dir, "encrypted");
		File decDir = new File(dir, "decrypted");
		encDir.mkdir();
		decDir.mkdir();

		// process files
		String[] files = dir.list();
		for (int i=0; i<files.length; i++) {
			if (files[i].toUpperCase().endsWith(".JPG")) {
				encryptFile(new File(dir, files[i]) , new File(encDir, files[i]));
			}
		}
		long delta = System.currentTimeMillis() - t0;
		System.out.println("encryption time = "+(delta / 1000)+" seconds");
		// The key must be read before cipher is replaced, because the decrypting cipher is rebuilt
		// from it.
		byte[] key = cipher.getKey();

		cipher = new FileCipher(key);
		long t1 = System.currentTimeMillis();
		files = encDir.list();
		for (int i=0; i<files.length; i++) {
			if (files[i].toUpperCase().endsWith(".JPG")) {
				decryptFile(new File(encDir, files[i]) , new File(decDir, files[i]));
			}
		}
		delta = System.currentTimeMillis() - t1;
		System.out.println("decryption time = "+(delta / 1000)+" seconds");
	}

	private static void encryptFile(File f, File dest) {
		cipher.encrypt(f, dest);
	}

	private static void decryptFile(File f, File dest) throws Exception {
		cipher.decrypt(f, dest);
	}
}
