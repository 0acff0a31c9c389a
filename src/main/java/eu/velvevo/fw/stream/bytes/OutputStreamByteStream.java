/*
 * Turns a byte source whose content is produced by writeIn into a pull stream: the first
 * getInputStream call connects a pipe and hands this object to a shared cached thread pool, where
 * run writes into the pipe. transformAsBlob instead copies the content synchronously into an
 * in-memory blob.
 */
package eu.velvevo.fw.stream.bytes;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class OutputStreamByteStream implements IByteStream, Runnable {
  protected static ExecutorService fExecutor = Executors.newCachedThreadPool();

  protected InputStream fInputSrc = null;
  protected PipedOutputStream fOutPut = null;

  protected OutputStreamByteStream() {
  }

  @Override
  public void run() {
    try {
      // Runs on the pool thread and blocks whenever the pipe buffer is full, until the reader
      // consumes bytes.
      writeIn(fOutPut);
    }
    catch(Exception ex) {
      LogMgr.publishException(ex);
    }
    finally {
      try {
        // Closing in finally lets the reader reach end of stream even after writeIn fails.
        fOutPut.close();
      }
      catch(Exception ex) {
        LogMgr.publishException(ex);
      }
    }
  }

  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    // Only the first call builds the pipe and starts the writer; later calls return the same
    // stream.
    if(fInputSrc == null) {
      fInputSrc = new PipedInputStream();
      fOutPut = new PipedOutputStream((PipedInputStream) fInputSrc);
      fExecutor.execute(this);
    }
    return fInputSrc;
  }

  @Override
  public IBlob transformAsBlob() throws Exception {

    OutputStreamBlob vBlob = new OutputStreamBlob();
    writeIn(vBlob);
    closeStream();
    return vBlob;
  }

  public void closeStream() {
    if(fInputSrc != null) {
      try {
        fInputSrc.close();
      }
      catch(Exception ex) {
        LogMgr.publishException(ex);
      }
    }
    if(fOutPut != null) {
      try {
        fOutPut.close();
      }
      catch(Exception ex) {
        LogMgr.publishException(ex);
      }
    }
  }

}
