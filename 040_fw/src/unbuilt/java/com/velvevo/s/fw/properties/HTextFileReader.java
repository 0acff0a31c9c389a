/*
 * Opens a text file and checks its header lines: a type line, an optional code line, then a
 * version line. It then hands out the remaining content lines one by one, skipping blank and
 * comment lines. Header mismatches raise an exception from the constructor, and the version text
 * is kept for callers.
 */
package com.velvevo.s.fw.properties;

import java.io.BufferedReader;
import java.io.FileReader;

public class HTextFileReader{

  private BufferedReader fBufferedReader = null;
  private String fVersion;

  public HTextFileReader(String aPathFileAdd,String aType) throws Exception{
    fBufferedReader = new BufferedReader(new FileReader(aPathFileAdd));
    // Header labels match case-insensitively. An empty file gives a null line, which hStartWith
    // treats as no match.
    if(!hStartWith(hReadLine(),"Type\t"+aType)){
      throw new Exception("The fisrt line of the file '"+aPathFileAdd+"' is not beginning with 'Type\t"+aType+"'.");
    }
    String lVersionLine=hReadLine();
    if(!hStartWith(lVersionLine,"Version\t")){
      throw new Exception("The second line of the file '"+aPathFileAdd+"' is not beginning with 'Version' + tabulation caracter.");
    }else{
      // "Version\t" is 8 characters, so the value starts at index 8, and trim drops surrounding
      // spaces.
      fVersion=lVersionLine.substring(8).trim();
    }
  }

  public HTextFileReader(String aPathFileAdd,String aType,String aCode) throws Exception{
    fBufferedReader = new BufferedReader(new FileReader(aPathFileAdd));
    if(!hStartWith(hReadLine(),"Type\t"+aType)){
      throw new Exception("The fisrt line of the file '"+aPathFileAdd+"' is not beginning with 'Type\t"+aType+"'");
    }
    if(!hStartWith(hReadLine(),"Code\t"+aCode)){
      throw new Exception("The second line of the file '"+aPathFileAdd+"' is not beginning with 'Code\t"+aCode+"'");
    }
    String lVersionLine=hReadLine();
    if(!hStartWith(lVersionLine,"Version\t")){
      throw new Exception("The third line of the file '"+aPathFileAdd+"' is not beginning with 'Version' + tabulation caracter");
    }else{
      fVersion=lVersionLine.substring(8).trim();
    }
  }

  public void hClose() throws Exception{
    fBufferedReader.close();
  }
  public String hGetVersion(){
    return fVersion;
  }

  /**
   * Returns the next line that is neither empty nor a comment (starting with '#', '/' or '*'),
   * or null if the end of the stream has been reached
   * @return String
   * @throws Exception
   */
  public String hReadLine() throws Exception{
    String lLine="";
    int lCommentairePos1=35;
    int lCommentairePos2=47;
    int lCommentairePos3=42;
    // The line starts non-null so the loop runs at least once. A null from readLine ends the loop
    // and is returned.
    while (lLine!=null){
     lLine=fBufferedReader.readLine();
     if(lLine!=null && lLine.length()!=0 && lLine.charAt(0)!=lCommentairePos1 && lLine.charAt(0)!=lCommentairePos2 && lLine.charAt(0)!=lCommentairePos3)
      break;
    }
    return lLine;
  }

  public boolean hStartWith(String aLine,String aSearch){
    boolean lBoolean=false;
    try{
      // A null line, or one shorter than the search text, throws inside substring; the exception
      // is caught and the result is false.
      if(aLine.substring(0,aSearch.length()).equalsIgnoreCase(aSearch)){
        lBoolean=true;
      }
    }catch(Exception e){
    }
    return lBoolean;
  }
}
