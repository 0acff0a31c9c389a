package com.velvevo.s.fw.util.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Liste d'attributs réutilisable pour produire des événements SAX : on la vide (hReset) puis on
 * la remplit (hAdd) avant chaque startElement. Les attributs sont de type CDATA.
 */
public class HXmlParserAttributes extends AttributesImpl {

  /**
   * @param pCapacity nombre d'attributs attendus.
   */
  public HXmlParserAttributes(int pCapacity) {
    super();
    // AttributesImpl range 5 chaines par attribut et agrandit son tableau quand il est plein :
    // on le dimensionne d'emblée en ajoutant puis retirant le nombre d'attributs prévu.
    for (int i = 0; i < pCapacity; i++) {
      // Type and value are placeholders. Only the number of slots matters.
      addAttribute("", "", "", "CDATA", "");
    }
    // Leaves the list empty, with room already made for pCapacity attributes. pCapacity 0 or less
    // adds nothing.
    clear();
  }

  /**
   * Ajoute un attribut.
   * @param pUri namespace, "" sans namespace.
   * @param pLocalName nom local.
   * @param pQName nom qualifié (avec préfixe).
   * @param pValue valeur.
   */
  public void hAdd(String pUri, String pLocalName, String pQName, String pValue) {
    // The same instance is reused, so hReset must come before each element, or the previous
    // element's attributes are emitted again.
    addAttribute(pUri, pLocalName, pQName, "CDATA", pValue);
  }

  /** Vide la liste pour un nouvel élément. */
  public void hReset() {
    clear();
  }
}
