/*
 * Tests the program's start jobs end to end. Each test launches KernelDriver in a fresh JVM whose
 * user.home is a temporary folder, then checks the exit code, the lines the driver printed and the
 * files left in the data folder. Settings are seeded by writing the settings file directly and
 * read back the same way, so the tests see only what the program stored on disk. A display is
 * needed because the licence dialog and main window are real Swing windows.
 */
package app.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start jobs, each run as the program in its own JVM (KernelDriver) with user.home
 * set to a temporary folder. Needs a display (xvfb-run).
 */
public class KernelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created on a test's first run and kept, so later runs in the same test see the data of
     * earlier ones. A test may set it beforehand to start from a fresh folder.
     */
    private File home;
    /**
     * Merged standard output and error of the latest run.
     */
    private String output;

    private File dataDir() {
        return new File(home, "." + AppInfo.getDirName());
    }

    /**
     * Returns an empty Properties when the file is absent, so a missing key reads as null instead
     * of failing.
     */
    private Properties settings() throws Exception {
        Properties p = new Properties();
        File f = new File(dataDir(), "settings.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    /**
     * Takes alternating keys and values, and an odd count fails at keyValues[i + 1]. Replaces the
     * whole settings file.
     */
    private void writeSettings(String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        dataDir().mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dataDir(), "settings.properties"))) {
            p.store(out, null);
        }
    }

    /** Runs the program with the given licence answer and arguments; returns its exit code. */
    private int run(String... args) throws Exception {
        if (home == null) {
            home = tmp.newFolder("home");
        }
        List<String> cmd = new ArrayList<String>();
        // Uses the same Java installation as the test, with both class folders of the build on the
        // classpath.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Duser.home=" + home);
        cmd.add("-cp");
        cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
        cmd.add(KernelDriver.class.getName());
        for (String a : args) {
            cmd.add(a);
        }
        File log = tmp.newFile();
        // Output goes to a file rather than a pipe, so a child that prints a lot never blocks on a
        // full pipe buffer.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A child that does not end within 60 seconds fails the test instead of hanging it.
        assertTrue("program did not end", p.waitFor(60, TimeUnit.SECONDS));
        output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    @Test
    public void acceptedLicenceIsStoredAndOpensStoresAndWindow() throws Exception {
        assertEquals(0, run("accept"));
        assertTrue(output, output.contains("licence dialog shown"));
        assertTrue(output, output.contains("main window showing true"));
        // An accepting run stores "1.2", which licenceStates shows is the only value counted as
        // licensed.
        assertEquals("1.2", settings().getProperty("license.accepted"));
        File kdat = new File(dataDir(), Kernel.STORAGE_DIR_NAME);
        for (String name : new String[] {"knownusers", "knownclients", "soundtracks", "profiles"}) {
            assertTrue(name, new File(kdat, name).isDirectory());
        }
        // a second start goes straight on
        assertEquals(0, run("none"));
        assertFalse(output, output.contains("licence dialog shown"));
        assertTrue(output, output.contains("main window showing true"));
    }

    @Test
    public void declinedLicenceStoresNothing() throws Exception {
        assertEquals(0, run("decline"));
        assertTrue(output, output.contains("licence dialog shown"));
        // The driver prints "windows showing" only after Kernel.main returns, so its absence means
        // a decline ends the program inside Kernel.main.
        assertFalse(output, output.contains("windows showing"));
        assertEquals(null, settings().getProperty("license.accepted"));
        assertFalse(new File(dataDir(), Kernel.STORAGE_DIR_NAME).exists());
    }

    @Test
    public void agentLoadsWithoutWindow() throws Exception {
        // With -agent the program loads without showing any window, so no licence answer is given.
        assertEquals(0, run("none", "-agent"));
        assertTrue(output, output.contains("windows showing 0,"));
        assertTrue(new File(dataDir(), Kernel.STORAGE_DIR_NAME + "/profiles").isDirectory());
    }

    @Test
    public void licenceStates() throws Exception {
        // Each case pairs a stored license.accepted value with the expected line. Empty gives
        // state 1 and "1.1" gives state 2; only "1.2" gives state 3 and licensed.
        String[][] cases = {{"", "licence state 1, licensed false"}, {"1.1", "licence state 2, licensed false"}, {"1.2", "licence state 3, licensed true"}};
        for (String[] c : cases) {
            // A fresh home per case keeps one case's settings from reaching the next.
            home = tmp.newFolder();
            writeSettings("license.accepted", c[0]);
            assertEquals(0, run("none", "-agent"));
            assertTrue(output, output.contains(c[1]));
        }
    }

    @Test
    public void storageMoveMovesDataAndSwitchesSettings() throws Exception {
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");
        File data = new File(a, "kdat/profiles/x/account.properties");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "hash=h\n".getBytes(StandardCharsets.UTF_8));
        home = tmp.newFolder("home");
        // The data folder sits in the parent of the storage location, so location a/store keeps
        // its data in a/kdat. The pending new location b/store should move it to b/kdat.
        writeSettings("kernel.storage.location", new File(a, "store").getPath(), "kernel.storage.new_location", new File(b, "store").getPath());
        assertEquals(0, run("none", "-agent"));
        assertTrue(new File(b, "kdat/profiles/x/account.properties").exists());
        assertFalse(new File(a, "kdat").exists());
        assertEquals(new File(b, "store").getPath(), settings().getProperty("kernel.storage.location"));
        // After the move, the pending location is set to an empty string rather than removed.
        assertEquals("", settings().getProperty("kernel.storage.new_location"));
    }

    @Test
    public void storageMoveInSameParentKeepsData() throws Exception {
        File a = tmp.newFolder("a");
        File data = new File(a, "kdat/profiles/x/account.properties");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "hash=h\n".getBytes(StandardCharsets.UTF_8));
        home = tmp.newFolder("home");
        // Both locations have parent a, so the data folder a/kdat is already where the new
        // location expects it and must be neither moved nor removed.
        writeSettings("kernel.storage.location", new File(a, "store").getPath(), "kernel.storage.new_location", new File(a, "other").getPath());
        assertEquals(0, run("none", "-agent"));
        assertTrue(data.exists());
        assertEquals(new File(a, "other").getPath(), settings().getProperty("kernel.storage.location"));
    }
}
