/*
 * Resolves external entity references found while validating an item, by turning each expanded
 * system id into an item lookup in the workspace. The lookup runs inside the transaction given at
 * construction. When a matching item exists, it returns an input source bound to that item's
 * stored content; otherwise it returns null.
 */
package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.IOException;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;

public class HXniResolver implements XMLEntityResolver {
  
  protected IHWorkspace fWsp = null;  
  protected IHItem fItem=null;
  protected IHTransaction fTrans=null;
  
  public HXniResolver(IHWorkspace pWsp,IHItem pItem,IHTransaction pTrans) {
    fWsp = pWsp;
    fItem = pItem;
    fTrans = pTrans;
  }
  
  public XMLInputSource resolveEntity(XMLResourceIdentifier pResourceIdentifier)  throws XNIException, IOException {
    
    String vUrl = pResourceIdentifier.getExpandedSystemId();
    HXMLInputSource vResult = null;
    try {
      HRes vRes = new HRes().hParseUrl(vUrl);
      HItemDef vItemDef = fWsp.hGetItemDef(vRes.hGetSpace(), vRes.hGetCode(), fTrans);
      if(vItemDef!=null) {
        // Only a status above zero gets a source. An unknown item or a status of zero or less
        // falls through to the null result.
        if(vItemDef.fStatus>0) {
          vResult = new HXMLInputSource(null,pResourceIdentifier.getLiteralSystemId(), pResourceIdentifier.getBaseSystemId());
          // The two trailing nulls mean no opened-stream list and no item type are passed along
          // for tracking.
          vResult.hSetValues(fWsp.hGetRepository().hGetContentAccess(),fTrans,vItemDef.fId,fWsp.hGetItemType(vItemDef.fIdSs).hGetContentFormat(),vRes.hGetResUri(), null, null);
        }
      }
    }
    catch(Exception e) {
      // Failures are logged with the URL and item rather than rethrown, so the caller still
      // receives null.
      HLogMgr.hPublishException(e, "Echec \u00e0 la r\u00e9solution de l'url : "+vUrl+" lors de la validation de l'item "+fItem); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return vResult;
  }
}
