package com.velvevo.s.co.transform.img;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Propriétés complémentaires d'une image, lues dans le document de propriétés rangé à côté d'elle
 * (sPropsImgFileName dans le dossier de l'image). Le document a la forme de celui de la
 * transformation "props" : &lt;props>&lt;p cd="standardCharSize">12&lt;/p>&lt;p
 * cd="limitCharSize">8&lt;/p>&lt;p cd="rotateForbidden">true&lt;/p>&lt;/props>. Taille absente :
 * -1.
 */
public class ExtraImgProps {

  /** Nom du document de propriétés dans le dossier de l'image. */
  public static String sPropsImgFileName = "props.xml";

  public static final String PROP_STANDARDCHARSIZE = "standardCharSize";
  public static final String PROP_LIMITCHARSIZE = "limitCharSize";
  public static final String PROP_ROTATEFORBIDDEN = "rotateForbidden";

  /**
   * The size stays -1 until the document gives one.
   */
  protected float fStandardCharSize = -1;
  protected float fLimitCharSize = -1;
  protected boolean fRotateForbidden = false;
  /**
   * Set once the document has a rotateForbidden entry, so an explicit false can be told apart from
   * the default.
   */
  protected boolean fRotateForbiddenDefined = false;

  public void readXmlImgProps(InputStream pIn) throws Exception {
    // The reader comes from a shared pool and is always returned in finally, even when parsing
    // fails.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vReader.setContentHandler(new XPropsHandler());
      vReader.parse(new InputSource(pIn));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  public float getStandardCharSize() {
    return fStandardCharSize;
  }

  public float getLimitCharSize() {
    return fLimitCharSize;
  }

  public boolean isRotateForbidden() {
    return fRotateForbidden;
  }

  /** Vrai si le document dit si la rotation est interdite. */
  public boolean isRotateForbiddenDefined() {
    return fRotateForbiddenDefined;
  }

  /**
   * Unknown codes are ignored. A code given twice keeps its last value.
   */
  protected void xSetProp(String pCode, String pValue) {
    if (PROP_STANDARDCHARSIZE.equals(pCode)) {
      // A non-numeric value makes Float.parseFloat throw, which ends the read.
      fStandardCharSize = Float.parseFloat(pValue);
    } else if (PROP_LIMITCHARSIZE.equals(pCode)) {
      fLimitCharSize = Float.parseFloat(pValue);
    } else if (PROP_ROTATEFORBIDDEN.equals(pCode)) {
      // Any text other than "true" (case ignored) gives false but still counts as defined.
      fRotateForbidden = Boolean.parseBoolean(pValue);
      fRotateForbiddenDefined = true;
    }
  }

  /** Lit le texte de chaque élément p sous le code de son attribut cd. */
  protected class XPropsHandler extends DefaultHandler {
    protected String fCode = null;
    protected StringBuilder fText = new StringBuilder();

    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
      // Text is collected only inside a p element that has a cd attribute. A p without cd is
      // ignored.
      if ("p".equals(pLocalName)) {
        fCode = pAtts.getValue("cd");
        fText.setLength(0);
      }
    }

    public void characters(char[] pCh, int pStart, int pLength) {
      if (fCode != null) fText.append(pCh, pStart, pLength);
    }

    public void endElement(String pUri, String pLocalName, String pQName) {
      if ("p".equals(pLocalName) && fCode != null) {
        // The text is trimmed, so whitespace around a value in the document is allowed.
        xSetProp(fCode, fText.toString().trim());
        fCode = null;
      }
    }
  }

}
