/*
 * Checks how ScenariStorageComponent maps host documents to nodes, and how ScenariListener events
 * reach a callback registered on a new component. It also checks the blob holders the factory
 * builds for item and workspace documents, and the linked-ids listener. All tests use in-memory
 * documents from doc(), each in /ws with id id-<name>, so the expected paths and ids follow from
 * the names given.
 */
package org.renterio.scenari.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.blobholder.BlobHolder;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.scenari.event.ScenariLinkedIdsEventListener;
import org.renterio.scenari.model.ScenariItem;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.ScenariSpace;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.model.impl.ScenariItemImpl;
import org.renterio.scenari.model.impl.ScenariWorkspaceImpl;

/**
 * How host documents become workspace nodes (type and name rules, trash), which repository events
 * reach the registered callback and as what, the blobs that an item or a workspace shows the host,
 * and the flat list of link targets kept beside the links.
 */
class ScenariStorageComponentTest {

  static DocumentModel doc(String pName, String pType) {
    return new DocumentModel(null, "id-" + pName, "/ws", pName, pType);
  }

  @Test
  void documentsAsNodes() throws Exception {
    assertInstanceOf(ScenariWorkspace.class, ScenariStorageComponent.createNode(doc("ws", "scWorkspace")));
    assertInstanceOf(ScenariSpace.class, ScenariStorageComponent.createNode(doc("chap", "scSpace")));
    // Name rules depend on the type. A space name containing a dot is refused, and an item needs
    // something before its extension, so .xml is refused while a.xml is accepted.
    assertNull(ScenariStorageComponent.createNode(doc("ch.ap", "scSpace")));
    assertInstanceOf(ScenariItem.class, ScenariStorageComponent.createNode(doc("a.xml", "scItem")));
    assertNull(ScenariStorageComponent.createNode(doc(".xml", "scItem")));
    // A plain File document gives no node.
    assertNull(ScenariStorageComponent.createNode(doc("a.xml", "File")));

    DocumentModel vTrashed = doc("t.xml", "scItem");
    vTrashed.followTransition("delete");
    // Once the document is in the deleted state it is hidden. With the flags false, true it is
    // still refused while it has no timestamp.
    assertNull(ScenariStorageComponent.createNodeIfVisible(vTrashed, false));
    assertNull(ScenariStorageComponent.createNode(vTrashed, false, true));
    vTrashed.setProperty("scCommon", "timestamp", 5L);
    // With an ordinary timestamp the trashed item is returned. The TIMESTAMP_HIDDENNODE value
    // refuses it again, and a live item with no timestamp is also refused by this same call.
    assertInstanceOf(ScenariItem.class, ScenariStorageComponent.createNode(vTrashed, false, true));
    vTrashed.setProperty("scCommon", "timestamp", ScenariStorageComponent.TIMESTAMP_HIDDENNODE);
    assertNull(ScenariStorageComponent.createNode(vTrashed, false, true));
    assertNull(ScenariStorageComponent.createNode(doc("b.xml", "scItem"), false, true));
  }

  @Test
  void eventsToCallback() throws Exception {
    List<String> vSeen = new ArrayList<String>();
    // The callback is registered through a fresh component, yet the listener, created separately,
    // still reaches it.
    new ScenariStorageComponent().registerCallback((pEvent, pNode, pTime) -> vSeen.add(pEvent + " " + pNode.getPath()));
    ScenariListener vListener = new ScenariListener();
    DocumentModel vItem = doc("a.xml", "scItem");
    vListener.handleEvent(new Event("beforeDocumentModification", new DocumentEventContext(vItem)));
    // A document that is not of an sc type produces no callback, which is why only four entries
    // are expected.
    vListener.handleEvent(new Event("beforeDocumentModification", new DocumentEventContext(doc("n.pdf", "File"))));
    // aboutToMove adds no entry of its own. The moved entry that follows still reports the old
    // path /ws/a.xml.
    vListener.handleEvent(new Event("aboutToMove", new DocumentEventContext(vItem)));
    vListener.handleEvent(new Event("documentMoved", new DocumentEventContext(new DocumentModel(null, "id-a.xml", "/ws/sub", "b.xml", "scItem"))));
    // A second documentMoved for the same id adds no entry to the list.
    vListener.handleEvent(new Event("documentMoved", new DocumentEventContext(vItem)));
    DocumentModel vHidden = doc("h.xml", "scItem");
    vHidden.setProperty("scCommon", "timestamp", ScenariStorageComponent.TIMESTAMP_HIDDENNODE);
    for (DocumentModel vDoc : List.of(vItem, vHidden)) {
      vDoc.followTransition("delete");
      DocumentEventContext vCtx = new DocumentEventContext(vDoc);
      vCtx.setProperty("to", "deleted");
      vListener.handleEvent(new Event("lifecycle_transition_event", vCtx));
    }
    vListener.handleEvent(new Event("beforeDocumentModification", new DocumentEventContext(vItem)));
    assertEquals(List.of("Event contentUpdated /ws/a.xml", "Event moved (old path = '/ws/a.xml') /ws/sub/b.xml",
        "Event deleted /ws/a.xml", "Event deleted /ws/a.xml"), vSeen);
  }

  @Test
  void blobHolders() throws Exception {
    ScenariBlobHolderFactory vFactory = new ScenariBlobHolderFactory();
    DocumentModel vItemDoc = doc("a.xml", "scItem");
    ScenariItemImpl vItem = new ScenariItemImpl(vItemDoc);
    vItem.setResource("", blob("main"));
    vItem.setResource("/img.png", blob("png"));
    BlobHolder vHolder = vFactory.getBlobHolder(vItemDoc);
    assertEquals("a.xml", vHolder.getBlob().getFilename());
    // The main resource is named after the document. Other resources are named document/path, with
    // the leading slash of /img.png dropped.
    assertEquals(List.of("a.xml", "a.xml/img.png"), vHolder.getBlobs().stream().map(Blob::getFilename).toList());

    DocumentModel vWspDoc = doc("ws1", "scWorkspace");
    new ScenariWorkspaceImpl(vWspDoc).writeWspMeta(new ByteArrayInputStream("<wspMeta/>".getBytes(StandardCharsets.UTF_8)));
    // The workspace's blob is its metadata, named <name>.wspmeta. A fresh wrapper reads the same
    // text, so the metadata is stored on the document.
    Blob vMeta = vFactory.getBlobHolder(vWspDoc).getBlob();
    assertEquals("ws1.wspmeta", vMeta.getFilename());
    assertEquals("<wspMeta/>", vMeta.getString());
    assertEquals("<wspMeta/>", new ScenariWorkspaceImpl(vWspDoc).readWspMeta());
    // A document that is not of an sc type gets no holder from this factory.
    assertNull(vFactory.getBlobHolder(doc("n.pdf", "File")));
  }

  @Test
  void linkedIds() throws Exception {
    DocumentModel vDoc = doc("a.xml", "scItem");
    List<Map<String, Serializable>> vLinks = new ArrayList<Map<String, Serializable>>();
    for (String vTarget : List.of("t1", "t2", "t1")) {
      Map<String, Serializable> vLink = new HashMap<String, Serializable>();
      vLink.put("localRef", "#" + vTarget);
      vLink.put("docId", vTarget);
      vLinks.add(vLink);
    }
    // Three links point at two targets, with t1 appearing twice.
    vDoc.setPropertyValue("scl:links", (Serializable) vLinks);
    new ScenariLinkedIdsEventListener().handleEvent(new Event("beforeDocumentModification", new DocumentEventContext(vDoc)));
    // The listener collapses the targets into a set, so the duplicate t1 appears only once.
    assertEquals(Set.of("t1", "t2"), vDoc.getPropertyValue("scl:linkedIds"));
  }

  static Blob blob(String pText) {
    return new org.renterio.ecm.core.api.impl.blob.InputStreamBlob(new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8)), null, null);
  }
}
