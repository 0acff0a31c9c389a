/*
 * Defines a scanner that is also an Appendable, and has two views of it. The public view starts a
 * source from a format and default parameters. Its output target can be nothing, an OutputStream
 * or an Appendable, and this view also exposes the current method stacks, parameters and line. The
 * nested localizer-facing view binds the scanner to a localizer and format and takes input as
 * single bytes, byte or char slices, or whole streams. It then closes the source through
 * sourceEnded.
 */
package com.velvevo.l10n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public interface IL10nScanner extends Appendable {

  public static interface IScannerForLocalizer extends IL10nScanner {

    /**
     * The format's getScannerType names a class of this interface, so the format given here can be
     * the one that chose this scanner.
     */
    public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer, IL10nFormat pFormatI);

    public void write(byte pByte) throws IOException;
   
    public void write(byte[] pByte, int pOffset, int pLen) throws IOException;
   
    public void write(char[] pChar, int pOffset, int pLen) throws IOException;
   
    /**
     * Parse entire stream
     */
    public void parseStream(InputStream pStream) throws IOException;
   
    /**
     * Parse entire stream
     */
    public void parseStream(Reader pReader) throws IOException;

    /**
     * Use it to close nicely the cmd opened (flush raw cmd and error handler) and to restore dictionnary if any
     */
    public void sourceEnded() throws IOException;
  }

  /**
   * The overloads differ only in the output target; this one takes none.
   */
  public void initSource(IL10nFormat pFormatI, Map<String, Object> pParamsDefault) throws Exception;

  public void initSource(IL10nFormat pFormatI, Map<String, Object> pParamsDefault, OutputStream pOutput) throws Exception;
 
  public void initSource(IL10nFormat pFormatI, Map<String, Object> pParamsDefault, Appendable pOutput) throws Exception;

  public List<IL10nMethod> getCurrentStackMethods();

  public List<IL10nMethod> getCommandStackMethods();

  public Map<String, Object> getCurrentParams();

  public int getCurrentLine();

}
