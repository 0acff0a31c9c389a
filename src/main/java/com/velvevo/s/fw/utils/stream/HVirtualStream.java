package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Provides content as an InputStream. When built with a source, it returns that source and copies
 * it to an output with HStream.hWrite, which closes it. When built without one, the first
 * hGetInputStream call creates a pipe and starts a thread that writes hWriteIn output into the
 * pipe, then closes it. Errors are logged with HLogMgr.
 */
public class HVirtualStream implements IHStream, Runnable {

  protected InputStream fInputSrc = null;
  protected PipedOutputStream fOutPut = null;

  public HVirtualStream() {
  }

  public HVirtualStream(final InputStream pInputSrc) {
    if (pInputSrc == null) throw new NullPointerException("InputStream null en param\u00e8tre du constructeur d'un stream virtuel.");
    fInputSrc = pInputSrc;
  }

  public void run() {
    try {
      try {
        hWriteIn(fOutPut);
      }
      catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
    finally {
      try {
        // Closing the writing end in finally means the reader gets end of stream even after a
        // failure, rather than waiting forever.
        fOutPut.close();
      }
      catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }

  @Override
  public InputStream hGetInputStream(boolean pEncodeUrl) throws Exception {
    // The pipe and its thread are created only once, and later calls return the same stream.
    if (fInputSrc == null) {
      fInputSrc = new PipedInputStream();
      fOutPut = new PipedOutputStream((PipedInputStream) fInputSrc);
      new Thread(this).start();
    }
    return fInputSrc;
  }

  @Override
  public void hWriteIn(OutputStream pOutPut) throws Exception {
    if (fInputSrc != null) HStream.hWrite(fInputSrc, pOutPut);
  }

  @Override
  public void hClose() {
    if (fInputSrc != null) {
      try {
        fInputSrc.close();
      }
      catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }

  }

}
