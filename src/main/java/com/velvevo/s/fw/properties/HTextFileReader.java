/*
 * Reads a text file line by line, skipping blank lines and lines starting with '#', '/' or '*',
 * after checking a header. The three-argument constructor requires Type, Code and Version lines;
 * the two-argument one requires Type and Version. Each header check is a case-insensitive prefix
 * match, and a mismatch throws. The text after "Version\t" is kept for hGetVersion, and later
 * hReadLine calls return body lines until null at end of file.
 */
package com.velvevo.s.fw.properties;

import java.io.BufferedReader;
import java.io.FileReader;

public class HTextFileReader {
  
  /* Attributes */
  private String fVersion ;
  
  /* Manage */
  private BufferedReader fBufferedReader = null ;
  
  /* Constructors */
  public HTextFileReader (String pPathFile, String pPropType, String pPropCode) throws Exception {
    fBufferedReader = new BufferedReader(new FileReader(pPathFile)) ;
    String lLine = null ;
    // Header lines go through hReadLine, so comments and blank lines before them are skipped. A
    // missing line is null, and hStartWith returns false for it.
    if(!hStartWith(hReadLine(), "Type\t" + pPropType)) {
      throw new Exception("The fisrt line of the file '" + pPathFile + "' is not beginning with 'Type\t" + pPropType + "'") ;
    }
    if(!hStartWith(hReadLine(), "Code\t" + pPropCode)) {
      throw new Exception("The second line of the file '" + pPathFile + "' is not beginning with 'Code\t" + pPropCode + "'");
    }
    lLine = hReadLine() ;
    if(!hStartWith(lLine, "Version\t")) {
      throw new Exception("The third line of the file '" + pPathFile + "' is not beginning with 'Version' + tabulation caracter");
    }
    // Index 8 is the length of "Version\t", so "Version\t 1.2 " gives "1.2".
    fVersion = lLine.substring(8).trim() ;
  }
  
  /**
   * Same checks without the Code line, as used for the definitions list file.
   */
  public HTextFileReader (String pPathFile, String pPropType) throws Exception {
    fBufferedReader = new BufferedReader(new FileReader(pPathFile)) ;
    String lLine = null ;
    if(!hStartWith(hReadLine(), "Type\t" + pPropType)) {
      throw new Exception("The fisrt line of the file '" + pPathFile + "' is not beginning with 'Type\t" + pPropType + "'.") ;
    }
    lLine = hReadLine() ;
    if(!hStartWith(lLine, "Version\t")) {
      throw new Exception("The second line of the file '" + pPathFile + "' is not beginning with 'Version' + tabulation caracter.");
    }
    fVersion = lLine.substring(8).trim() ;
  }
  
  /* Accessors */
  public void hClose()  throws Exception{ 
    fBufferedReader.close() ; 
  }
  
  public String hGetVersion(){ 
    return fVersion ; 
  }
  
  /* Methods */
  public String hReadLine() throws Exception {
    String lEverLine = null ;
    int lCommentSymbol = '#';
    int lCommentSlash = '/';
    int lCommentStar = '*';
    do {
      // Loops until a line that is non-empty and not starting with a comment character. End of
      // file returns null.
      lEverLine = fBufferedReader.readLine();
    } while(lEverLine != null && 
        (lEverLine.length() == 0 || lEverLine.charAt(0) == lCommentSymbol || lEverLine.charAt(0) == lCommentSlash || lEverLine.charAt(0) == lCommentStar));
        return lEverLine ;
  }
  
  public boolean hStartWith(String pString, String pStart){
    boolean lResult = false;
    try {
        // Being a prefix check, "Type\tAB" also passes for expected type "A". A shorter or null
        // string makes substring throw, which gives false here.
        if(pString.substring(0, pStart.length()).equalsIgnoreCase(pStart)) {
            lResult = true;
        }
    }catch(Exception e) {
      lResult = false ;
    }
    return lResult ;
  }
}
