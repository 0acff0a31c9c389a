package com.velvevo.m.bdp.facet.outline.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.facet.outline.FacetOutline;
import com.velvevo.m.bdp.item.HItemDef;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Le plan d'un item écrit par FacetOutlineLeaf dans le sérialiseur des plans, qui verse les documents
 * imbriqués dans le document en cours.
 */
class FacetOutlineLeafTest {

  @Test
  void writesTheItemRootAndItsEscapedTitleInOneDocument() throws Exception {
    // The item root xpath is set directly. It becomes the xp attribute.
    FacetOutlineLeaf vFacet = new FacetOutlineLeaf(null, "outline", null);
    vFacet.fXpItemRoot = "/sc:item";
    HItemDef vItemDef = new HItemDef(null, "/a.xml");
    vItemDef.fTitle = "Tom & \"Jerry\" <1>";

    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    Properties vProps = new Properties();
    vProps.put("method", "xml");
    vProps.put("encoding", "UTF-8");
    FacetOutline.SerializerMergeDoc vSerializer = new FacetOutline.SerializerMergeDoc();
    vSerializer.init(vOut, vProps);
    vSerializer.startDocument();
    vSerializer.startElement("", "outline", "outline", new AttributesImpl());
    // Un plan imbriqué ouvre et ferme son propre document : il est versé dans celui-ci.
    vSerializer.startDocument();
    // Root call: it writes itemRoot with the title as an attribute.
    vFacet.writeOutline(vSerializer, vItemDef, null, true, null, -1, new ArrayList<Object>());
    vSerializer.endDocument();
    // Hors racine, rien n'est écrit.
    vFacet.writeOutline(vSerializer, vItemDef, null, false, null, -1, new ArrayList<Object>());
    vSerializer.endElement("", "outline", "outline");
    vSerializer.endDocument();
    // Both flushes are needed before the stream holds the whole document.
    vSerializer.flush();
    vSerializer.flushWriter();

    String vXml = vOut.toString(StandardCharsets.UTF_8).trim();
    // The nested startDocument must not add a second XML declaration. Exactly one "<?xml " is
    // present.
    assertEquals(1, vXml.split("<\\?xml ", -1).length - 1, vXml);
    // The title's &, quotes and angle brackets are escaped in the attribute. The call made outside
    // the root added nothing.
    assertEquals("<outline><itemRoot xp=\"/sc:item\"><titleNode title=\"Tom &amp; &quot;Jerry&quot; &lt;1&gt;\"/></itemRoot></outline>",
        vXml.substring(vXml.indexOf("?>") + 2).trim());
  }
}
