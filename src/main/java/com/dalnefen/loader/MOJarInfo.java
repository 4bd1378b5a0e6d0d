/*
 * Reads a jar manifest's main attributes into a read-only record. The record holds a principal
 * class value read under an attribute name the caller chooses, the package and specification
 * titles, and the specification and implementation versions parsed into JarVersion. Missing
 * version attributes default to "0.0.0". A jar with no manifest leaves the titles and principal
 * class null. JarVersion parses up to four dot-separated integers and orders versions numerically,
 * part by part.
 */
package com.dalnefen.loader;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class MOJarInfo
{
  public static final String PACKAGE_TITLE_ATTRIBUTE =
    "Package-Title";
  public static final String PACKAGE_VERSION_ATTRIBUTE =
    "Package-Version";
  public static final String SPECIFICATION_TITLE_ATTRIBUTE =
    "Specification-Title";
  public static final String SPECIFICATION_VERSION_ATTRIBUTE =
    "Specification-Version";

  /**
   * IOException comes from reading the manifest. The implementation version is taken from the
   * Package-Version attribute.
   */
  public MOJarInfo(JarFile jarFile, String principalClassAttributeName)
    throws IOException
  {

    String principalClass = null;
    String spec = null;
    String imp = null;
    String packageTitle = null;
    String specTitle = null;

    Manifest manifest = jarFile.getManifest();
    
    Attributes attrs = null;
    
    if (manifest != null)
    {
      attrs = manifest.getMainAttributes();
      
      principalClass = attrs.getValue(principalClassAttributeName);
      spec = attrs.getValue(SPECIFICATION_VERSION_ATTRIBUTE);
      imp = attrs.getValue(PACKAGE_VERSION_ATTRIBUTE);
      packageTitle = attrs.getValue(PACKAGE_TITLE_ATTRIBUTE);
      specTitle = attrs.getValue(SPECIFICATION_TITLE_ATTRIBUTE);
    }

    if (imp == null)
    {
      imp = "0.0.0";
    }

    if (spec == null)
    {
      spec = "0.0.0";
    }

    JarVersion specVersion = null;
    JarVersion impVersion = null;

    // A non-numeric part such as "1.2b" is only logged, and leaves that version null.
    try
    {
      specVersion = new JarVersion(spec);
    }
    catch (NumberFormatException nfe)
    {
      nfe.printStackTrace();
    }

    try
    {
      impVersion = new JarVersion(imp);
    }
    catch (NumberFormatException nfe)
    {
      nfe.printStackTrace();
    }

    _init(jarFile, principalClass, specVersion, impVersion, packageTitle,
        specTitle);
  }
  
  /**
   * Takes already parsed versions and leaves both titles null.
   */
  public MOJarInfo(JarFile jarFile, String principalClass,
                  JarVersion specVersion, JarVersion implVersion)
  {
    _init(jarFile, principalClass, specVersion, implVersion, null, null);
  }

  public JarFile jar()
  {
    return _jarFile;
  }

  public String packageTitle()
  {
    return _packageTitle;
  }
  
  public String principalClass()
  {
    return _principalClass;
  }

  public String specificationTitle()
  {
    return _specTitle;
  }
  
  public JarVersion specificationVersion()
  {
    return _specVersion;
  }

  public JarVersion implementationVersion()
  {
    return _implVersion;
  }


  private void _init(JarFile jarFile, String principalClass,
                     JarVersion specVersion, JarVersion implVersion,
                     String packageTitle, String specTitle)
  {
    _jarFile = jarFile;
    _principalClass = principalClass;
    _specVersion = specVersion;
    _implVersion = implVersion;
    _packageTitle = packageTitle;
    _specTitle = specTitle;
  }


  private JarFile _jarFile;
  private String _packageTitle;
  private String _principalClass;
  private String _specTitle;
  private JarVersion _specVersion;
  private JarVersion _implVersion;

  public static class JarVersion
    implements Comparable
  {
    /**
     * For example, "1.10.3" gives major 1, minor 10, micro 3 and build 0. Parts after the fourth
     * are ignored. An empty part, as in "" or "1..2", makes Integer.valueOf throw
     * NumberFormatException.
     */
    public JarVersion(String versionStr)
    throws NumberFormatException
    {
      _version = versionStr;

      if(versionStr != null)
      {
        // The dot is escaped because split takes a regular expression, and a bare "." would match
        // every character.
        String[] vers = versionStr.split("\\.");

        if(vers.length > 0)
        {
          _major = Integer.valueOf(vers[0]).intValue();

          if(vers.length > 1)
          {
            _minor = Integer.valueOf(vers[1]).intValue();

            if(vers.length > 2)
            {
              _micro = Integer.valueOf(vers[2]).intValue();

              if(vers.length > 3)
              {
                _build = Integer.valueOf(vers[3]).intValue();
              }
            }
          }
        }
      }
      else
      {
        throw new NumberFormatException("The version string cannot be null.");
      }
    }
    
    public String version()
    {
      return _version;
    }

    public int majorVersion()
    {
      return _major;
    }

    public int minorVersion()
    {
      return _minor;
    }

    public int microVersion()
    {
      return _micro;
    }

    public int buildNumber()
    {
      return _build;
    }
    
    public int compareTo(Object other)
    {
      int retVal = -1;

      if(other instanceof JarVersion)
      {
        JarVersion otherVer = (JarVersion) other;

        retVal = majorVersion() - otherVer.majorVersion();
        
        if (retVal == 0)
        {
          retVal = minorVersion() - otherVer.minorVersion();
          
          if (retVal == 0)
          {
            retVal = microVersion() - otherVer.microVersion();
            
            if (retVal == 0)
            {
              retVal = buildNumber() - otherVer.buildNumber();
            }
          }
        }
      }

      return retVal;

    }

    /**
     * For 1.2.3 the hash is (65536 | 2) ^ 3 = 65537. The build number is left out, but equal
     * versions still share a hash, because equality needs all four parts to match.
     */
    public int hashCode()
    {
      return (majorVersion() << 16 | minorVersion()) ^ microVersion();
    }
    
    /**
     * Equality goes by the numeric parts, so "1.2" equals "1.2.0" even though their version()
     * strings differ.
     */
    public boolean equals(Object other)
    {
      boolean retVal = other == this;
      
      if (!retVal)
      {      
        if(other instanceof JarVersion)
        {
          JarVersion otherVer = (JarVersion)other;
          
          retVal = compareTo(otherVer) == 0;
        }
      }
      
      return retVal;
    }
    
    /**
     * Keeps the string exactly as given, for version().
     */
    private String _version;
    private int _major      = 0;
    private int _minor      = 0;
    private int _micro      = 0;
    private int _build      = 0;
  }
}
