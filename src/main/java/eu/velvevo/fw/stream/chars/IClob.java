package eu.velvevo.fw.stream.chars;

/**
 * A character stream that also gives random access through CharSequence.
 */
public interface IClob extends ICharStream, CharSequence {

  /**
   * Retourne le content type du clob
   * 
   * @return
   */
  String getContentType();

}
