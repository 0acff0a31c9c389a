package com.velvevo.s.fw.util.xml;

import com.bluecast.xml.Piccolo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Keeps four pools of Piccolo readers, one per combination of namespace and DTD options.
 */
public class HPoolXmlReader {

  protected static class XXmlReader extends Piccolo {
    protected int fIdxPool = -1;
    protected HPoolXmlReader fAutoPooling = null;
    /** Un parsing interrompu laisse l'état du lexer de Piccolo 1.0.3 : le lecteur ne revient pas au pool. */
    protected boolean fParseFailed = false;

    public XXmlReader() {
      super();
    }

    public XXmlReader(boolean pLoadDtd) throws SAXException {
      super();
      // Piccolo 1.0.3 n'a pas de constructeur Piccolo(boolean) : la DTD externe se règle par les features.
      super.setFeature("http://xml.org/sax/features/external-general-entities", pLoadDtd);
      super.setFeature("http://xml.org/sax/features/external-parameter-entities", pLoadDtd);
    }

    @Override
    public void setFeature(String pFeature, boolean pVal) throws SAXNotRecognizedException, SAXNotSupportedException {
      // A pooled reader (fIdxPool >= 0) refuses any feature change. This keeps every reader in a
      // pool configured as its index says. Setting a feature to its current value is accepted.
      if (fIdxPool >= 0) {
        boolean vFeature = super.getFeature(pFeature);
        if (vFeature != pVal)
          throw new SAXNotSupportedException("Pooled XmlReader, change feature not allowed : " + pFeature);
      } else
        super.setFeature(pFeature, pVal);
    }
    
    @Override
    public void parse(InputSource pSource) throws IOException, SAXException {
      try {
        super.parse(pSource);
      } catch (IOException | SAXException | RuntimeException e) {
        fParseFailed = true;
        throw e;
      }
      // In auto-pooling mode the reader goes back to the pool after a parse that returns normally.
      // If the parse throws, it does not go back.
      if(fAutoPooling != null) fAutoPooling.hFreeXmlReader(this);
    }

    @Override
    public void parse(String pSysID) throws IOException, SAXException {
      try {
        super.parse(pSysID);
      } catch (IOException | SAXException | RuntimeException e) {
        fParseFailed = true;
        throw e;
      }
      if(fAutoPooling != null) fAutoPooling.hFreeXmlReader(this);
    }

    public void resetForPooling() {
      // Piccolo 1.0.3 n'a pas de resetForPooling() : on détache les handlers de l'utilisateur précédent.
      setContentHandler(null); setDTDHandler(null); setEntityResolver(null); setErrorHandler(null);
      try { setProperty("http://xml.org/sax/properties/lexical-handler", null); } catch (SAXException vE) {}
      // Piccolo 1.0.3 ne ferme l'entrée d'un parsing qu'au début du suivant, qui peut venir d'un autre thread quand l'appelant
      // relit encore ce flux : le parsing d'un document minimal la ferme ici, avant le retour au pool.
      try { super.parse(new InputSource(new StringReader("<a/>"))); } catch (IOException | SAXException vE) {}
      // Cleared so that a reader taken again through hGetXmlReader is not returned to the pool on
      // its own.
      fAutoPooling = null;
    }
  }

  protected static final HPoolXmlReader sSingleton = new HPoolXmlReader();

  public static HPoolXmlReader hGet() {
    return sSingleton;
  }

  protected ArrayList[] fPools = new ArrayList[4];

  public HPoolXmlReader() {
    for (int i = 0; i < fPools.length; i++) {
      fPools[i] = new ArrayList(6);
    }
  }

  public final XMLReader hGetXmlReader(boolean pNamespaces, boolean pLoadDtd) throws Exception {
    // Bit 0 is namespaces and bit 1 is DTD loading. For example, namespaces=false and loadDtd=true
    // gives index 2.
    int vIdxPool = (pNamespaces ? 1 : 0) + (pLoadDtd ? 2 : 0);
    ArrayList vPool = fPools[vIdxPool];
    synchronized (vPool) {
      int vSize = vPool.size();
      if (vSize > 0)
        return (XMLReader) fPools[vIdxPool].remove(vSize - 1);
    }
    XXmlReader vResult = new XXmlReader(pLoadDtd);
    // Sans namespaces demandés, j'invalide les namespaces (dont les informations ne seront pas transmise au handler), et je valide les prefix.
    if (!pNamespaces) {
      // Features are set while fIdxPool is still -1, because setFeature would reject the change
      // afterwards.
      vResult.setFeature("http://xml.org/sax/features/namespaces", false);
      vResult.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    }
    vResult.fIdxPool = vIdxPool;
    return vResult;
  }
  
  /**
   * Forme à 3 arguments (namespaces, chargement de la DTD externe, validation). Piccolo ne valide pas :
   * une validation demandée est confiée à un SAXParser Xerces hors pool (hFreeXmlReader l'ignore).
   */
  public final XMLReader hGetXmlReader(boolean pNamespaces, boolean pLoadDtd, boolean pValidation) throws Exception {
    if (!pValidation)
      return hGetXmlReader(pNamespaces, pLoadDtd);
    XMLReader vResult = new org.apache.xerces.parsers.SAXParser();
    vResult.setFeature("http://xml.org/sax/features/namespaces", pNamespaces);
    vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", pLoadDtd);
    vResult.setFeature("http://xml.org/sax/features/validation", true);
    return vResult;
  }

  public final XMLReader hGetXmlReaderAutoPooling(boolean pNamespaces, boolean pLoadDtd) throws Exception {
    XMLReader vResult = hGetXmlReader(pNamespaces, pLoadDtd);
    ((XXmlReader)vResult).fAutoPooling = this;
    return vResult;
  }

  /**
   * Null is ignored. A reader not created by this pool fails the cast and is silently dropped.
   */
  public final void hFreeXmlReader(XMLReader pReader) {
    if (pReader == null)
      return;
    try {
      XXmlReader vReader = (XXmlReader) pReader;
      if (vReader.fParseFailed) return;
      ArrayList vPool = fPools[vReader.fIdxPool];
      synchronized (vPool) {
        // The reset happens under the pool lock, before the reader becomes visible to other
        // threads.
        vReader.resetForPooling();
        vPool.add(pReader);
      }
    } catch (Exception vE) {
    }
  }
}
