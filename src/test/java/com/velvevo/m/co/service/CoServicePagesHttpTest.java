package com.velvevo.m.co.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output service sortie (univers.xml) and the variables of a prescription, varprescription (declared by the
 * prescription pub of the universe gen), over HTTP: their pages serv/sortie.jsp and serv/varprescriptionlist.jsp.
 */
class CoServicePagesHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // All of the webapp's data: the universe gen reads its prescriptions there.
    Path vFrom = Path.of("src/main/webapp/WEB-INF/data");
    // Files.walk lists a folder before its contents, so each directory exists before its files are
    // copied into it.
    try (Stream<Path> vFiles = Files.walk(vFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = pData.resolve(vFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
    // The server works on this copy, so the saved variables never touch the source tree.
    sJetty = WebappJetty.start(pData);
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void sortieShowsItsContent() throws Exception {
    HttpResponse<String> vResp = sJetty.send("sortie", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("Bienvenue sur le serveur.", vResp.body().trim());
  }

  /** The declared value, then two values saved (the file variables.obj of the prescription) and listed; a param without a value is refused. */
  @Test
  void varPrescriptionSavesAndListsValues() throws Exception {
    String vUrl = "http://localhost:" + sJetty.fPort + "/s/gen/p/pub/varprescription";
    // Before anything is saved, the list holds only the declared value.
    assertEquals("couleur=bleu", WebappJetty.get(vUrl).body().trim());
    // param is "name,value".
    assertEquals(200, WebappJetty.get(vUrl + "?cdaction=Enreg&param=couleur,rouge").statusCode());
    HttpResponse<String> vResp = WebappJetty.get(vUrl + "?cdaction=Enreg&param=taille,12");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // Saving couleur again replaces its value, and taille is added; each pair is listed on a line
    // of its own.
    assertTrue(vResp.body().contains("couleur=rouge\n") && vResp.body().contains("taille=12\n"), vResp.body());
    assertTrue(Files.exists(Path.of(System.getProperty("velvevo.data"), "gen/Formations/formations/pub/se/varprescription/variables.obj")));
    // A param without a comma has no value, and the error gives the expected format.
    vResp = WebappJetty.get(vUrl + "?cdaction=Enreg&param=taille");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("format : 'urnvariable,valeurvariable'"), vResp.body());
  }
}
