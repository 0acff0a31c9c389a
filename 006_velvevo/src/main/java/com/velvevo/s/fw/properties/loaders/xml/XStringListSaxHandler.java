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
    // Only the first text chunk after a string element is stored. Clearing the code makes text
    // outside string elements be ignored.
    if(fCurrentStringCode != null && fProperties != null) {
      ((HStringListProperties)fProperties).hAddProperty(fCurrentStringCode,new String(ch, start, length),fLevel) ; 
      fCurrentStringCode = null ;
    }
  }
  
  @Override
  public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
    boolean lElementKnowed = false ;
    if(pLocalName.equals(TAG_STRING)) {
      // A missing code attribute leaves the field null, so the element's text is ignored.
      fCurrentStringCode = pAtts.getValue(TAG_STRING_ATT_CODE) ;
      lElementKnowed = true ;
    }
    return lElementKnowed ;
  }
}
