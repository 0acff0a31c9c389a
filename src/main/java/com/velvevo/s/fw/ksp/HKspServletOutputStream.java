/*
 * Adapts a ServletOutputStream to IWKspOutput, so a Ksp page writes straight into a servlet
 * response. Each call is passed to the wrapped stream, which handles character conversion and line
 * endings. Only the string methods add logic of their own: they filter null or empty text before
 * it reaches the stream.
 */
package com.velvevo.s.fw.ksp;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class HKspServletOutputStream implements IWKspOutput {
   
  public HKspServletOutputStream(ServletOutputStream aOutput) {
    fOutput = aOutput;
  }
  
  public void print(char aChar) throws IOException {
    fOutput.print(aChar);
  }
  
  public void print(double aDouble) throws IOException {
    fOutput.print(aDouble);
  }
  
  public void print(float aFloat) throws IOException {
    fOutput.print(aFloat);
  }
  
  public void print(int aInt) throws IOException {
    fOutput.print(aInt);
  }
  
  public void print(long aLong) throws IOException {
    fOutput.print(aLong);
  }
  
  /**
   * Null or empty text writes nothing at all.
   */
  public void print(String aString) throws IOException {
    if (aString != null  && aString.length() > 0) fOutput.print(aString);
  }
  
  public void print(boolean aBoolean) throws IOException {
    fOutput.print(aBoolean);
  }
  
  public void println() throws IOException {
    fOutput.println();
  }
  
  public void println(char aChar)  throws IOException {
    fOutput.println(aChar);
  }
  
  public void println(double aDouble)  throws IOException {
    fOutput.println(aDouble);
  }
  
  public void println(float aFloat)  throws IOException {
    fOutput.println(aFloat);
  }
  
  public void println(int aInt)  throws IOException {
    fOutput.println(aInt);
  }
  
  public void println(long aLong)  throws IOException {
    fOutput.println(aLong);
  }
  
  public void println(String aString)  throws IOException {
    // Null or empty text still ends the line, through the no-argument println.
    if (aString != null  && aString.length() > 0) fOutput.println(aString); else fOutput.println();
  }
  
  public void println(boolean aBoolean)  throws IOException {
    fOutput.println(aBoolean);
  }
  
 /**
  * Breaks are handled as in the file output: "a\nb" is written as "a", "<br>", "\nb", so each
  * newline is kept after its "<br>". Null or empty input writes nothing.
  */
 public void printWithBR(String aString) throws IOException {
    if (aString != null && aString.length() > 0) {
      int indexBegin = 0, indexCur = aString.indexOf('\n');
      while(indexCur >= 0) {
        fOutput.print(aString.substring(indexBegin,indexCur));
        fOutput.print("<br>");
        indexBegin = indexCur;
        indexCur = aString.indexOf('\n',indexBegin + 1);
      }
      fOutput.print(aString.substring(indexBegin));
    }
  }

  /**
   * Byte writes reach the stream unchanged, for content that is already encoded.
   */
  public void write(byte[] b) throws IOException {
    fOutput.write(b);
  }
  
  public void write(byte[] b,int off,int len) throws IOException {
    fOutput.write(b,off,len);
  }
  
  public void write(int b) throws IOException {
    fOutput.write(b);
  }
  
  
  ServletOutputStream fOutput = null;
}
