/*
 * Builds an in-memory network of item descriptors from a SAX stream: each iNet element fills one
 * HItemDefVersNet, and each ptr element adds a pointer to the item opened last. The first iNet
 * fills the item given to the constructor, and later ones are created with that item's
 * fNetContext. fItems keeps the items in document order, and endDocument uses it to resolve
 * pointer targets from ids to URIs.
 */
package com.velvevo.m.bdp.item.ora;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.base.HItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XItemNetSaxHandler extends DefaultHandler {
  
  HItemDefVersNet           fCurrentItem              = null;

  HItemDefVersNet.HPointer  fCurrentPointer           = null;

  boolean                   fFirst                    = true;

  /** Les items du réseau, dans l'ordre du document. */
  List fItems = new ArrayList();

  public XItemNetSaxHandler(HItemDefVersNet pFirstItem) {
    super();
    fCurrentItem = pFirstItem; 
  }

  @Override
  public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    // Matching uses the local name, which SAX may leave empty when the parser is not
    // namespace-aware.
    if ("iNet".equals(pLocalName)) {
      // Resetting the chain makes the next ptr the first pointer of this item.
      fCurrentPointer = null;
      if (fFirst) {
        fFirst = false;
      } else {
        fCurrentItem = new HItemDefVersNet(fCurrentItem.fNetContext, HQCode.hGetUri(pAtts.getValue("sp"), pAtts.getValue("cd")));
      }
      fItems.add(fCurrentItem);
      String vVal = null;
      fCurrentItem.fTitle = pAtts.getValue("ti");
      vVal = pAtts.getValue("id");
      if (vVal != null && vVal.length() > 0) {
        // A malformed number is ignored and the field keeps its prior value.
        try {
          fCurrentItem.fId = Integer.parseInt(vVal);
        } catch (Exception e) {
        }
      }
      vVal = pAtts.getValue("ss");
      if (vVal != null && vVal.length() > 0) {
        try {
          fCurrentItem.fIdSs = Integer.parseInt(vVal);
        } catch (Exception e) {
        }
      }
      vVal = pAtts.getValue("st");
      if (vVal != null && vVal.length() > 0) {
        try {
          fCurrentItem.fStatus = Short.parseShort(vVal);
        } catch (Exception e) {
        }
      }
      vVal = pAtts.getValue("dt");
      if (vVal != null && vVal.length() > 0) {
        try {
          // The formatter is a shared static, so parsing holds its lock.
          synchronized (HItem.sDateFormat) {
            fCurrentItem.fModifDt = HItem.sDateFormat.parse(vVal);
          }
        } catch (Exception e) {
        }
      }
      fCurrentItem.fVersion = pAtts.getValue("vr");
      fCurrentItem.fComment = pAtts.getValue("vc");
    } else if ("ptr".equals(pLocalName)) {
      HItemDefVersNet.HPointer vPtr = fCurrentItem.new HPointer();
      if (fCurrentPointer != null) {
        fCurrentPointer.fNextPointer = vPtr;
      } else {
        fCurrentItem.fFirstPointer = vPtr;
      }
      fCurrentPointer = vPtr;
      // id and ty are parsed without a catch, so a missing or non-numeric value stops parsing with
      // NumberFormatException.
      vPtr.fIdDest = Integer.parseInt(pAtts.getValue("id"));
      vPtr.fNameNs = pAtts.getValue("ns");
      vPtr.fName = pAtts.getValue("na");
      vPtr.fParams = pAtts.getValue("pa");
      vPtr.fType = Integer.parseInt(pAtts.getValue("ty"));
    }
  }
  
  /**
   * Les pointeurs du réseau donnent l'id de l'item attaqué : son uri est celle de l'item du réseau de
   * cet id (les pointeurs vers un item hors du réseau restent sans uri).
   */
  @Override
  public void endDocument() throws SAXException {
    List vItems = fItems;
    for (int i = 0; i < vItems.size(); i++) {
      for (HItemDefVersNet.HPointer vPtr = ((HItemDefVersNet) vItems.get(i)).fFirstPointer; vPtr != null; vPtr = vPtr.fNextPointer) {
        // The scan stops at the first item whose id matches, so with duplicate ids the earliest in
        // document order wins; the cost grows with items times pointers.
        for (int j = 0; j < vItems.size() && vPtr.fUriDest == null; j++) {
          HItemDefVersNet vDest = (HItemDefVersNet) vItems.get(j);
          if (vDest.fId == vPtr.fIdDest) vPtr.fUriDest = vDest.getUri();
        }
      }
    }
  }

}
