/*
 * Acts as a launcher: it unpacks the running jar, apart from its .class entries, into a fresh temp
 * directory or into the directory given by appjar.dir. It then reads its startup settings from
 * system properties, or else from the unpacked manifest, builds a java command line and runs it as
 * a child process. main does all the setup in order and fills the static fields (unpack dir,
 * manifest properties, child process, splash), which are shared with the instances created later.
 * Those instances run as threads whose name picks their job in run: pumping the child's stderr,
 * stdout and stdin, or, for the unnamed shutdown hook, destroying the child and deleting the temp
 * directory.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 *	Main entry point when running a jar-file
 */
class Appjar extends Thread implements Runnable
{
	/**
	 * Set first thing in main; when true it hides the launcher's APPJAR progress lines, but the
	 * stack trace printed on failure still appears.
	 */
	static boolean cQuiet = false;
	
	public static void main(String[] args) 
	{
		try
		{
			// Quiet mode takes the same values as every other flag: "1", "yes" or "true".
			cQuiet = equalsTrueInSomeForm(System.getProperty("appjar.quiet"));
						
			// Only presence matters: any value, even an empty one, turns off both the splash
			// window here and the -splash option later passed to the child JVM.
			String lNoSplash = System.getProperty("appjar.nosplash"); 
			
			// Show splash?
			if (lNoSplash == null)
			{
				try
				{
					if (!cQuiet)
						System.out.println("APPJAR: showing Splash");
							
					// Constructing the window shows it at once; it stays up until main closes it
					// after starting the child, or until runShutdownhook does.
					cSplash = new AppjarSplash();
				}
				catch ( java.lang.NoClassDefFoundError e )
				{
					// Reached when the splash class cannot be loaded; startup carries on without a
					// window.
					if (!cQuiet)
						System.out.println("APPJAR: Splash class not present, not showing splash window");
				}
	
			}
			
			// Unzip JAR
			
			//The path might be strange, so we need to compenstate for spaces that are coded into '%20'
			URL lMyJarURL = Appjar.class.getProtectionDomain().getCodeSource().getLocation();
			if (!cQuiet)
				System.out.println("APPJAR: Unpacking "+lMyJarURL);
			File lJarFile = new File(java.net.URLDecoder.decode(lMyJarURL.getFile(), "UTF-8"));
			// A missing file means the code source could not be turned into a local jar path, and
			// nothing can be unpacked.
			if (!lJarFile.exists())
				throw new RuntimeException("File does not exist: "+lJarFile.getAbsolutePath());
			
			// Opens the jar itself so each of its entries can be read.
			java.util.zip.ZipFile lZipFile = new java.util.zip.ZipFile(lJarFile);
			
			// If a tmpdir is forced, use that
			String lForcedDirectory = System.getProperty("appjar.dir");
			if (lForcedDirectory!=null && lForcedDirectory.length()>0)
			{
				// A forced dir is kept after exit and gets a startup script written into it; it
				// must already exist, since it is not created here.
				cUsingTmpdir = false;
				cTmpDir = new File(lForcedDirectory);
				if (!cTmpDir.exists())
					throw new RuntimeException("The specified directory does not exists "+cTmpDir.getAbsolutePath());
			}
			
			// else a tmpdir
			else
			{
				// createTempFile reserves a unique name as a file, which is then deleted and
				// recreated as a directory of the same name.
				cTmpDir = File.createTempFile("Appjar", ""+System.currentTimeMillis());
				if (!cTmpDir.delete())
					throw new java.io.IOException("Could not delete file in order to create a dir instead: "+cTmpDir.getAbsolutePath());
				if (!cTmpDir.mkdir())
					throw new java.io.IOException("Could not create dir: "+cTmpDir.getAbsolutePath());
			}
			if (!cQuiet)
				System.out.println("APPJAR: Unpacking to dir "+cTmpDir.getAbsolutePath());
			
			File lManifestFile = null;
			List<String> lClasspath = new ArrayList<String>();
			// The unpack dir is the first classpath entry, until pre entries are later inserted in
			// front of it.
			lClasspath.add(cTmpDir.getAbsolutePath());
			
			// Extract Jar
			java.util.Enumeration<? extends java.util.zip.ZipEntry> lZipEntryEnum = lZipFile.entries();
			while (lZipEntryEnum.hasMoreElements())
			{
				java.util.zip.ZipEntry lZipEntry = (java.util.zip.ZipEntry)lZipEntryEnum.nextElement();
				// Entry names are used as relative paths under the unpack directory.
				File lZipEntryTmpFile = new File(cTmpDir, lZipEntry.getName());
				if (!cQuiet)
					System.out.print("APPJAR: Processing "+lZipEntry.getName());
				
				// If directory -> create
				if (lZipEntry.isDirectory())
				{
					lZipEntryTmpFile.mkdirs();
					if (!cQuiet)
						System.out.print(" -> dir created");
				}
				else
				{
					// if class -> skip
					if (lZipEntry.getName().endsWith(".class"))
					{
						if (!cQuiet)
							System.out.println(" -> skipping");
						// Class files are not written; only resources, jars and other files are
						// unpacked.
						continue;
					}
					
					// else create file
					File lDir = lZipEntryTmpFile.getParentFile();
					// A jar need not list a directory entry before the files in it, so parent
					// directories are created on demand.
					if (!lDir.exists())
						lDir.mkdirs();
					java.io.InputStream lInputStream = lZipFile.getInputStream(lZipEntry);
					java.io.OutputStream lOutputStream = new FileOutputStream(lZipEntryTmpFile);
					try
					{
						copy(lInputStream, lOutputStream, 4096);
					}
					finally
					{
						lInputStream.close();
						lOutputStream.close();
					}
					if (!cQuiet)
						System.out.print(" -> file created");
					
					// if 'top-level' jar, add to classpath
					if  (lZipEntryTmpFile.getParentFile().equals(cTmpDir) && lZipEntryTmpFile.getPath().endsWith(".jar"))
					{
						// Only jars directly in the unpack root join the classpath, in the zip's
						// entry order: lib.jar does, lib/x.jar does not.
						lClasspath.add(lZipEntryTmpFile.getAbsolutePath());
						if (!cQuiet)
							System.out.print(" -> added to classpath");
					}
					
					// if manifest -> save that file
					if (lZipEntry.getName().equals("META-INF/MANIFEST.MF"))
					{
						// Remembered so it can be parsed once extraction is done.
						lManifestFile = lZipEntryTmpFile;
						if (!cQuiet)
							System.out.print(" -> manifest found");
					}
				}
				if (!cQuiet)
					System.out.println("");
			}			
			lZipFile.close();
			
			// Read manifest
			if (lManifestFile!=null)
			{
				if (!cQuiet)
					System.out.println("APPJAR: Reading manifest");
				
				java.io.ByteArrayOutputStream lByteArrayOutputStream = new java.io.ByteArrayOutputStream();
				java.io.FileInputStream lFileInputStream = new java.io.FileInputStream(lManifestFile);
				try
				{
					copy(lFileInputStream, lByteArrayOutputStream, 1024);
				}
				finally
				{
					lFileInputStream.close();
				}
				// Manifests are UTF-8, whatever the platform's charset.
				String lManifest = new String(lByteArrayOutputStream.toByteArray(), "UTF-8");
				
				// Manifest formatting: join continuation lines
				lManifest = replace(lManifest,"\r\n ","");
				// A manifest line that goes on continues on the next line, which starts with a
				// space. Removing the line end together with that space rejoins the value:
				// 'appjar-args: -Xm', a line end, then ' x512m' becomes 'appjar-args: -Xmx512m'.
				// CRLF is handled first, so no lone CR is left behind.
				lManifest = replace(lManifest,"\n\r ","");
				lManifest = replace(lManifest,"\n ","");
				
				// Properties parsing accepts 'key: value' lines, so each manifest header becomes a
				// property: 'appjar-startup: app.jar' gives appjar-startup=app.jar.
				cManifestProperties.load(new java.io.StringReader(lManifest));
			}
	
			// apppjar-startup
			String lAppjarStartup = getProperty("appjar-startup");
			if (!cQuiet)
				System.out.println("APPJAR: appjar-startup="+lAppjarStartup);
			
			// must be present
			if (lAppjarStartup==null)
			{
				// Deletes the unpacked files before failing, since no child will be started.
				runShutdownhook();
				throw new IllegalArgumentException("Don't know what to start, missing 'appjar-startup' in the manifest");
			}
			
			// Is it a jar file to start?
			boolean lAppjarStartupJar = lAppjarStartup.endsWith(".jar");

			// appjar-classpath
			String lAppjarClasspath = getProperty("appjar-classpath");
			// Defaults to on: the unpack dir, the top-level jars and the pre and ext entries are
			// then passed to the child as -classpath.
			if (lAppjarClasspath==null)
				lAppjarClasspath = "true";
			if (!cQuiet)
				System.out.println("APPJAR: appjar-classpath="+lAppjarClasspath);
			
			if (equalsTrueInSomeForm(lAppjarClasspath))
			{
				// appjar-classpath-pre
				String lAppjarClasspatPre = getProperty("appjar-classpath-pre");
				if (!cQuiet)
					System.out.println("APPJAR: appjar-classpath-pre="+lAppjarClasspatPre);
				if (lAppjarClasspatPre!=null)
				{
					// Inserting at index i keeps the entries in their given order ahead of
					// everything else: 'a;b' gives [a, b, tmpdir, ...].
					String[] lClasspathExt = lAppjarClasspatPre.split(";");
					for (int i=0 ; i < lClasspathExt.length ; i++)
						lClasspath.add(i,lClasspathExt[i]);
				}

				// appjar-classpath-ext
				String lAppjarClasspathExt = getProperty("appjar-classpath-ext");
				if (!cQuiet)
					System.out.println("APPJAR: appjar-classpath-ext="+lAppjarClasspathExt);
				if (lAppjarClasspathExt!=null)
				{
					String[] lClasspathExt = lAppjarClasspathExt.split(";");
					// Ext entries go after the unpacked jars.
					for (int i=0 ; i < lClasspathExt.length ; i++)
						lClasspath.add(lClasspathExt[i]);
				}
			}
			
			// appjar-args
			String lAppjarArgs = getProperty("appjar-args");
			if (lAppjarArgs==null)
				lAppjarArgs = "";
			if (!cQuiet)
				System.out.println("APPJAR: appjar-args: "+lAppjarArgs);
		
			// JVM options
			// Give parameters with prefix "appjar--" as parameters to the JVM. Eg appjar--Xmx512m --> -Xmx512m
			String lJvmPrefix = "appjar--";
			// Any system property named appjar--X becomes the option -X, with '=value' added when
			// its value is not empty: -Dappjar--Dfoo=bar gives -Dfoo=bar. Keys are visited in no
			// fixed order.
			for (Object lProperty : System.getProperties().keySet())
			{
				String lPropertyId = lProperty.toString();
				if (lPropertyId.startsWith(lJvmPrefix))
					lAppjarArgs += " -"+lPropertyId.substring(lJvmPrefix.length())+(System.getProperty(lPropertyId)==null || System.getProperty(lPropertyId).length()==0 ? "" : "="+System.getProperty(lPropertyId));
			}

			// appjar-pipe
			String lAppjarPipe = getProperty("appjar-pipe");
			if (lAppjarPipe==null)
				lAppjarPipe = "true";
			if (!cQuiet)
				System.out.println("APPJAR: appjar-pipe="+lAppjarPipe);

			// appjar-waitfor
			String lAppjarWaitFor = getProperty("appjar-waitfor");
			if (lAppjarWaitFor==null)
				lAppjarWaitFor = "true";
			if (!cQuiet)
				System.out.println("APPJAR: appjar-waitfor="+lAppjarWaitFor);

			// Splashfile
			String lSplashImageFile = null;
			// The child JVM's -splash path lies inside the unpack dir and defaults to
			// AppjarSplash.gif there.
			if (lNoSplash == null)
			{
				lSplashImageFile = getProperty("appjar.splashfile");
				if (lSplashImageFile==null || lSplashImageFile.length()==0)
					lSplashImageFile = "AppjarSplash.gif";
				lSplashImageFile = cTmpDir.getAbsolutePath()+File.separator+lSplashImageFile;
			}
			
			String lCommandline = null;	// the command line for executing the new java-process
			File lCommandlineFile = null;  // file the java-command line is saved to
			if (!cQuiet)
				System.out.println("APPJAR: Creating JVM command");
			
			// The keys of this system end in -windows on Windows and in -else on other systems
			String lOs = isWindows() ? "windows" : "else";

			// appjar-classpath-pre-windows or -else
			if (equalsTrueInSomeForm(lAppjarClasspath))
			{
				// OS-specific pre entries are inserted at the very front, even ahead of the
				// generic pre entries added earlier.
				String lAppjarClasspatPre = getProperty("appjar-classpath-pre-"+lOs);
				if (!cQuiet)
					System.out.println("APPJAR: appjar-classpath-pre-"+lOs+"="+lAppjarClasspatPre);
				if (lAppjarClasspatPre!=null)
				{
					String[] lClasspathExt = lAppjarClasspatPre.split(";");
					for (int i=0 ; i < lClasspathExt.length ; i++)
						lClasspath.add(i,lClasspathExt[i]);
				}

				// appjar-classpath-ext-windows or -else
				String lAppjarClasspathExt = getProperty("appjar-classpath-ext-"+lOs);
				if (!cQuiet)
					System.out.println("APPJAR: appjar-classpath-ext-"+lOs+"="+lAppjarClasspathExt);
				if (lAppjarClasspathExt!=null)
				{
					String[] lClasspathExt = lAppjarClasspathExt.split(";");
					for (int i=0 ; i < lClasspathExt.length ; i++)
						lClasspath.add(lClasspathExt[i]);
				}
			}

			// Classpath
			String lClasspathCLO = ".";
			// The classpath always starts with '.', and each collected entry follows after a path
			// separator: on Linux, for example, '.:/tmp/Appjar123:/tmp/Appjar123/lib.jar'.
			if (equalsTrueInSomeForm(lAppjarClasspath))
				for (int i=0 ; i < lClasspath.size() ; i++)
				{
					if (lClasspathCLO.length()>0)
						lClasspathCLO+=File.pathSeparator;
					lClasspathCLO += lClasspath.get(i);
				}
		
			// appjar-args-windows or -else
			String lArgsOs = getProperty("appjar-args-"+lOs);
			// OS-specific args go after the generic args and the appjar-- options.
			if (lArgsOs != null)
				lAppjarArgs += " "+lArgsOs;
			lAppjarArgs = lAppjarArgs.trim();
			if (!cQuiet)
				System.out.println("APPJAR: appjar-args (for "+lOs+"): "+lAppjarArgs);
			
			// The child runs on the java binary of the JRE that runs this launcher.
			String lCommandlinePart1 = System.getProperty("java.home") + File.separator + "bin" + File.separator + (isWindows() ? "java.exe" : "java");
			// appjar-spawn (only used on windows)
			if (isWindows() && equalsTrueInSomeForm(getProperty("appjar-spawn")))
				lCommandlinePart1 = "cmd /c start /wait /min "+lCommandlinePart1;
			// java.library.path covers the working directory and the unpack dir. A startup value
			// ending in .jar is run with -jar from the unpack dir; any other value is passed as a
			// main class name. The launcher's own arguments come last, so they reach the child's
			// main.
			String lCommandlinePart2 = (lSplashImageFile==null ? "" : " -splash:"+lSplashImageFile)
			+ " -Djava.library.path=."+File.pathSeparator+cTmpDir.getAbsolutePath()
			+ " "+lAppjarArgs
			+ " "+(lAppjarStartupJar ? "-jar "+new File(cTmpDir, lAppjarStartup).getAbsolutePath() : lAppjarStartup);
			for (int i=0 ; i < args.length ; i++)
				lCommandlinePart2 += " "+args[i];

			if (!cQuiet)
				System.out.println("APPJAR: java command line: "+lCommandlinePart1+" "+lCommandlinePart2);
			
			// Runtime.exec splits this single string at whitespace to get the argument list.
			lCommandline = lCommandlinePart1 + " -classpath "+lClasspathCLO+" "+lCommandlinePart2;

			// When a fixed dir is used, save the command line there
			if (!cUsingTmpdir)
				lCommandlineFile = new File(cTmpDir, isWindows() ? "startup.cmd" : "startup.sh");
			if (lCommandlineFile != null)
			{
				if (!cQuiet)
					System.out.println("APPJAR: writing command line: "+lCommandlineFile.getAbsolutePath());
				FileOutputStream lFileOutputStream = new FileOutputStream(lCommandlineFile);
				// getBytes encodes with the platform's default charset.
				lFileOutputStream.write(lCommandline.getBytes());
				lFileOutputStream.close();
			}
			
			// Start the process
			if (!cQuiet)
				System.out.println("APPJAR: Starting... ");
			cProcess = Runtime.getRuntime().exec(lCommandline);
							
			// Attach stdin,err and out
			if (equalsTrueInSomeForm(lAppjarPipe))
			{
				// Each pipe thread wraps a fresh Appjar whose run method picks its job from the
				// thread name. As daemons, these threads do not keep this JVM running.
				Thread lStderrThread = new Thread(new Appjar());
				lStderrThread.setName("stderr");
				lStderrThread.setDaemon(true);
				lStderrThread.start();
				
				Thread lStdoutThread = new Thread(new Appjar());
				lStdoutThread.setName("stdout");
				lStdoutThread.setDaemon(true);
				lStdoutThread.start();
				
				Thread lStdinThread = new Thread(new Appjar());
				lStdinThread.setName("stdin");
				lStdinThread.setDaemon(true);
				lStdinThread.start();
			}
			
			// Close splash
			if (cSplash != null)
			{
				if (!cQuiet)
					System.out.println("APPJAR: Closing splash ");
				// The child is started by now, so the window is no longer needed.
				cSplash.close();
				cSplash = null;
			}


			// Wait for process to finish
			if (equalsTrueInSomeForm(lAppjarWaitFor))
			{
				// The hook is an unnamed Appjar thread, so its run falls to the cleanup branch: if
				// this JVM is stopped, the child is destroyed and the temp dir removed. Without
				// waitfor no hook is registered, and the unpacked files stay after this JVM exits.
				Runtime.getRuntime().addShutdownHook(new Appjar());
				if (!cQuiet)
					System.out.println("APPJAR: Waiting for process to finish...");
				cProcess.waitFor();
				// Cleared so the shutdown hook, run when this JVM exits, only deletes the temp dir
				// and reports the child as already gone.
				cProcess = null;
			}
		}
		catch(Throwable t)
		{
			if (!cQuiet)
				System.out.println("APPJAR ERROR: "+t.getMessage());
			// Printed even in quiet mode.
			t.printStackTrace(new PrintWriter(System.out, true));
			runShutdownhook();
		}
	}
	private static AppjarSplash cSplash = null;
	/**
	 * Where the jar is unpacked; also the base that deleteRecursive strips from the paths it logs.
	 */
	private static File cTmpDir = null;
	/**
	 * False when appjar.dir is given; the dir is then kept and a startup script is written into
	 * it.
	 */
	private static boolean cUsingTmpdir = true;
	/**
	 * Filled from the unpacked manifest; getProperty uses it only when no system property of that
	 * name exists.
	 */
	private static Properties cManifestProperties = new Properties();
	/**
	 * The child JVM; null before it is started and after waitFor returns.
	 */
	private static Process cProcess = null;

	/**
	 * The thread name set in main selects the job; any other name, as the shutdown hook thread
	 * has, means cleanup.
	 */
	public void run()
	{
		// stderr
		if (Thread.currentThread().getName().equals("stderr"))
		{
			runStderr();
		}
		// stdout
		else if (Thread.currentThread().getName().equals("stdout"))
		{
			runStdout();
		}
		// stdin
		else if (Thread.currentThread().getName().equals("stdin"))
		{
			runStdin();
		}
		// shutdownhook
		else
		{
			runShutdownhook();
		}
	}
	
	/**
	 * Called from the shutdown hook, from main's error path and when no startup is configured.
	 * Each step has its own catch, so a failure in one step does not skip the next.
	 */
	private static void runShutdownhook()
	{
		if (!cQuiet)
			System.out.println("APPJAR: shutdownhook");			

		// close splash
		if (cSplash != null)
		{
			if (!cQuiet)
				System.out.println("APPJAR: Closing splash ");
			cSplash.close();
			cSplash = null;
		}
	
		// kill (child-) process
		try
		{
			
			if (cProcess==null)
			{
				if (!cQuiet)
					System.out.println("APPJAR: Child JVM is already destroyed");
			}
			else
			{
				if (!cQuiet)
					System.out.println("APPJAR: Destroying child JVM");
				cProcess.destroy();
			}
		}
		catch(Throwable t)
		{
			if (!cQuiet)
				System.out.println(t);		
		}
		
		// Remove the temp-directory
		try
		{
			if (cUsingTmpdir)
				deleteRecursive(cTmpDir);
			else if (!cQuiet)
				System.out.println("APPJAR: using a specified dir, so this is not cleaned up");
		}
		catch(Throwable t)
		{
			if (!cQuiet)
				System.out.println(t);
		}
	}
	/**
	 * Deletes the children before the directory itself, since File.delete fails on a directory
	 * that is not empty. Logged names are relative to the unpack dir: /tmp/Appjar123/lib/a.jar is
	 * shown as lib/a.jar, with the +1 dropping the separator.
	 */
	private static void deleteRecursive(File file)
	{
		String lFilename = file.getAbsolutePath();
		if (!file.equals(cTmpDir))
			lFilename = lFilename.substring(cTmpDir.getAbsolutePath().length()+1);

		if (!file.exists())
		{
			if (!cQuiet)
				System.out.println("APPJAR: removing "+lFilename+" -> already gone");
			return;
		}
		if (file.isDirectory())
		{
			File[] lFiles = file.listFiles();
			for (int i=0 ; i < lFiles.length ; i++)
				deleteRecursive(lFiles[i]);
		}
		// Deleted outside the log line, so quiet mode removes the files too
		boolean lDeleted = file.delete();
		if (!cQuiet)
			System.out.println("APPJAR: removing "+lFilename+" -> "+lDeleted );
	}
	/**
	 * Runs until the child closes its error stream, that is, usually until the child exits.
	 */
	private void runStderr()
	{
		try
		{
			if (!cQuiet)
				System.out.println("APPJAR: piping stderr...");
			InputStream lInputStream = new BufferedInputStream(cProcess.getErrorStream());
			int lValue;
			// Bytes are copied one at a time and flushed as soon as no more wait, so the child's
			// output appears without waiting for line ends.
			while ((lValue=lInputStream.read())!=-1)
			{
				System.err.write(lValue);
				if (lInputStream.available()==0)
					System.err.flush();
			}
		}
		catch (IOException e)
		{
			if (!cQuiet)
				System.out.println(e.toString());		
		}
	}
	private void runStdout()
	{
		try
		{
			if (!cQuiet)
				System.out.println("APPJAR: piping stdout...");
			// Same byte pump as for stderr, but into this JVM's stdout.
			InputStream lInputStream = new BufferedInputStream(cProcess.getInputStream());
			int lValue;
			while ((lValue=lInputStream.read())!=-1)
			{
				System.out.write(lValue);
				if (lInputStream.available()==0)
					System.out.flush();
			}
		}
		catch (IOException e)
		{
			if (!cQuiet)
				System.out.println(e.toString());
		}
	}
	private void runStdin()
	{
		try
		{
			if (!cQuiet)
				System.out.println("APPJAR: piping stdin...");
			String lCommand;
			// Forwarded line by line: the PrintWriter autoflushes on println, so the child sees
			// each line as soon as it is entered, ended with this platform's line separator.
			BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(System.in));
			PrintWriter lPrintWriter = new PrintWriter(cProcess.getOutputStream(), true);
			while ((lCommand=lBufferedReader.readLine())!=null)
			{
				if (!cQuiet)
					System.out.println("APPJAR: "+lCommand);
				lPrintWriter.println(lCommand);
			}
			// The end of input is handed on too
			lPrintWriter.close();
		}
		catch (IOException e)
		{
			if (!cQuiet)
				System.out.println(e.toString());
		}
	}
	
	/**
	 * Reads until end of stream and returns the total byte count; closing both streams is left to
	 * the caller.
	 */
	public static long copy(java.io.InputStream input, java.io.OutputStream output, int bufferSize) throws java.io.IOException
	{
		long cnt = 0L;
		byte[] buffer = new byte[bufferSize];
		int n = input.read(buffer);
		while (-1 != n)
		{
			cnt += n;
			output.write(buffer, 0, n);
			n = input.read(buffer);
		}
		return cnt;
	}
	
	/**
	 * Case and surrounding spaces are ignored, so ' Yes ' counts as true; null, '0', 'no' and
	 * every other value are false.
	 */
	public static boolean equalsTrueInSomeForm(String s)
	{
		if (s==null)
			return false;
		s = s.trim().toLowerCase();
		if ("1".equals(s))
			return true;
		if ("yes".equals(s))
			return true;
		if ("true".equals(s))
			return true;
		return false;
	}
	
	/**
	 * Check for the mac OS. 
	 */
	public static boolean isMac()
	{
		return System.getProperty("os.name").indexOf("Mac OS X")>=0;
	}

	/**
	 * Check for the Windows OS. 
	 */
	public static boolean isWindows()
	{
		// Decides both the '-windows' key suffix and the java.exe name and startup.cmd script.
		return System.getProperty("os.name").indexOf("Windows")>=0;
	}
	
	/**
	 * Cuts the text at the first match each time, so replaced text is never scanned again:
	 * replacing 'aa' with 'a' in 'aaaa' gives 'aa', not 'a'.
	 */
	public static String replace(String strReplaceInThis, String strReplaceThis, String strWithThis)
	{
		if ( strReplaceInThis == null ) 
			return null;

		String strReplaceInThisCopy = strReplaceInThis;
		StringBuffer strbuf = new StringBuffer("");
		while (strReplaceInThisCopy.indexOf(strReplaceThis) != -1)
		{
			strbuf.append(strReplaceInThisCopy.substring(0, strReplaceInThisCopy.indexOf(strReplaceThis)));
			strbuf.append(strWithThis);
			strReplaceInThisCopy = strReplaceInThisCopy.substring(strReplaceInThisCopy.indexOf(strReplaceThis)+strReplaceThis.length());
		}
		strbuf.append(strReplaceInThisCopy);
		return strbuf.toString();
	}		
	
	/**
	 * Get the property of the system, and when not defined get it from the manifest
	 */
	private static String getProperty(String id)
	{
		// System properties take precedence, so -Dappjar-args=... overrides the manifest value.
		if (System.getProperty(id)!=null)
			return System.getProperty(id);
		return cManifestProperties.getProperty(id);
	}
}
