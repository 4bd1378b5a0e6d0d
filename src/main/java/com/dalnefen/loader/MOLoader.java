package com.dalnefen.loader;

import java.io.File;

public class MOLoader
{

    // Constants
    // The following argument specifies the paths from which the jar loader
    // should load and run jar files.  The paths specified to this argument
    // should be delimited by the system-specific path separator character.
    public static final String LOAD_JAR_PATHS_ARG = "--load-jar-paths";

    public static void main(String[] args) throws Exception
    {
        // Set up our MOLoaderRMIClassLoaderSpi
        System.setProperty("java.rmi.server.RMIClassLoaderSpi",
            MOLoaderRMIClassLoaderSpi.class.getName());

        // Loading of MO APIs via jar files
        // ----------------------------------------------------------------
        // load any jars at the jar load paths specified in the program
        // arguments
        {
            {
                // First, find out which paths to load.
                int index = -1;

                // find out where the load jar paths arg is located.  If it
                // stays -1, then the arg isn't present:
                for (int i = 0; i < args.length && index < 0; ++i)
                {
                    // Matched case-insensitively; only the first occurrence counts.
                    if (MOLoader.LOAD_JAR_PATHS_ARG.equalsIgnoreCase(args[i]))
                    {
                        index = i;
                    }
                }

                String pathsArg = null;

                if (index >= 0 && (index + 1) < args.length)
                {
                    pathsArg = args[index + 1];
                }
                else
                {
                    // Exit status 3 means the argument is missing or has no value after it.
                    System.exit(3);
                }

                // ';' and ':' are not regex metacharacters, so the split is literal. For example,
                // "/a:/b" gives ["/a", "/b"].
                String[] paths = pathsArg.split(getArgumentSparatorChar() + "");
                MOJarLoader loader = MOJarLoader.sharedLoader();
                File[] filePaths = new File[paths.length];

                for (int i = 0; i < paths.length; ++i)
                {
                    filePaths[i] = new File(performPropertySubstitution(paths[i]));
                }

                // The complete argument list, including --load-jar-paths, reaches every loaded
                // jar's main.
                loader.loadJarsFromPaths(filePaths, args);
            }
        }
    }

    // ************************************************************************
    // Protected methods
    // ************************************************************************
    protected static char getArgumentSparatorChar()
    {
        return isWindowsHost() ? ';' : ':';
    }

    protected static boolean isWindowsHost()
    {
        // Any os.name containing "windows" in any case counts as Windows.
        String osName = System.getProperty("os.name").toLowerCase();

        return osName.indexOf("windows") != -1;
    }

    // Replaces each ${name} with the value of the system property "name".
    protected static String performPropertySubstitution(String value)
    {
        int propIndex;

        do
        {
            propIndex = value.indexOf("${");

            if (propIndex >= 0)
            {
                int endIndex = value.indexOf('}', propIndex);

                // An unterminated "${" takes the rest of the string as the property name.
                if (endIndex < 0)
                {
                    endIndex = value.length();
                }

                String propName = value.substring(propIndex + 2, endIndex);
                String propValue = System.getProperty(propName);

                String prefix = "";

                if (propIndex > 0)
                {
                    prefix = value.substring(0, propIndex);
                }

                String suffix = "";

                if ((endIndex + 1) < value.length())
                {
                    suffix = value.substring(endIndex + 1);
                }

                value = prefix + propValue + suffix;
            }
        }
        while (propIndex >= 0);

        return value;
    }
}
