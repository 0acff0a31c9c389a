package eu.velvevo.wsp.service.skinpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.service.assets.SvcAssets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The skin pack and assets services of the shipped web application on an embedded Jetty, over
 * HTTP: a skin pack installed from its archive, listed with its title, its skin deployed by the
 * assets service under skin class / skin set / version and served under /assets; an archive without
 * skin set refused.
 */
class SvcSkinPackHttpTest {

  static WebappJetty sJetty;

  /**
   * Arguments alternate entry name, then content. An odd count throws on the missing content.
   */
  static byte[] zip(String... pNamesAndContents) throws Exception {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
      for (int i = 0; i < pNamesAndContents.length; i += 2) {
        vZip.putNextEntry(new ZipEntry(pNamesAndContents[i]));
        vZip.write(pNamesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        vZip.closeEntry();
      }
    }
    // Read only after the try closes the stream, which writes the archive's central directory;
    // bytes taken inside the try would not be a complete zip.
    return vBytes.toByteArray();
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void skinPackInstalledListedAndDeployed() throws Exception {
    // Pack code 'bleu', version 3, two skins. The second skin's code is 'bleuP', yet its folder is
    // web_papier/bleu/3: the folder takes the pack's code and version, not the skin's code.
    byte[] vPack = zip("skinSet.xml", "<skinPack xmlns='velvevo.eu:skinSet:1.0' code='bleu' version='3'>"
        + "<description xml:lang='fr' title='Bleu marine'/>"
        + "<skin skinClass='web:site' skinCode='bleu' src='site'/><skin skinClass='web:papier' skinCode='bleuP' src='papier'/></skinPack>",
        "site/style.css", "body{color:navy}", "papier/style.css", "p{color:blue}");
    // lang=fr selects the French description, whose title the list below must show.
    HttpResponse<String> vInstall = sJetty.send("skinPack?cdaction=Install&lang=fr", vPack);
    assertEquals(200, vInstall.statusCode(), vInstall.body());
    assertTrue(vInstall.body().contains("bleu"), vInstall.body());

    String vList = sJetty.send("skinPack?cdaction=List&lang=fr", null).body();
    assertTrue(vList.contains("Bleu marine"), vList);

    // The assets service heard of the new pack and deployed each skin class: ':' becomes '_'. The
    // universe is loaded once per JVM, so its asset folder may lie in an earlier test's data.
    Path vAssets = ((SvcAssets) ((IUniverse) HUniversMgr.hGetUnivers("main")).getService("assets")).getDirRoot();
    assertEquals("body{color:navy}", Files.readString(vAssets.resolve("web_site/bleu/3/style.css")));
    // 'web:papier' becomes web_papier, beside web_site, under the same pack and version.
    assertEquals("p{color:blue}", Files.readString(vAssets.resolve("web_papier/bleu/3/style.css")));
    // and the start serves that folder under the url of its rootAccess.
    HttpResponse<String> vServed = WebappJetty.get("http://localhost:" + sJetty.fPort + "/assets/web_site/bleu/3/style.css");
    assertEquals(200, vServed.statusCode());
    assertEquals("body{color:navy}", vServed.body());
  }

  @Test
  void iconOfAPackAnswered() throws Exception {
    // The icon attribute names an entry of the archive. GetIcon finds it by the pack code 'vert'.
    byte[] vPack = zip("skinSet.xml", "<skinPack xmlns='velvevo.eu:skinSet:1.0' code='vert' version='1' icon='icon.png'>"
        + "<skin skinClass='web:site' skinCode='vert' src='site'/></skinPack>", "site/style.css", "body{color:green}", "icon.png", "PNG-bytes");
    assertEquals(200, sJetty.send("skinPack?cdaction=Install", vPack).statusCode());
    // Read as bytes so the answer is compared exactly as it was zipped.
    HttpResponse<byte[]> vIcon = sJetty.send("skinPack?cdaction=GetIcon&param=vert", null, HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, vIcon.statusCode());
    assertEquals("PNG-bytes", new String(vIcon.body(), StandardCharsets.UTF_8));
  }

  @Test
  void archiveWithoutSkinSetRefused() throws Exception {
    // No skinSet.xml in the archive: the install fails, and nothing of the archive appears in the
    // list.
    HttpResponse<String> vInstall = sJetty.send("skinPack?cdaction=Install", zip("autre.txt", "rien"));
    assertEquals(500, vInstall.statusCode(), vInstall.body());
    assertFalse(sJetty.send("skinPack?cdaction=List", null).body().contains("autre"));
  }
}
