package com.dalnefen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the tests' jars at test time from the fixture classes compiled under src/test, reads what
 * a fixture reported, and runs the launcher in a child JVM.
 */
class TestJars
{
  /**
   * attributes holds manifest name/value pairs; entries holds path/text pairs, where a null text
   * makes a directory entry.
   */
  static File jar(File file, String[] attributes, Class[] classes, String[] entries)
    throws IOException
  {
    Manifest manifest = new Manifest();

    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

    for(int i = 0; i < attributes.length; i += 2)
    {
      manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
    }

    file.getParentFile().mkdirs();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);

    for(int i = 0; i < classes.length; i++)
    {
      String name = classes[i].getName().replace('.', '/') + ".class";

      out.putNextEntry(new JarEntry(name));
      _copy(TestJars.class.getResourceAsStream("/" + name), out);
    }

    for(int i = 0; entries != null && i < entries.length; i += 2)
    {
      out.putNextEntry(new JarEntry(entries[i]));

      if(entries[i + 1] != null)
      {
        out.write(entries[i + 1].getBytes("UTF-8"));
      }
    }

    out.close();

    return file;
  }

  /**
   * Returns the main class a fixture reported through Report.record, after checking the arguments
   * its main was given, and removes the report.
   */
  static Class ran(Class mainClass, String[] args)
  {
    Object[] report = (Object[])System.getProperties().remove(mainClass.getName());

    assertNotNull(mainClass.getName() + " did not run", report);
    assertEquals(Arrays.asList(args), Arrays.asList((String[])report[1]));

    return (Class)report[0];
  }

  /**
   * Runs MOLoader in a child JVM on the compiled main classes alone, checks its exit status and
   * returns what it printed.
   */
  static String runLoader(int expectedStatus, String[] options, String[] args)
    throws Exception
  {
    List command = new ArrayList();

    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.addAll(Arrays.asList(options));
    command.add("-cp");
    command.add(new File(MOLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    command.add(MOLoader.class.getName());
    command.addAll(Arrays.asList(args));

    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    _copy(process.getInputStream(), output);
    String retVal = output.toString();

    assertEquals(retVal, expectedStatus, process.waitFor());

    return retVal;
  }

  private static void _copy(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[8192];
    int count;

    while((count = in.read(buffer)) > 0)
    {
      out.write(buffer, 0, count);
    }

    in.close();
  }
}
