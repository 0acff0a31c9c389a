/*
 * Writes Ksp page output to a file. Each print and println turns its value into text, encodes it
 * with the platform default charset, and passes the bytes to the inherited write. Lines always end
 * with a single '\n', and printWithBR turns line breaks into HTML breaks.
 */
package com.velvevo.s.fw.ksp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.nio.charset.Charset;

public class HKspFileOutputStream extends FileOutputStream implements IWKspOutput {
  
  public HKspFileOutputStream(File aFile) throws IOException {
    super(aFile);
    // The charset name is read once here and reused by every getBytes call below, so all output of
    // one stream shares a single encoding.
    fEncoder = Charset.defaultCharset().name();
  }

  public void print(char aChar) throws IOException {
    write(new String(new char[] {aChar}).getBytes(fEncoder));
  }
  
  public void print(double aDouble) throws IOException {
    write(Double.toString(aDouble).getBytes(fEncoder));
  }
  
  public void print(float aFloat) throws IOException {
    write(Float.toString(aFloat).getBytes(fEncoder));
  }
  
  public void print(int aInt) throws IOException {
    write(Integer.toString(aInt).getBytes(fEncoder));
  }
  
  public void print(long aLong) throws IOException {
    write(Long.toString(aLong).getBytes(fEncoder));
  }
  
  /**
   * A null string raises a NullPointerException from getBytes, whereas the servlet output silently
   * skips it.
   */
  public void print(String aString) throws IOException {
    write(aString.getBytes(fEncoder));
  }
  
  public void print(boolean s) throws IOException {
    if (s) write("true".getBytes(fEncoder));
    else write("false".getBytes(fEncoder));
  }
  
  public void println() throws IOException {
    write(new String(new char[] {'\n'}).getBytes(fEncoder));
  }
  
  public void println(char aChar)  throws IOException {
    // Value and '\n' are encoded together and written in a single write call; the other println
    // overloads do the same through concat.
    write(new String(new char[] {aChar,'\n'}).getBytes(fEncoder));
  }
  
  public void println(double aDouble)  throws IOException {
    write(Double.toString(aDouble).concat("\n").getBytes(fEncoder));
  }
  
  public void println(float aFloat)  throws IOException {
    write(Float.toString(aFloat).concat("\n").getBytes(fEncoder));
  }
  
  public void println(int aInt)  throws IOException {
    write(Integer.toString(aInt).concat("\n").getBytes(fEncoder));
  }
  
  public void println(long aLong)  throws IOException {
    write(Long.toString(aLong).concat("\n").getBytes(fEncoder));
  }
  
  public void println(String aString)  throws IOException {
    write(aString.concat("\n").getBytes(fEncoder));
  }
  
  public void println(boolean aLine)  throws IOException {
    if (aLine) write("true\n".getBytes(fEncoder));
    else write("false\n".getBytes(fEncoder));
  }
  
  /**
   * Each '\n' gets a "<br>" in front of it and is itself kept, because the next segment starts at
   * the newline. For example, "a\nb" is written as "a", "<br>", "\nb", giving "a<br>\nb". A string
   * with no '\n' passes through unchanged.
   */
  public void printWithBR(String aString) throws IOException {
    int indexBegin = 0, indexCur = aString.indexOf('\n');
    while(indexCur >= 0) {
      print(aString.substring(indexBegin,indexCur));
      print("<br>");
      indexBegin = indexCur;
      indexCur = aString.indexOf('\n',indexBegin + 1);
    }
    print(aString.substring(indexBegin));
  }
  
  private String fEncoder = null;
    
}
