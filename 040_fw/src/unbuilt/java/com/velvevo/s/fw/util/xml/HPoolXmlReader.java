/*
 * Hands out SAX readers built on the Piccolo parser and keeps returned ones in four unbounded
 * lists, chosen by namespace awareness and validation and shared through the singleton. Once a
 * reader has a pool index, its setFeature refuses changes, so a reused reader keeps the features
 * it was built with.
 */
package com.velvevo.s.fw.util.xml;

import com.bluecast.xml.Piccolo;

import java.util.ArrayList;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Un pool d'objet XMLReader
 */
public class HPoolXmlReader {

  protected static class XXmlReader extends Piccolo {
    protected int fIdxPool = -1;

    public XXmlReader() {
      super();
    }

    public XXmlReader(boolean validating) {
      super(validating);
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
      if (fIdxPool >= 0) throw new SAXNotSupportedException("XmlReader placé en pool, modif interdite : " + name);
      else super.setFeature(name, value);
    }
  }

  /*
   * Pool d'objet XMLReader en fonction des capacités validating et namespaces. Il n'y a pas de contrainte de taille maximale.
   */
  protected final static HPoolXmlReader sSingleton = new HPoolXmlReader();

  public static HPoolXmlReader hGet() {
    return sSingleton;
  }

  protected ArrayList[] fPools = new ArrayList[4]; // 4 : combinaisons namespace aware / validation

  /*-------------------------------------------------------------*/
  public HPoolXmlReader() {
    for (int i = 0; i < fPools.length; i++)
      fPools[i] = new ArrayList(6);
  }

  public final XMLReader hGetXmlReader(boolean namespaceAware, boolean validateXml) throws Exception {
    // e.g. namespaceAware=true, validateXml=true gives 1+2=3; false, true gives 2.
    int lIdxPool = (namespaceAware ? 1 : 0) + (validateXml ? 2 : 0);
    ArrayList lArray = fPools[lIdxPool];
    synchronized (lArray) {
      int lSize = lArray.size();
      // Pops from the end under the list's lock; if the list is empty, a new reader is built
      // outside the lock.
      if (lSize > 0) return (XMLReader) fPools[lIdxPool].remove(lSize - 1);
    }
    XXmlReader r = new XXmlReader(validateXml);
    if (!namespaceAware) {
      r.setFeature("http://xml.org/sax/features/namespaces", false);
      r.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    }
    // Set only after the setFeature calls above, since a non-negative index makes setFeature
    // throw.
    r.fIdxPool = lIdxPool;
    return r;
  }

  public final void hFreeXmlReader(XMLReader aXmlReader) {
    if (aXmlReader == null) return;
    try {
      // A reader not made by this pool fails the cast and is silently dropped, as is one whose
      // reset fails.
      XXmlReader lXmlReader = (XXmlReader) aXmlReader;
      lXmlReader.resetForPooling();
      ArrayList lArray = fPools[lXmlReader.fIdxPool];
      synchronized (lArray) {
        lArray.add(aXmlReader);
      }
    } catch (Exception e) {
    }
  }
}
