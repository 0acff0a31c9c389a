package com.velvevo.test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The webapp src/main/webapp on an embedded Jetty 12 ee8 (port 0) for the servlet tests, on a data folder (property
 * velvevo.data), and requests to it as admin:velvevo (Basic). Universes are loaded once per JVM, from the data folder of the
 * first test that starts the webapp.
 */
public final class WebappJetty {

  /**
   * One client is shared by every test and every server.
   */
  public static final HttpClient sClient = HttpClient.newHttpClient();

  public final Server fServer;

  public final int fPort;

  /** http://localhost:port/s/main/u/ */
  public final String fBase;

  WebappJetty(Server pServer) {
    fServer = pServer;
    // The server listens on port 0, so the system picks the port. The real port can only be read
    // from the first connector after the server has started.
    fPort = ((ServerConnector) pServer.getConnectors()[0]).getLocalPort();
    fBase = "http://localhost:" + fPort + "/s/main/u/";
  }

  /** pData with a copy of the admin's acdef.xml of the webapp. */
  public static Path admin(Path pData) throws Exception {
    Files.createDirectories(pData.resolve("Acteur/ac/admin"));
    // Files.copy refuses an existing target, so this runs once per data folder.
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pData.resolve("Acteur/ac/admin/acdef.xml"));
    return pData;
  }

  /** Starts the webapp on the data folder pData; a servlet that fails to start fails the start. */
  public static WebappJetty start(Path pData) throws Exception {
    return start(pData, true);
  }

  public static WebappJetty start(Path pData, boolean pThrowUnavailable) throws Exception {
    // The webapp reads this system property while starting, so it must be set first. Being
    // JVM-wide, it is shared by any webapps running at the same time.
    System.setProperty("velvevo.data", pData.toString());
    Server vServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    // Classes come from the test classpath before the webapp's own libraries.
    vWebApp.setParentLoaderPriority(true);
    // The JSP engine, for the result pages of src/main/webapp/serv.
    vWebApp.addServletContainerInitializer(new JettyJasperInitializer());
    // When false, Jetty's default applies: a servlet that fails to start is left unavailable and
    // the server still starts.
    if (pThrowUnavailable) vWebApp.setThrowUnavailableOnStartupException(true);
    vServer.setHandler(vWebApp);
    vServer.start();
    return new WebappJetty(vServer);
  }

  /** Stops the server and clears the data folder's property. */
  public void stop() throws Exception {
    fServer.stop();
    System.clearProperty("velvevo.data");
  }

  /** A request to pUrl as admin. */
  public static HttpRequest.Builder request(String pUrl) {
    return HttpRequest.newBuilder(URI.create(pUrl))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
  }

  /** GET pUrl, the answer read as UTF-8. */
  public static HttpResponse<String> get(String pUrl) throws Exception {
    return sClient.send(request(pUrl).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  /** pMethod on fBase + pQuery with the body pBody (none when null), then the headers pHeaders by pairs (name, value). */
  public HttpResponse<String> send(String pMethod, String pQuery, String pBody, String... pHeaders) throws Exception {
    HttpRequest.Builder vReq = request(fBase + pQuery)
        .method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
    // Headers come by pairs of name and value. An odd count throws on the missing value.
    for (int i = 0; i < pHeaders.length; i += 2) vReq.header(pHeaders[i], pHeaders[i + 1]);
    // Unlike the other senders, the answer is decoded with the charset of its Content-Type, UTF-8
    // when none is given.
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** GET fBase + pQuery, or PUT of pBody (application/octet-stream) when given; the answer read as UTF-8. */
  public HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    return send(pQuery, pBody, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  public <T> HttpResponse<T> send(String pQuery, byte[] pBody, HttpResponse.BodyHandler<T> pHandler) throws Exception {
    HttpRequest.Builder vReq = request(fBase + pQuery);
    // Without a body the builder keeps its default method, GET.
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), pHandler);
  }
}
