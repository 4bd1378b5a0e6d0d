/*
 * Loads classes and resources from jar files found under an ordered list of search paths, checking
 * its own jars before handing the request to the parent loader, or to the system loader when there
 * is no parent. Each search path expands into jar files, and that list is cached. Every jar is
 * opened into a JarFile on the first lookup. Classes it defines and resource URLs it builds are
 * cached by name. One lock object guards all of this shared state, and setSearchPaths closes the
 * open jars and empties every cache.
 */
package com.dalnefen.loader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MOClassLoader extends ClassLoader
{

  /**
   * The search list starts empty, so until paths are added every lookup falls through to the
   * parent loader.
   */
  public MOClassLoader()
  {
    // The default parent is the loader that loaded this class.
    super(MOClassLoader.class.getClassLoader());
    // Field initializers have already run by this point, because they run after super() returns,
    // so the collections that _init clears exist.
    _init(null);
  }

  public MOClassLoader(ClassLoader parent)
  {
    super(parent);
    _init(null);
  }

  public File[] getSearchPaths()
  {
    File[] retVal;
    
    synchronized(_searchPathsLock)
    {
      // Returns a new array, so a caller changing it does not change the search list.
      retVal = (File[])_searchPaths.toArray(new File[_searchPaths.size()]);
    }
    
    return retVal;
  }

  /**
   * A null argument leaves the list empty. Every open JarFile is closed and the jar, class and
   * resource caches are dropped, so the next lookup scans and opens the new paths.
   */
  public void setSearchPaths(File[] orderedSearchPaths)
  {
    synchronized(_searchPathsLock)
    {
      _searchPaths.clear();
      
      if(orderedSearchPaths != null)
      {
        _searchPaths.addAll(Arrays.asList(orderedSearchPaths));
      }

      // Null makes getJarFilesToSearch expand the new paths again.
      _loadFromJarFiles = null;

      if(_jarContentsByFile != null)
      {
        Iterator iter = _jarContentsByFile.values().iterator();

        while(iter.hasNext())
        {
          try
          {
            ((JarFile)iter.next()).close();
          }
          catch(IOException ioe)
          {
            // A jar that fails to close is reported, and the loop still closes the rest.
            ioe.printStackTrace();
          }
        }

        _jarContentsByFile.clear();
        _jarContentsByFile = null;
      }

      // Classes this loader already defined are still returned by findLoadedClass in loadClass,
      // because the JVM records them apart from this map.
      _classesByName.clear();
      _resourcesByName.clear();
    }
  }

  /**
   * The path is appended, so it is searched after every existing path. Dropping both caches makes
   * the next lookup rescan the paths and open the jars again.
   */
  public void addSearchPath(File searchPath)
  {
    synchronized(_searchPathsLock)
    {
      _searchPaths.add(searchPath);
      _loadFromJarFiles = null;
      _jarContentsByFile = null;
    }
  }

  /**
   * The order of the returned array is the search priority, because findJarEntryForResource stops
   * at the first match. For example, paths [a directory holding a.jar and b.jar, x.jar] give
   * [a.jar, b.jar in listFiles order, x.jar].
   */
  public File[] getJarFilesToSearch()
  {
    File[] files;

    synchronized(_searchPathsLock)
    {
      if(_loadFromJarFiles == null)
      {
        LinkedList list = new LinkedList();

        if(_searchPaths.size() > 0)
        {
          Iterator iter = _searchPaths.iterator();

          while(iter.hasNext())
          {
            list.addAll(findJarsForPath((File)iter.next()));
          }
        }

        _loadFromJarFiles = (File[])list.toArray(new File[list.size()]);
      }

      files = _loadFromJarFiles;
    }

    return files;
  }


  /**
   * For example, "/conf/app.xml" becomes "conf/app.xml" and is looked for in this loader's jars
   * first. The parent or system loader gets the stripped name only if no jar has it.
   */
  public URL getResource(String name)
  {
    name = fixResourcePath(name);
    URL retVal = findResource(name);
    
    if(retVal == null)
    {
      ClassLoader parent = getParent();

      if(parent != null)
      {
        retVal = parent.getResource(name);
      }
      else
      {
        retVal = getSystemClassLoader().getResource(name);
      }
    }
    
    return retVal;
  }
  
  /**
   * ClassLoader.getResources asks the parent chain and then calls findResources below. The name is
   * passed on without the leading-slash stripping that getResource applies.
   */
  public Enumeration getResources(String name)
    throws IOException
  {
    return super.getResources(name);
  }


  /**
   * Returns the first jar, in search order, holding an entry with exactly this path, or null when
   * none does. A directory entry counts as a match.
   */
  protected ResourceLocation findJarEntryForResource(String resourcePath)
  {
    ResourceLocation retVal = null;
    File[] files = getJarFilesToSearch();

    for(int i = 0; i < files.length && retVal == null; i++)
    {
      JarFile contents = getJarFileContentsForFile(files[i]);

      // Jars that could not be opened have no contents
      if(contents == null)
      {
        continue;
      }

      JarEntry entry = contents.getJarEntry(resourcePath);

      if(entry != null)
      {
        retVal = new ResourceLocation(resourcePath, entry, contents, files[i]);
      }
    }

    return retVal;
  }

  /**
   * A directory contributes only its direct children whose names end in ".jar" in any letter case,
   * with no recursion. A file contributes itself only if it exists and has that suffix. A null or
   * non-matching path gives an empty collection.
   */
  protected Collection findJarsForPath(File path)
  {
    LinkedList retVal = new LinkedList();

    if(path != null)
    {
      if(path.isDirectory())
      {
        File[] jarFiles = path.listFiles(new FilenameFilter()
            {
              public boolean accept(File dir, String name)
              {
                return name.toLowerCase().endsWith(".jar");
              }
            }
        );

        for(int i = 0; i < jarFiles.length; i++)
        {
          retVal.add(jarFiles[i]);
        }
      }
      else
      {
        if(path.exists())
        {
          if(path.getName().toLowerCase().endsWith(".jar"))
          {
            retVal.add(path);
          }
        }
      }
    }

    return retVal;
  }


  /**
   * Strips at most one leading slash. "/a/b" becomes "a/b", "//a" becomes "/a", and an empty
   * string is returned unchanged.
   */
  protected String fixResourcePath(String resourcePath)
  {
    if(resourcePath.length() > 0 && resourcePath.charAt(0) == '/')
    {
      resourcePath = resourcePath.substring(1);
    }
    
    return resourcePath;
  }
  
  /**
   * Reads of the caches take the same lock as setSearchPaths, so a lookup never sees a map halfway
   * through being cleared.
   */
  protected Class getClassForName(String name)
  {
    Class c;
    
    synchronized(_searchPathsLock)
    {
      c =  (Class)_classesByName.get(name);
    }
    
    return c;
  }

  protected JarFile getJarFileContentsForFile(File jarFileObj)
  {
    JarFile retVal = null;

    synchronized(_searchPathsLock)
    {
      // Opens every jar on the first lookup. A jar that fails to open is reported and left out of
      // the map, so it has no contents and the other jars are still searched. The nested lock taken
      // by getJarFilesToSearch is the same monitor, which Java allows to be reentered.
      if(_jarContentsByFile == null)
      {
        File[] files = getJarFilesToSearch();

        _jarContentsByFile = _createJarContentsMap(files);
      }

      if(_jarContentsByFile != null)
      {
        retVal = (JarFile)_jarContentsByFile.get(jarFileObj);
      }
    }

    return retVal;
  }


  protected Object getResourceObjectForName(String name)
  {
    Object o;
    
    synchronized(_searchPathsLock)
    {
      o = _resourcesByName.get(name);
    }
    
    return o;
  }
  
  protected void storeClassForName(Class classObj, String name)
  {
    synchronized(_searchPathsLock)
    {
      _classesByName.put(name, classObj);
    }
  }
  
  protected void storeResourceObjectForName(Object rObj, String name)
  {
    synchronized(_searchPathsLock)
    {
      _resourcesByName.put(name, rObj);
    }
  }


  /**
   * Searches no jars. It only returns a class that loadClass has already defined and cached, and
   * it throws otherwise.
   */
  protected Class findClass(String name)
  throws ClassNotFoundException
  {
    Class retVal = getClassForName(name);
    
    if(retVal == null)
    {
      throw new ClassNotFoundException("Could not load the class: "+name);
    }
    
    return retVal;
  }

  /**
   * A cached URL is returned at once. Otherwise a matching file entry yields a "jar:" URL, which
   * is cached. A directory entry, no match, or a URL that cannot be built gives null.
   */
  protected URL findResource(String name)
  {
    URL retVal = null;
    Object rObj = getResourceObjectForName(name);

    if(!(rObj instanceof URL))
    {
      ResourceLocation rLoc = findJarEntryForResource(name);
      
      if(rLoc != null && !rLoc.jarEntry().isDirectory())
      {
        try
        {
          retVal = _createJarURL(rLoc.jarFile(), name);
          storeResourceObjectForName(retVal, name);
        }
        catch(MalformedURLException mue)
        {
          mue.printStackTrace();
        }
      }
    }
    else
    {
      retVal = (URL)rObj;
    }

    return retVal;
  }

  /**
   * A cached URL becomes a one-element enumeration. Only the first jar holding the name is used. A
   * file entry gives one URL, which is cached. A directory entry gives every entry of that jar
   * under the directory, and that list is not cached.
   */
  protected Enumeration findResources(String name)
  throws IOException
  {
    Enumeration retVal = null;
    Object rObj = getResourceObjectForName(name);


    if(!(rObj instanceof Enumeration))
    {
      
      if(rObj instanceof URL)
      {
        retVal = new _UrlEnumeration(new URL[]{(URL)rObj});
      }
      else
      {
        ResourceLocation rLoc = findJarEntryForResource(name);

        if (rLoc != null)
        {
          try
          {
            LinkedList rList = new LinkedList();

            if (rLoc.jarEntry().isDirectory())
            {
              URL urlObj;
              String dirName = rLoc.jarEntry().getName();
              Enumeration entries = rLoc.jar().entries();
              
              while (entries.hasMoreElements())
              {
                JarEntry entry = (JarEntry) entries.nextElement();
                String entryName = entry.getName();
                
                // A prefix match, so directory "img/" takes "img/" itself, "img/a.png" and
                // "img/sub/b.png" at every depth.
                if (entryName.startsWith(dirName))
                {
                  urlObj = _createJarURL(rLoc.jarFile(), entryName);
                  rList.add(urlObj);
                }
              }
              
              retVal = new _UrlEnumeration(
                  (URL[])rList.toArray(new URL[rList.size()]));
            }
            else
            {
              URL urlObj = _createJarURL(rLoc.jarFile(), name);

              rList.add(urlObj);
              storeResourceObjectForName(urlObj, name);
              retVal = new _UrlEnumeration(
                  (URL[])rList.toArray(new URL[rList.size()]));
            }
          }
          catch (MalformedURLException mue)
          {
            mue.printStackTrace();
          }
        }
      }
    }
    else
    {
      retVal = (Enumeration)rObj;
    }

    if(retVal == null)
    {
      // With an empty entry array, hasMoreElements is false at once, so the null jar file is never
      // used.
      retVal = new _ResourceEnumeration(null, new JarEntry[0]);
    }
    
    return retVal;
  }

  /**
   * The lookup order is: classes this loader already defined, then the name cache, then the jars
   * in search order, and only then the parent or system loader. A class in the jars therefore wins
   * over a class with the same name in the parent.
   */
  protected Class loadClass(String name, boolean resolve)
  throws ClassNotFoundException
  {
    Class retVal = findLoadedClass(name);
    
    if(retVal == null)
    {
      retVal = getClassForName(name);

      if(retVal == null)
      {
        // For example, "com.x.Foo" is looked up as the entry "com/x/Foo.class".
        ResourceLocation rLoc = findJarEntryForResource(_convertToClassFilePath(name));
        
        if(rLoc != null && !rLoc.jarEntry().isDirectory())
        {
          try
          {
            byte[] classData = _loadClassData(rLoc.jar().getInputStream(rLoc.jarEntry()));
            retVal = defineClass(name, classData, 0, classData.length);

            if(retVal == null)
            {
              throw new ClassFormatError();
            }

            // The class is cached so that findClass can return it later.
            storeClassForName(retVal, name);
          }
          catch(IOException ioe)
          {
            // A read failure is reported, and the lookup then falls through to the parent loader.
            ioe.printStackTrace();
          }
        }
      }
      
      if(retVal == null)
      {
        ClassLoader parent = getParent();

        if(parent != null)
        {
          // A ClassNotFoundException from the parent propagates to the caller unchanged.
          retVal = parent.loadClass(name);
        }
        else
        {
          retVal = getSystemClassLoader().loadClass(name);
        }
      }
    }
    
    if(retVal != null)
    {
      if(resolve)
      {
        resolveClass(retVal);
      }
    }
    else
    {
      throw new ClassNotFoundException("Could not load the class: "+name);
    }
    
    return retVal;
  }

  /**
   * For jar file /opt/lib/a.jar and path "img/x.png" the result is
   * "jar:file:/opt/lib/a.jar!/img/x.png". A path that already starts with "/" supplies its own
   * slash after "!".
   */
  private static URL _createJarURL(File jarFile, String resourcePath)
  throws MalformedURLException
  {
    String fileUrl = jarFile.toURL().toString();
    String separator;

    // The entry path must follow "!/" inside the jar URL
    if(resourcePath.length() > 0 && resourcePath.charAt(0) != '/')
    {
      separator = "!/";
    }
    else
    {
      separator = "!";
    }

    String spec = "jar:"+fileUrl+separator+resourcePath;

    return new URL(spec);

  }

  private void _init(File[] searchPaths)
  {
    setSearchPaths(searchPaths);
  }


  private String _convertToClassFilePath(String className)
  {
    return className.replace('.', '/')+".class";
  }

  /**
   * A jar that cannot be opened is reported and left out of the map, so lookups skip it.
   */
  private Map _createJarContentsMap(File[] jarFiles)
  {
    HashMap retVal = new HashMap(jarFiles.length+1);

    for(int i = 0; i < jarFiles.length; i++)
    {

      File fileObj = jarFiles[i];

      try
      {
        JarFile jarContents = new JarFile(fileObj);

        retVal.put(fileObj, jarContents);
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

    return retVal;
  }

  /**
   * The buffer is sized from available(), readFully fills it, and the finally block closes the
   * stream even when the read throws.
   */
  private byte[] _loadClassData(InputStream ips)
  throws IOException
  {
    int size = ips.available();
    byte[] buff = new byte[size];

    DataInputStream dis = new DataInputStream(ips);

    try
    {
      dis.readFully(buff);
    }
    finally
    {
      dis.close();
    }

    return buff;
  }

  /**
   * Holds classes defined from the jars, keyed by binary name.
   */
  private Map _classesByName = new HashMap(32);
  /**
   * Maps each jar File to its open JarFile. It stays null until the first lookup that needs jar
   * contents.
   */
  private Map _jarContentsByFile;
  /**
   * Null means the jar list must be rebuilt from _searchPaths.
   */
  private File[] _loadFromJarFiles;
  /**
   * Values are URLs stored by findResource and findResources, and findResources also accepts an
   * Enumeration value.
   */
  private Map _resourcesByName = new HashMap(32);
  private LinkedList _searchPaths = new LinkedList();
  /**
   * The one monitor that guards every field above. Methods that nest synchronized blocks on it
   * reenter safely.
   */
  private Object _searchPathsLock = new Object();

  /**
   * Walks a fixed URL array in order, once.
   */
  private static class _UrlEnumeration implements Enumeration
  {
    public _UrlEnumeration(URL[] urls)
    {
      _urls = urls;
    }

    public boolean hasMoreElements()
    {
      return _index < _urls.length;
    }

    public Object nextElement()
    {
      return _urls[_index++];
    }

    private int _index = 0;
    private URL[] _urls;
  }

  /**
   * Builds each entry's URL only when nextElement asks for it. An entry whose URL cannot be built
   * yields null, and the index still advances.
   */
  private static class _ResourceEnumeration implements Enumeration
  {
    public _ResourceEnumeration(File jarFile, JarEntry[] resourceEntries)
    {
      _jarFile = jarFile;
      _resourceEntries = resourceEntries;
    }

    public boolean hasMoreElements()
    {
      return _index < _resourceEntries.length;
    }

    public Object nextElement()
    {
      Object retVal = null;

      try
      {
        retVal =
            MOClassLoader._createJarURL(_jarFile, _resourceEntries[_index].getName());
      }
      catch(MalformedURLException mue)
      {
        mue.printStackTrace();
      }

      _index++;

      return retVal;
    }

    private int _index = 0;
    private File _jarFile;
    private JarEntry[] _resourceEntries;
  }

  /**
   * Records where a resource was found: the open JarFile to read bytes from, and the File used to
   * build its URL.
   */
  protected static class ResourceLocation
  {
    public ResourceLocation(String resourcePath, JarEntry jarEntry,
          JarFile jar, File jarFile)
    {
      _resourcePath = resourcePath;
      _jar = jar;
      _jarEntry = jarEntry;
      _jarFile = jarFile;
    }

    public String resourcePath()
    {
      return _resourcePath;
    }

    public JarEntry jarEntry()
    {
      return _jarEntry;
    }

    public JarFile jar()
    {
      return _jar;
    }

    public File jarFile()
    {
      return _jarFile;
    }

    private JarEntry _jarEntry;
    private JarFile _jar;
    private File _jarFile;
    private String _resourcePath;
  }
}
