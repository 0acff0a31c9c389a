package eu.velvevo.wsp.service.comment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Les fils de commentaires stockés dans les commentaires xml d'un item : écrits puis relus, leurs
 * chemins lus, suivis à travers les actions faites depuis, et résolus dans le DOM de l'item.
 */
public class CommentThreadTest {

  /**
   * Namespace-aware SAX; the handler gives null when the body holds no comment thread.
   */
  static CommentThread parse(String pBody) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    CommentSaxHandler vHandler = new CommentSaxHandler();
    vReader.setContentHandler(vHandler);
    vReader.parse(new InputSource(new StringReader(pBody)));
    return vHandler.getCommentThread();
  }

  @Test
  public void threadIsWrittenAndReadBack() throws Exception {
    CommentThread vThread = new CommentThread();
    vThread.add(new ScComment("alice", "100", null, "Voir <b> & \"c\""));
    vThread.add(new ScComment("bob", "200", null, "D'accord"));
    // Closes the thread, as the isClosed check after reading it back shows.
    vThread.checkThread("true");
    CommentThread vRead = parse(vThread.toXml());
    assertEquals(2, vRead.size());
    assertTrue(vRead.isClosed());
    assertEquals("alice", vRead.get(0).getUser());
    assertEquals("bob", vRead.get(1).getUser());
    // The round trip must give identical XML, including the escaped "<", "&" and quotes of the
    // first text.
    assertEquals(vThread.toXml(), vRead.toXml());
    // Un commentaire xml ordinaire ne donne aucun fil.
    assertNull(parse("<note>texte</note>"));
  }

  @Test
  public void oriPathFollowsLaterActions() throws Exception {
    // Form refUri#path:order, here refUri id12, child path 0/3/1 and comment 2 of that thread.
    OriPath vPath = new OriPath("id12#0/3/1:2");
    assertEquals("id12", vPath.getRefUri());
    assertArrayEquals(new int[] { 0, 3, 1 }, vPath.getRelativePath());
    assertEquals(2, vPath.getRelativeCommentOrder());
    assertEquals("0/3/1", vPath.getRelativePathAsString());
    // Un fil créé avant lui sous le même parent le décale ; un fil supprimé avant lui le ramène.
    assertTrue(vPath.updatePath(1, new OriPath("id12#0/3/0")));
    assertEquals("0/3/2", vPath.getRelativePathAsString());
    assertTrue(vPath.updatePath(2, new OriPath("id12#0/3/1")));
    assertEquals("0/3/1", vPath.getRelativePathAsString());
    // Un commentaire supprimé avant lui dans le même fil décale son rang ; le sien le rend caduc.
    assertTrue(vPath.updatePath(2, new OriPath("id12#0/3/1:0")));
    assertEquals(1, vPath.getRelativeCommentOrder());
    // Removing its own comment, rank 1 now, leaves nothing to point at, so the update answers
    // false.
    assertFalse(vPath.updatePath(2, new OriPath("id12#0/3/1:1")));
    // Removing the thread a path points to also answers false.
    assertFalse(new OriPath("id12#0/3").updatePath(2, new OriPath("id12#0/3")));
  }

  @Test
  public void offsetsSkipWhiteSpace() throws Exception {
    // The whitespace between the children becomes text nodes in the DOM.
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<r>\n  <a/>\n  <!--c-->\n  <b/>\n</r>")));
    Node vRoot = vDoc.getDocumentElement();
    // Index 1 lands on the comment, so whitespace-only text is not counted: a is 0, the comment 1,
    // b 2, and 3 is past the end.
    Node vComment = OriPathWrapper.getChildNode(vRoot, 1);
    assertEquals(Node.COMMENT_NODE, vComment.getNodeType());
    assertEquals(1, OriPathWrapper.getOffset(vComment));
    assertEquals("b", OriPathWrapper.getChildNode(vRoot, 2).getNodeName());
    assertNull(OriPathWrapper.getChildNode(vRoot, 3));
  }
}
