package eu.velvevo.fw.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a byte stream of data which can be sent once in output.
 * 
 */
public interface IByteStream {

  /**
   * The meaning of the flag depends on the implementation; reading the result consumes this byte
   * stream.
   */
  InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Write the stream in output stream and closes the stream.
   * 
   * @see #closeStream()
   */
  void writeIn(OutputStream pStream) throws Exception;

  /**
   * Build this stream as blob and closes the stream.
   * 
   * @see #closeStream()
   */
  IBlob transformAsBlob() throws Exception;

  /**
   * Closes the stream.
   */
  void closeStream();

}
