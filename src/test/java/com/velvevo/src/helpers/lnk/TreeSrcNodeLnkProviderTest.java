/*
 * Builds a link tree that places existing file-system nodes at new uris. It checks which uris the
 * tree reports as taken, that lookups below a placed folder reach the real files under their new
 * uris, and that zipping the tree writes entries only under the new names.
 */
package com.velvevo.src.helpers.lnk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.helpers.util.ZipperSrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sources placed at chosen uris (an export renaming plan): the tree resolves and zips them under
 * their new names, and tells which uris are taken.
 */
class TreeSrcNodeLnkProviderTest {

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void placesSourcesUnderNewUrisAndZipsThem(@TempDir Path pDir) throws Exception {
    write(pDir.resolve("sp1/a.xml"), "<a/>");
    write(pDir.resolve("sp2/a.xml"), "<a2/>");
    write(pDir.resolve("res/img/b.png"), "png");
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    ISrcNode vRoot = vSystem.getStartSrcNode();

    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    // Two files both named a.xml become /a.xml and /a_2.xml. The res folder is placed at /out/res,
    // while /out itself is never added.
    vTree.addLeaf("/a.xml", vRoot.findNodeByUri("/sp1/a.xml"));
    vTree.addLeaf("/a_2.xml", vRoot.findNodeByUri("/sp2/a.xml"));
    vTree.addLeaf("/out/res", vRoot.findNodeByUri("/res"));

    assertTrue(vTree.isUriOccupied("/a.xml"));
    // A uri is occupied when it is a leaf, a folder above a leaf, or any uri below a leaf, even
    // one with no file. /out/other lies beside the leaf, so it is free.
    assertTrue(vTree.isUriOccupied("/out"), "an intermediate folder is taken");
    assertTrue(vTree.isUriOccupied("/out/res/img/new.png"), "below a leaf the uri belongs to its source");
    assertFalse(vTree.isUriOccupied("/a_3.xml"));
    assertFalse(vTree.isUriOccupied("/out/other"));

    ISrcNode vB = vTree.findNodeByUri("/out/res/img/b.png");
    assertEquals("/out/res/img/b.png", vB.getSrcUri());
    try (InputStream vIn = vB.newInputStream(false)) {
      assertEquals("png", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
    // A uri under /out but outside any leaf gives a node with status -1.
    assertEquals(-1, vTree.findNodeByUri("/out/none").getContentStatus());

    ByteArrayOutputStream vZip = new ByteArrayOutputStream();
    new ZipperSrc(null, null, null).zipSrcNode(vTree, null, vZip);
    // A TreeMap sorts entries by name, so the comparison ignores the order the zipper writes them
    // in. Folders come out as empty entries ending in a slash, and nothing from sp1, sp2 or res
    // appears.
    Map<String, String> vEntries = new TreeMap<String, String>();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(vZip.toByteArray()))) {
      for (ZipEntry vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) {
        vEntries.put(vEntry.getName(), new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    Map<String, String> vExpected = new TreeMap<String, String>();
    vExpected.put("a.xml", "<a/>");
    vExpected.put("a_2.xml", "<a2/>");
    vExpected.put("out/", "");
    vExpected.put("out/res/", "");
    vExpected.put("out/res/img/", "");
    vExpected.put("out/res/img/b.png", "png");
    assertEquals(vExpected, vEntries);
  }
}
