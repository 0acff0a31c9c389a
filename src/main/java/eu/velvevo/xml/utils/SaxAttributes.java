/*
 * Keeps SAX attributes in one flat string array, four slots per attribute, doubling the array as
 * add needs more room. Index getters return null outside 0..length-1. Name lookups scan in order
 * and return the first match.
 */
package eu.velvevo.xml.utils;

import org.xml.sax.Attributes;

/**
 * Liste d'attributs SAX réutilisable (reset) que l'on remplit par add() avant un startElement. Tous
 * les attributs sont de type CDATA.
 */
public class SaxAttributes implements Attributes {

  protected static final String CDATA = "CDATA";

  /** Par attribut i : fData[4*i] uri, [4*i+1] nom local, [4*i+2] nom qualifié, [4*i+3] valeur. */
  protected String[] fData;

  protected int fLength = 0;

  /**
   * @param pCapacity nombre d'attributs prévu (la liste s'agrandit au besoin).
   */
  public SaxAttributes(int pCapacity) {
    // At least one group of four slots is allocated, so a capacity of 0 still gives 4 slots and
    // the doubling in add never starts from an empty array.
    fData = new String[4 * Math.max(pCapacity, 1)];
  }

  /**
   * Attribut sans espace de noms.
   */
  public void add(String pName, String pValue) {
    add("", pName, pName, pValue);
  }

  public void add(String pUri, String pLocalName, String pQName, String pValue) {
    // Grows when the next attribute's four slots would pass the end. With capacity 2 (8 slots),
    // the third add needs 12 > 8, so the array doubles to 16.
    if (4 * (fLength + 1) > fData.length) {
      String[] vData = new String[fData.length * 2];
      System.arraycopy(fData, 0, vData, 0, 4 * fLength);
      fData = vData;
    }
    int vPos = 4 * fLength;
    fData[vPos] = pUri;
    fData[vPos + 1] = pLocalName;
    fData[vPos + 2] = pQName;
    fData[vPos + 3] = pValue;
    fLength++;
  }

  /**
   * Vide la liste.
   */
  public void reset() {
    // Nulls only the used slots so the old strings are released, while the array keeps its grown
    // size for reuse.
    for (int i = 0; i < 4 * fLength; i++)
      fData[i] = null;
    fLength = 0;
  }

  @Override
  public int getLength() {
    return fLength;
  }

  @Override
  public String getURI(int pIndex) {
    return xGet(pIndex, 0);
  }

  @Override
  public String getLocalName(int pIndex) {
    return xGet(pIndex, 1);
  }

  @Override
  public String getQName(int pIndex) {
    return xGet(pIndex, 2);
  }

  @Override
  public String getType(int pIndex) {
    return (pIndex >= 0 && pIndex < fLength) ? CDATA : null;
  }

  @Override
  public String getValue(int pIndex) {
    return xGet(pIndex, 3);
  }

  @Override
  public int getIndex(String pUri, String pLocalName) {
    for (int i = 0; i < fLength; i++) {
      // The short add stores an empty URI, so a lookup for an attribute without a namespace must
      // pass "" as pUri.
      if (fData[4 * i].equals(pUri) && fData[4 * i + 1].equals(pLocalName))
        return i;
    }
    return -1;
  }

  @Override
  public int getIndex(String pQName) {
    for (int i = 0; i < fLength; i++) {
      if (fData[4 * i + 2].equals(pQName))
        return i;
    }
    return -1;
  }

  @Override
  public String getType(String pUri, String pLocalName) {
    return getIndex(pUri, pLocalName) >= 0 ? CDATA : null;
  }

  @Override
  public String getType(String pQName) {
    return getIndex(pQName) >= 0 ? CDATA : null;
  }

  @Override
  public String getValue(String pUri, String pLocalName) {
    int vIdx = getIndex(pUri, pLocalName);
    return vIdx >= 0 ? fData[4 * vIdx + 3] : null;
  }

  @Override
  public String getValue(String pQName) {
    int vIdx = getIndex(pQName);
    return vIdx >= 0 ? fData[4 * vIdx + 3] : null;
  }

  protected String xGet(int pIndex, int pField) {
    // Shared bounds check, where pField 0 to 3 picks the URI, local name, qualified name or value
    // inside the attribute's group.
    return (pIndex >= 0 && pIndex < fLength) ? fData[4 * pIndex + pField] : null;
  }

}
