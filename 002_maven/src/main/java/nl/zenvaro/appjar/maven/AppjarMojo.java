/*
 * Maven goal that builds an executable "<finalName>.app.jar" in the build output directory. It
 * first fills a manifest whose Main-Class is Appjar and adds appjar-* attributes from the plugin
 * parameters. It then writes, in order, the entries of a launcher jar bundled as a class-path
 * resource, the project's main artifact file, and every resolved runtime dependency jar, each
 * stored whole as one entry at the archive root. Dependency entry names may be changed by the
 * renames rules, and the finished jar can be attached to the project under a classifier.
 */
package nl.zenvaro.appjar.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;

/**
 * The RUNTIME resolution scope resolves compile and runtime dependencies, which is what fills the
 * artifacts collection copied into the APPJAR.
 */
@Mojo(name = "appjar", defaultPhase = LifecyclePhase.PACKAGE, requiresDependencyResolution = ResolutionScope.RUNTIME)
public class AppjarMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${project.artifact}", readonly = true, required = true)
    private Artifact artifact;

    /**
     * Resolved dependencies of the project; each one's file becomes a nested jar entry.
     */
    @Parameter(defaultValue = "${project.artifacts}", readonly = true, required = true)
    private Collection<Artifact> artifacts;

    /**
     * Holds the build output directory, which is where the APPJAR file is created.
     */
    @Parameter(defaultValue = "${project.build.directory}", readonly = true, required = true)
    private String basedir;

    @Parameter(defaultValue = "${project.build.finalName}", readonly = true, required = true)
    private String finalName;

    /**
     * Whether to attach the generated APPJAR to the project.
     */
    @Parameter
    private boolean attachToBuild;

    /**
     * Classifier to use for the attached APPJAR.
     */
    @Parameter(defaultValue = "app")
    private String classifier;

    /**
     * APPJAR startup, defaults to the file name of the main artifact
     */
    @Parameter
    private String startup;

    /**
     * APPJAR startup args
     */
    @Parameter
    private String args;

    /**
     * APPJAR startup args on Windows
     */
    @Parameter
    private String argsWindows;

    /**
     * APPJAR startup args on other OS than Windows
     */
    @Parameter
    private String argsElse;

    /**
     * Written to the manifest as appjar-classpath
     */
    @Parameter
    private Boolean classpath;

    /**
     * Predefined classpath, written to the manifest as appjar-classpath-pre
     */
    @Parameter
    private String classpathPre;

    /**
     * Predefined classpath on Windows, written to the manifest as appjar-classpath-pre-windows
     */
    @Parameter
    private String classpathPreWindows;

    /**
     * Predefined classpath on non Windows OS, written to the manifest as appjar-classpath-pre-else
     */
    @Parameter
    private String classpathPreElse;

    /**
     * Written to the manifest as appjar-pipe
     */
    @Parameter
    private Boolean pipe;

    /**
     * Written to the manifest as appjar-spawn
     */
    @Parameter
    private Boolean spawn;

    /**
     * Change names of dependency JARs that are added to the APPJAR.
     * List of old_name=>new_name
     */
    @Parameter
    private List<String> renames;

    /**
     * Used for attaching the APPJAR to the project.
     */
    @Component
    private MavenProjectHelper projectHelper;


    /**
     * Builds the manifest, opens the output jar with it, copies the launcher, main jar and
     * dependencies, then closes and optionally attaches the result; any IOException fails the
     * build.
     */
    public void execute() throws MojoExecutionException {
        JarOutputStream jarOutputStream = null;
        JarInputStream jarInputStream = null;
        try {
            // Name specific jar file
            File outfile = new File(basedir, finalName + ".app.jar");
            getLog().info("Creating APPJAR " + outfile.getName());
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Appjar");
            // With no startup set, this falls back to the main artifact's file name, e.g.
            // "demo-1.0.jar", which is exactly the entry name written later for the main jar.
            String sStartup = (startup == null || startup.length() == 0) ? artifact.getFile().getName() : startup;
            getLog().info("APPJAR-startup: " + sStartup);
            manifest.getMainAttributes().putValue("appjar-startup", sStartup);
            // Null and empty strings are treated alike: the attribute is left out of the manifest.
            if (args != null && args.length() > 0) {
                getLog().info("appjar-args: " + args);
                manifest.getMainAttributes().putValue("appjar-args", args);
            }
            if (argsWindows != null && argsWindows.length() > 0) {
                getLog().info("appjar-args-windows: " + argsWindows);
                manifest.getMainAttributes().putValue("appjar-args-windows", argsWindows);
            }
            if (argsElse != null && argsElse.length() > 0) {
                getLog().info("appjar-args-else: " + argsElse);
                manifest.getMainAttributes().putValue("appjar-args-else", argsElse);
            }
            // The Boolean wrappers let "unset" (null) be told apart from false; false is still
            // written as the text "false".
            if (classpath != null) {
                getLog().info("appjar-classpath: " + classpath);
                manifest.getMainAttributes().putValue("appjar-classpath", classpath.toString());
            }
            if (classpathPre != null && classpathPre.length() > 0) {
                getLog().info("appjar-classpath-pre: " + classpathPre);
                manifest.getMainAttributes().putValue("appjar-classpath-pre", classpathPre);
            }
            if (classpathPreWindows != null && classpathPreWindows.length() > 0) {
                getLog().info("appjar-classpath-pre-windows: " + classpathPreWindows);
                manifest.getMainAttributes().putValue("appjar-classpath-pre-windows", classpathPreWindows);
            }
            if (classpathPreElse != null && classpathPreElse.length() > 0) {
                getLog().info("appjar-classpath-pre-else: " + classpathPreElse);
                manifest.getMainAttributes().putValue("appjar-classpath-pre-else", classpathPreElse);
            }
            if (pipe != null) {
                getLog().info("appjar-pipe: " + pipe);
                manifest.getMainAttributes().putValue("appjar-pipe", pipe.toString());
            }
            if (spawn != null) {
                getLog().info("appjar-spawn: " + spawn);
                manifest.getMainAttributes().putValue("appjar-spawn", spawn.toString());
            }
            // Passing the manifest to the constructor writes it as the jar's first entry, before
            // any copied content.
            jarOutputStream = new JarOutputStream(new FileOutputStream(outfile), manifest);

            // Add executable JAR classes
            jarInputStream = new JarInputStream(getClass().getClassLoader().getResourceAsStream("appjar-1.0-SNAPSHOT.jar"));
            JarEntry jarEntry;
            // Each getNextJarEntry call positions the stream at that entry's data, so the copy
            // below reads only that entry's bytes.
            while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                // META-INF entries of the launcher are skipped; its manifest would clash with the
                // one already written, and a duplicate entry name makes JarOutputStream throw.
                if (!jarEntry.getName().startsWith("META-INF")) {
                    addToJar(jarEntry, jarInputStream, jarOutputStream);
                }
            }
            // Add main JAR
            if (getLog().isInfoEnabled()) {
                getLog().info("Adding " + artifact.getFile().getName());
            }
            // The main jar goes in under its own file name with no path prefix.
            addToJar(artifact.getFile(), "", jarOutputStream);
            // Add dependency JARs
            for (Artifact dep : artifacts) {
                String name = dep.getFile().getName();
                // Each rule has the form old=>new, e.g. "foo-1.2.jar=>foo.jar". A rule without
                // "=>" makes indexOf return -1, and substring then throws a runtime exception that
                // is not turned into a MojoExecutionException.
                if (renames != null)
                    for (String rename : renames) {
                        int idx = rename.indexOf("=>");
                        String from = rename.substring(0, idx);
                        String to = rename.substring(idx+2);
                        // Rules are tried in list order against the current name, so they chain:
                        // "a.jar=>b.jar" followed by "b.jar=>c.jar" turns a.jar into c.jar.
                        if (name.equals(from)) {
                            if (getLog().isInfoEnabled())
                                getLog().info("Renaming " + name + " to " + to);
                            name = to;
                        }
                    }
                if (getLog().isInfoEnabled()) {
                    getLog().info("Adding " + name);
                }
                // Two dependencies that end up with the same name produce a duplicate entry; the
                // resulting ZipException is an IOException and fails the goal.
                addToJar(dep.getFile(), "", name, jarOutputStream);
            }
            // Closing finishes the jar: a failure to do so fails the build.
            jarOutputStream.close();
            // The artifact is attached only after the jar was closed without error.
            if (attachToBuild) {
                projectHelper.attachArtifact(project, "jar", classifier, outfile);
            }
        } catch (IOException ex) {
            // Wrapping keeps the original message and cause visible in the build output.
            throw new MojoExecutionException(ex.getMessage(), ex);
        } finally {
            // On an error the streams are closed quietly, so the first error is the one reported.
            IOUtils.closeQuietly(jarInputStream);
            // After a successful close above, closing again here does nothing; a null stream from
            // an early failure is skipped.
            IOUtils.closeQuietly(jarOutputStream);
        }
    }

    /**
     * Names the entry by joining prefix and file name, e.g. "" + "demo.jar" gives "demo.jar"; the
     * file stream is closed even when the copy fails.
     */
    private void addToJar(File file, String zipfilePath, String filename, JarOutputStream jarOutputStream) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            addToJar(new ZipEntry(zipfilePath + filename), inputStream, jarOutputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Uses the file's own name as the entry name.
     */
    private void addToJar(File file, String zipfilePath, JarOutputStream jarOutputStream) throws IOException {
        addToJar(file, zipfilePath, file.getName(), jarOutputStream);
    }

    /**
     * Copies the input to its end as one entry; with a JarInputStream the end is the end of the
     * current entry, not of the whole archive.
     */
    private void addToJar(ZipEntry zipEntry, InputStream inputStream, JarOutputStream jarOutputStream) throws IOException {
        jarOutputStream.putNextEntry(zipEntry);
        IOUtils.copy(inputStream, jarOutputStream);
        jarOutputStream.closeEntry();
    }
}
