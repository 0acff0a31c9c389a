/*
 * Starts the standalone program in a child JVM on the shipped chain2.xml, a free port and a
 * temporary copy of the webapp's data folder, then drives it over HTTP with Basic authentication.
 * It waits for the ping service, then checks a refused password, workspace creation and listing, a
 * source written and read back, an agent page, error answers and a hidden WEB-INF file. It then
 * stops the program through the quit service and expects exit code 0. The helper send builds every
 * request; the test owns the child process and kills it in finally whatever the outcome.
 */
package com.velvevo.c.chain2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Le démarrage autonome tel que le lance README : EChain2Main dans sa propre JVM, sur le fichier livré
 * WEB-INF/chain2.xml, le moteur de servlet du programme servant la webapp sur un port libre, le dossier des données
 * étant une copie temporaire de celui de la webapp. Son service quit l'arrête.
 */
class EChain2MainTest {

  /**
   * One HTTP/1.1 client is shared by every request of the test.
   */
  static HttpClient sClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  /**
   * Sends a GET, or a PUT with an octet-stream body when pPut is non-null, even an empty one. A
   * Basic header for user admin is added only when pPassword is non-null. Each request times out
   * after 60 seconds, and the answer is decoded as UTF-8.
   */
  static HttpResponse<String> send(String pUrl, String pPassword, byte[] pPut) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(pUrl)).timeout(Duration.ofSeconds(60));
    if (pPassword != null) vReq.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + pPassword).getBytes(StandardCharsets.UTF_8)));
    if (pPut != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pPut));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void standaloneStartServesTheWebappUntilQuit(@TempDir Path pData) throws Exception {
    Path vWebData = Path.of("src/main/webapp/WEB-INF/data");
    try (Stream<Path> vFiles = Files.walk(vWebData)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        // Only regular files are copied, keeping their path relative to the data folder; each
        // file's parent folder is created on demand, so empty folders are not reproduced.
        if (!Files.isDirectory(vFile)) Files.copy(vFile, Files.createDirectories(pData.resolve(vWebData.relativize(vFile.getParent()).toString())).resolve(vFile.getFileName()));
      }
    }
    int vPort;
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the child
    // JVM can bind the same port.
    try (ServerSocket vFree = new ServerSocket(0)) {
      vPort = vFree.getLocalPort();
    }
    // The child uses the same java binary and class path as the test; velvevo.data points it at
    // the copied data, and its arguments are the configuration file and the port. Its stdout and
    // stderr go together to out.log in the temporary folder.
    Process vProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dvelvevo.data=" + pData,
        "-cp", System.getProperty("java.class.path"), EChain2Main.class.getName(), "src/main/webapp/WEB-INF/chain2.xml", Integer.toString(vPort))
        .redirectErrorStream(true).redirectOutput(pData.resolve("out.log").toFile()).start();
    try {
      String vBase = "http://127.0.0.1:" + vPort;
      String vSvc = vBase + "/s/main/u/";
      HttpResponse<String> vPing = null;
      // Retries up to 120 times, sleeping 500 ms after each connection failure, so the child has
      // about a minute to start listening; the first answer of any status ends the loop.
      for (int i = 0; i < 120 && vPing == null; i++) {
        try {
          vPing = send(vSvc + "ping", "velvevo", null);
        } catch (IOException e) {
          Thread.sleep(500);
        }
      }
      assertEquals(200, vPing.statusCode());
      assertEquals("ok", vPing.body());
      assertEquals(401, send(vSvc + "ping", "wrong", null).statusCode());

      assertEquals(200, send(vSvc + "adminwsp?cdaction=CreateWsp&param=alpha", "velvevo", new byte[0]).statusCode());
      assertTrue(send(vSvc + "adminwsp?cdaction=List", "velvevo", null).body().contains("<wsp code=\"alpha\"/>"));
      // The accented character checks that the UTF-8 bytes survive the PutSrc and GetSrc round
      // trip unchanged.
      String vText = "première ligne\n";
      assertEquals(200, send(vSvc + "wspsrc?cdaction=PutSrc&param=alpha&refUri=/a.txt", "velvevo", vText.getBytes(StandardCharsets.UTF_8)).statusCode());
      assertEquals(vText, send(vSvc + "wspsrc?cdaction=GetSrc&param=alpha&refUri=/a.txt&format=stream", "velvevo", null).body());
      // The eventlog service reads the parameter map (names to String arrays).
      assertEquals(200, send(vSvc + "eventlog?type=view&page=/a", "velvevo", null).statusCode());

      HttpResponse<String> vAgent = send(vBase + "/a/main/i1/salut", "velvevo", null);
      assertEquals(200, vAgent.statusCode());
      assertTrue(vAgent.body().contains("Salut"));
      HttpResponse<String> vUnknown = send(vSvc + "nosuch", "velvevo", null);
      assertEquals(500, vUnknown.statusCode());
      assertTrue(vUnknown.body().contains("<message type=\"Error\""));
      assertEquals(404, send(vBase + "/WEB-INF/init.xml", null, null).statusCode());
      // ServletWs needs Jetty's websocket: its failure is answered with a 500.
      assertEquals(500, send(vBase + "/ws/main", "velvevo", null).statusCode());

      // The quit service is reached through universe chain2 rather than main, and it must make the
      // process end by itself within 60 seconds with status 0.
      assertEquals(200, send(vBase + "/s/chain2/u/quit", "velvevo", null).statusCode());
      assertTrue(vProcess.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, vProcess.exitValue());
    } finally {
      // Runs on success too; destroying a process that has already exited has no effect.
      vProcess.destroyForcibly();
    }
  }
}
