/*
 * Collects the pointers of one cached item into an HItemDefVersNet list, as chosen by the fType
 * set through hSetValues. A positive type reads the item's own Ref or Link attributes (outgoing
 * pointers). Zero or a negative type walks the chain of pointers aimed at the item (incoming
 * pointers). Each match becomes an HPointer appended by xAddAtEnd.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;

public class HReqItNetBase implements IHReqItNet, IHReqItNetBase {

  /**
   * 1 keeps outgoing refs, other positive values keep outgoing links, -1 keeps incoming refs, and
   * 0 or other negative values keep incoming links.
   */
  public int fType = 0;
  public String fNameNs = null;
  public String fName = null;


  @Override
  public void hSetValues(int pType, String pNameNs, String pName) {
    fType = pType;
    fNameNs = pNameNs;
    fName = pName;
  }

  public void xAddPointers(HItemDefVersNet pIdv, XItemCache pItem) throws Exception {
    if(fType>0){
      Object[] attrs = pItem.hGetAttrs();
      if(attrs!=null){
        // Attributes come in groups of four: a type string, two field attributes read through
        // xGetFieldAttr, then the pointer object. The type is matched with ==, so it must be the
        // same String instance as the literal.
        for (int i = 0; i < attrs.length; i+=4) {
          String typeField = (String)attrs[i];
          if(fType==1){
            /*
             * Ref
             */
            if(typeField=="Ref"){
              XItemCache.XRef ref = (XItemCache.XRef)attrs[(i+3)];
              HItemDefVersNet.HPointer cur = pIdv.new HPointer();
              xAddAtEnd(pIdv, cur);
              cur.fIdDest = ref.fPtd.fId;
              cur.fNameNs = pItem.xGetFieldAttr(i+1);
              cur.fName = pItem.xGetFieldAttr(i+2);
              cur.fParams = ref.hGetParamsRel();
              cur.fType = fType;
            }
            /*
             * Link
             */
          }else if(typeField=="Link"){
            XItemCache.XLink link = (XItemCache.XLink)attrs[(i+3)];
            HItemDefVersNet.HPointer cur = pIdv.new HPointer();
            xAddAtEnd(pIdv, cur);
            cur.fIdDest = link.fPtd.fId;
            cur.fNameNs = pItem.xGetFieldAttr(i+1);
            cur.fName = pItem.xGetFieldAttr(i+2);
            cur.fParams = link.hGetParamsRel();
            cur.fType = fType;
          }
        }
      }
    }else{
      // For incoming pointers, the destination is the pointing item. Its names sit just before the
      // pointer's attribute index, e.g. a pointer at index 7 has its names at 5 and 6.
      XItemCache.XLink cur = pItem.fFirstPointer;
      while(cur!=null){
        if(fType==-1){ //uniquement Ref
          // Compares exact classes, so an XRef never counts as a link here.
          if((cur.getClass()==XItemCache.XRef.class)){
            int idx = cur.fItem.xGetIndexAttrPointer(cur);
            HItemDefVersNet.HPointer clt = pIdv.new HPointer();
            xAddAtEnd(pIdv, clt);
            clt.fIdDest = cur.fItem.fId;
            clt.fNameNs = cur.fItem.xGetFieldAttr(idx-2);
            clt.fName = cur.fItem.xGetFieldAttr(idx-1);
            clt.fParams = cur.hGetParamsRel();
            clt.fType = fType;
          }
        }else{
          if((cur.getClass()==XItemCache.XLink.class)){
            int idx = cur.fItem.xGetIndexAttrPointer(cur);
            HItemDefVersNet.HPointer clt = pIdv.new HPointer();
            xAddAtEnd(pIdv, clt);
            clt.fIdDest = cur.fItem.fId;
            clt.fNameNs = cur.fItem.xGetFieldAttr(idx-2);
            clt.fName = cur.fItem.xGetFieldAttr(idx-1);
            clt.fParams = cur.hGetParamsRel();
            clt.fType = fType;
          }
        }
        cur = cur.fNextPointer;
      }
    }
  }

  /**
   * Walks to the tail on each call, which keeps pointers in discovery order at a linear cost per
   * append.
   */
  protected void xAddAtEnd(HItemDefVersNet pIdv, HItemDefVersNet.HPointer pClt){
    HItemDefVersNet.HPointer cur = pIdv.fFirstPointer;
    if(cur==null){
      pIdv.fFirstPointer = pClt;
    }else{
      while(cur.fNextPointer!=null){
        cur = cur.fNextPointer;
      }
      cur.fNextPointer = pClt;
    }
  }

}
