/*
 * Runs one embedded web application for the whole class, with workspaces alpha and beta created
 * before any test, and drives it from JDK websocket clients. Each Client joins text frames until
 * the last part, queues whole messages, and asks for the next frame; tests read the messages as
 * JSON with a timeout. The server answers a states request after the messages sent before it, so
 * states serves as a barrier before a test makes changes it expects to hear about. Tests share the
 * server, so each one uses its own item uris and client ids.
 */
package eu.velvevo.core.execframe.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.test.WebappJetty;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The websocket execution frame of the shipped web application (ServletWs, /ws/main) on an embedded
 * Jetty, with the JDK's websocket client: wspChanges (a listened workspace's put and deleted items,
 * nothing of another), wspWorking (two clients of a node see each other's states), liaise (a message
 * relayed to the other client of the node); a wrong password refused.
 */
class ExecFrameWsServerHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // The admin setup keeps its data under a JUnit temporary directory that lasts for the whole
    // class.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    for (String vWsp : new String[] { "alpha", "beta" }) {
      // Each workspace is created by a PUT on adminwsp whose body gives the workspace type, and
      // each must answer 200.
      assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=" + vWsp, "<wspType uri='doc_1' key='doc'/>").statusCode());
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** A websocket client of /ws/main, its messages read as json. */
  static class Client implements WebSocket.Listener {
    /**
     * The listener thread of the JDK client adds messages and the test thread takes them, so a
     * thread-safe blocking queue carries them between the two.
     */
    final BlockingQueue<String> fMsgs = new LinkedBlockingQueue<>();
    /**
     * A message may arrive in several parts; they build up here until the part marked last.
     */
    final StringBuilder fPart = new StringBuilder();
    WebSocket fWs;

    @Override
    public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
      fPart.append(pData);
      if (pLast) {
        fMsgs.add(fPart.toString());
        fPart.setLength(0);
      }
      // Asks for one more message; without this call the client would receive nothing after the
      // current one.
      pWs.request(1);
      // Null tells the JDK the CharSequence may be reused at once, which holds because its text
      // was already appended to fPart.
      return null;
    }

    void close() {
      fWs.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    void send(String pMsg) {
      fWs.sendText(pMsg, true).join();
    }

    /** The next message, or null if none comes within pMs. */
    @SuppressWarnings("unchecked")
    Map<String, Object> next(long pMs) throws Exception {
      // poll returns null when nothing arrives in time.
      String vMsg = fMsgs.poll(pMs, TimeUnit.MILLISECONDS);
      return vMsg == null ? null : (Map<String, Object>) new JsonParser().parseValue(vMsg);
    }

    Map<String, Object> next() throws Exception {
      // Waits up to 10 s, then fails the test instead of returning null.
      Map<String, Object> vMsg = next(10000);
      assertNotNull(vMsg, "no message");
      return vMsg;
    }
  }

  static Client connect(String pPassword, String pClId) throws Exception {
    Client vClient = new Client();
    // HTTP Basic credentials: "admin:" and the password, encoded as UTF-8 and then Base64.
    String vAuth = Base64.getEncoder().encodeToString(("admin:" + pPassword).getBytes(StandardCharsets.UTF_8));
    // The clId query parameter names this client in the server's messages, as c1 and c2 show in
    // the wspWorking test. A refused handshake surfaces from get as an ExecutionException.
    vClient.fWs = WebappJetty.sClient.newWebSocketBuilder().header("Authorization", "Basic " + vAuth)
        .buildAsync(URI.create("ws://localhost:" + sJetty.fPort + "/ws/main?clId=" + pClId), vClient).get(10, TimeUnit.SECONDS);
    return vClient;
  }

  /** wspWorking's answer to a states request: the messages sent before it have been handled. */
  static void states(Client pClient, String pWspRef) throws Exception {
    pClient.send("{\"svc\":\"wspWorking\",\"type\":\"states\",\"uri\":\"" + pWspRef + "\",\"reqId\":7}");
    Map<String, Object> vMsg = pClient.next();
    assertEquals("states", vMsg.get("type"), vMsg.toString());
  }

  void put(String pWsp, String pUri) throws Exception {
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=" + pWsp + "&refUri=" + pUri, "x".getBytes(StandardCharsets.UTF_8)).statusCode());
  }

  @Test
  void wspChangesOfAListenedWorkspace() throws Exception {
    Client vClient = connect("velvevo", "ch");
    vClient.send("{\"svc\":\"wspChanges\",\"type\":\"listen\",\"addWsp\":\"alpha\"}");
    // The barrier makes sure the listen request was handled before the puts that follow.
    states(vClient, "alpha");
    put("beta", "/b.txt");
    put("alpha", "/a.txt");
    // The first message is alpha's: beta's put, made before, sent nothing.
    assertEquals(Map.of("svc", "wspChanges", "type", "u", "wspCd", "alpha", "srcUri", "/a.txt"), vClient.next());
    // A DELETE through wspDav answers 204 and is announced with type "r", where a put gave type
    // "u".
    assertEquals(204, sJetty.send("DELETE", "wspDav/alpha/a.txt", null).statusCode());
    assertEquals(Map.of("svc", "wspChanges", "type", "r", "wspCd", "alpha", "srcUri", "/a.txt"), vClient.next());
    // Nothing of beta, which the client does not listen to.
    put("beta", "/b2.txt");
    // Waits 500 ms; null means nothing was sent.
    assertNull(vClient.next(500));
    vClient.close();
  }

  @SuppressWarnings("unchecked")
  @Test
  void wspWorkingStatesOfTwoClients() throws Exception {
    put("alpha", "/w.txt");
    Client vC1 = connect("velvevo", "c1"), vC2 = connect("velvevo", "c2");
    // Each uri is a workspace code followed by the item path, mapped to the state this client
    // holds on it.
    vC1.send("{\"svc\":\"wspWorking\",\"type\":\"init\",\"uris\":{\"alpha/w.txt\":\"w\"}}");
    assertEquals("init", vC1.next().get("type"));
    vC2.send("{\"svc\":\"wspWorking\",\"type\":\"init\",\"uris\":{\"alpha/w.txt\":\"r\"}}");
    // c2's init answer lists, for each uri, the states other clients hold on it: here c1's "w".
    Map<String, Object> vInit = vC2.next();
    Map<String, Object> vUri = (Map<String, Object>) ((Map<String, Object>) vInit.get("uris")).get("alpha/w.txt");
    Map<String, Object> vOther = (Map<String, Object>) ((List<Object>) vUri.get("states")).get(0);
    assertEquals("c1", vOther.get("clId"));
    assertEquals("w", vOther.get("state"));
    // c1 is told that c2 reads the item.
    Map<String, Object> vState = vC1.next();
    assertEquals("c2", vState.get("clId"));
    assertEquals("r", vState.get("state"));
    assertEquals("alpha/w.txt", vState.get("uri"));
    vC1.close();
    vC2.close();
  }

  @Test
  void liaiseRelaysToTheOtherClient() throws Exception {
    put("alpha", "/l.txt");
    Client vC1 = connect("velvevo", "l1"), vC2 = connect("velvevo", "l2");
    for (Client vC : new Client[] { vC1, vC2 }) {
      // Both clients join the node with state "l" before the relay, so the server knows each as
      // present on it.
      vC.send("{\"svc\":\"wspWorking\",\"type\":\"init\",\"uris\":{\"alpha/l.txt\":\"l\"}}");
      assertEquals("init", vC.next().get("type"));
    }
    vC1.send("{\"svc\":\"liaise\",\"community\":\"wsp\",\"type\":\"chat\",\"wsp\":\"alpha\",\"refUri\":\"/l.txt\",\"text\":\"hello\"}");
    Map<String, Object> vMsg = vC2.next();
    assertEquals("hello", vMsg.get("text"));
    // The sender gets no copy of its own message.
    assertNull(vC1.next(500));
    vC1.close();
    vC2.close();
  }

  @Test
  void wrongPasswordRefused() throws Exception {
    ExecutionException vEx = assertThrows(ExecutionException.class, () -> connect("wrong", "x"));
    assertInstanceOf(WebSocketHandshakeException.class, vEx.getCause());
    // The handshake's response carries the server's 401 status.
    assertEquals(401, ((WebSocketHandshakeException) vEx.getCause()).getResponse().statusCode());
  }
}
