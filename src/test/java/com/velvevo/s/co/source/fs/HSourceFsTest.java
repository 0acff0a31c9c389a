/*
 * Builds a folder tree holding a/b.txt and a/c/d.txt in a temporary directory, takes its root
 * source, and checks how uris resolve against it. It also checks how a folder is copied with its
 * tree, how a file is moved, and how a rights wrapper refuses writes. The assertions expect status
 * 1 for a file, 2 for a folder and -1 for a missing path. Child names are gathered in a TreeSet,
 * so the listing order does not matter.
 */
package com.velvevo.s.co.source.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.co.source.HSourceWrapperRights;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.WNotAllowedException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file-system source: uris resolved from a source or from its folder, copies, rights. */
class HSourceFsTest {

  @TempDir
  Path fDir;

  IHSource fRoot;

  @BeforeEach
  void setUp() throws Exception {
    Files.createDirectories(fDir.resolve("a/c"));
    Files.write(fDir.resolve("a/b.txt"), "bee".getBytes(StandardCharsets.UTF_8));
    Files.write(fDir.resolve("a/c/d.txt"), "dee".getBytes(StandardCharsets.UTF_8));
    // A root source as its loader builds it: the folder is the root, its uri is empty.
    fRoot = new HSourceFs(null, fDir.toString(), "/").hFindRootSource("/");
  }

  static String xRead(IHSource pSrc) throws Exception {
    try (InputStream vIn = pSrc.hGetInputStream()) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static TreeSet<String> xChildNames(IHSource pSrc) throws Exception {
    List vList = new ArrayList();
    pSrc.hListSourceChilds(vList);
    TreeSet<String> vNames = new TreeSet<String>();
    for (Object vChild : vList) vNames.add(((IHSource) vChild).hGetName());
    return vNames;
  }

  @Test
  void urisResolveFromTheSourceOrItsFolderAndStayUnderTheRoot() throws Exception {
    IHSource vB = fRoot.hFindSource("a/b.txt");
    assertEquals(1, vB.hGetStatus());
    assertEquals("bee", xRead(vB));
    // The uri is given relative to the root, with a leading slash.
    assertEquals("/a/b.txt", vB.hGetUri());
    // From a file, relative uris start at its folder; from a folder, at the folder itself.
    assertEquals("dee", xRead(vB.hFindSourceFromFile("c/./d.txt")));
    assertEquals("dee", xRead(fRoot.hFindSource("a").hFindSource("c/d.txt")));
    assertEquals("bee", xRead(vB.hFindSourceFromFile("c/../b.txt")));
    // A uri starting with '/' is resolved from the root, whichever source it is asked from.
    assertEquals("bee", xRead(vB.hFindSource("/a/b.txt")));
    assertEquals(2, fRoot.hFindSource("a/c").hGetStatus());
    // A missing path still yields a source object; only its status shows that it is absent.
    assertEquals(-1, fRoot.hFindSource("a/none.txt").hGetStatus());
    assertEquals(new TreeSet<String>(List.of("b.txt", "c")), xChildNames(fRoot.hFindSource("a")));
    // Nothing above the root is reached.
    assertSame(IHSource.NULL, fRoot.hFindSource("a/../../x"));
    assertEquals(-1, fRoot.hFindSource("a/../../x").hGetStatus());
  }

  @Test
  void aFolderIsCopiedWithItsTreeAndMovedAway() throws Exception {
    // The copy folder does not exist yet; the source found for it is the target that hCopyFrom
    // fills with the whole tree of a.
    IHSource vCopy = fRoot.hFindSource("copy");
    vCopy.hCopyFrom(fRoot.hFindSource("a"));
    assertEquals("dee", xRead(fRoot.hFindSource("copy/c/d.txt")));
    assertEquals(new TreeSet<String>(List.of("b.txt", "c")), xChildNames(vCopy));

    IHSource vMoved = fRoot.hFindSource("moved.txt");
    vMoved.hMoveFrom(fRoot.hFindSource("copy/b.txt"));
    assertEquals("bee", xRead(vMoved));
    // Unlike hCopyFrom, hMoveFrom leaves no file at the origin.
    assertEquals(-1, fRoot.hFindSource("copy/b.txt").hGetStatus());
  }

  @Test
  void readOnlyRightsCoverEverySourceReachedThroughTheWrapper() throws Exception {
    IHSource vReadOnly = new HSourceWrapperRights(fRoot, 0x83);
    IHSource vB = vReadOnly.hFindSource("a/b.txt");
    assertEquals("bee", xRead(vB));
    // The rights given to the wrapper grant 1 and refuse 4 on every source found through it, not
    // only on the wrapper itself.
    assertFalse(vB.hIsAllowed(4));
    assertTrue(vB.hIsAllowed(1));
    assertThrows(WNotAllowedException.class, vB::hGetOutputStream);
    assertThrows(WNotAllowedException.class, vB::hRemove);
    List vChildren = new ArrayList();
    vReadOnly.hFindSource("a").hListSourceChilds(vChildren);
    // A child obtained by listing a wrapped folder is restricted as well, so creating a folder
    // from it is refused too.
    assertThrows(WNotAllowedException.class, ((IHSource) vChildren.get(0))::hNewFolder);
    // The refused remove leaves the file on disk.
    assertTrue(Files.exists(fDir.resolve("a/b.txt")));
  }
}
