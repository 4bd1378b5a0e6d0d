package com.dalnefen.loader;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

public class MOLoaderRMIClassLoaderSpi extends RMIClassLoaderSpi
{
    // Static variables - Instances
    private static ClassLoader _defaultClassLoader;

    private static Object _defaultClassLoaderLock = new Object();

    /** The service provider interface for dynamic class loading. */
    private static RMIClassLoaderSpi _spi;

    /** lock for "_spi" */
    private static Object _spiLock = new Object();

    // ************************************************************************
    // Class methods
    // ************************************************************************
    /**
     * Get the service provider interface for dynamic class loading.
     */
    public static RMIClassLoaderSpi getClassLoaderSpi()
    {
        // The delegate must not be an instance of this class, or every call would recurse forever.
        RMIClassLoaderSpi retVal = null;

        synchronized (_spiLock)
        {
            retVal = _spi;
        }

        if (retVal == null)
        {
            // With no delegate set, the platform's default RMI provider is used.
            retVal = RMIClassLoader.getDefaultProviderInstance();
        }

        return retVal;
    }

    /**
     * Set the service provider interface for dynamic class loading
     */
    public static void setClassLoaderSpi(RMIClassLoaderSpi spi)
    {
        synchronized (_spiLock)
        {
            _spi = spi;
        }
    }

    /**
     * @return the _defaultClassLoader
     */
    public static ClassLoader getDefaultClassLoader()
    {
        synchronized (_defaultClassLoaderLock)
        {
            return _defaultClassLoader;
        }
    }

    /**
     * @param defaultClassLoader the _defaultClassLoader to set
     */
    public static void setDefaultClassLoader(ClassLoader defaultClassLoader)
    {
        
        synchronized (_defaultClassLoaderLock)
        {
            MOLoaderRMIClassLoaderSpi._defaultClassLoader = defaultClassLoader;
        }
    }

    // ************************************************************************
    // Public methods
    // ************************************************************************
    /**
     * Creates and returns a new MOLoaderRMIClassLoaderSpi instance
     */
    public MOLoaderRMIClassLoaderSpi()
    {
        // RMIClassLoader creates the provider named by the system property through this public
        // no-arg constructor.
        super();

        _init();
    }

    /**
     * Loads the annotation value for the specified class object.  This method
     * delegates the annotation value lookup to the current <code>RMIClassLoaderSpi</code>
     * instance.
     */
    public String getClassAnnotation(Class classObj)
    {
        return getClassLoaderSpi().getClassAnnotation(classObj);
    }

    /**
     * Returns the default class loader if one is set; otherwise delegates
     * the lookup for the given codebase to the current
     * <code>RMIClassLoaderSpi</code> instance.
     */
    public ClassLoader getClassLoader(String codebase)
        throws MalformedURLException
    {
        // When a default loader is set, it is returned for every codebase and the codebase is
        // ignored.
        ClassLoader retVal = getDefaultClassLoader();
        
        if (retVal == null)
        {
            retVal = getClassLoaderSpi().getClassLoader(codebase);
        }
        
        return retVal;
    }

    public Class loadClass(String codebase, String name, ClassLoader defaultLoader)
        throws MalformedURLException, ClassNotFoundException
    {
        // The codebase still goes to the delegate; only the fallback loader is replaced.
        ClassLoader loader = getDefaultClassLoader();
        
        if (loader != null)
        {
            defaultLoader = loader;
        }
        
        return getClassLoaderSpi().loadClass(codebase, name, defaultLoader);
    }

    public Class loadProxyClass(String codebase, String[] interfaces,
        ClassLoader defaultLoader)
        throws MalformedURLException, ClassNotFoundException
    {
        ClassLoader loader = getDefaultClassLoader();
        
        if (loader != null)
        {
            defaultLoader = loader;
        }
        
        return getClassLoaderSpi().loadProxyClass(codebase, interfaces, defaultLoader);
    }

    // ************************************************************************
    // Private methods
    // ************************************************************************
    private void _init()
    {
    }

}
