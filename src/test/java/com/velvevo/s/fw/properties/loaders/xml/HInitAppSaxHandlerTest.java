/*
 * Runs the XML initialization loader end to end on files written to a temporary folder. Each test
 * writes init.xml, points an HPropertiesLoaderXML at its file URI and calls hInitApplication with
 * a new HInitAppSaxHandler. It then checks the effects: system properties set, log files created,
 * a declared tag's parser invoked, a relative import read, and a failing class load not stopping
 * the rest. Tests share JVM system properties and a static event list, so each key is prefixed
 * with the test class name.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

class HInitAppSaxHandlerTest {

  /**
   * Static because XTagParser is named in the file only by its class name, so the test holds no
   * instance to read events from; the list is not cleared between tests.
   */
  static final List<String> sTagEvents = new ArrayList<String>();

  /** Parser d'une balise déclarée par declareTag : il note ce qu'il reçoit. */
  public static class XTagParser extends HInitAppSaxHandlerBase {
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
      // Records '<' plus the local name and, when present, the name attribute, as in '<servlet
      // s1'.
      sTagEvents.add("<" + pLocalName + (pAtts.getValue("name") != null ? " " + pAtts.getValue("name") : ""));
      return true;
    }

    protected void xEndElement(String pUri, String pLocalName, String pQName) {
      // Records '/' plus the local name and whether fUrlSource, inherited from the base handler,
      // ends with init.xml.
      sTagEvents.add("/" + pLocalName + " " + fUrlSource.getPath().endsWith("init.xml"));
    }
  }

  /**
   * Le fichier d'initialisation passe ses balises aux sous-handlers (logs, balise déclarée,
   * import relatif), qui rendent chacun la main au handler principal à la fin de leur élément.
   */
  @Test
  void initFileRunsSubHandlersAndImports(@TempDir Path pDir) throws Exception {
    String vKey = HInitAppSaxHandlerTest.class.getName();
    // sub.xml sits in conf/, so the import href 'conf/sub.xml' resolves when taken relative to
    // init.xml's folder.
    Files.createDirectories(pDir.resolve("conf"));
    Files.write(pDir.resolve("conf/sub.xml"), ("<initapplication version='1.0'>"
        + "<systemProperty key='" + vKey + ".c' value='3'/></initapplication>").getBytes(StandardCharsets.UTF_8));
    // The logs folder is not created beforehand; the isFile check expects the loader to create
    // both the folder and the file.
    File vLog = pDir.resolve("logs/app.log").toFile();
    // The b property has no value attribute, and every element nested in webapp, the inner webapp
    // included, is expected among the recorded events.
    Files.write(pDir.resolve("init.xml"), ("<?xml version='1.0'?><initapplication version='1.0'>"
        + "<logs><logfile file='" + vLog.getPath() + "'/></logs>"
        + "<systemProperty key='" + vKey + ".a' value='1'/>"
        + "<declareTag tagName='webapp' classParser='" + XTagParser.class.getName() + "'/>"
        + "<webapp><servlet name='s1'><webapp name='inner'/></servlet></webapp>"
        + "<systemProperty key='" + vKey + ".b'/>"
        + "<import href='conf/sub.xml'/>"
        + "</initapplication>").getBytes(StandardCharsets.UTF_8));

    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    // The file is given as a URI string.
    vLoader.hSetParameters(pDir.resolve("init.xml").toUri().toString());
    vLoader.hInitApplication(new HInitAppSaxHandler());

    assertTrue(vLog.isFile());
    assertEquals("1", System.getProperty(vKey + ".a"));
    // A systemProperty without a value is expected to set the empty string, not leave the property
    // unset.
    assertEquals("", System.getProperty(vKey + ".b"));
    // The value 3 comes only from conf/sub.xml, so it proves the import was read.
    assertEquals("3", System.getProperty(vKey + ".c"));
    // Three starts in document order, then three ends from innermost to outermost; each end
    // records 'true' because fUrlSource points at init.xml.
    assertEquals(List.of("<webapp", "<servlet s1", "<webapp inner", "/webapp true", "/servlet true", "/webapp true"), sTagEvents);
  }

  /** Classe dont l'initialisation statique échoue. */
  public static class XFailingInit {
    static { if (true) throw new IllegalStateException("init"); }
  }

  /** Une classe à charger dont l'initialisation échoue est signalée, et la suite du fichier est lue. */
  @Test
  void failingClassToLoadDoesNotStopTheInit(@TempDir Path pDir) throws Exception {
    String vKey = HInitAppSaxHandlerTest.class.getName() + ".afterClass";
    // The class to load throws from its static initializer, and the systemProperty after it must
    // still be applied.
    Files.write(pDir.resolve("init.xml"), ("<initapplication version='1.0'>"
        + "<classtoload class='" + XFailingInit.class.getName() + "'/>"
        + "<systemProperty key='" + vKey + "' value='1'/>"
        + "</initapplication>").getBytes(StandardCharsets.UTF_8));

    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(pDir.resolve("init.xml").toUri().toString());
    vLoader.hInitApplication(new HInitAppSaxHandler());

    // Reaching this line also shows that the failure did not escape hInitApplication as an
    // exception.
    assertEquals("1", System.getProperty(vKey));
  }

  /** Les accolades d'un chemin de log sont remplacées par les propriétés système, le texte entre elles gardé. */
  @Test
  void logFilePathsTakeSystemProperties(@TempDir Path pDir) throws Exception {
    String vKey = HInitAppSaxHandlerTest.class.getName() + ".log";
    // Both properties are set before loading so the braces in the log paths have values to take.
    System.setProperty(vKey + ".dir", pDir.toString());
    System.setProperty(vKey + ".name", "app");
    Files.write(pDir.resolve("init.xml"), ("<initapplication version='1.0'><logs>"
        + "<logfile file='{" + vKey + ".dir}/a/{" + vKey + ".name}.log'/>"
        + "<logfile file='{" + vKey + ".dir}/b/{undefined}.log'/>"
        + "</logs></initapplication>").getBytes(StandardCharsets.UTF_8));

    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(pDir.resolve("init.xml").toUri().toString());
    vLoader.hInitApplication(new HInitAppSaxHandler());

    // '{...dir}/a/{...name}.log' becomes pDir/a/app.log.
    assertTrue(pDir.resolve("a/app.log").toFile().isFile());
    // An undefined property keeps the text between its braces, so '{undefined}' becomes
    // 'undefined'.
    assertTrue(pDir.resolve("b/undefined.log").toFile().isFile());
  }
}
