/*
 * Writes a text file in the layout HTextFileReader expects: a type line, an optional code line and
 * a version line, followed by content lines and '#' comment lines, each ended with a newline.
 * Output is buffered, so nothing is guaranteed on disk until hClose.
 */
package com.velvevo.s.fw.properties;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class HTextFileWriter{
  private BufferedWriter fBufferedWriter = null;


  public HTextFileWriter(String aPathFileAdd,String aType,String aVersion) throws Exception{
    fBufferedWriter = new BufferedWriter(new FileWriter(aPathFileAdd));
    fBufferedWriter.write("Type\t");fBufferedWriter.write(aType);
    fBufferedWriter.write("\nVersion\t");fBufferedWriter.write(aVersion);fBufferedWriter.write("\n");
  }

  public HTextFileWriter(String aPathFileAdd,String aType,String aCode,String aVersion) throws Exception{
    fBufferedWriter = new BufferedWriter(new FileWriter(aPathFileAdd));
    fBufferedWriter.write("Type\t");fBufferedWriter.write(aType);
    fBufferedWriter.write("\nCode\t");fBufferedWriter.write(aCode);
    fBufferedWriter.write("\nVersion\t");fBufferedWriter.write(aVersion);fBufferedWriter.write("\n");
  }

  public void hClose() throws Exception{
    fBufferedWriter.close();
  }

  /**
   * Adds no line end.
   */
  public void hWrite(String aString) throws Exception{
    fBufferedWriter.write(aString);
  }

  public void hWriteCommentLine(String aString) throws Exception{
    StringBuffer lString=new StringBuffer();
    lString.append('#').append(aString).append('\n');
    fBufferedWriter.write(lString.toString());
  }

  public void hWriteCommentLine(StringBuffer aString) throws Exception{
    // This mutates the caller's buffer: the '#' and newline stay in it afterwards, as does the
    // newline added by hWriteLine.
    fBufferedWriter.write(aString.insert(0,'#').append('\n').toString());
  }

  public void hWriteLine(StringBuffer aLine) throws Exception{
    fBufferedWriter.write(aLine.append('\n').toString());
  }
}
