/*
 * Tests MOClassLoader's lookup order and its handling of search paths. Each test builds jars with
 * TestJars in a temporary folder and gives them to a new loader whose parent is the test's own
 * class loader, using setSearchPaths or addSearchPath, then asks it for classes and resources. The
 * first test checks that names found in a jar are served by the loader ahead of its parent, and
 * that names missing from the jar fall through to the parent. The others check that an unreadable
 * jar does not stop the search and that a path added after a lookup is still searched.
 */
package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnefen.loader.fixture.First;
import com.dalnefen.loader.fixture.Second;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MOClassLoaderTest
{
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Test
  public void testOwnClassesAndResourcesFirst()
    throws Exception
  {
    // The last array alternates entry path and text, and a null text makes a directory entry;
    // conf/ and conf/sub/ are made this way so that getResources can list them below.
    File jar = TestJars.jar(_folder.newFile("lib.jar"), new String[0], new Class[]{ First.class },
        new String[]{ "conf/", null, "conf/a.txt", "alpha", "conf/sub/", null, "conf/sub/b.txt", "beta" });
    MOClassLoader loader = new MOClassLoader(getClass().getClassLoader());
    loader.setSearchPaths(new File[]{ jar });

    // The parent holds First too, but the jar's copy is defined first.
    assertSame(loader, loader.loadClass(First.class.getName()).getClassLoader());
    // A leading slash is accepted, so "/conf/a.txt" resolves to the jar entry conf/a.txt; the next
    // line checks that both spellings give the same URL.
    assertEquals("alpha", new Scanner(loader.getResourceAsStream("/conf/a.txt")).next());
    assertEquals(loader.getResource("conf/a.txt"), loader.getResource("/conf/a.txt"));

    Set listed = new HashSet();
    // Asking for the prefix "conf/" is expected to return the directory itself and every entry
    // under it, nested ones included.
    Enumeration urls = loader.getResources("conf/");

    while(urls.hasMoreElements())
    {
      String url = ((URL)urls.nextElement()).toString();
      // Jar URLs have the form jar:file:...!/entry, so the text after "!/" is the entry path; for
      // example "...lib.jar!/conf/a.txt" becomes "conf/a.txt".
      listed.add(url.substring(url.indexOf("!/") + 2));
    }

    assertEquals(new HashSet(Arrays.asList(new String[]{ "conf/", "conf/a.txt", "conf/sub/", "conf/sub/b.txt" })),
        listed);

    // What the jar lacks comes from the parent.
    assertSame(MOLoader.class, loader.loadClass(MOLoader.class.getName()));
    // The expected URL comes from the test's own loader, so the parent's resource must be returned
    // as it is.
    assertEquals(getClass().getResource("/com/dalnefen/loader/MOLoader.class"),
        loader.getResource("/com/dalnefen/loader/MOLoader.class"));
  }

  @Test
  public void testAJarThatCannotBeOpenedLeavesTheOthersSearched()
    throws Exception
  {
    File good = TestJars.jar(_folder.newFile("good.jar"), new String[0], new Class[]{ First.class }, null);
    // Plain text under a .jar name, so opening it as a zip fails.
    Files.write(_folder.newFile("bad.jar").toPath(), "not a jar".getBytes("UTF-8"));
    MOClassLoader loader = new MOClassLoader(getClass().getClassLoader());
    // Only the folder root is given, so the loader must find both good.jar and bad.jar inside the
    // directory itself.
    loader.setSearchPaths(new File[]{ _folder.getRoot() });

    assertSame(loader, loader.loadClass(First.class.getName()).getClassLoader());
    // The good jar is opened once, not again on each lookup.
    assertSame(loader.getJarFileContentsForFile(good), loader.getJarFileContentsForFile(good));
  }

  @Test
  public void testSearchPathAddedAfterALookup()
    throws Exception
  {
    MOClassLoader loader = new MOClassLoader(getClass().getClassLoader());
    loader.setSearchPaths(new File[]{ TestJars.jar(_folder.newFile("a.jar"), new String[0], new Class[]{ First.class }, null) });
    // This lookup runs before addSearchPath, so whatever the first search set up must still take
    // in the path added afterwards.
    loader.loadClass(First.class.getName());

    loader.addSearchPath(TestJars.jar(_folder.newFile("b.jar"), new String[0], new Class[]{ Second.class }, null));

    assertSame(loader, loader.loadClass(Second.class.getName()).getClassLoader());
    // The check that indexOf is greater than 0 confirms that the URL points into b.jar, the jar
    // added later.
    assertTrue(loader.getResource("com/dalnefen/loader/fixture/Second.class").toString().indexOf("b.jar!/") > 0);
  }
}
