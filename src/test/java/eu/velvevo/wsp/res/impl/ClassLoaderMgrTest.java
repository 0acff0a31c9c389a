/*
 * Checks that a loader registered under a parent key reads resources through the parent's current
 * loader, so registering the parent key again with a new jar changes what the child reads.
 */
package eu.velvevo.wsp.res.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loaders built by ClassLoaderMgr for keys registered with a parent key.
 */
class ClassLoaderMgrTest {

  /**
   * Builds a jar holding a single entry r.txt with the given text, so what a loader reads shows
   * which jar it used.
   */
  static Path jar(Path pDir, String pName, String pText) throws IOException {
    Path vJar = pDir.resolve(pName);
    try (OutputStream vOut = Files.newOutputStream(vJar); ZipOutputStream vZip = new ZipOutputStream(vOut)) {
      vZip.putNextEntry(new ZipEntry("r.txt"));
      vZip.write(pText.getBytes(StandardCharsets.UTF_8));
      vZip.closeEntry();
    }
    return vJar;
  }

  static String read(ClassLoader pLoader) throws IOException {
    try (InputStream vIn = pLoader.getResourceAsStream("r.txt")) {
      return vIn == null ? null : new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void reRegisteringAParentRebuildsItsChildren(@TempDir Path pDir) throws IOException {
    ClassLoaderMgr vMgr = new ClassLoaderMgr();
    try {
      vMgr.addClassLoader("p", null, List.of(jar(pDir, "1.jar", "one")));
      // The child gets no jars of its own, so its r.txt comes through parent p.
      vMgr.addClassLoader("c", "p", Collections.emptyList());
      assertEquals("one", read(vMgr.getClassLoader("c")));
      vMgr.addClassLoader("p", null, List.of(jar(pDir, "2.jar", "two")));
      assertEquals("two", read(vMgr.getClassLoader("c")));
    } finally {
      // Runs in finally so the manager is closed even when an assertion fails.
      vMgr.close();
    }
  }
}
