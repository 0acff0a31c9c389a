/*
 * Checks how an HExtraitSaxHandler hands a running SAX parse to sub-handlers and takes it back.
 * The parent XRecorder starts at its root 'init'. It forwards each 'univers' element, current
 * start event included, to one sub-handler. It also gives a second sub-handler the reader to
 * extract the 'donnee' child of 'intitule'. The expected event lists show that each handler sees
 * only its own extract and that the parent resumes after it.
 */
package com.velvevo.s.fw.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class HExtraitSaxHandlerTest {

  static class XRecorder extends HExtraitSaxHandler {
    /**
     * Events as '<name code', '/name', or raw text.
     */
    List<String> fEvents = new ArrayList<String>();
    /**
     * Target for 'univers' elements; it stays null in the sub-handlers themselves, so they do not
     * forward further.
     */
    XRecorder fUnivers;
    XRecorder fDonnee;

    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      fEvents.add("<" + pLocalName + (pAtts.getValue("code") != null ? " " + pAtts.getValue("code") : ""));
      if (fUnivers != null && pLocalName.equals("univers")) {
        // Comme HInitAppScenariSaxHandler : le parsing en cours est passé, élément courant compris.
        new HSaxParsingEnCours(hGetXMLReader(), pUri, pLocalName, pQName, pAtts).hForward(fUnivers);
      } else if (fDonnee != null && pLocalName.equals("intitule")) {
        // Comme les données lues par un handler : le contenu de l'élément courant.
        fDonnee.hSetTagRoot("donnee");
        // Unlike the parent's one-argument call, false is passed here; the expected events show
        // the sub-handler taking only its 'donnee' root and the parent resuming at the end of
        // 'intitule'.
        fDonnee.hSetXmlReader(hGetXMLReader(), false);
      }
      return true;
    }

    protected void xEndElement(String pUri, String pLocalName, String pQName) {
      fEvents.add("/" + pLocalName);
    }

    public void characters(char[] pCh, int pStart, int pLength) {
      // Only non-empty chunks are kept; the parent records no text because all text here lies
      // inside sub-handler extracts.
      if (pLength > 0) fEvents.add(new String(pCh, pStart, pLength));
    }
  }

  /** Les sous-handlers reçoivent leur extrait puis rendent le reader au handler parent. */
  @Test
  void subHandlersTakeTheirExtractAndGiveBackTheReader() throws Exception {
    XRecorder vParent = new XRecorder();
    // Elements before 'init', such as 'skipped', are not passed to xStartElement, as the parent's
    // list starts at '<init'.
    vParent.hSetTagRoot("init");
    vParent.fUnivers = new XRecorder();
    vParent.fUnivers.hSetTagRoot("univers");
    vParent.fDonnee = new XRecorder();
    // The reader comes from a pool and goes back to it in finally, even when parsing throws.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      // The reader is set before parsing so hGetXMLReader works inside the callbacks that hand it
      // over.
      vParent.hSetXmlReader(vReader);
      vReader.setContentHandler(vParent);
      vReader.parse(new InputSource(new StringReader("<doc><skipped/><init>"
          + "<univers code='u1'><espace code='e1'/></univers>"
          + "<intitule><bruit/><donnee>texte</donnee></intitule>"
          + "<after/></init></doc>")));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    // The parent sees the start and end of 'univers' and 'intitule' but none of their content, and
    // '<after' shows it resumed.
    assertEquals(List.of("<init", "<univers u1", "/univers", "<intitule", "/intitule", "<after", "/after", "/init"), vParent.fEvents);
    // The forwarded handler also receives the 'univers' start it was handed with, then its
    // content.
    assertEquals(List.of("<univers u1", "<espace e1", "/espace", "/univers"), vParent.fUnivers.fEvents);
    assertEquals(List.of("<donnee", "texte", "/donnee"), vParent.fDonnee.fEvents);
  }
}
