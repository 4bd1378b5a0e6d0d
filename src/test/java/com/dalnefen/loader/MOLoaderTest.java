/*
 * Runs the MOLoader launcher end to end on fixture jars whose manifests name a Main-Class. Some
 * tests call main in this JVM, where each fixture's main reports through a system property that
 * TestJars.ran reads and removes. Others start a child JVM with TestJars.runLoader and check its
 * output and exit status. The tests cover running every jar in a directory under its own
 * MOClassLoader, how --load-jar-paths is parsed, failures that are reported while the other jars
 * still run, and launching under MOClassLoader as the system class loader and under
 * MOSecurityManager.
 */
package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnefen.loader.fixture.First;
import com.dalnefen.loader.fixture.Report;
import com.dalnefen.loader.fixture.Second;
import com.dalnefen.loader.fixture.Thrower;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MOLoaderTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void testLaunchRunsEveryRunnableJar()
        throws Exception
    {
        File dir = _folder.newFolder("apps");
        _runnableJar(new File(dir, "a.jar"), First.class);
        _runnableJar(new File(dir, "b.jar"), Second.class);
        // The whole array, including the option and its value, is expected to reach each jar's
        // main unchanged, as ran checks.
        String[] args = { "--load-jar-paths", dir.getPath(), "x", "y" };

        MOLoader.main(args);

        ClassLoader first = TestJars.ran(First.class, args).getClassLoader();
        ClassLoader second = TestJars.ran(Second.class, args).getClassLoader();

        assertTrue(first instanceof MOClassLoader);
        // Each jar gets its own loader, and that loader's parent is the loader that defined
        // MOJarLoader.
        assertNotSame(first, second);
        assertSame(MOJarLoader.class.getClassLoader(), first.getParent());
    }

    @Test
    public void testLaunchRules()
        throws Exception
    {
        File one = _folder.newFolder("one");
        // An upper-case ".JAR" name that must still be picked up, since First is expected to run
        // from it.
        _runnableJar(new File(one, "A.JAR"), First.class);
        TestJars.jar(new File(one, "nomain.jar"), new String[0], new Class[]{ Second.class }, null);
        // An empty file, which is expected to be reported as java.util.zip.ZipException.
        new FileOutputStream(new File(one, "broken.jar")).close();
        // Main-Class names a class the jar does not contain, which is expected to give a
        // ClassNotFoundException report.
        TestJars.jar(new File(one, "missing.jar"), new String[]{ "Main-Class", "com.dalnefen.loader.fixture.Missing" },
            new Class[0], null);
        // Report has no main method, so the launcher must report the missing 'main()' instead of
        // running it.
        TestJars.jar(new File(one, "nomethod.jar"), new String[]{ "Main-Class", Report.class.getName() },
            new Class[]{ Report.class }, null);
        _runnableJar(new File(one, "thrower.jar"), Thrower.class);
        // A jar file given directly in the path list instead of a directory.
        File single = _runnableJar(_folder.newFile("single.jar"), Second.class);
        // late.jar uses the same Main-Class as A.JAR but comes later in the list, so it must not
        // replace A.JAR's run.
        File later = _runnableJar(new File(_folder.newFolder("later"), "late.jar"), First.class);
        System.setProperty("moloader.test.root", _folder.getRoot().getPath());
        // The option name must be matched ignoring case and may follow a plain argument. Its value
        // is a list split on File.pathSeparator whose ${moloader.test.root} part is expanded from
        // the system property, and the option appears a second time naming "nowhere".
        String[] args = { "run", "--LOAD-Jar-Paths",
            "${moloader.test.root}/one" + File.pathSeparator + single + File.pathSeparator + later.getParent(),
            "--load-jar-paths", "nowhere" };
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();

        // Reports are captured here, and the finally block restores System.err even if main
        // throws.
        System.setErr(new PrintStream(reported, true));
        try
        {
            MOLoader.main(args);
        }
        finally
        {
            System.setErr(err);
        }

        // The earlier path wins for a shared Main-Class; every other failure is only reported.
        MOClassLoader first = (MOClassLoader)TestJars.ran(First.class, args).getClassLoader();
        // The loader that ran First searches A.JAR, so the earlier path won over late.jar.
        assertEquals("A.JAR", first.getSearchPaths()[0].getName());
        TestJars.ran(Second.class, args);
        String errors = reported.toString();
        assertTrue(errors, errors.indexOf("java.util.zip.ZipException") >= 0);
        assertTrue(errors, errors.indexOf("ClassNotFoundException: com.dalnefen.loader.fixture.Missing") >= 0);
        assertTrue(errors, errors.indexOf("'main()' method of class " + Report.class.getName()) >= 0);
        assertTrue(errors, errors.indexOf("Thrower fails on purpose") >= 0);
    }

    @Test
    public void testMissingPathsExitWithStatus3()
        throws Exception
    {
        // With no option, or with the option but no value after it, the child JVM must exit with
        // status 3.
        TestJars.runLoader(3, new String[0], new String[]{ "x" });
        TestJars.runLoader(3, new String[0], new String[]{ "x", "--load-jar-paths" });
    }

    @Test
    public void testSharedSystemClassLoaderRunsEveryJar()
        throws Exception
    {
        File apps1 = _folder.newFolder("apps1");
        File apps2 = _folder.newFolder("apps2");
        _runnableJar(new File(apps1, "a.jar"), First.class);
        _runnableJar(new File(apps2, "b.jar"), Second.class);

        String paths = apps1 + File.pathSeparator + apps2;

        // The child JVM installs MOClassLoader as its system class loader, and both jars must
        // still run with the full argument list.
        String output = TestJars.runLoader(0,
            new String[]{ "-Djava.system.class.loader=com.dalnefen.loader.MOClassLoader" },
            new String[]{ "--load-jar-paths", paths, "x", "y" });

        String args = " --load-jar-paths " + paths + " x y";
        assertTrue(output, output.indexOf("ran " + First.class.getName() + args) >= 0);
        assertTrue(output, output.indexOf("ran " + Second.class.getName() + args) >= 0);
    }

    @Test
    public void testPermissiveSecurityManager()
        throws Exception
    {
        File jar = _runnableJar(_folder.newFile("a.jar"), First.class);

        String output = TestJars.runLoader(0,
            new String[]{ "-Djava.security.manager=com.dalnefen.loader.MOSecurityManager" },
            new String[]{ "--load-jar-paths", jar.getPath() });

        // The expected text ends with an MOSecurityManager instance's default toString, so the
        // manager named by the property must be in place when First runs.
        assertTrue(output, output.indexOf("ran " + First.class.getName() + " --load-jar-paths " + jar
            + " com.dalnefen.loader.MOSecurityManager@") >= 0);
    }

    private File _runnableJar(File file, Class mainClass)
        throws Exception
    {
        // Report is packed next to each main class because the fixtures report through
        // Report.record.
        return TestJars.jar(file, new String[]{ "Main-Class", mainClass.getName() },
            new Class[]{ mainClass, Report.class }, null);
    }
}
