/*
 * Builds an XML outline of an item as an in-memory document and returns it as a node. getFacet
 * opens a serializer over a blob and writes an outline element that wraps an item element carrying
 * the fragment uri, signature and status. It then calls writeOutline to write the body. For a root
 * call with no sub-item id, writeOutline emits an itemRoot element holding an empty titleNode with
 * the item title. The xp value on itemRoot comes from fXpItemRoot, which the loader sets after
 * construction.
 */
package com.velvevo.m.bdp.facet.outline.leaf;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.facet.outline.FacetOutline;
import com.velvevo.m.bdp.facet.outline.IFacetOutline;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.wsp.repos.WspUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

public class FacetOutlineLeaf extends Facet implements IFacetOutline{
  
  /**
   * Written as the xp attribute of itemRoot, where null leaves the attribute out;
   * FacetOutlineLeafLoader assigns it from the module configuration.
   */
  protected String fXpItemRoot = null;

  public FacetOutlineLeaf(IHItemType pItemType, String pCodeFacet, String pRegSgn){
    super(pItemType, pCodeFacet, pRegSgn);
  }
  
  public ISrcNode getFacet(IWspSrc pSrc, String pIdSubItem, HTransformParams pParams) throws Exception {
    final OutputStreamBlob blob = new OutputStreamBlob();
    // A missing or empty depth keeps -1, while a non-numeric value makes parseInt throw and
    // getFacet fails.
    String lDepthParam = pParams.hGetValueParam("depth");
    int lDepth = -1;
    if(lDepthParam!=null && lDepthParam.length()>0) lDepth = Integer.parseInt(lDepthParam) ;
    
    // Init ou recup options de transformations
    Properties lOutputProps = new Properties();
    lOutputProps.put("method","xml");
    lOutputProps.put("encoding","UTF-8");
    FacetOutline.SerializerMergeDoc lSerialer = new FacetOutline.SerializerMergeDoc();
    lSerialer.init(blob, lOutputProps);
    
    // Holds the source and then the sub-item id, in that order, and is handed down to
    // writeOutline.
    List<Object> lWRef = new ArrayList<Object>();
    lWRef.add(pSrc);
    lWRef.add(pIdSubItem); // null si item/document
    AttributesImpl lAtts = new AttributesImpl();
    lSerialer.startDocument();
    // outline is opened while the attribute list is still empty, so uri, sgn and st, added next,
    // go on item.
    lSerialer.startElement("", "outline", "outline", lAtts);
    lAtts.addAttribute("", "uri", "uri", "CDATA", WspUri.buildFragmentUri(pSrc.getSrcUri(), pIdSubItem));
    // A sub-item request reads the item aspect, cast to IHItem to get the sub-item signature;
    // otherwise the item definition's own signature is used.
    IHItemDef lItemDef = pIdSubItem!=null ? pSrc.getAspect(IWspSrc.ITEM_ASPECT_TYPE) : pSrc.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    String lSgn = pIdSubItem!=null ? ((IHItem)lItemDef).hGetSubItemSgn(pIdSubItem) : lItemDef.hGetSignature();
    // A null signature drops sgn, but st is written in every case.
    if(lSgn!=null) lAtts.addAttribute("", "sgn", "sgn", "CDATA", lSgn);
    lAtts.addAttribute("", "st", "st", "CDATA", HCharSeqUtil.hGetIntToString(lItemDef.hGetStatus()));
    lSerialer.startElement("", "item", "item", lAtts);
    writeOutline(lSerialer, lItemDef, pIdSubItem, true, pParams, lDepth, lWRef);
    lSerialer.endElement("", "item", "item");
    lSerialer.endElement("", "outline", "outline");
    lSerialer.endDocument();
    // Both flushes and the blob close must come before the blob is read, so the returned node gets
    // the whole document and its final length.
    lSerialer.flush();
    lSerialer.flushWriter();
    blob.close();
    return new SrcNodeOneShot(blob.getInputStream(true), blob.getLength(), System.currentTimeMillis(), "text/xml");
  }

  /**
   * Writes nothing when pIsRoot is false; for a root item without a sub-item id it writes the
   * itemRoot entry with its title node.
   */
  public void writeOutline(ContentHandler pHandler, IHItemDef pItemDef, String pIdSubItem, boolean pIsRoot, HTransformParams pParams, int pDepth, List pWRef) throws Exception {
    if(pIsRoot){
      if(pIdSubItem!=null && pIdSubItem.length()>0) {
        LogMgr.publishException("TODO : FacetOutlineLeaf avec pIdSubItem.");
      } else {
        // generation de l'entrée item + titre
        AttributesImpl lAtts = new AttributesImpl();
        if(fXpItemRoot!=null)   lAtts.addAttribute("", "xp", "xp", "CDATA", fXpItemRoot)  ;
        pHandler.startElement("", "itemRoot", "itemRoot", lAtts);
        // Clearing stops xp from carrying over onto titleNode.
        lAtts.clear();
        if(pItemDef.hGetTitle()!=null)   lAtts.addAttribute("", "title", "title", "CDATA", pItemDef.hGetTitle())  ;
        pHandler.startElement("", "titleNode", "titleNode", lAtts);
        pHandler.endElement("", "titleNode", "titleNode");
        pHandler.endElement("", "itemRoot", "itemRoot");
      }
    }
  }

}
