/*
 * Drains an input stream on a shared background executor, either discarding what it reads or
 * decoding it to characters appended to a StringBuilder. Each pipeStream call wraps the stream in
 * a task and submits it to a lazily created executor. The returned Future completes when the
 * stream reaches its end or a read fails.
 */
package eu.velvevo.transform.util;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProcessPipeStream implements Runnable {
  public static String sExecutorClass = null;

  public static int sSizePoolGenerators = -1;

  protected static ExecutorService sExecutor = null;
  /**
   * Built once under the class lock, so sExecutorClass and sSizePoolGenerators only take effect if
   * set before the first pipeStream call. If the named class cannot be loaded, a size of zero or
   * less gives a cached pool; a size of, say, 4 gives a fixed pool of four threads.
   */
  protected static synchronized ExecutorService getExecutorService() {
    if(sExecutor == null) {
      if(sExecutorClass != null) {
        try {
          sExecutor = (ExecutorService)Class.forName(sExecutorClass).newInstance();
        } catch(Exception e) {
          LogMgr.publishException(e, "Generators async executor : loading class '"+sExecutorClass+"' failed.");
        }
        if(sExecutor != null) {
          return sExecutor;
        }
      }
      if(sSizePoolGenerators <= 0) {
        sExecutor = Executors.newCachedThreadPool();
      } else {
        sExecutor = Executors.newFixedThreadPool(sSizePoolGenerators);
      }
    }
    return sExecutor;
  }

  public static Future<?> pipeStream(InputStream pIn) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, null, null));
  }

  public static Future<?> pipeStream(InputStream pIn, StringBuilder pOut) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, null));
  }

  public static Future<?> pipeStream(InputStream pIn, StringBuilder pOut, String pCharset) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, pCharset));
  }

  protected InputStream fIn;
  protected Appendable fOut;
  protected String fCharset;

  protected ProcessPipeStream(InputStream pIn, Appendable pOut, String pCharset) {
    fIn = pIn;
    fOut = pOut;
    fCharset = pCharset;
  }

  @Override
  public void run() {
    try {
      if(fOut == null) {
        while(true) {
          int vChar = fIn.read();
          // read returns -1 only at end of stream, which ends the drain.
          if(vChar < 0)
            break;
          Thread.yield();
        }
      } else {
        InputStreamReader r;
        if(fCharset != null) {
          r = new InputStreamReader(fIn, fCharset);
        } else {
          // Without a charset the platform default decodes the bytes.
          r = new InputStreamReader(fIn);
        }
        while(true) {
          int vChar = r.read();
          if(vChar < 0)
            break;
          fOut.append((char)vChar);
          Thread.yield();
        }
      }
    } catch(Exception e) {
      // Failures are logged and not rethrown, so the Future still completes normally.
      LogMgr.publishException(e);
    }
  }
}
