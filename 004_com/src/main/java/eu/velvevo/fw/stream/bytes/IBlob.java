package eu.velvevo.fw.stream.bytes;

import java.util.zip.Checksum;

/**
 * Represents a blob of bytes. BLOB is an abbreviation for “binary large object"
 * 
 */
public interface IBlob extends IByteStream {

  /**
   * Being an int, a length cannot exceed Integer.MAX_VALUE.
   */
  int getLength();

  /**
   * Content type not Type Mime, its just a name to a coder or a decoder
   * 
   * @return the content type of this blob
   */
  String getContentType();

  void computeCheckSum(Checksum pCkeck) throws Exception;

}
