package nl.zenvaro.appjar.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * Runs after Maven has packaged this example with the appjar plugin.
 */
public class AppjarIT {

    private static final File APP_JAR = new File("target/example-1.0-SNAPSHOT.app.jar");

    @Test
    public void pluginPackagesTheAppJar() throws IOException {
        try (JarFile jar = new JarFile(APP_JAR)) {
            Attributes manifest = jar.getManifest().getMainAttributes();
            assertEquals("Appjar", manifest.getValue("Main-Class"));
            assertEquals("nl.zenvaro.appjar.example.Hello", manifest.getValue("appjar-startup"));
            assertEquals("-Dexample.from=Zoë", manifest.getValue("appjar-args"));
            assertNull("a flag left unset", manifest.getValue("appjar-pipe"));
            for (String name : new String[] {"Appjar.class", "AppjarSplash.class", "AppjarSplash.gif", "example-1.0-SNAPSHOT.jar", "lang.jar"}) {
                assertNotNull(name, jar.getEntry(name));
            }
            assertNull(jar.getEntry("commons-lang3-3.18.0.jar"));
        }
    }
}
