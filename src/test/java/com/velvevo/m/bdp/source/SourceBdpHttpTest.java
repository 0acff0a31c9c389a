package com.velvevo.m.bdp.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The universe spaces of the repositories. The space Bdp (HRootSourceBdpLoader on the repository repos) read by the file service
 * bdpFile: the item /docs/a.txt of the workspace bdp1, reached through WSourceBdpRoot,
 * WSourceBdpSpace and WSourceBdpItem. The space PubWsp (HRootSourcePubFs2Loader on reposList) read by
 * the file service pubFile: a file of the generation folder of the workspace pub1.
 */
class SourceBdpHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty() throws Exception {
    Path vData = Files.createTempDirectory("srcbdp");
    sJetty = WebappJetty.start(WebappJetty.admin(vData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void anItemOfAWorkspaceIsReadThroughTheBdpSpace() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=bdp1", null).statusCode());
    sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=bdp1&refUri=/docs/a.txt", "read through Bdp", "Content-Type", "application/octet-stream");

    // No parameter: which item bdpFile reads comes from the service's declaration, so the
    // workspace and path here must match it.
    HttpResponse<String> vGet = sJetty.send("GET", "bdpFile", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("read through Bdp", vGet.body());
  }

  @Test
  void aGenerationOfAWorkspaceIsReadThroughThePubSpace() throws Exception {
    // This workspace is made in reposList, the repository behind the PubWsp space, not in repos.
    sJetty.send("PUT", "adminwspList?cdaction=Create&param=pub1", "<wspType uri='t' title='T'/>", "Content-Type", "application/octet-stream");
    // The server runs in this JVM, so the test reaches the live universe "main" to find where pub1
    // generates.
    HRepositoryFs2 vRepos = (HRepositoryFs2) ((WServiceRepos) HUniversMgr.hGetUnivers("main").hGetService("reposList")).hGetRepository();
    // The generation folder may not exist before anything is generated, hence createDirectories.
    Path vGen = Path.of(vRepos.wGetWspHandler("pub1").fPathGeneration);
    Files.createDirectories(vGen);
    Files.writeString(vGen.resolve("index.html"), "<p>generated</p>");

    HttpResponse<String> vGet = sJetty.send("GET", "pubFile", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("<p>generated</p>", vGet.body());
  }
}
