/*
 * Extends the item-type SAX handler with the validation-rule elements of HItemTypeFs. Inside bdp,
 * and only when the type being parsed is its own target, validAttrParent, validAttrIfNull and
 * validAttrMatchSgn each add a rule. A pb element inside an open rule element sets that rule's
 * problem type, code and message, and its text becomes the problem content. While an XSL templates
 * handler is held, start, character and other events go to it instead. Any element not handled
 * here falls through to the base handler.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.XItemTypeSaxHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;

import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XItemTypeFsSaxHandler extends XItemTypeSaxHandler {

  public static final String TAG_VALIDATTRPARENT = "validAttrParent";
  public static final String TAG_VALIDATTRPARENT_ATT_REFURI = "refUri";
  public static final String TAG_VALIDATTR_REGEXNM = "regexpNm";
  public static final String TAG_VALIDATTR_REGEXNS = "regexpNs";
  public static final String TAG_VALIDATTR_REGEXSGN = "regexpSgn";
  public static final String TAG_VALIDATTRIFNULL = "validAttrIfNull";
  public static final String TAG_VALIDATTRMATCHSGN = "validAttrMatchSgn";

  /**
   * False when this handler parses another type's description on behalf of a child type. All
   * validation elements are then passed to the base handler.
   */
  protected boolean fIsLastItemType = true;

  protected TemplatesHandler fXslParser = null;
  protected int fXslDepth = 0;
  /**
   * The rule whose element is currently open. A nested pb element fills this rule's problem
   * fields.
   */
  protected HItemTypeFs.ValidPtrOnAttr fValidPtr = null;
  protected boolean fIsInPb = false;

  public XItemTypeFsSaxHandler(XMLReader pXmlReader, HItemType pItemType, IHTransaction pTrans, boolean pIsLastItemType) {
    super(pXmlReader, pItemType, pTrans);
    fIsLastItemType = pIsLastItemType;
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // Closing a rule element ends pb capture. Other closings go to the base class's skip counter.
    if (fValidPtr != null && (TAG_VALIDATTRIFNULL.equals(pLocalName) || TAG_VALIDATTRMATCHSGN.equals(pLocalName))) {
      fValidPtr = null;
    } else if (fIsInPb && "pb".equals(pLocalName)) {
      fIsInPb = false;
    } else {
      super.endElement(pUri, pLocalName, pLocalName);
    }
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    if (fXslParser != null) {
      fXslDepth++;
      fXslParser.startElement(pUri, pLocalName, pQName, pAtts);
      return;
    } else if (fIsLastItemType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRPARENT.equals(pLocalName)) {
      // Without refUri, the parent's uri is built from the espace and code attributes.
      String vRefUri = pAtts.getValue(TAG_VALIDATTRPARENT_ATT_REFURI);
      if (vRefUri == null) {
        vRefUri = HQCode.hGetUri(pAtts.getValue("espace"), pAtts.getValue("code"));
      }
      ((HItemTypeFs) fItemType).wAddValidLink(new HItemTypeFs.ValidPtrParent((HItemTypeFs) fItemType, vRefUri));
    } else if (fIsLastItemType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRIFNULL.equals(pLocalName)) {
      HItemTypeFs.ValidPtrIfNull vVal = new HItemTypeFs.ValidPtrIfNull();
      vVal.fNm = pAtts.getValue("nm");
      vVal.fNs = pAtts.getValue("ns");
      vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
      vVal.wSetRegexNs(pAtts.getValue(TAG_VALIDATTR_REGEXNS));
      ((HItemTypeFs) fItemType).wAddValidLink(vVal);
      // Kept after being added to the list, so a pb element that follows can still fill its
      // problem fields.
      fValidPtr = vVal;
    } else if (fIsLastItemType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRMATCHSGN.equals(pLocalName)) {
      HItemTypeFs.ValidPtrMatchSgn vVal = new HItemTypeFs.ValidPtrMatchSgn();
      vVal.fNm = pAtts.getValue("nm");
      vVal.fNs = pAtts.getValue("ns");
      vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
      vVal.wSetRegexNs(pAtts.getValue(TAG_VALIDATTR_REGEXNS));
      vVal.wSetRegexSgn(pAtts.getValue(TAG_VALIDATTR_REGEXSGN));
      ((HItemTypeFs) fItemType).wAddValidLink(vVal);
      fValidPtr = vVal;
    } else if (fValidPtr != null && "pb".equals(pLocalName)) {
      fIsInPb = true;
      fValidPtr.fPbType = pAtts.getValue("typ");
      fValidPtr.fPbCode = pAtts.getValue("cd");
      fValidPtr.fPbMsg = pAtts.getValue("msg");
    } else {
      // Elements such as bdp, ssParent and module go here. This is also how fCurrentCateg gets set
      // before the rule branches can match.
      super.startElement(pUri, pLocalName, pQName, pAtts);
    }
  }

  /**************************************************
   * SAX Parsing : déléguation à XslParser
   **************************************************/
  @Override
  public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    if (fXslParser != null) {
      fXslParser.characters(pChar, pStart, pLength);
    } else if (fIsInPb && fValidPtr != null) {
      // Text can arrive in several chunks, so the chunks are joined: "No " then "target" gives "No
      // target".
      if (fValidPtr.fPbContent != null)
        fValidPtr.fPbContent += new String(pChar, pStart, pLength);
      else
        fValidPtr.fPbContent = new String(pChar, pStart, pLength);
    } else {
      super.characters(pChar, pStart, pLength);
    }
  }

  /**
   * Like the other forwarding methods, this sends the event to the XSL handler while one is held
   * and to the base behaviour otherwise.
   */
  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    if (fXslParser != null)
      fXslParser.endPrefixMapping(pPrefix);
    else
      super.endPrefixMapping(pPrefix);
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fXslParser != null) {
      fXslParser.ignorableWhitespace(pCh, pStart, pLength);
    } else {
      super.ignorableWhitespace(pCh, pStart, pLength);
    }
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    if (fXslParser != null) {
      fXslParser.processingInstruction(pTarget, pData);
    } else {
      super.processingInstruction(pTarget, pData);
    }
  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    if (fXslParser != null) {
      fXslParser.setDocumentLocator(pLocator);
    } else {
      super.setDocumentLocator(pLocator);
    }
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    if (fXslParser != null)
      fXslParser.skippedEntity(pName);
    else
      super.skippedEntity(pName);
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    if (fXslParser != null) {
      fXslParser.startPrefixMapping(pPrefix, pUri);
    } else {
      super.startPrefixMapping(pPrefix, pUri);
    }
  }
}
