/*
 * A SAX handler for item type definitions that catches the validator elements in the "bdp"
 * category and registers them on the HItemTypeFs being parsed. All other elements go to the base
 * handler. Inside validAttrXsl, every event goes to a Xalan TemplatesHandler until the nested
 * element closes, and the compiled stylesheet becomes a ValidPtrXsl. validAttrIfNull and
 * validAttrMatchSgn stay current while their nested pb element is read, so pb can fill in the
 * problem fields. Validators are registered only when fIsLastItemType is true.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.XItemTypeSaxHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XItemTypeFsSaxHandler extends XItemTypeSaxHandler {

  public static final String TAG_VALIDATTRXSL = "validAttrXsl";
  public static final String TAG_VALIDATTRXSLPARENT = "validAttrXslParent";
  public static final String TAG_VALIDATTRPARENT = "validAttrParent";
  public static final String TAG_VALIDATTR_REGEXNM = "regexpNm";
  public static final String TAG_VALIDATTR_REGEXNS = "regexpNs";
  public static final String TAG_VALIDATTR_REGEXSGN = "regexpSgn";
  public static final String TAG_VALIDATTRIFNULL = "validAttrIfNull";
  public static final String TAG_VALIDATTRMATCHSGN = "validAttrMatchSgn";

  /**
   * Set from the constructor argument; HItemTypeFs passes true only when the handler's item type
   * is the instance itself.
   */
  protected boolean fIsLastItemType = true;
  /** Non null tant qu'une feuille XSL de validation est en cours de lecture. */
  protected TemplatesHandler fXslParser = null;
  /**
   * Counts elements open under validAttrXsl. The validAttrXsl element itself is not forwarded.
   */
  protected int fXslDepth = 0;
  protected HItemTypeFs.ValidPtrOnAttr fValidPtr = null;
  /**
   * True between the start and end of a pb element, so characters go to the current validator.
   */
  protected boolean fIsInPb = false;
  
  
  public XItemTypeFsSaxHandler(XMLReader iReader, HItemType iItemType, IHTransaction iTransac, boolean iIsLastItemType){
    super(iReader, iItemType, iTransac);
    fIsLastItemType = iIsLastItemType;
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Trace: validAttrXsl starts with a depth of 0. The stylesheet root raises it to 1 and its end
    // brings it back to 0, which finishes the document and builds the Templates. The closing
    // validAttrXsl then takes the other branches.
    if (fXslParser != null){
      fXslDepth--;
      fXslParser.endElement(namespaceURI, localName, qName);
      if(fXslDepth==0){
        fXslParser.endDocument();
        // If getTemplates fails, the error is logged, nothing is registered, and the parser is
        // still cleared.
        try {
          ((HItemTypeFs)fItemType).wAddValidLink(new HItemTypeFs.ValidPtrXsl(fItemType, fXslParser.getTemplates()));
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
        fXslParser = null;
      }
    }else if (fValidPtr!=null && (TAG_VALIDATTRIFNULL.equals(localName)||TAG_VALIDATTRMATCHSGN.equals(localName))) fValidPtr = null;
    else if (fIsInPb && "pb".equals(localName)) fIsInPb=false ;
    else super.endElement(namespaceURI, localName, localName);
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)  throws SAXException {
    // While a stylesheet is being read, all of its content is forwarded, including elements whose
    // names match the validator tags.
    if (fXslParser != null){
      fXslDepth++;
      fXslParser.startElement(namespaceURI, localName, qName, atts);
    } else if (fCurrentCateg == "bdp" && TAG_VALIDATTRXSL.equals(localName)){
      // When this is not the last item type, no parser is created and the base handler's
      // fDepthPass is set to 0.
      if (fIsLastItemType){
        try {
          // A new factory is created for each stylesheet. startDocument must come before any
          // element is forwarded.
          fXslParser = ((SAXTransformerFactory)new TransformerFactoryImpl()).newTemplatesHandler();
          fXslParser.startDocument();
          fXslDepth = 0;
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      else fDepthPass = 0;
    } else if (fIsLastItemType && fCurrentCateg == "bdp" && TAG_VALIDATTRPARENT.equals(localName)){
      ((HItemTypeFs)fItemType).wAddValidLink(new HItemTypeFs.ValidPtrParent((HItemTypeFs)fItemType, new HQCode(atts.getValue("espace"), atts.getValue("code"))));
    } else if(fIsLastItemType && fCurrentCateg == "bdp" && TAG_VALIDATTRIFNULL.equals(localName)){
      // nm and ns are exact filters. An absent attribute gives null, which leaves that filter off.
      HItemTypeFs.ValidPtrIfNull ptrIfNull =  new HItemTypeFs.ValidPtrIfNull();
      ptrIfNull.fNm = atts.getValue("nm");
      ptrIfNull.fNs = atts.getValue("ns");
      ptrIfNull.wSetRegexNm(atts.getValue(TAG_VALIDATTR_REGEXNM));
      ptrIfNull.wSetRegexNs(atts.getValue(TAG_VALIDATTR_REGEXNS));
      ((HItemTypeFs)fItemType).wAddValidLink(ptrIfNull);
      // Kept as the current validator so that a nested pb element can set its problem fields.
      fValidPtr = ptrIfNull;
    } else if(fIsLastItemType && fCurrentCateg == "bdp" && TAG_VALIDATTRMATCHSGN.equals(localName)){
      HItemTypeFs.ValidPtrMatchSgn ptrMatchSgn =  new HItemTypeFs.ValidPtrMatchSgn();
      ptrMatchSgn.fNm = atts.getValue("nm");
      ptrMatchSgn.fNs = atts.getValue("ns");
      ptrMatchSgn.wSetRegexNm(atts.getValue(TAG_VALIDATTR_REGEXNM));
      ptrMatchSgn.wSetRegexNs(atts.getValue(TAG_VALIDATTR_REGEXNS));
      ptrMatchSgn.wSetRegexSgn(atts.getValue(TAG_VALIDATTR_REGEXSGN));
      ((HItemTypeFs)fItemType).wAddValidLink(ptrMatchSgn);
      fValidPtr = ptrMatchSgn;
    } else if(fValidPtr!=null && "pb".equals(localName)){
      // pb is handled only while a validator is current. Its text content is collected by
      // characters.
      fIsInPb=true;
      fValidPtr.fPbType = atts.getValue("typ");
      fValidPtr.fPbCode = atts.getValue("cd");
      fValidPtr.fPbMsg = atts.getValue("msg");
    } else if (fIsLastItemType && fCurrentCateg == "bdp" && TAG_VALIDATTRXSLPARENT.equals(localName)){
      ((HItemTypeFs)fItemType).wAddValidLink(new HItemTypeFs.ValidPtrParent((HItemTypeFs)fItemType, new HQCode(atts.getValue("espace"), atts.getValue("code"))));
    }else super.startElement(namespaceURI, localName, qName, atts);
  }

  @Override
  public void characters(char[] ch, int start, int length)  throws SAXException {
    if (fXslParser != null) fXslParser.characters(ch, start, length);
    else if(fIsInPb && fValidPtr!=null){
      // SAX may split text across several calls, so the chunks are joined. Example: "ab" followed
      // by "c" gives "abc".
      if(fValidPtr.fPbContent!=null) fValidPtr.fPbContent=fValidPtr.fPbContent+new String(ch, start, length);
      else fValidPtr.fPbContent = new String(ch, start, length);
    }
    else super.characters(ch, start, length);
  }

  @Override
  public void endPrefixMapping(String prefix)  throws SAXException {
    // This and the overrides below forward each event to the XSL parser while one is active, and
    // to the base handler otherwise.
    if (fXslParser != null) fXslParser.endPrefixMapping(prefix);
    else super.endPrefixMapping(prefix);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)  throws SAXException {
    if (fXslParser != null) fXslParser.ignorableWhitespace(ch, start, length);
    else super.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data)  throws SAXException {
    if (fXslParser != null) fXslParser.processingInstruction(target, data);
    else super.processingInstruction(target, data);
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    if (fXslParser != null) fXslParser.setDocumentLocator(locator);
    else super.setDocumentLocator(locator);
  }

  @Override
  public void skippedEntity(String name)  throws SAXException {
    if (fXslParser != null) fXslParser.skippedEntity(name);
    else super.skippedEntity(name);
  }

  @Override
  public void startPrefixMapping(String prefix, String uri)  throws SAXException {
    if (fXslParser != null) fXslParser.startPrefixMapping(prefix, uri);
    else super.startPrefixMapping(prefix, uri);
  }
}
