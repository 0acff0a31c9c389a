/*
 * Checks a file-system source tree against real files in a JUnit temporary folder. It covers
 * walking the tree, reading and writing files, creating folders and removing them. It then checks
 * the same tree behind a rights-restricting front end, and as the base and overlay of a
 * multi-source server. Each test lays down files with write, opens a tree with root, and compares
 * node uris, status and streams with what Files sees on disk.
 */
package com.velvevo.src.fs.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FsBasicTreeTest {

  /**
   * Creates any missing parent folders first, so one call can place a file at any depth.
   */
  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  static String read(ISrcContent pContent) throws Exception {
    try (InputStream vIn = pContent.newInputStream(false)) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Makes a new FsBasicSystem on each call, so each test, base and overlay gets its own tree,
   * started at the folder pDir.
   */
  static ISrcNode root(Path pDir) throws Exception {
    FsBasicSystem vSystem = new FsBasicSystem();
    vSystem.initRoot(pDir.toString());
    return vSystem.getStartSrcNode();
  }

  @Test
  void walksReadsWritesAndRemovesATreeOfRealFiles(@TempDir Path pDir) throws Exception {
    write(pDir.resolve("docs/a.txt"), "alpha");
    write(pDir.resolve("docs/img/b.png"), "png");
    write(pDir.resolve("c.xml"), "<c/>");
    ISrcNode vRoot = root(pDir);
    // The root's uri is empty, and every descendant uri starts with a slash.
    assertEquals("", vRoot.getSrcUri());

    // Parcours complet, puis parcours qui saute le sous-arbre de /docs.
    Set<String> vAll = new HashSet<>();
    SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(vRoot);
    for (ISrcNode vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) vAll.add(vNode.getSrcUri());
    assertEquals(Set.of("/docs", "/docs/a.txt", "/docs/img", "/docs/img/b.png", "/c.xml"), vAll);
    Set<String> vPruned = new HashSet<>();
    vIt = new SrcIteratorNode<>(vRoot);
    // The step switches to nextSiblingOrUncle once /docs is reached, which skips a.txt, img and
    // b.png below it. Sets keep the check independent of walk order.
    for (ISrcNode vNode = vIt.nextNode(); vNode != null; vNode = vNode.getSrcUri().equals("/docs") ? vIt.nextSiblingOrUncle() : vIt.nextNode()) {
      vPruned.add(vNode.getSrcUri());
    }
    assertEquals(Set.of("/docs", "/c.xml"), vPruned);

    // Lecture
    ISrcNode vA = vRoot.findNodeByUri("/docs/a.txt");
    assertEquals(1, vA.getContentStatus());
    assertEquals("a.txt", vA.getSrcName());
    assertEquals(5, vA.getContentSize());
    assertEquals("text/plain", vA.getContentType());
    assertEquals("alpha", read(vA));
    assertEquals("<c/>", read(vRoot.findContentByUri("/c.xml")));
    ISrcNode vDocs = vRoot.findNodeChild("docs");
    assertEquals(2, vDocs.getContentStatus());
    // The second argument filters by kind: 2 lists only folders (img, not a.txt) and 1 only files
    // (c.xml, not docs).
    assertEquals(List.of("img"), vDocs.listChildrenNames(null, 2));
    List<String> vFiles = new ArrayList<>(vRoot.listChildrenNames(null, 1));
    assertEquals(List.of("c.xml"), vFiles);

    // Écriture et création
    ISrcNode vNew = vRoot.findNodeChild("new").findNodeChild("n.txt");
    // Neither new nor n.txt exists, yet findNodeChild returns a node with status -1. Writing
    // through it creates the new folder and the file.
    assertEquals(-1, vNew.getContentStatus());
    try (OutputStream vOut = vNew.newOutputStream(false)) {
      vOut.write("beta".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("/new/n.txt", vNew.getSrcUri());
    assertEquals("beta", Files.readString(pDir.resolve("new/n.txt")));
    // createAsFolder also makes the missing parent folder made.
    assertTrue(vRoot.findNodeByUri("/made/sub").createAsFolder());
    assertTrue(Files.isDirectory(pDir.resolve("made/sub")));

    // Suppression d'un dossier et de ses descendants
    assertTrue(vDocs.removeSrc());
    assertFalse(Files.exists(pDir.resolve("docs")));
    // Removal deletes the folder and its descendants on disk. Finding a removed uri still gives a
    // node, with status -1.
    assertEquals(-1, vRoot.findNodeByUri("/docs/a.txt").getContentStatus());
  }

  @Test
  void readOnlyFrontEndReadsButRefusesChanges(@TempDir Path pDir) throws Exception {
    write(pDir.resolve("f/x.txt"), "x");
    // With "" and 3, the front end lets reads and listings through but throws NotAllowedException
    // on output, removal and folder creation.
    ISrcNode vReadOnly = new SrcNodeFrontEndRestrictRights(root(pDir), "", 3);
    ISrcNode vX = vReadOnly.findNodeByUri("/f/x.txt");
    assertEquals("x", read(vX));
    assertEquals(1, vReadOnly.findNodeChild("f").listChildrenNodes(null).size());
    assertThrows(NotAllowedException.class, () -> vX.newOutputStream(false));
    assertThrows(NotAllowedException.class, () -> vX.removeSrc());
    assertThrows(NotAllowedException.class, () -> vReadOnly.findNodeChild("g").createAsFolder());
    assertTrue(Files.exists(pDir.resolve("f/x.txt")));
  }

  @Test
  void overlayTreeIsMergedOverItsBase(@TempDir Path pDir) throws Exception {
    write(pDir.resolve("base/f/x.txt"), "base x");
    write(pDir.resolve("base/f/only.txt"), "only");
    write(pDir.resolve("over/f/x.txt"), "over x");
    write(pDir.resolve("over/f/y.txt"), "y");
    SrcServerMultiSources vServer = new SrcServerMultiSources();
    vServer.setBase("", root(pDir.resolve("base")));
    vServer.addOverlay("", root(pDir.resolve("over")));
    // Listing /f merges both trees: only.txt comes from the base, y.txt from the overlay, and
    // x.txt appears once. Sorting makes the list comparison independent of order.
    List<String> vNames = new ArrayList<>(vServer.findContentByUri("/f").listChildrenNames(null, 0));
    Collections.sort(vNames);
    assertEquals(List.of("only.txt", "x.txt", "y.txt"), vNames);
    // Where both trees hold a uri, the overlay's content is read. A uri in neither tree has status
    // -1.
    assertEquals("over x", read(vServer.findContentByUri("/f/x.txt")));
    assertEquals("only", read(vServer.findContentByUri("/f/only.txt")));
    assertEquals(-1, vServer.findContentByUri("/f/none.txt").getContentStatus());
  }
}
