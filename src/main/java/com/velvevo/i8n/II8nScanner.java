package com.velvevo.i8n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Interface d'un scanner.
 * Un scanner est un découpeur d'un texte
 * dans le but d'en extraire les commandes pour être traitées par le localiseur. </p>
 */
public interface II8nScanner extends  Appendable {
  
  /**
   * @param pFormatSource
   * @param pParams
   * @throws Exception
   */
  public void initSource(II8nFormat pFormatSource, Map<String,Object> pParams) throws Exception ;

  /**
   * The three initSource overloads differ only in output: none, a byte stream or an Appendable.
   */
  public void initSource(II8nFormat pFormatSource, Map<String,Object> pParams, OutputStream pOut) throws Exception ;

  public void initSource(II8nFormat pFormatSource, Map<String,Object> pParams, Appendable pOut)  throws Exception ;
  
  public List<II8nMethod> getCurrentStackMethods() ;

  public List<II8nMethod> getCommandStackMethods() ;

  public Map<String, Object> getCurrentParams() ;

  public int getCurrentLine() ;

  /**
   * The view of a scanner used by a localizer. It receives the localizer, then input as single
   * bytes, arrays or whole streams.
   */
  public static interface IScannerForLocalizer extends II8nScanner {
  
    public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer) ;
    
    public void write(byte b) throws IOException ;
  
    public void write(byte[] b, int off, int len) throws IOException ;
  
    public void write(char[] cbuf, int off, int len) throws IOException ;
  
    public void parseStream(InputStream pInputstream) throws IOException;
  
    public void parseStream(Reader pReader) throws IOException ;

    public void sourceEnded() throws IOException ;

  }

}
