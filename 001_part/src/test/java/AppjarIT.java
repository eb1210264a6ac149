/*
 * Starts the packaged launcher jar in a separate JVM, with its own temp directory, no splash and
 * stderr merged into stdout. It then reads all of its output and checks that the launcher reports
 * that it has nothing to start and leaves no files in that temp directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged launcher jar, whose manifest names nothing to start.
 */
public class AppjarIT
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	@Test
	public void withoutStartupItSaysSoAndRemovesItsTempDir() throws Exception
	{
		File lTmp = iFolder.newFolder("tmp");
		// Appjar is started from the class path, so the jar's own manifest is the one read, and
		// java.io.tmpdir points at the empty folder made above.
		Process lProcess = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Djava.io.tmpdir="+lTmp,
			"-Dappjar.nosplash=true", "-cp", "target/appjar-1.0-SNAPSHOT.jar", "Appjar").redirectErrorStream(true).start();
		ByteArrayOutputStream lOutput = new ByteArrayOutputStream();
		InputStream lInput = lProcess.getInputStream();
		Appjar.copy(lInput, lOutput, 1024);
		lProcess.waitFor();
		String lLog = lOutput.toString();
		assertTrue(lLog, lLog.contains("APPJAR ERROR: Don't know what to start, missing 'appjar-startup' in the manifest"));
		// The folder was created empty, so an empty listing shows the launcher left nothing behind
		// in it.
		assertArrayEquals(new String[0], lTmp.list());
	}
}
