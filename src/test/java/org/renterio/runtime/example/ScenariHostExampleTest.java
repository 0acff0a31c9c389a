package org.renterio.runtime.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The plug-in deployed from its own declarations on the stand-in runtime (README's example): the
 * storage service answers, its configuration (id codes) is applied, the listeners relay a change
 * and tag a checkin, the actions bean links the stored nodes, a second workspace of the same name
 * is refused.
 */
class ScenariHostExampleTest {

  @Test
  void exampleStoresRelaysVersionsAndLinks() throws Exception {
    // Set before main runs, and it stays set for the rest of the JVM.
    System.setProperty("renterio.url", "http://localhost:8080/ecm");
    PrintStream vOut = System.out;
    ByteArrayOutputStream vBuffer = new ByteArrayOutputStream();
    // Output is captured to read what the example prints; System.out is restored in finally even
    // if main throws.
    System.setOut(new PrintStream(vBuffer, true, StandardCharsets.UTF_8));
    try {
      // The workspace name and the user; the printed lines below are checked for /ws1 and alice.
      ScenariHostExample.main(new String[] { "ws1", "alice" });
    } finally {
      System.setOut(vOut);
    }
    String vPrinted = vBuffer.toString(StandardCharsets.UTF_8);
    assertTrue(vPrinted.matches("(?s).*workspace: /ws1 code=doc\\d+ items=\\[a.xml, b.xml\\].*"), vPrinted);
    assertTrue(vPrinted.contains("relayed: Event contentUpdated /ws1/b.xml"), vPrinted);
    // The version id is 36 characters of hex digits and dashes, the UUID text form.
    assertTrue(vPrinted.matches("(?s).*version of /ws1/a.xml: label=1.0 versionId=[0-9a-f-]{36} versionOrigin=master.*"), vPrinted);
    assertTrue(vPrinted.matches("(?s).*open node link: scenari:\\{.*\"refUri\":\"id:doc\\d+\".*"), vPrinted);
    assertTrue(vPrinted.matches("(?s).*open node link: [^\\n]*\"user\":\"alice\".*"), vPrinted);
    assertTrue(vPrinted.matches("(?s).*create workspace link: [^\\n]*\"parentPath\":\"/ws1\".*"), vPrinted);
    // An unknown workspace prints null, and creating ws1 a second time is refused with an error
    // line.
    assertTrue(vPrinted.contains("workspace /nosuch: null") && vPrinted.contains("error: ws1 already exist in /"), vPrinted);
  }
}
