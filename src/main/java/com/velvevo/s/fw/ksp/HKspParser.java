/*
 * Loads a template file into a byte array and splits it into Ksp object descriptions.
 * hCreateSource must run first: it fills fSource and returns a window over the content. hParse
 * then walks a window and emits one parameter set for each run of plain text and one for each "<%
 * ... %>" tag; a tag's body becomes a further window that can be parsed again. xFindNextKey
 * locates a byte sequence, and xFindNextWord reads one token and leaves it in fLastWordFind, which
 * hParse reads right after each call.
 */
package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * <p>
 * Instance de HKspParser permettant de parser des fichiers templates.
 * </p>
 * <p>
 * <h3>Format du fichier template</h3>
 * <ul>
 * <li>Tout ce qui se trouve entre <b>fKeyBeginTag</b> et <b>fKeyEndTag</b> est interprété. Ce qui donne le format suivant :
 * <br><b>fKeyBeginTag</b> REFERENCEOBJET PROPRIETEOBJET=VALEUR ... <b>fKeyEndTag</b><br><br>
 * REFERENCEOBJET permet de retrouver l'instance de l'objet qui correspond au tag. Les valeurs des propriétés peuvent être entourées de guillemets simples ou doubles.
 * <li>Le texte situé hors des tags est associé à l'objet << =NOT_INTERPRETED >>.
 * </ul>
 * </p>
 */
public class HKspParser {
  
  private String fKeyBeginTag = "<%";
  private String fKeyEndTag = "%>";
  
  private String fKeyCloseObject = "/";
  
  private static String sKeyEqual = "=";
  private static String[] sKeyCoats = {"\"","'"};
 
  private String fKeyEqual = sKeyEqual;
  
  /**
   * Spare bytes before and after the content let byte comparisons that run a little past a window
   * end still index inside the array.
   */
  private int fMarginBegin = 10;
  private int fMarginEnd = 10;
  
  private byte[] fSource = null;
  private int fSourceLength = 0;
  
  private byte[] fByteBeginTag = null;
  private byte[] fByteEndTag = null;

  private byte[] fByteCloseObject = null;
  
  private static byte[] sByteEqual = sKeyEqual.getBytes();
  private static byte[][] sByteCoats =  {sKeyCoats[0].getBytes(),sKeyCoats[1].getBytes()} ;
  
  /**
   * Recognised symbols are stored here as the very constant objects sKeyEqual, fKeyCloseObject and
   * fKeyEndTag, which is what lets hParse compare tokens with ==.
   */
  private String fLastWordFind = null;
  
  public HKspParser() {
    fByteBeginTag = fKeyBeginTag.getBytes();
    fByteEndTag = fKeyEndTag.getBytes();
    fByteCloseObject = fKeyCloseObject.getBytes();
  }
  
  public XWindowOnSource hCreateSource(File aPageFile) throws Exception{
    if (aPageFile.isFile()) {
      fSourceLength = (int) aPageFile.length();
      fSource = new byte[fSourceLength + fMarginBegin + fMarginEnd]; // Marge de chaque côté
      FileInputStream aFileInputStream = new FileInputStream(aPageFile);
      int cri = fMarginBegin;
      int aEnd = fMarginBegin + fSourceLength;
      // read may return fewer bytes than asked for, so it loops until the content area is full; at
      // end of stream it stops early.
      while (cri < aEnd) {
        int aRead = aFileInputStream.read(fSource,cri,aEnd-cri);
        if (aRead < 0) break;
        cri += aRead;
      }
      aFileInputStream.close();
      // A 100-byte file gives a window from index 10 to 110, exclusive.
      return new XWindowOnSource(this,fMarginBegin,fMarginBegin+fSourceLength); 
    }
    else 
      throw HLogMgr.hNewException("File "+aPageFile+" does not exist.");
  }

  public byte[] hGetSource() {
    return fSource;
  }
  
  /**
   * Analyse la source limitée par Begin & End d'une fenetre et en extrait tous les objets Ksp. Pour chaque tag/obj trouve ajoute WKspObjectParams dans l'ArrayList.
   * @param aWindowOnSource
   * @return
   * @throws Exception
   */
  public ArrayList hParse(XWindowOnSource aWindowOnSource) throws Exception{
    ArrayList aListObjectParams = new ArrayList();
    
    // A window whose parser holds a different byte array yields an empty list.
    if (aWindowOnSource.fParser.fSource != this.fSource) {
      HLogMgr.hNewException("Byte source between Window and Parser is not equal");
      return aListObjectParams;
    }
    
    int aIndexEnd = aWindowOnSource.fBegin;
    int aIndexBegin = aWindowOnSource.fBegin;
    int aIndex;
    
    while (aIndexBegin < aWindowOnSource.fEndExclude)
    {
      aIndex = aIndexBegin;      
      aIndexBegin = xFindNextKey(aIndexBegin,aWindowOnSource.fEndExclude,fByteBeginTag);
      
      // Texte pure avant le tag
      if (aIndex < aIndexBegin) {   
        // The text window ends at the next "<%", or at the window end when no tag is left.
        XWindowOnSource aNewWindow = null;
        if (aIndexBegin < aWindowOnSource.fEndExclude) 
          aNewWindow = new XWindowOnSource(this,aIndex,aIndexBegin);
        else
          aNewWindow = new XWindowOnSource(this,aIndex,aWindowOnSource.fEndExclude);
        
        WKspObjectParams aObjectParams = new WKspObjectParams();
        // Plain text is typed with OBJECT_NOT_INTERPRETED, the code that HKspLibrary registers in
        // its constructor.
        aObjectParams.hPut("=T",IHKspObjectConstructor.OBJECT_NOT_INTERPRETED);
        aObjectParams.hPut("=C",aNewWindow);         
        
        aListObjectParams.add(aObjectParams);
      }
      
      if (aIndexBegin < aWindowOnSource.fEndExclude) 
      {
        // The first word after "<%" is the object code. An empty tag such as "<%%>" returns the
        // end tag at once and produces no entry.
        aIndexBegin = xFindNextWord(aIndexBegin + fByteBeginTag.length,aWindowOnSource.fEndExclude);
        // The identity check tells the end-tag symbol apart from a quoted value reading "%>",
        // which arrives as a new String.
        if (fLastWordFind != fKeyEndTag) {
          WKspObjectParams aObjectParams = new WKspObjectParams();
          aObjectParams.hPut("=T",fLastWordFind);
          
          boolean aCloseObjectFind = false;
          aIndexBegin = xFindNextWord(aIndexBegin,aWindowOnSource.fEndExclude);
          // "name=value" stores the value, and a name with no "=" stores "". A "/" marks a
          // self-closed object with no body: "<% Var name='x' /%>" gives =T "Var", name "x" and no
          // =C.
          while (fLastWordFind != fKeyEndTag) {
            if (aIndexBegin >= aWindowOnSource.fEndExclude) throw HLogMgr.hNewException("End tag '"+fKeyEndTag+"' is missing.");
            int aIndexLoop = aIndexBegin;
            if (fLastWordFind == fKeyCloseObject) {
              aCloseObjectFind = true;
              aIndexBegin = xFindNextWord(aIndexBegin,aWindowOnSource.fEndExclude);
            }
            else {
              String aPropertieName = fLastWordFind;
              aIndexBegin = xFindNextWord(aIndexBegin,aWindowOnSource.fEndExclude);
              if (fLastWordFind == fKeyEqual) {
                aIndexBegin = xFindNextWord(aIndexBegin,aWindowOnSource.fEndExclude);
                
                aObjectParams.hPut(aPropertieName,fLastWordFind);
                aIndexBegin = xFindNextWord(aIndexBegin,aWindowOnSource.fEndExclude);
              }
              else aObjectParams.hPut(aPropertieName,"");
            }
            // A byte that starts no token, such as a lone '%', leaves the index unmoved; without
            // this check the loop would never end.
            if (aIndexBegin == aIndexLoop) throw HLogMgr.hNewException("Unexpected character in tag '"+aObjectParams.hGetValue("=T")+"'.");
          }
          
          if (!aCloseObjectFind) {
            // The close tag must match as exact bytes with no spaces, e.g. "<%/List%>", and the
            // first occurrence ends the body.
            String aTagClose = fKeyBeginTag+fKeyCloseObject+aObjectParams.hGetValue("=T")+fKeyEndTag;
            byte[] aByteTagClose = aTagClose.getBytes();
            int aIndexBackup = aIndexBegin;
            aIndexBegin = xFindNextKey(aIndexBegin,aWindowOnSource.fEndExclude,aByteTagClose);
            if (aIndexBegin >= aWindowOnSource.fEndExclude) throw HLogMgr.hNewException("Close tag '"+aTagClose+"' is missing.");
            // The bytes between the opening tag and the close tag become =C, and parsing resumes
            // just after the close tag.
            aObjectParams.hPut("=C",new XWindowOnSource(this,aIndexBackup,aIndexBegin));
            aIndexBegin += aByteTagClose.length;          
          }

          aListObjectParams.add(aObjectParams);
        }
      }
    }
    return aListObjectParams;
  }
  
  /**
   * Returns the first index below aEndExclude where aKey starts, or aEndExclude if there is none.
   * A full match leaves aIndexKey at aKey.length, which is positive, while a mismatch sets it to
   * -1.
   */
  public int xFindNextKey(int aIndexBegin,int aEndExclude,byte[] aKey) {
    int aIndex = aIndexBegin;
    for (int aIndexKey; aIndex < aEndExclude; aIndex++) {
      for (aIndexKey = 0; aIndexKey < aKey.length; aIndexKey++) {
        if (fSource[aIndex + aIndexKey] != aKey[aIndexKey]) {
          aIndexKey = -1;
          break;
        }
      }
      if (aIndexKey > 0) {
        break;
      }
    }    
    return aIndex;
  }
  
  /**
   * Cherche le prochain mot à partir de aIndexBegin et retourne l'index de fin.
   * 
   * @param aIndexBegin Position de recherche initiale
   * @param aEndExclude 
   * @return Index de fin apres la recherche
   */
  public int xFindNextWord(int aIndexBegin,int aEndExclude) throws Exception{
    int aIndex = aIndexBegin, aIndexKey = aIndexBegin;
    
    // Saut des blancs
    while (aIndex < aEndExclude && !((fSource[aIndex] & 0xFF) > 32 & fSource[aIndex] != 127))
      aIndex++;
    
    // The blanks skipped above are bytes 0 to 32 and 127, read unsigned, so bytes from 128 count
    // as word characters.
    aIndexBegin = aIndex;
    
    // Tag
    for (aIndexKey = 0; aIndexKey < sByteEqual.length && fSource[aIndexBegin + aIndexKey] == sByteEqual[aIndexKey];aIndexKey++);
    // Symbols are tried in the order '=', '/', "%>", and each one returns the index just past
    // itself.
    if (aIndexKey == sByteEqual.length) { fLastWordFind = sKeyEqual;  return aIndexBegin + aIndexKey;} 
    
    for (aIndexKey = 0; aIndexKey < fByteCloseObject.length && fSource[aIndexBegin + aIndexKey] == fByteCloseObject[aIndexKey];aIndexKey++);
    if (aIndexKey == fByteCloseObject.length) { fLastWordFind = fKeyCloseObject;  return aIndexBegin + aIndexKey;} 
    
    for (aIndexKey = 0; aIndexKey < fByteEndTag.length && fSource[aIndexBegin + aIndexKey] == fByteEndTag[aIndexKey];aIndexKey++);
    if (aIndexKey == fByteEndTag.length) { fLastWordFind = fKeyEndTag;  return aIndexBegin + aIndexKey;} 

    // A value opening with a double or single quote runs to the next identical quote, with no
    // escapes. For example, 'a b' yields "a b" and the index after the closing quote.
    for (int aIndexOption = 0;aIndexOption < sByteCoats.length;aIndexOption++) {
      for (aIndexKey = 0; aIndexKey < sByteCoats[aIndexOption].length && fSource[aIndexBegin+aIndexKey] == sByteCoats[aIndexOption][aIndexKey];aIndexKey++);
      if (aIndexKey == sByteCoats[aIndexOption].length) {
        aIndex = xFindNextKey(aIndexBegin + aIndexKey,aEndExclude,sByteCoats[aIndexOption]);
        if (aIndex >= aEndExclude) throw HLogMgr.hNewException("End coat "+sKeyCoats[aIndexOption]+" is missing after "+new String(fSource,aIndexBegin,aEndExclude-aIndexBegin));
        
        fLastWordFind = new String(fSource,aIndexBegin + sByteCoats[aIndexOption].length ,aIndex - (aIndexBegin + sByteCoats[aIndexOption].length));
        return aIndex+sByteCoats[aIndexOption].length;
      } 
    }  
    
    // An unquoted word stops at a blank, '=', '/' or '%', so "name=x" splits into "name", "=" and
    // "x".
    for (aIndex = aIndexBegin; aIndex < aEndExclude && 
      !((fSource[aIndex] & 0xFF) <= 32 | fSource[aIndex] == 127 | fSource[aIndex] == sByteEqual[0] |
        fSource[aIndex] == fByteCloseObject[0] |
        fSource[aIndex] == fByteEndTag[0]
      );
      aIndex++);
    
    fLastWordFind = new String(fSource,aIndexBegin,aIndex-aIndexBegin);
    return aIndex;
  }
  
}
