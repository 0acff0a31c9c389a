/*
 * Checks that FragmentSaxHandlerBase can hand part of a SAX stream to another handler and take
 * control back when that part ends. Recorder logs the events it receives. On "list" it hands the
 * list's children to a new Recorder, and on a "sub" that is not its own root it hands over the
 * whole element. The top recorder therefore sees only the start and end of these fragments, while
 * each sub-recorder sees the content. The XML reader is borrowed from a pool and given back in a
 * finally block.
 */
package eu.velvevo.fw.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class FragmentSaxHandlerBaseTest {

  /** Note les événements reçus : "+nom" (racine du fragment : "+nom*"), "-nom", "=texte". */
  static class Recorder extends FragmentSaxHandlerBase {
    final List<String> fEvents = new ArrayList<>();
    final List<String> fNames = new ArrayList<>();
    Recorder fChildren;
    Recorder fElement;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      fEvents.add("+" + pLocalName + (isRootElt() ? "*" : ""));
      fNames.add(pLocalName);
      // Comparing with == works because the parser interns element names, as the last asserts
      // check.
      if (pLocalName == "list") {
        fChildren = new Recorder();
        // The new recorder receives the list's children and then the list's end, which it logs as
        // its root ("-list*"); the top recorder still logs "+list" and "-list".
        fChildren.initSaxHandlerForChildren(getXMLReader());
      } else if (pLocalName == "sub" && !isRootElt()) {
        fElement = new Recorder();
        // Handing over the whole element replays the start of sub to the new recorder, which logs
        // it as "+sub*".
        fElement.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
      }
      return true;
    }

    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      fEvents.add("-" + pLocalName + (isRootElt() ? "*" : ""));
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      // Piccolo signale aussi des textes vides.
      if (pLength > 0)
        fEvents.add("=" + new String(pCh, pStart, pLength));
    }
  }

  @Test
  void handsFragmentsToSubHandlersAndGetsControlBack() throws Exception {
    String vXml = "<root><list><item n='1'/><item>t</item></list><sub a='x'><in/></sub><after/></root>";
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    Recorder vRoot = new Recorder();
    try {
      vRoot.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(vXml)));
    } finally {
      // The pooled reader is given back even when parsing throws.
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    // "+after" shows that control came back to the top recorder after the sub element ended.
    assertEquals(List.of("+root*", "+list", "-list", "+sub", "-sub", "+after", "-after", "-root*"), vRoot.fEvents);
    assertEquals(List.of("+item", "-item", "+item", "=t", "-item", "-list*"), vRoot.fChildren.fEvents);
    assertEquals(List.of("+sub*", "+in", "-in", "-sub*"), vRoot.fElement.fEvents);
    // Les noms sont internés : les handlers peuvent les comparer par ==.
    assertSame("item", vRoot.fChildren.fNames.get(0));
    // fNames of the top recorder holds root, list, sub, after, so index 3 is "after".
    assertSame("after", vRoot.fNames.get(3));
  }
}
