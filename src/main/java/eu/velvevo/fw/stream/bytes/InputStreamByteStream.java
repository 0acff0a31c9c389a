/*
 * Wraps one InputStream as a single-use IByteStream: writing it out or turning it into a blob
 * drains the source through StreamUtils.write, which closes it.
 */
package eu.velvevo.fw.stream.bytes;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple inputStream wrapper.
 * 
 */
public class InputStreamByteStream implements IByteStream {

  /**
   * Source input stream.
   */
  protected InputStream fInputSrc = null;

  /**
   * Constructor.
   * 
   * @param pInput The input stream.
   */
  public InputStreamByteStream(InputStream pInput) {
    // Rejecting null here lets the other methods use fInputSrc without checks.
    if (pInput == null) {
      throw new NullPointerException("Null InputStream not allowed.");
    }
    fInputSrc = pInput;
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    // The wrapped stream itself is returned and the flag is ignored.
    return fInputSrc;
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    StreamUtils.write(fInputSrc, pStream);
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    // StreamUtils.write drains the source with a pooled 64 KB buffer and closes it, so a second
    // call finds nothing to read.
    StreamUtils.write(fInputSrc, vBlob);
    closeStream();
    return vBlob;
  }

  @Override
  public void closeStream() {
    // Close failures are logged rather than thrown, since closeStream declares no exception.
    try {
      fInputSrc.close();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

}
