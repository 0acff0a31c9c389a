/*
 * Extends HItemType with link-validation rules and extra description texts called overlays.
 * xLoadItemType parses the type's own description. Only if that succeeds does it parse each
 * overlay through one reader and handler, and then it calls xLoadItemTypeEnd. During parsing the
 * handler adds IValidPtr rules through wAddValidLink. wValidLinks loads the type on first use and
 * then runs each rule in order against one link. A rule can filter on the link's name and
 * namespace and then flag a missing target or a signature mismatch, or it can delegate to another
 * item type's rules.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.item.fs.XItemCache.XLink;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.fw.log.LogMgr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HItemTypeFs extends HItemType {

  /**
   * Called once per link with its namespace, its name, the link that collects problems, and the
   * pointed item. The pointed item may be null.
   */
  public static interface IValidPtr {
    public void validPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pXItemPtd) throws Exception;
  }

  public static class ValidPtrParent implements IValidPtr {
    protected String fUriParent = null;
    protected HItemTypeFs fItemTypeFrom = null;
    
    public ValidPtrParent(HItemTypeFs pItemTypeFrom, String pUriParent) {
      fUriParent = pUriParent;
      fItemTypeFrom = pItemTypeFrom;
    }

    
    @Override
    public void validPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception {
      // The parent type is looked up again on each call, in the workspace of the source type, and
      // its whole rule list is run on the same link.
      HItemTypeFs vItemType = (HItemTypeFs) fItemTypeFrom.fWsp.hGetItemType(fUriParent);
      vItemType.wValidLinks(pNameNs, pNmDt, pLink, pPtdItem);
    }
  }
  
  /**
   * Every filter that is set must pass before xValidPtr runs. A null filter is not applied, so a
   * rule with no filters checks every link.
   */
  public static abstract class ValidPtrOnAttr implements IValidPtr {
    protected String fNs = null;
    protected String fNm = null;
    protected Pattern fRegexNs = null;
    protected Pattern fRegexNm = null;
    protected String fPbType = null;
    protected String fPbCode = null;
    protected String fPbMsg = null;
    protected String fPbContent = null;

    @Override
    public void validPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception {
      //Tester si c'est le bon nom
      if (fNm != null) {
        // Example: with fNm "ref", a link named "ref" continues. A link with a null name or the
        // name "img" is left silently, with no problem added.
        if (pNmDt == null || !fNm.equals(pNmDt))
          return;
      }
      //Tester si c'est le bon ns
      if (fNs != null) {
        if (pNameNs == null || !fNs.equals(pNameNs))
          return;
      }
      
      //Tester si c'est le bon nom par regexp
      if (fRegexNm != null) {
        if (pNmDt == null || !fRegexNm.matcher(pNmDt).matches())
          return;
      }
      //Tester si c'est le bon ns par regexp
      if (fRegexNs != null) {
        if (pNameNs == null || !fRegexNs.matcher(pNameNs).matches())
          return;
      }
      xValidPtr(pNameNs, pNmDt, pLink, pPtdItem);
    }
    
    protected abstract void xValidPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception;

    protected void xAddProblem(XLink pLink) {
      // The four values come from the pb element of the rule's description and may each be null.
      pLink.addProblem(fPbType, fPbCode, fPbMsg, fPbContent);
    }

    public void wSetRegexNm(String pRegex) {
      // A null or empty expression leaves the filter unset. An invalid one makes Pattern.compile
      // throw.
      if (pRegex == null || pRegex.length() == 0)
        return;
      fRegexNm = Pattern.compile(pRegex);
    }

    public void wSetRegexNs(String pRegex) {
      if (pRegex == null || pRegex.length() == 0)
        return;
      fRegexNs = Pattern.compile(pRegex);
    }
  }
  
  public static class ValidPtrIfNull extends ValidPtrOnAttr {

    @Override
    protected void xValidPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception {
      // Flags the link when it has no target or the target reports itself null.
      if (pPtdItem == null || pPtdItem.hIsNull()) {
        xAddProblem(pLink);
      }
    }
  }
  
  public static class ValidPtrMatchSgn extends ValidPtrOnAttr {
    protected Pattern fRegexSgn = null;

    @Override
    protected void xValidPtr(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception {
      // Without a signature pattern this rule never flags anything.
      if (fRegexSgn == null)
        return;
      String vSgn = null;
      if (pPtdItem != null) {
        vSgn = pPtdItem.hGetSignature();
        // The item's own signature is used first, then its item type's signature. A null target,
        // or no signature at all, is flagged.
        if (vSgn == null) {
          IHItemType vItemType = pPtdItem.getItemType();
          if (vItemType != null) {
            vSgn = vItemType.hGetItemTypeSignature();
          }
        }
      }
      // matches() needs the whole signature to fit: "doc.*" accepts "docA" but not "xdocA".
      if (vSgn == null || !fRegexSgn.matcher(vSgn).matches())
        xAddProblem(pLink);
    }

    public void wSetRegexSgn(String pRegex) {
      if (pRegex == null || pRegex.length() == 0)
        return;
      fRegexSgn = Pattern.compile(pRegex);
    }    
  }

  /**
   * Stays null until the first rule is added. Rules run in the order they were added.
   */
  protected List<IValidPtr> fValidLinks = null;
  
  
  /**
   * Each entry is a complete XML text, parsed after the main description.
   */
  protected String[] fOverlaySs = null; 
  
  public HItemTypeFs(IHWorkspace pWsp, IHItem pItem, String[] pOverlaySs) {
    super(pWsp, pItem);
    fOverlaySs = pOverlaySs;
  }
  
  
  public void wValidLinks(String pNameNs, String pNmDt, XLink pLink, XItemCache pPtdItem) throws Exception {
    // fModules is set at the start of xLoadItemType, so only the first caller loads. The check and
    // the load both run under the lock on this object.
    synchronized (this) {
      if (fModules == null)
        xLoadItemType();
    }
    // The field is read once, so a later xReset that nulls it does not affect this loop.
    List<IValidPtr> vList = fValidLinks;
    if (vList != null) {
      for (IValidPtr vValidPtr : vList) {
        vValidPtr.validPtr(pNameNs, pNmDt, pLink, pPtdItem);
      }
    }
  }

  public void wAddValidLink(IValidPtr pValidPtr) {
    if (fValidLinks == null)
      fValidLinks = new ArrayList<IValidPtr>(6);
    fValidLinks.add(pValidPtr);
  }

  @Override
  protected synchronized void xReset() {
    fValidLinks = null;
    super.xReset();    
  }

  @Override
  protected ContentHandler xCreateItemTypeSaxHanlder(XMLReader pXmlReader, HItemType pItemTypeToLoad, IHTransaction pTrans) {
    // The flag is true only when this type is its own target. When a parent's description is
    // parsed for a child, the flag is false, so the parent's validation elements are ignored.
    return new XItemTypeFsSaxHandler(pXmlReader, pItemTypeToLoad, pTrans, pItemTypeToLoad == this);
  }
  
  @Override
  protected void xLoadItemType() {
    // Set before parsing, so wValidLinks treats the type as loaded from this point, even if
    // parsing fails.
    fModules = new ArrayList<>(12);
    // Overlays and the end step run only when the main description parsed successfully.
    if (xLoadItemTypeParse(this, null)) {
      if (fOverlaySs != null && fOverlaySs.length > 0) {
        try {
          XMLReader vXmlReader = xGetXmlReader();
          // One handler serves every overlay, so its state, such as the current category, carries
          // over from one overlay to the next.
          vXmlReader.setContentHandler(xCreateItemTypeSaxHanlder(vXmlReader, this, null));
          for (String vOverlay : fOverlaySs) {
            vXmlReader.parse(new InputSource(new StringReader(vOverlay)));
          }
          xFreeXmlReader(vXmlReader);
        } catch (Exception e) {
          // A failure records a compile problem and skips the remaining overlays. xLoadItemTypeEnd
          // still runs.
          wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", LogMgr.getMessage(e).readAsTextFormat(true)));
        }
      }
      xLoadItemTypeEnd();
    }
  }
}
