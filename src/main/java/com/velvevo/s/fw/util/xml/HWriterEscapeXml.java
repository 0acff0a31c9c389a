package com.velvevo.s.fw.util.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * In text mode '&', '<' and '>' are escaped; attribute mode also escapes both quote characters.
 * For example, "a<b" becomes "a&lt;b".
 */
public class HWriterEscapeXml extends Writer {
  
  // Writer en charge d'interpréter les caractères en entrée (write) qui ne peuvent pas être
  // écrit directement en XML / et qui sont écrits dans un Writer "transparent" de sortie.
  // Exemple : le passage du caractère >  ==> sera en sortie &gt; 
  
  public final static short ESCAPE_TEXT = 1;
  public final static short ESCAPE_ATTR = 2;

  // Le writer "transparent" de sortie
  Writer fWriter = null;
  
  // Le type de gestion d'encodage automatique
  short fType = ESCAPE_TEXT ;
  
  public HWriterEscapeXml(Writer out, short aType) {
    super();
    fWriter = out;
    fType = aType;
  }

  public HWriterEscapeXml(Writer out) {
    super();
    fWriter = out;
  }
  
  public void hSetTypeEscape(short aType){
    fType = aType;
  }


  /**
   * This constructor leaves fWriter unset.
   */
  public HWriterEscapeXml(Object lock) {
    super(lock);
  }

  /* (non-Javadoc)
   * @see java.io.Writer#close()
   */
  public void close() throws IOException {
    // Closing also closes the wrapped writer.
    fWriter.close();
  }

  /* (non-Javadoc)
   * @see java.io.Writer#flush()
   */
  public void flush() throws IOException {
  }

  /* (non-Javadoc)
   * @see java.io.Writer#write(char[], int, int)
   */
  public void write(char[] cbuf, int off, int len) throws IOException {

    // Characters are passed on one at a time. Any type other than the two constants makes write
    // throw IOException.
    if (fType==ESCAPE_TEXT){
      int lBound = off + len;
      for (int i = off; i<lBound;i++){
        char lChar = cbuf[i];
        switch (lChar) {
            case '&' :
              fWriter.write("&amp;");
              break;
            case '>' :
              fWriter.write("&gt;");
              break;
            case '<' :
              fWriter.write("&lt;");
              break;
            default :
              fWriter.write(cbuf[i]);
              break;
        }
      }
    } else if (fType == ESCAPE_ATTR){
      int lBound = off + len;
      for (int i = off; i<lBound;i++){
        char lChar = cbuf[i];
        switch (lChar) {
            case '&' :
              fWriter.write("&amp;");
              break;
            case '>' :
              fWriter.write("&gt;");
              break;
            case '<' :
              fWriter.write("&lt;");
              break;
            case '\'' :
              fWriter.write("&apos;");
              break;
            case '\"':
              fWriter.write("&quot;");
              break;
            default :
              fWriter.write(cbuf[i]);
              break;
        }
      }
    } else throw new IOException("Type de filtre XML incoonu : " + fType);
  }
}
