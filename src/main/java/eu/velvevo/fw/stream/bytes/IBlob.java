package eu.velvevo.fw.stream.bytes;

import eu.velvevo.commons.stream.bytes.BlobBytes;

import java.util.zip.Checksum;

/**
 * Represents a blob of bytes. BLOB is an abbreviation for “binary large object"
 * 
 */
public interface IBlob extends IByteStream {

  /**
   * Blob vide, partagé : aucun octet, pas de content type.
   */
  IBlob EMPTY = new BlobBytes(new byte[0]);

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
