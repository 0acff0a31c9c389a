/*
 * Drains an InputStream on a shared executor. The bytes are either discarded or decoded into
 * characters and appended to an Appendable. The static pipeStream methods submit the work and
 * return a Future that completes when the stream ends. With a target, that Future yields the same
 * Appendable. The executor is built once on first use from the static settings, so these must be
 * set before any call.
 */
package eu.velvevo.transform.util;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProcessPipeStream implements Runnable {

  /**
   * Optional ExecutorService class name, instantiated reflectively with a no-arg constructor.
   */
  public static String sExecutorClass = null;
  public static int sSizePoolGenerators = -1;
  protected static ExecutorService sExecutor = null;

  /**
   * Synchronized so that concurrent first calls create a single executor.
   */
  protected static synchronized ExecutorService getExecutorService() {
    if (sExecutor == null) {
      if (sExecutorClass != null) {
        try {
          sExecutor = (ExecutorService)Class.forName(sExecutorClass).newInstance();
        } catch (Exception e) {
          LogMgr.publishException(e, "Generators async executor : loading class '" + sExecutorClass + "' failed.");
        }
        // If the reflective load fails, the error is logged and a standard pool is used instead.
        if (sExecutor != null)
          return sExecutor;
      }
      // For example, 4 gives a fixed pool, so at most four streams drain at once; 0 or -1 gives an
      // unbounded cached pool.
      if (sSizePoolGenerators <= 0)
        sExecutor = Executors.newCachedThreadPool();
      else
        sExecutor = Executors.newFixedThreadPool(sSizePoolGenerators);
    }
    return sExecutor;
  }

  public static Future<?> pipeStream(InputStream pIn) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, null, null));
  }

  public static <T extends Appendable> Future<T> pipeStream(InputStream pIn, T pOut) {
    // Exceptions are logged inside run, so the Future still completes normally with pOut, which
    // may then be partially filled.
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, null), pOut);
  }

  public static <T extends Appendable> Future<T> pipeStream(InputStream pIn, T pOut, String pCharsetName) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, pCharsetName), pOut);
  }

  protected InputStream fIn;
  protected Appendable fOut;
  protected String fCharset;

  protected ProcessPipeStream(InputStream pIn, Appendable pOut, String pCharsetName) {
    fIn = pIn;
    fOut = pOut;
    fCharset = pCharsetName;
  }

  @Override
  public void run() {
    try {
      if (fOut == null) {
        // Reads until -1 and ignores the bytes, yielding between reads.
        while (fIn.read() >= 0)
          Thread.yield();
      } else {
        // A null charset uses the platform default encoding.
        InputStreamReader in = fCharset != null ? new InputStreamReader(fIn, fCharset) : new InputStreamReader(fIn);
        for (int c = 0; (c = in.read()) >= 0;) {
          // Appends one char at a time; a surrogate pair arrives as two chars in order.
          fOut.append((char)c);
          Thread.yield();
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

}
