/*
 * Checks the app jar that the appjar Maven plugin built for this example, first by reading its
 * manifest and entries, then by running it with java -jar in a child JVM. Each run merges stderr
 * into stdout and passes World as argument. start builds the process and finish then feeds
 * standard input, waits for exit and returns the remaining output. The runs cover a temporary
 * unpack directory that must be removed, a fixed directory that keeps its files or fails when
 * absent, and the splash being shown and closed.
 */
package nl.zenvaro.appjar.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs after Maven has packaged this example with the appjar plugin, and starts the app jar as
 * users do. The splash test needs a display (e.g. xvfb-run).
 */
public class AppjarIT {

    private static final File APP_JAR = new File("target/example-1.0-SNAPSHOT.app.jar");

    /**
     * The expected output tail: the argument World, the input bob capitalized, and example.from,
     * which the manifest's appjar-args set to Zoë.
     */
    private static final String GREETING = " World and Bob, from Zoë" + System.lineSeparator();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pluginPackagesTheAppJar() throws IOException {
        try (JarFile jar = new JarFile(APP_JAR)) {
            Attributes manifest = jar.getManifest().getMainAttributes();
            assertEquals("Appjar", manifest.getValue("Main-Class"));
            assertEquals("nl.zenvaro.appjar.example.Hello", manifest.getValue("appjar-startup"));
            assertEquals("-Dexample.from=Zoë", manifest.getValue("appjar-args"));
            // A flag the build did not set is absent from the manifest rather than written as
            // false.
            assertNull("a flag left unset", manifest.getValue("appjar-pipe"));
            // The dependency is stored as lang.jar, beside the example's own jar and the launcher
            // classes.
            for (String name : new String[] {"Appjar.class", "AppjarSplash.class", "AppjarSplash.gif", "example-1.0-SNAPSHOT.jar", "lang.jar"}) {
                assertNotNull(name, jar.getEntry(name));
            }
            // The dependency must not also appear under its Maven file name.
            assertNull(jar.getEntry("commons-lang3-3.18.0.jar"));
        }
    }

    @Test
    public void launcherStartsTheApplicationAndRemovesItsTempDir() throws Exception {
        File tmp = folder.newFolder("tmp");
        // The appjar-- prefix hands -Dexample.greeting=Hi on to the application, which is why the
        // greeting below starts with Hi.
        Process launcher = start("-Djava.io.tmpdir=" + tmp, "-Dappjar.quiet=yes", "-Dappjar.nosplash=true",
                "-Dappjar--Dexample.greeting=Hi");
        // The prompt has no line end and shows before any input is given
        byte[] prompt = new byte[11];
        InputStream output = launcher.getInputStream();
        // Waits up to 20 seconds for the 11 prompt bytes, proving the application prompts before
        // receiving any input.
        for (long end = System.currentTimeMillis() + 20000; output.available() < prompt.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue("the prompt shows", output.available() >= prompt.length);
        assertEquals(prompt.length, output.read(prompt));
        assertEquals("Your name? ", new String(prompt, UTF_8));
        assertEquals("Hi" + GREETING, finish(launcher, "bob\n"));
        // The temp folder started empty, so an empty listing shows the launcher removed everything
        // it unpacked there.
        assertArrayEquals(new String[0], tmp.list());
    }

    @Test
    public void fixedDirectoryKeepsTheFilesAndMustExist() throws Exception {
        File dir = folder.newFolder("fixed");
        // With appjar.dir the launcher unpacks into that existing folder, and the files stay after
        // it exits.
        String log = finish(start("-Dappjar.dir=" + dir, "-Dappjar.nosplash=true"), "bob\n");
        assertTrue(log, log.contains("Your name? Hello" + GREETING));
        assertTrue(new File(dir, "lang.jar").isFile());
        assertTrue(new File(dir, "example-1.0-SNAPSHOT.jar").isFile());
        String script = new String(Files.readAllBytes(new File(dir, "startup.sh").toPath()), UTF_8);
        // The generated script ends with the manifest's JVM arguments, the startup class from the
        // manifest and the command-line argument, in that order.
        assertTrue(script, script.endsWith(" -Dexample.from=Zoë nl.zenvaro.appjar.example.Hello World"));

        // A directory that does not exist aborts the launch: an error line and a stack trace from
        // Appjar.main are printed, and the application never prompts.
        log = finish(start("-Dappjar.dir=" + new File(dir, "missing"), "-Dappjar.nosplash=true"), "");
        assertTrue(log, log.contains("APPJAR ERROR: The specified directory does not exists"));
        assertTrue("the stack trace: " + log, log.contains("at Appjar.main("));
        assertFalse(log, log.contains("Your name?"));
    }

    @Test
    public void splashShowsAndClosesWhileTheApplicationStarts() throws Exception {
        // Without options the splash is enabled, and the log shows it opened and closed around a
        // normal run.
        String log = finish(start(), "bob\n");
        assertTrue(log, log.contains("APPJAR: showing Splash"));
        assertTrue(log, log.contains("APPJAR: Closing splash"));
        assertTrue(log, log.contains("Your name? Hello" + GREETING));
    }

    /**
     * Starts the app jar with these JVM options and the argument World.
     */
    private static Process start(String... options) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-jar", APP_JAR.getPath(), "World"));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // A UTF-8 locale, so that the command line hands Zoë on unchanged
        builder.environment().put("LC_ALL", "C.UTF-8");
        return builder.start();
    }

    /**
     * Gives the launcher its input, waits for it and returns the rest of what it printed.
     */
    private static String finish(Process launcher, String input) throws Exception {
        // Closing standard input after writing gives the application end of stream, so readLine
        // returns even when the input is empty.
        launcher.getOutputStream().write(input.getBytes(UTF_8));
        launcher.getOutputStream().close();
        // A launcher still running after 60 seconds is killed so the test fails instead of
        // hanging.
        if (!launcher.waitFor(60, TimeUnit.SECONDS)) {
            launcher.destroyForcibly();
            throw new AssertionError("the launcher did not end");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The process has ended, so this drains whatever output is left until the stream reports
        // -1.
        for (int n; (n = launcher.getInputStream().read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
        }
        return new String(output.toByteArray(), UTF_8);
    }
}
