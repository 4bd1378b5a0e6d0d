/*
 * Finds runnable jars in a list of directories and files, keeps one jar per Main-Class name, and
 * runs each one's public static main with the caller's arguments. loadJarsFromPaths first
 * registers candidates into a local map keyed by principal class name. For each candidate it then
 * calls loadJarAtPath, which reads the manifest, gets a class loader from getClassLoaderForPaths,
 * loads the class and invokes main through loadJarFileWithPrincipalClass. Jars whose main returns
 * without an exception are recorded in _jarInfoByName, which loadedJars and
 * loadedJarWithSpecificationTitle read under that map's lock. In loadJarsFromPaths, exceptions are
 * printed and do not stop the remaining jars.
 */
package com.dalnefen.loader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This is the class you use to load and run jar files.  Only files with the
 * ".jar" extension whose manifest sets the Main-Class attribute (i.e. Jar
 * files which can be run independently via "java -jar ...") can be loaded
 * and run.  The principal class's static main method is invoked with the
 * given arguments.
 */
public class MOJarLoader
{
    // Constants
    public static final String PRINCIPAL_CLASS_ATTRIBUTE = "Main-Class";

    // Static variables - Instances
    private static MOJarLoader _sharedLoader = null;
    /**
     * Guards the lazy creation of _sharedLoader in sharedLoader.
     */
    private static Object _sharedLoaderLock = new Object();

    /**
     * Jars whose main has returned, keyed by the jar's path name; the LinkedHashMap keeps them in
     * the order they were run, and every access synchronizes on this map.
     */
    private Map _jarInfoByName = new LinkedHashMap();

    // ************************************************************************
    // Bootstrapping
    // ************************************************************************
    /**
     * Returns the shared singleton instance of MOJarLoader.
     * 
     * @return The shared singleton instance of MOJarLoader.
     */
    public static MOJarLoader sharedLoader()
    {
        // The null check and the creation happen under one lock, so concurrent first callers all
        // get the same instance; the public constructor still allows separate loaders with their
        // own records.
        synchronized (_sharedLoaderLock)
        {
            if (_sharedLoader == null)
            {
                _sharedLoader = new MOJarLoader();
            }
            
            return _sharedLoader;
        }
    }
    
    /**
     * Creates and returns a new MOJarLoader instance
     */
    public MOJarLoader()
    {
        super();

        _init();
    }

    public MOJarInfo[] loadedJars()
    {
        synchronized (_jarInfoByName)
        {
            // Copies the values into a new array while holding the lock, so callers can iterate it
            // while other threads add jars.
            return (MOJarInfo[])_jarInfoByName.values().toArray(new MOJarInfo[0]);
        }
    }
    
    public MOJarInfo loadedJarWithSpecificationTitle(String specTitle)
    {
        MOJarInfo retVal = null;
        
        MOJarInfo jars[] = loadedJars();
        
        // Stops at the first match in run order; the comparison ignores case, a jar with a null
        // title never matches, and a null specTitle throws NullPointerException.
        for (int i = 0; retVal == null && i < jars.length; ++i)
        {
            MOJarInfo jarInfo = jars[i];
            
            if (specTitle.equalsIgnoreCase(jarInfo.specificationTitle()))
            {
                retVal = jarInfo;
            }
        }
        
        return retVal;
    }
    
    public void loadJarsFromPaths(File[] orderedPaths, String args[])
    {
        // Maps principal class name to jar info; a later put for the same class name replaces the
        // earlier one.
        HashMap jarInfoByClassName = new HashMap(16);

        FileFilter filter = new FileFilter()
        {
            public boolean accept(File file)
            {
                // Case-insensitive suffix test, so App.JAR is listed as well as app.jar.
                boolean retVal = file.getName().toLowerCase().endsWith(".jar");

                return retVal;
            }
        };

        // Paths are walked from last to first so that entries from earlier paths overwrite later
        // ones: with paths [A, B] both holding a jar whose Main-Class is x.Main, B's jar is
        // registered first and A's then replaces it, so A's is the one run.
        for (int i = orderedPaths.length - 1; i >= 0; --i)
        {
            File path = orderedPaths[i];

            if (path.isDirectory())
            {
                File[] jarFiles = path.listFiles(filter);

                for (int j = 0; j < jarFiles.length; ++j)
                {
                    try
                    {
                        File file = jarFiles[j];

                        _attemptToRegisterJarFromFile(file, jarInfoByClassName);
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
            else
            {
                // A plain file is registered without the .jar name check; if its name lacks that
                // suffix it can still open here, but jarFileAtPath later returns null, so
                // loadJarAtPath throws and the exception is printed in the run loop.
                if (path.exists())
                {
                    try
                    {
                        _attemptToRegisterJarFromFile(path, jarInfoByClassName);
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        // Jars run in HashMap iteration order, not in the order of the given paths.
        Iterator iter = jarInfoByClassName.values().iterator();

        while (iter.hasNext())
        {
            MOJarInfo jarInfo = (MOJarInfo)iter.next();

            try
            {
                // Rebuilds a File from the jar's recorded name; loadJarAtPath runs main on this
                // thread, so the jar is recorded only after main returns without throwing.
                loadJarAtPath(new File(jarInfo.jar().getName()), args);

                synchronized (_jarInfoByName)
                {
                    _jarInfoByName.put(jarInfo.jar().getName(), jarInfo);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // ************************************************************************
    // Protected methods
    // ************************************************************************
    protected String getPrincipalClassAttribute()
    {
        // Subclasses can override this to read the principal class name from another manifest
        // attribute; both registration and loading call it.
        String retVal = PRINCIPAL_CLASS_ATTRIBUTE;

        return retVal;
    }

    protected JarFile jarFileAtPath(File path)
    {
        JarFile retVal = null;

        // Returns null for a null path, a name without a .jar suffix, or a file that cannot be
        // opened (the IOException is printed); loadJarAtPath turns null into
        // MOInvalidJarException.
        if (path != null && path.getName().toLowerCase().endsWith(".jar"))
        {
            try
            {
                retVal = new JarFile(path);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        return retVal;
    }

    protected ClassLoader getClassLoaderForPaths(File[] paths)
    {
        // When the system class loader is already an MOClassLoader it is reused and the paths are
        // added to it; otherwise each call builds a new MOClassLoader whose parent is this class's
        // loader.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();

        boolean isMOClassLoader = classLoader instanceof MOClassLoader;

        if (!isMOClassLoader)
        {
            classLoader = new MOClassLoader(MOJarLoader.class.getClassLoader());

            ((MOClassLoader)classLoader).setSearchPaths(paths);
        }

        for (int i = 0; i < paths.length; ++i)
        {
            ((MOClassLoader)classLoader).addSearchPath(paths[i]);
        }

        return classLoader;
    }

    /**
     * @throws SecurityException If the security manager used by the JVM
     *             prevents one or more operations needed to run the jar file.
     */
    protected void loadJarAtPath(File jarPath, String[] args)
        throws MOInvalidJarException, SecurityException
    {
        // first check to see if the file specified is a valid jar file
        JarFile jar = jarFileAtPath(jarPath);

        if (jar != null)
        {
            try
            {
                String principalClassName;

                // Only the manifest is read from this handle; the class loader opens the jar itself.
                try
                {
                    principalClassName = principalClassNameForJar(jar);
                }
                finally
                {
                    jar.close();
                }

                if (principalClassName != null)
                {
                    ClassLoader classLoader = getClassLoaderForPaths(new File[]{ jarPath });

                    try
                    {
                        Class principalClass = classLoader.loadClass(principalClassName);

                        loadJarFileWithPrincipalClass(principalClass, args);
                    }
                    catch (Exception e)
                    {
                        // Any failure from loading the class or running main, including an
                        // exception thrown inside main and wrapped as InvocationTargetException,
                        // is printed and rethrown as MOInvalidJarException.
                        e.printStackTrace();
                        throw new MOInvalidJarException(
                            "The principal class, " + principalClassName + ", could not "
                                + "be instantiated for the jar file at: "
                                + jarPath);
                    }
                }
                else
                {
                    throw new MOInvalidJarException(
                        "No principal class was specified in the jar file's manifest: "
                            + jarPath);
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                throw new MOInvalidJarException("Error occurred reading data from "
                    + "the jar file at: " + jarPath);
            }
        }
        else
        {
            throw new MOInvalidJarException("No valid JAR file could be found at: "
                + jarPath);
        }
    }

    /**
     * @throws SecurityException If the security manager used by the JVM
     *             prevents one or more operations needed to run the jar file.
     */
    protected void loadJarFileWithPrincipalClass(Class principalClass, String[] args)
        throws MOInvalidJarException, SecurityException, InstantiationException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        if (principalClass == null)
        {
            throw new MOInvalidJarException(
                "Could not load the jar file:  The principal class cannot be null.");
        }

        try
        {
            // Only a public main(String[]) is found.
            Method mainMethod =
                    principalClass.getMethod("main", new Class[]{ String[].class });

            // The receiver is null because main is static, and args is wrapped in an Object[] so
            // the whole array is passed as the single String[] parameter rather than spread as
            // separate arguments.
            mainMethod.invoke(null, new Object[]{ args });
        }
        catch (NoSuchMethodException nsme)
        {
            throw new MOInvalidJarException("Could not load the jar file:  "
                + "The 'main()' method of " + principalClass
                + " could not be found.");
        }
    }

    protected String principalClassNameForJar(JarFile jar)
        throws IOException
    {
        String retVal = null;

        Manifest manifest = jar.getManifest();

        if (manifest != null)
        {
            // Null when the jar has no manifest or the manifest lacks the attribute.
            retVal = manifest.getMainAttributes().getValue(getPrincipalClassAttribute());
        }

        return retVal;
    }

    // ************************************************************************
    // Private methods
    // ************************************************************************
    private void _init()
    {
    }

    private void _attemptToRegisterJarFromFile(File file, Map jarInfoByClassName)
        throws IOException
    {
        // Throws IOException if the file is not a readable jar. The file is closed whether or not
        // the info could be built; afterwards only its name is used.
        JarFile jarFile = new JarFile(file);
        MOJarInfo jarInfo;

        try
        {
            jarInfo = new MOJarInfo(jarFile, getPrincipalClassAttribute());
        }
        finally
        {
            jarFile.close();
        }

        if (jarInfo != null)
        {
            String className = jarInfo.principalClass();

            // Jars without a principal class are left out and so are never run.
            if (className != null)
            {
                // A later call with the same class name replaces this entry; see the reverse walk
                // in loadJarsFromPaths.
                jarInfoByClassName.put(className, jarInfo);
            }
        }
    }
}
