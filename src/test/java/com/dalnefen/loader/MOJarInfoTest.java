/*
 * Tests MOJarInfo.JarVersion parsing, equality and ordering, and how MOJarInfo reads the two
 * version attributes of a manifest. Versions compare part by part as numbers, missing parts count
 * as zero and parts past the fourth are dropped. A manifest value that cannot be parsed comes back
 * as null instead of failing the whole MOJarInfo; the helper builds a one-off jar for each case.
 */
package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnefen.loader.MOJarInfo.JarVersion;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MOJarInfoTest
{
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Test
  public void testVersionsParseAndCompareNumerically()
  {
    // Only four parts are kept: "1.2.3.4.5" gives major 1, minor 2, micro 3 and build 4, and the
    // fifth part is dropped.
    JarVersion full = new JarVersion("1.2.3.4.5");
    assertEquals("1.2.3.4", full.majorVersion() + "." + full.minorVersion() + "." + full.microVersion()
        + "." + full.buildNumber());

    assertEquals(new JarVersion("7.0.0.0"), new JarVersion("7"));
    assertEquals(new JarVersion("7.0.0.0").hashCode(), new JarVersion("7").hashCode());
    // Parts compare as numbers, not text: 10 > 9, although "1.10" sorts before "1.9" as a string.
    assertTrue(new JarVersion("1.10").compareTo(new JarVersion("1.9")) > 0);
    assertTrue(new JarVersion("1.2.3.4").compareTo(new JarVersion("1.2.3.5")) < 0);
    assertTrue(!new JarVersion("1.2.3.4").equals(new JarVersion("1.2.3.5")));
  }

  @Test
  public void testNonNumericVersionIsLeftNull()
    throws Exception
  {
    // A letter inside a part, an empty string and null must each raise NumberFormatException.
    String[] bad = { "1.2b", "", null };

    for(int i = 0; i < bad.length; i++)
    {
      try
      {
        new JarVersion(bad[i]);
        fail("parsed: " + bad[i]);
      }
      catch(NumberFormatException expected)
      {
      }
    }

    // "x" cannot be parsed, so the specification version is null while "3.1" still yields the
    // implementation version; the second jar has the opposite case.
    MOJarInfo info = _info("spec.jar", new String[]{ "Specification-Version", "x", "Package-Version", "3.1" });
    assertNull(info.specificationVersion());
    assertEquals(new JarVersion("3.1"), info.implementationVersion());

    info = _info("impl.jar", new String[]{ "Specification-Version", "2", "Package-Version", "3.x" });
    assertEquals(new JarVersion("2"), info.specificationVersion());
    assertNull(info.implementationVersion());
  }

  private MOJarInfo _info(String name, String[] attributes)
    throws Exception
  {
    JarFile jar = new JarFile(TestJars.jar(_folder.newFile(name), attributes, new Class[0], null));

    try
    {
      // The jar is closed in finally before the caller asserts anything, so the accessors checked
      // afterwards run against a closed JarFile.
      return new MOJarInfo(jar, MOJarLoader.PRINCIPAL_CLASS_ATTRIBUTE);
    }
    finally
    {
      jar.close();
    }
  }
}
