/*
 * Runs three jars through the shared MOJarLoader and checks the registry of loaded jars that it
 * keeps. lib.jar's main must run and be recorded with its manifest titles and versions.
 * failing.jar's main throws, so that jar must not be recorded. lookup.jar is loaded in a second
 * call with the argument "REGISTRY-lib" and is expected to report lib.jar's MOJarInfo, even though
 * the title differs in case. The list is read from its end because the shared loader may already
 * hold earlier jars.
 */
package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnefen.loader.fixture.First;
import com.dalnefen.loader.fixture.Lookup;
import com.dalnefen.loader.fixture.Report;
import com.dalnefen.loader.fixture.Thrower;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MOJarLoaderTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void testLaterJarFindsEarlierJarInRegistry()
        throws Exception
    {
        // Package-Version is later expected back as the text "1.10.3" through
        // implementationVersion().version().
        File lib = TestJars.jar(_folder.newFile("lib.jar"), new String[]{ "Main-Class", First.class.getName(),
            "Specification-Title", "Registry-Lib", "Specification-Version", "2.1",
            "Package-Title", "Lib Package", "Package-Version", "1.10.3" }, new Class[]{ First.class, Report.class }, null);
        File failing = TestJars.jar(_folder.newFile("failing.jar"), new String[]{ "Main-Class", Thrower.class.getName(),
            "Specification-Title", "Registry-Failing" }, new Class[]{ Thrower.class }, null);
        File lookup = TestJars.jar(_folder.newFile("lookup.jar"), new String[]{ "Main-Class", Lookup.class.getName() },
            new Class[]{ Lookup.class }, null);
        MOJarLoader loader = MOJarLoader.sharedLoader();

        // Every main in this call gets the same argument array; ran checks that First received
        // exactly {"x"} and clears its report.
        loader.loadJarsFromPaths(new File[]{ lib, failing }, new String[]{ "x" });
        TestJars.ran(First.class, new String[]{ "x" });
        // A separate call, so lookup.jar runs after lib.jar has already been recorded.
        loader.loadJarsFromPaths(new File[]{ lookup }, new String[]{ "REGISTRY-lib" });

        // Removed rather than read so the property does not leak into other tests.
        MOJarInfo info = (MOJarInfo)System.getProperties().remove(Lookup.class.getName());
        assertEquals(lib.getPath(), info.jar().getName());
        assertEquals(First.class.getName(), info.principalClass());
        assertEquals("Lib Package", info.packageTitle());
        assertEquals("Registry-Lib", info.specificationTitle());
        assertEquals("2.1", info.specificationVersion().version());
        assertEquals("1.10.3", info.implementationVersion().version());

        // Only jars whose main returned are recorded; a jar without versions gets 0.0.0.
        assertNull(loader.loadedJarWithSpecificationTitle("Registry-Failing"));
        MOJarInfo[] jars = loader.loadedJars();
        MOJarInfo last = jars[jars.length - 1];
        // failing.jar was skipped, so lib.jar comes right before lookup.jar; lookup.jar's manifest
        // has only Main-Class, so both of its versions read "0.0.0".
        assertEquals(Arrays.asList(new String[]{ lib.getPath(), lookup.getPath(), "0.0.0", "0.0.0" }),
            Arrays.asList(new String[]{ jars[jars.length - 2].jar().getName(), last.jar().getName(),
                last.specificationVersion().version(), last.implementationVersion().version() }));
    }
}
