/*
 * Tests MOLoaderRMIClassLoaderSpi. Its static setClassLoaderSpi and setDefaultClassLoader settings
 * are shared by every instance, and tearDown resets both to null after each test so that one
 * test's settings don't reach the next. The first test launches a jar through MOLoader.main, calls
 * the remote object that the jar leaves behind, and expects the reply's class to be defined by the
 * jar's loader. The second installs a stub provider whose answer depends on the default loader it
 * receives, which shows the loader the wrapper passes on.
 */
package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dalnefen.loader.fixture.Report;
import com.dalnefen.loader.fixture.RmiServer;
import com.dalnefen.loader.fixture.ValueSource;
import java.io.File;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MOLoaderRMIClassLoaderSpiTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @After
    public void tearDown()
    {
        // These settings are static and outlive the test in the same JVM, so both are cleared
        // here.
        MOLoaderRMIClassLoaderSpi.setDefaultClassLoader(null);
        MOLoaderRMIClassLoaderSpi.setClassLoaderSpi(null);
    }

    @Test
    public void testRmiFindsLoadedJarClasses()
        throws Exception
    {
        File jar = TestJars.jar(_folder.newFile("rmi.jar"), new String[]{ "Main-Class", RmiServer.class.getName() },
            new Class[]{ RmiServer.class, Report.class }, null);

        // This is the same entry point as the command line; the jar's main stores its remote
        // object in the system properties under its class name.
        MOLoader.main(new String[]{ "--load-jar-paths", jar.getPath() });

        Remote server = (Remote)System.getProperties().remove(RmiServer.class.getName());
        // The server's class was defined by the loader the launcher created for rmi.jar, which is
        // the loader the reply must also come from.
        ClassLoader jarLoader = server.getClass().getClassLoader();

        try
        {
            // The reply crosses a loopback socket; only the registered provider finds the jar's class.
            Object value = ((ValueSource)RemoteObject.toStub(server)).value();

            assertEquals(Report.class.getName(), value.getClass().getName());
            assertSame(jarLoader, value.getClass().getClassLoader());
            // Even an unrelated codebase is expected to map to the jar's loader, so the launch
            // must have set that loader as the default.
            assertSame(jarLoader, RMIClassLoader.getClassLoader("file:/nowhere/"));
        }
        finally
        {
            // Passing true unexports the object even if calls are still in progress, so it stops
            // serving once the test ends.
            UnicastRemoteObject.unexportObject(server, true);
        }
    }

    @Test
    public void testCallsGoToTheSetProvider()
        throws Exception
    {
        // Both loaders here are only used as identity markers; their parent is null.
        final ClassLoader own = new MOClassLoader(null);
        MOLoaderRMIClassLoaderSpi.setClassLoaderSpi(new RMIClassLoaderSpi()
        {
            public Class loadClass(String codebase, String name, ClassLoader defaultLoader)
            {
                // The stub returns MOLoader.class only when it gets own as the default loader, so
                // the class that comes back shows which loader the wrapper passed.
                return defaultLoader == own ? MOLoader.class : MOJarLoader.class;
            }

            public Class loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader)
            {
                return defaultLoader == own ? MOLoader.class : MOJarLoader.class;
            }

            public ClassLoader getClassLoader(String codebase)
            {
                return own;
            }

            public String getClassAnnotation(Class cl)
            {
                return cl.getName();
            }
        });
        MOLoaderRMIClassLoaderSpi spi = new MOLoaderRMIClassLoaderSpi();

        assertEquals("java.lang.String", spi.getClassAnnotation(String.class));
        assertSame(own, spi.getClassLoader("file:/nowhere/"));
        // With no default set, the caller's loader reaches the stub unchanged.
        assertSame(MOLoader.class, spi.loadClass(null, "x", own));

        // A default loader replaces both the codebase's loader and the caller's fallback.
        ClassLoader other = new MOClassLoader(null);
        MOLoaderRMIClassLoaderSpi.setDefaultClassLoader(other);
        assertSame(other, spi.getClassLoader("file:/nowhere/"));
        // MOJarLoader.class shows that the stub got other, not own.
        assertSame(MOJarLoader.class, spi.loadClass(null, "x", own));
        assertSame(MOJarLoader.class, spi.loadProxyClass(null, new String[0], own));
    }
}
