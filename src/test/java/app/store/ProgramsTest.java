/*
 * Runs the steps of two small programs as tests: a file round trip through FileCipher with a
 * freshly made key, and a signature benchmark whose printed timing lines are captured.
 */
package app.store;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.crypto.FileCipher;

public class ProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** EncryptionDemo's steps on a temp folder. */
	@Test
	public void fileCipherEncryptsAndDecryptsFiles() throws Exception {
		// A fixed seed gives the same 100000 bytes on every run.
		byte[] photo = new byte[100000];
		new java.util.Random(1).nextBytes(photo);
		File src = tmp.newFile("a.JPG");
		Files.write(src.toPath(), photo);
		File enc = tmp.newFile("enc.jpg");
		File dec = tmp.newFile("dec.jpg");
		FileCipher cipher = new FileCipher();
		cipher.encrypt(src, enc);
		assertFalse(java.util.Arrays.equals(photo, Files.readAllBytes(enc.toPath())));
		// A second cipher built only from the first one's key must restore the exact bytes.
		new FileCipher(cipher.getKey()).decrypt(enc, dec);
		assertArrayEquals(photo, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void signatureBenchmarkPrintsTimes() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, even if the benchmark
		// throws.
		System.setOut(new PrintStream(out));
		try {
			SignatureBenchmark.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("signature : elapsed time="));
		assertTrue(out.toString().contains("verify : elapsed time="));
	}
}
