/*
 * Exercises ScenariItemImpl over a bare DocumentModel. Resources are written by path, then read
 * back, listed, classified and deleted. Links are read back through a fresh wrapper on the same
 * document, which shows they live in the document.
 */
package org.renterio.scenari.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.blob.InputStreamBlob;
import org.renterio.scenari.model.ScenariItem.ResourceStatus;
import org.renterio.scenari.model.ScenariLink;

/**
 * How an item keeps its resources in its document (files, declared folders, direct children, a
 * recursive delete that spares siblings), and how a node keeps its links and timestamp.
 */
class ScenariItemImplTest {

  static Blob blob(String pText) {
    return new InputStreamBlob(new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8)), null, "UTF-8");
  }

  @Test
  void resourcesFilesFoldersAndDelete() throws Exception {
    ScenariItemImpl vItem = new ScenariItemImpl(new DocumentModel(null, "i1", "/ws", "a.xml", "scItem"));
    // An item with nothing stored still reports its root path as a folder.
    assertEquals(ResourceStatus.FOLDER, vItem.getResourceStatus(""));
    vItem.setResource("", blob("<main/>"));
    // A null blob declares img as a folder rather than a file.
    vItem.setResource("img", null);
    vItem.setResource("img/a.png", blob("png"));
    vItem.setResource("img/sub/b.png", blob("b"));
    vItem.setResource("imgx/c.png", blob("c"));
    // Writing the same path again replaces the content without adding a second entry, as the path
    // list below shows.
    vItem.setResource("img/a.png", blob("png2"));

    assertEquals(List.of("", "img", "img/a.png", "img/sub/b.png", "imgx/c.png"), vItem.getResourcePaths());
    assertEquals("png2", vItem.getResource("img/a.png").getString());
    assertEquals(ResourceStatus.FILE, vItem.getResourceStatus(""));
    assertEquals(ResourceStatus.FOLDER, vItem.getResourceStatus("img"));
    // img/sub exists only inside a stored file's path, so it is neither a file nor a folder.
    assertEquals(ResourceStatus.NONE, vItem.getResourceStatus("img/sub"));
    assertNull(vItem.getResource("nothing"));
    // Children are direct only: img/sub/b.png is not listed under img. Under the root only the
    // declared img appears, not imgx and not the root itself.
    assertEquals(List.of("img/a.png"), vItem.getChildrenResourcePaths("img"));
    assertEquals(List.of("img"), vItem.getChildrenResourcePaths(""));

    // Deleting img removes it and everything under img/, but not imgx/c.png, whose path merely
    // starts with the same letters. A second delete finds nothing and returns false.
    assertTrue(vItem.deleteResource("img"));
    assertEquals(List.of("", "imgx/c.png"), vItem.getResourcePaths());
    assertFalse(vItem.deleteResource("img"));
  }

  @Test
  void linksAndTimestamp() throws Exception {
    DocumentModel vDoc = new DocumentModel(null, "i2", "/ws", "b.xml", "scItem");
    ScenariItemImpl vItem = new ScenariItemImpl(vDoc);
    assertTrue(vItem.getLinks().isEmpty());
    vItem.setLinks(List.of(new ScenariLinkImpl("#r1", "t1"), new ScenariLinkImpl("#r2", "t2")));
    List<ScenariLink> vLinks = new ScenariItemImpl(vDoc).getLinks();
    assertEquals("#r2", vLinks.get(1).getLocalRef());
    assertEquals("t2", vLinks.get(1).getTargetId());
    vItem.setLinks(List.of());
    assertTrue(vItem.getLinks().isEmpty());

    assertEquals(-1, vItem.getTimestamp());
    assertEquals(1000, vItem.setTimestamp(1000));
    // Setting 1000 again after 1000 returns 1001, one past the stored value, and that is what is
    // then kept.
    assertEquals(1001, vItem.setTimestamp(1000));
    assertEquals(1001, vItem.getTimestamp());
  }
}
