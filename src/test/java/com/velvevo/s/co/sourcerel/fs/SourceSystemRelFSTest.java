/*
 * Loads a relative file-system source system by feeding an XML definition to a loader's SAX
 * handler, then reads files through its root source. With rights turned on, the system then
 * publishes its definition. The test creates the loader class named there and loads the published
 * path again, expecting a rights-checking root on the same physical folder. A second test checks
 * that an absolute uri asked from a subfolder source reaches a sibling whose name starts with the
 * subfolder's name.
 */
package com.velvevo.s.co.sourcerel.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.SourceSystemLoaderBase;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Le système de fichiers relatif chargé depuis sa définition &lt;source type="loader"&gt;chemin&lt;/source&gt;,
 * et relu depuis la définition qu'il publie.
 */
class SourceSystemRelFSTest {

  /**
   * The loader must install its handler on the reader before parsing, and the system it built is
   * read only after the whole definition has been parsed.
   */
  static SourceSystemRelFS load(SourceSystemLoaderBase pLoader, String pDefinition) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    pLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pDefinition)));
    return (SourceSystemRelFS) pLoader.getSourceSystem();
  }

  @Test
  void loadsListsReadsAndPublishesItsDefinition(@TempDir Path pDir) throws Exception {
    Files.writeString(pDir.resolve("a.txt"), "alpha");
    Files.writeString(pDir.resolve("b.txt"), "beta");
    SourceSystemRelFS vSystem = load(new HRootSourceRelFSLoader(), "<source>" + pDir + "</source>");
    // The plain loader builds a system without rights, whose physical root is the path given as
    // the element's text.
    assertFalse(vSystem.isWithRights());
    assertEquals(pDir.toString(), vSystem.getPhysicalPathRoot());

    List vChilds = new ArrayList();
    vSystem.getRootSource().hListSourceChilds(vChilds);
    TreeSet<String> vNames = new TreeSet<>();
    for (Object vChild : vChilds) vNames.add(((IHSource) vChild).hGetName());
    assertEquals("[a.txt, b.txt]", vNames.toString());
    IHSource vA = vSystem.getRootSource().hFindSource("a.txt");
    try (InputStream vIn = vA.hGetInputStream()) {
      assertEquals("alpha", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }

    // La définition publiée nomme le loader qui la relit : avec droits, la racine les contrôle.
    vSystem.setWithRights(true);
    // A two-slot array lets the anonymous handler hand back the type attribute and the element
    // text, since the local variables it captures cannot be reassigned.
    String[] vDef = new String[2];
    vSystem.publishDefinition(new DefaultHandler() {
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        vDef[0] = pAtts.getValue("type");
      }
      public void characters(char[] pCh, int pStart, int pLength) {
        vDef[1] = new String(pCh, pStart, pLength);
      }
    });
    assertEquals(HRootSourceRelFsWithRightsLoader.class.getName(), vDef[0]);
    // The loader is created from the class name alone through its no-argument constructor, so the
    // published type is enough to read the definition back.
    SourceSystemLoaderBase vLoader = (SourceSystemLoaderBase) Class.forName(vDef[0]).getDeclaredConstructor().newInstance();
    SourceSystemRelFS vReloaded = load(vLoader, "<source>" + vDef[1] + "</source>");
    assertTrue(vReloaded.isWithRights());
    assertTrue(vReloaded.getRootSource() instanceof HSourceRelFsWithRights);
    assertEquals(pDir.toString(), vReloaded.getPhysicalPathRoot());
  }

  /** An absolute path is resolved from the source whose path holds it as whole segments: "/ab" is not under "/a". */
  @Test
  void absolutePathIsNotTakenForAChildOfAPrefixSource(@TempDir Path pDir) throws Exception {
    Files.createDirectories(pDir.resolve("a"));
    Files.createDirectories(pDir.resolve("ab"));
    Files.writeString(pDir.resolve("a/x.txt"), "in a");
    Files.writeString(pDir.resolve("ab/x.txt"), "in ab");
    SourceSystemRelFS vSystem = load(new HRootSourceRelFSLoader(), "<source>" + pDir + "</source>");
    IHSource vA = vSystem.getRootSource().hFindSource("a");
    // Although it is asked from a, the absolute uri is resolved from the root and gives the
    // content written under ab.
    try (InputStream vIn = vA.hFindSource("/ab/x.txt").hGetInputStream()) {
      assertEquals("in ab", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
