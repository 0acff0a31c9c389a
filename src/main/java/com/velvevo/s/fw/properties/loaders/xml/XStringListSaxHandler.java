package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads string lists: the text of each string element is stored under its code at the handler's
 * level.
 */
public class XStringListSaxHandler extends WPropertiesSaxHandler {
  
  // *********** fields ***********
  /** Code de la chaine pour lequelle on definit la valeur */
  private String fCurrentStringCode = null ;
  
  /** Texte de la chaine en cours, reçu en un ou plusieurs morceaux */
  private final StringBuffer fCurrentText = new StringBuffer() ;
  
  // *********** Variable static ************
  
  /** Balise des chaines */
  public static final String TAG_STRING = "string" ;
  
  /** Attribut 'code' de la balise <string> : Code de la chaine */
  public static final String TAG_STRING_ATT_CODE = "code" ;

  static {
    // Registration runs when this class is initialized, so the class must be loaded before these
    // types are looked up.
    HPropertiesLoaderXML.hRegisterSaxHandler("Labels", XStringListSaxHandler.class);
    HPropertiesLoaderXML.hRegisterSaxHandler("Log strings", XStringListSaxHandler.class);
  }

  
  // ************ API SAX ***************
  
  @Override
  public void characters (char ch[], int start, int length) throws SAXException {
    // The text chunks of a string element are gathered and stored at its end tag.
    if(fCurrentStringCode != null && fProperties != null) {
      fCurrentText.append(ch, start, length) ;
    }
  }
  
  @Override
  public void endElement(String pUri, String pLocalName, String pQName) {
    if(pLocalName.equals(TAG_STRING)) {
      if(fCurrentStringCode != null && fProperties != null && fCurrentText.length() > 0) {
        ((HStringListProperties)fProperties).hAddProperty(fCurrentStringCode,fCurrentText.toString(),fLevel) ; 
      }
      fCurrentStringCode = null ;
      fCurrentText.setLength(0) ;
    }
    super.endElement(pUri, pLocalName, pQName) ;
  }
  
  @Override
  public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
    boolean lElementKnowed = false ;
    if(pLocalName.equals(TAG_STRING)) {
      // A missing code attribute leaves the field null, so the element's text is ignored.
      fCurrentStringCode = pAtts.getValue(TAG_STRING_ATT_CODE) ;
      fCurrentText.setLength(0) ;
      lElementKnowed = true ;
    }
    return lElementKnowed ;
  }
}
