/*
 * Field holding other fields as DOM children, with no text value of its own. During SAX replay
 * fStackElement tracks depth: -1 before the group's own start tag, 0 between children, and 1 or
 * more inside a child. Each element met at depth zero becomes a new child field, built by
 * HChampMgr from its format attribute. Events met deeper are forwarded to the last child, which is
 * the one being rebuilt.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Champ qui contient d'autres champs. Ceux-ci sont stockés comme fils dans le DOM. 
 * La spécificité de ce composant est de reconstruire les champs fils lors de la relecture SAX
 * de son Xml.
 */
public class WChampGroup extends WChamp implements IWChampGroup {
  
  //Gestion SaxHandler
  protected int fStackElement = -1;
  
  public WChampGroup(IWAgent pAgent, String pCode) {
    super(pAgent, pCode);
    setAttribute(TAG_CHAMP_ATT_FORMAT, "Group");
  }

  @Override
  public String hGetFormat() {
    return "Group";
  }

  @Override
  public String hGetStringValue() {
    return null;
  }
  
  @Override
  public void hSetStringValue(String pValue) throws Exception {
    throw new Exception("Impossible d'affecter un contenu à un champ de type 'Group'.");
  }
  
  @Override
  public void hRemoveRessources() {
    // Releases resources recursively: each child that is a field gets the call, and other nodes
    // are skipped.
    NodeList lNodes = this.getChildNodes();
    IWChamp lChamp = null;
    for(int i=0; i<lNodes.getLength(); i++) {
      Node lNode = lNodes.item(i);
      if (lNode instanceof IWChamp) {
        lChamp = (IWChamp)lNode;
        lChamp.hRemoveRessources();
      }
    }
  }
  
  @Override
  public void hAddFils(IWChamp pFils) throws Exception {
    appendChild((Node)pFils);
  }
  
  @Override
  public IWChamp hGetFils(String pCodeChampFils) throws Exception {
    return (IWChamp)HDomSearch.hFindFirst(this, pCodeChampFils);
  }
  
  //==================================================================================
  // Gestion Saxhandler
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text is only forwarded while inside a child, so text lying directly in the group element is
    // dropped.
    if (fStackElement > 0) {
      ((IWChamp)getLastChild()).wGetSaxHandler().characters(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // At depth zero this is the group's own end tag, which is ignored; otherwise the child gets
    // the event and the depth drops, back to zero once the child's element closes.
    if (fStackElement > 0) {
      ((IWChamp)getLastChild()).wGetSaxHandler().endElement(uri, localName, qName);
      fStackElement--;
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (fStackElement == -1) {
      fStackElement = 0; // L'élément de ce champ ne doit pas être rechargé => il est déjà chargé
    } else if (fStackElement == 0) {
      String format = atts.getValue(WChamp.TAG_CHAMP_ATT_FORMAT);
      try {
        // Example: inside the group, a start tag a with format="Text" creates a WChampText named
        // a. That field gets its own start tag, which it ignores, and is appended, and the depth
        // becomes 1.
        IWChamp lChamp = HChampMgr.hNewChamp(hGetAgent(), format, qName);
        lChamp.wGetSaxHandler().startElement(uri, localName, qName, atts);
        hAddFils(lChamp);
        fStackElement = 1;
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec à la création d'un champ fils d'un groupe.");
      }
    } else {
      ((IWChamp)getLastChild()).wGetSaxHandler().startElement(uri, localName, qName, atts);
      fStackElement++;
    }
  }
}
