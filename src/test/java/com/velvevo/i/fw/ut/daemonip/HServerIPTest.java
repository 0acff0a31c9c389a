package com.velvevo.i.fw.ut.daemonip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs an HServerIP subclass that answers each connection with the received line in upper case. It
 * serves on a free local port in a background thread through hStartAndServeInCurrentThread, and
 * the test connects repeatedly until it gets an answer. It then checks that hStop makes the
 * serving thread end within five seconds.
 */
class HServerIPTest {

  /** Répond à chaque connexion par la ligne reçue, en majuscules. */
  static class XUpperServer extends HServerIP {
    /**
     * Reads one line, writes it back in upper case and closes the socket through
     * try-with-resources; an IOException is rethrown unchecked.
     */
    protected void xTreatConnection(Socket pSocket) {
      try (Socket vSocket = pSocket) {
        BufferedReader vIn = new BufferedReader(new InputStreamReader(vSocket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter vOut = new PrintWriter(new OutputStreamWriter(vSocket.getOutputStream(), StandardCharsets.UTF_8), true);
        vOut.println(vIn.readLine().toUpperCase());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Comme EChain2Main : le service dans le thread courant se termine par hStop (WServiceQuit). */
  @Test
  void servesConnectionUntilStopped() throws Exception {
    int vPort;
    // Binding port 0 gets a free port, released at once so the server can bind it.
    try (ServerSocket vFree = new ServerSocket(0)) {
      vPort = vFree.getLocalPort();
    }
    XUpperServer vServer = new XUpperServer();
    vServer.hSetHost("127.0.0.1");
    vServer.hSetPort(vPort);
    Thread vMain = new Thread(() -> {
      try {
        vServer.hStartAndServeInCurrentThread();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    vMain.start();
    String vAnswer = null;
    // Each connection refused while the server is starting is retried after 50 ms; the failure
    // with i = 51, the 52nd attempt, is rethrown, so the server has about 2.5 seconds to start.
    for (int i = 0; vAnswer == null; i++) {
      try (Socket vSocket = new Socket("127.0.0.1", vPort)) {
        // The writer flushes on println, so the line is sent before the answer is read.
        new PrintWriter(new OutputStreamWriter(vSocket.getOutputStream(), StandardCharsets.UTF_8), true).println("ping");
        vAnswer = new BufferedReader(new InputStreamReader(vSocket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      } catch (IOException e) {
        // Le serveur n'écoute pas encore.
        if (i > 50) throw e;
        Thread.sleep(50);
      }
    }
    assertEquals("PING", vAnswer);
    vServer.hStop();
    // join with a timeout returns even if the thread still runs, hence the isAlive check that
    // follows.
    vMain.join(5000);
    assertFalse(vMain.isAlive());
  }
}
