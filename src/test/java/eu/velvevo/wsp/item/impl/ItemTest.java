/*
 * Parses a fixed item serialization into an Item through its SAX handler, then checks its fields,
 * attributes, nested sub items and problems. The second test changes the parsed item, writes it
 * with writeItem, parses the output again and checks what survives the round trip. Both tests rely
 * on read and codes as their shared helpers.
 */
package eu.velvevo.wsp.item.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.ISubItem;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An item read from its serialization (the SAX handler of Item) and written back (writeItem).
 */
class ItemTest {

  /**
   * status='3' must come back as STATUS_ERRORS, and &amp; in the author text is decoded to a plain
   * ampersand when read.
   */
  static final String XML = "<item uri='/docs/a.xml' srcId='id:42' status='3' ti='Doc A' sgn='doc'>"
      + "<attrStr nm='author'>Ann &amp; Bob</attrStr>"
      + "<attrRef nm='see' refUri='/docs/b.xml'><params>p=1</params><pbs><pb typ='Error' cd='broken' msg='Target missing'/></pbs></attrRef>"
      + "<subItem id='s1'><ti>Part 1</ti><mo>part</mo>"
      + "<subItem id='s11'><ti>Part 1.1</ti><attrRef nm='see' refUri='/docs/c.xml'/></subItem>"
      + "</subItem>"
      + "<subItem id='s2'/>"
      + "<cPbs><pb typ='Warning' cd='long' msg='Too long'>detail</pb></cPbs>"
      + "</item>";

  /**
   * The handler fills an empty Item built with IItem.URI_NULL. The pooled reader is freed in
   * finally, so a parse failure does not keep it out of the pool.
   */
  static Item read(String pXml) throws Exception {
    Item vItem = new Item(null, IItem.URI_NULL, null);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vReader.setContentHandler(vItem.createSaxHandler());
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vItem;
  }

  /**
   * Drains the iterator and keeps the codes in iteration order, so the asserts below also check
   * order.
   */
  static List<String> codes(Iterator<IItemProblem> pIt) {
    List<String> vCodes = new ArrayList<>();
    while (pIt.hasNext()) vCodes.add(pIt.next().getProblemCode());
    return vCodes;
  }

  @Test
  void theSerializationGivesAttributesSubItemsAndProblems() throws Exception {
    Item vItem = read(XML);
    assertEquals("/docs/a.xml", vItem.getSrcUri());
    assertEquals("id:42", vItem.getSrcId());
    assertEquals(IItem.STATUS_ERRORS, vItem.getStatus());
    assertEquals("Doc A", vItem.getTitle());
    assertEquals("doc", vItem.getSignature());

    // Three attributes: author, the top-level see and the see inside s11, so the count includes
    // sub item attributes.
    assertEquals(3, vItem.countAttrs());
    assertEquals("Ann & Bob", vItem.getFirstAttr("author").getStringValue());
    IItemAttr vSee = vItem.getFirstAttr("see");
    assertEquals("/docs/b.xml", vSee.getRefUri());
    assertEquals("p=1", vSee.getRefParams());
    // A top-level attribute carries no sub item id.
    assertNull(vSee.getFromSubItemId());
    // The second "see" belongs to the nested sub item.
    Iterator<IItemAttr> vSees = vItem.getAttrs("see");
    vSees.next();
    assertEquals("s11", vSees.next().getFromSubItemId());

    // Sub items nest; the lookups walk the whole tree.
    assertEquals(2, vItem.getSubItems().size());
    ISubItem vS11 = vItem.getSubItemById("s11");
    assertEquals("Part 1.1", vS11.getTitle());
    assertEquals("part", vItem.getSubItemSgn("s1"));
    List<ISubItem> vAnc = new ArrayList<>();
    // The list gets the sub item ancestors only, here just s1, without the item itself.
    assertTrue(vItem.getSubItemAnc("s11", vAnc));
    assertEquals(List.of(vItem.getSubItemById("s1")), vAnc);
    assertTrue(vItem.isAncestorOf(vS11));
    assertNull(vItem.getSubItemById("s3"));

    // Content problems first, then those of the Ref attributes.
    assertEquals(List.of("long"), codes(vItem.getContentProblems()));
    assertSame(IItemProblem.EItemProblemType.WARNING, vItem.getContentProblemByCode("long").getProblemType());
    assertEquals("detail", vItem.getContentProblemByCode("long").getProblemDetails());
    assertEquals(List.of("long", "broken"), codes(vItem.getAllProblems()));
  }

  @Test
  void anItemWrittenIsReadBack() throws Exception {
    Item vItem = read(XML);
    // Adds a second content problem before writing; removeAttr returns how many attributes it
    // removed, here 1.
    vItem.addContentError("dup", "Duplicate id", null);
    assertEquals(1, vItem.removeAttr("author"));
    StringWriter vOut = new StringWriter();
    vItem.writeItem(vOut);
    String vXml = vOut.toString();
    // Written attributes keep the order of the input and use double quotes.
    assertTrue(vXml.startsWith("<item uri=\"/docs/a.xml\" srcId=\"id:42\" status=\"3\" ti=\"Doc A\" sgn=\"doc\">"), vXml);

    Item vBack = read(vXml);
    assertEquals("/docs/a.xml", vBack.getSrcUri());
    assertNull(vBack.getFirstAttr("author"));
    assertEquals("/docs/b.xml", vBack.getFirstAttr("see").getRefUri());
    assertEquals("p=1", vBack.getFirstAttr("see").getRefParams());
    assertEquals(List.of("broken"), codes(vBack.getFirstAttr("see").getProblems()));
    // Both content problems come back, with their types.
    assertEquals(List.of("dup", "long"), codes(vBack.getContentProblems()).stream().sorted().toList());
    assertSame(IItemProblem.EItemProblemType.ERROR, vBack.getContentProblemByCode("dup").getProblemType());

    vBack.removeContentProblems();
    assertFalse(vBack.getContentProblems().hasNext());
    // Only content problems are removed; the Ref attribute problem broken remains in
    // getAllProblems.
    assertEquals(List.of("broken"), codes(vBack.getAllProblems()));
  }
}
