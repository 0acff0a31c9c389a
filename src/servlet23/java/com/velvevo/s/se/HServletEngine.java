/*
 * Runs an HTTP servlet engine on top of HServerIP and serves one HServletContext. Each accepted
 * socket goes to a pooled XConnection worker thread. The worker parses one request, picks the
 * first registered servlet whose pattern matches or falls back to a docBase file, writes the
 * response and closes the socket. The worker then parks itself in fFreeThreads through
 * xReleaseThread. xTreatConnection hands the next socket to a parked worker by setting its fSocket
 * and notifying it, and otherwise starts a worker, bounded by fNbThreadsConnection. fFreeThreads
 * is locked for pool changes, and each worker object is its own monitor for handing over sockets.
 */
package com.velvevo.s.se;

import com.velvevo.i.fw.ut.daemonip.HServerIP;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

public class HServletEngine extends HServerIP {

  protected String fCode = null;

  protected HServletContext fServletContext = null;

  /**
   * Caps the number of live workers. The loader can overwrite it before connections arrive; the
   * two list capacities below are only initial sizes.
   */
  protected int fNbThreadsConnection = 12;

  protected ArrayList fFreeThreads = new ArrayList(fNbThreadsConnection);

  protected ArrayList fThreads = new ArrayList(fNbThreadsConnection);

  protected boolean fIsMaxThreadAlertSended = false;

  public HServletEngine (String pCode) {
    fCode = pCode;
  }

  public String hGetCode() {
    return fCode;
  }
  public void hAddContext(HServletContext pServletContext) {
    fServletContext = pServletContext;
  }

  /**
   * Serves until hStop, then waits for the requests in progress, such as the quit request that
   * stopped the engine, so that their answers are sent before the caller goes on (EChain2Main exits).
   */
  public void hStartAndServeInCurrentThread() throws IOException {
    super.hStartAndServeInCurrentThread();
    for (int i = 0; i < fThreads.size(); i++) {
      Thread lThread = (Thread) fThreads.get(i);
      // A worker counts as finished once it is parked in the free list or has died.
      while (lThread.isAlive() && !xIsFree(lThread)) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {}
      }
    }
  }

  protected boolean xIsFree(Thread pThread) {
    synchronized (fFreeThreads) {
      return fFreeThreads.contains(pThread);
    }
  }

  /**
   * The socket goes to an idle worker if one is waiting; otherwise a new worker is started. When
   * fNbThreadsConnection workers exist, dead ones are pruned and the free list is checked again
   * every 100 ms, and after 601 waits, about a minute, the socket is closed unanswered.
   */
  protected void xTreatConnection(Socket pSocket) {
    try {
      pSocket.setTcpNoDelay(false);
      pSocket.setSoTimeout(60000);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    XConnection lConnection = null;
    synchronized (fFreeThreads) {
      // Takes the most recently freed worker at index size-1. With 3 free workers, index 2 is
      // removed and given the socket.
      int lFreeIdx = fFreeThreads.size();
      if ((--lFreeIdx) > 0) {
        lConnection = (XConnection) fFreeThreads.remove(lFreeIdx);
        // The socket is set while holding the worker's monitor. The worker rechecks fSocket before
        // waiting, so a handoff that arrives before it waits is not lost.
        synchronized (lConnection) {
          lConnection.fSocket = pSocket;
          lConnection.notify();
        }
        return;
      }
    }
    lConnection = null;
    int lMaxwait = 0;
    // Pas possible, il faut créer une nouveuau thread etc
    // Vérifier du coup toutes les threads actives pour voir si certaines ne sont pas mortes
    while (fThreads.size() >= fNbThreadsConnection) {
      // Pruning dead workers may free a slot without any worker becoming idle.
      for (int i = 0; i < fThreads.size(); i++) {
        if (!((Thread) fThreads.get(i)).isAlive()) {
          fThreads.remove(i);
          i--;
        }
      }
      if (fThreads.size() < fNbThreadsConnection) {
        // continue goes back to the while test, which is now false, so a new worker is created
        // below.
        continue;
      }
      // The warning is logged only while the flag is false, and the flag is then set.
      if (!fIsMaxThreadAlertSended) {
        HLogMgr.hPublishTrace(new StringBuffer().append("Attention : nombre maximum de threads atteintes (").append(fNbThreadsConnection).append(") dans le server de servlet '").append(fCode)
            .append("'.").toString(), "Warning");
        fIsMaxThreadAlertSended = true;
      }
      synchronized (fFreeThreads) {
        if (!fFreeThreads.isEmpty()) {
          lConnection = (XConnection) fFreeThreads.remove(fFreeThreads.size() - 1);
          synchronized (lConnection) {
            lConnection.fSocket = pSocket;
            lConnection.notify();
          }
          return;
        }
      }
      if (lMaxwait > 600) {
        try {
          pSocket.close();
        } catch (Exception e) {}
        return;
      } else {
        try {
          Thread.sleep(100);
        } catch (Exception e) {}
        lMaxwait++;
      }
    }
    lConnection = new XConnection(this);
    // Daemon workers do not keep the JVM running when it shuts down.
    lConnection.setDaemon(true);
    // fSocket is set before start so the run loop's first test lets it serve.
    lConnection.fSocket = pSocket;
    lConnection.start();
    fThreads.add(lConnection);
  }

  protected void xReleaseThread(XConnection pConnection) {
    synchronized (fFreeThreads) {
      pConnection.fSocket = null;
      // When the pool is already full, the worker returns with fSocket null, its run loop ends and
      // the thread dies.
      if (fFreeThreads.size() > fNbThreadsConnection) {
        return; // Pas besoin de stocker plus
      }
      fFreeThreads.add(pConnection);
    }
    try {
      synchronized (pConnection) {
        // Waiting in a loop covers spurious wakeups. If interrupted, the method returns with
        // fSocket possibly still null, which also ends the worker's loop.
        while (pConnection.fSocket == null) {
          pConnection.wait();
        }
      }
    } catch (InterruptedException e) {
      System.out.print("Thread connection reveillée");
    }
  }

  protected static class XConnection extends Thread {
    final private HServletEngine servletEngine;

    public XConnection(HServletEngine engine) {
      
      servletEngine=engine;
      fSocket = null;
      fInputSocket = new XBufferedInputStream();
    }

    protected Socket fSocket;

    /**
     * Each worker reuses one buffered stream and reattaches it to every new socket.
     */
    protected XBufferedInputStream fInputSocket;

    public void run() {

      while (fSocket != null) {
        String lPathTranslated = "";
        XHttpServletResponse lResponse = null;
        XServletOutputStream lOutputStream = null;
        try {
          XHttpServletRequest lRequest;
          try {
            fInputSocket.init(fSocket);
            lRequest = new XHttpServletRequest(fInputSocket, servletEngine);
            lOutputStream = new XServletOutputStream(new BufferedOutputStream(fSocket.getOutputStream()));
            lResponse = new XHttpServletResponse(lRequest, lOutputStream);
            String lChemin = lRequest.getRequestURI();
            HServletContext lContext = servletEngine.fServletContext;
            lRequest.fContext = lContext;
            ArrayList lRegisteredServlets = lContext.fRegisteredServlets;
            XRegisteredServlet lServlet = null;
            // Registration order decides which servlet wins. The match result becomes the servlet
            // path, and hInitServlet runs before each service call.
            for (int i =0; i < lRegisteredServlets.size(); i++) {
              XRegisteredServlet lToTest = (XRegisteredServlet) lRegisteredServlets.get(i);
              String lTarget = lToTest.hMatchPattern(lChemin);
              if (lTarget != null) { // Le pattern match
                lToTest.hInitServlet();
                lRequest.fServletPath = lTarget;
                lServlet = lToTest;
                break;
              } 
            } 
            if (lServlet != null) {
              lServlet.hGetServlet().service(lRequest, lResponse);
            } else {
              // With no matching servlet, a file is served from docBase; an unknown extension is
              // sent as text/plain.
              // WEB-INF is not served.
              InputStream lIs = new File(lContext.fDocRootFolder, lChemin).getCanonicalFile().toPath().startsWith(new File(lContext.fDocRootFolder, "WEB-INF").getCanonicalFile().toPath()) ? null : lContext.getResourceAsStream(lChemin);
              if (lIs == null) {
                lResponse.sendError(404);
              } else {
                String lMime = lContext.getMimeType(lChemin);
                if (lMime == null) {
                  lMime = "text/plain";
                }
                lResponse.setContentType(lMime);
                HStream.hWrite(lIs, lResponse.getOutputStream());
              }
            }
            lResponse.flushBuffer();
            lOutputStream.flush();
            lOutputStream.close();
          } catch (Exception e) {
            // A 500 is only possible once the response exists. A failure while parsing the request
            // sends nothing, and the socket is just closed.
            try {
              if (lResponse != null) {
                lResponse.reset();
                lResponse.sendError(500);
                lResponse.flushBuffer();
                lOutputStream.close();
              }
            } catch (Exception e1) {
              HLogMgr.hPublishException(e1, "Echec à la transmission de l'erreur précédente au serveur.");
            }
          }
        } finally {
          try {
            // The socket is closed after every request, so each connection carries one request.
            fSocket.close();
          } catch (Exception e1) {
            HLogMgr.hPublishException(e1);
          }
        }
        servletEngine.xReleaseThread(this);
      }
    }
  }

  protected static class XSocketInputStream extends FilterInputStream {
    Socket fSocket = null;

    public XSocketInputStream() {
      super(null);

    }

    public int available() throws IOException {
      // Busy-waits with Thread.yield until bytes arrive or the socket's input is shut down. init
      // must run first, or fSocket is null.
      int lAvailable = in.available();
      if (lAvailable == 0 && !fSocket.isInputShutdown()) {
        // attend des octets tant que l'entrée de la socket reste ouverte
        do {
          Thread.yield();
          lAvailable = in.available();
        } while (lAvailable <= 0 && !fSocket.isInputShutdown());
      }
      return lAvailable;
    }

    public void init(Socket pSocket) throws Exception {
      in = pSocket.getInputStream();
      fSocket = pSocket;
    }
  }

  protected static class XBufferedInputStream extends BufferedInputStream {
    InputStream fMemInput = null;

    public XBufferedInputStream() {
      super(new XSocketInputStream(), 4096);
      fMemInput = in;
    }

    /**
     * Reattaches the retained inner stream to the new socket. It then clears the buffer counters
     * and any mark, so no bytes buffered from the previous connection are read again.
     */
    public void init(Socket pSocket) throws Exception {
      ((XSocketInputStream) fMemInput).init(pSocket);
      this.in = fMemInput;
      count = pos = 0;
      marklimit = 0;
      markpos = -1;

    }
  }
}
