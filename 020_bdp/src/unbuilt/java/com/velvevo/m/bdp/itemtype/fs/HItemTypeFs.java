/*
 * An item type whose definition, plus an optional overlay XML string, registers an ordered list of
 * pointer validators. wValidLinks runs them on a link and loads the type first if needed. One
 * validator runs a compiled XSL over the source document and streams the output to a problem
 * handler bound to the link. Another looks up a second item type in the workspace and runs that
 * type's validators. The rest first filter on the pointer attribute's name and namespace, then
 * flag a null target or a signature that fails a regex. Each validator records its problems on the
 * XLink.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.item.fs.XItemCache.XLink;
import com.velvevo.m.bdp.item.fs.XItemCache.XProblem;
import com.velvevo.m.bdp.item.fs.XItemCache.XProblemSaxHandler;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HTransformerXalanDyn;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXResult;

import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.DTM;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HItemTypeFs extends HItemType {
  /**
   * Names of the stylesheet parameters that ValidPtrXsl sets before each transform.
   */
  public static final String XSL_PARAM_VALIDPOINTER_NAME = "vName";
  public static final String XSL_PARAM_VALIDPOINTER_NAMENS =  "vNameNs";
  public static final String XSL_PARAM_VALIDPOINTER_SPPTD =  "vSpPtd";
  public static final String XSL_PARAM_VALIDPOINTER_CDPTD =  "vCdPtd";
  public static final String XSL_PARAM_VALIDPOINTER_PARAM =  "vParam";
  public static final String XSL_PARAM_VALIDPOINTER_FCTUTILS =  "fctUtils";
  
  /**
   * Filled by wAddValidLink while the definition is parsed, and cleared by xReset. Null means no
   * validator is registered.
   */
  protected List fValidLinks = null;
  /**
   * Extra definition XML, set only by the workspace constructor and parsed after the main
   * definition.
   */
  protected String fOverlaySs = null;

  public HItemTypeFs(IHRepository iHRepository, IHItem iItem){
    super(iHRepository, iItem);
  }  
  
  public HItemTypeFs(IHWorkspace iWsp, IHItem iItem, String iOverlaySs){
    super(iWsp, iItem);
    fOverlaySs = iOverlaySs;
  }
  
  /**
   * A null fModules means the type is not loaded, so loading here also fills fValidLinks through
   * the SAX handler. Synchronized like xReset, so a reset cannot clear the list while it is being
   * walked. Validators run in the order they were added, which is document order.
   */
  public final synchronized void wValidLinks(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception{
    if(fModules==null) xLoadItemType();
    if (fValidLinks != null) {
      for (int i = 0; i < fValidLinks.size(); i++) ((IValidPtr) (fValidLinks.get(i))).validPtr(iNameNs, iName, iLink, iContext, iDTM, iCache);
    }  
  }
  
  public void wAddValidLink(IValidPtr iValidPtr) {
    // The list is created lazily on the first addition.
    if (fValidLinks == null) fValidLinks = new ArrayList(6);
    fValidLinks.add(iValidPtr);  
  }

  @Override
  protected synchronized void xReset(){
    fValidLinks = null;
    super.xReset();
  }
  
  @Override
  protected ContentHandler xCreateItemTypeSaxHanlder(XMLReader iReader, HItemType iItemType, IHTransaction iTransac){
    return new XItemTypeFsSaxHandler(iReader, iItemType, iTransac, iItemType==this);
  }
  
  /**
   * fModules is set before parsing, so a wValidLinks call that arrives during the load does not
   * start a second load. If the main parse returns false, the overlay and xLoadItemTypeEnd are
   * both skipped.
   */
  @Override
  protected void xLoadItemType(){
    fModules = new ArrayList(12);
    if(xLoadItemTypeParse(this, null)){
      if(fOverlaySs!=null){
        try {
          XMLReader xmlReader = xGetXmlReader();
          // The handler gets this as the item type, so it treats the overlay as the last item type
          // and registers any validators declared there.
          xmlReader.setContentHandler(xCreateItemTypeSaxHanlder(xmlReader, this, null));
          xmlReader.parse(new InputSource(new StringReader(fOverlaySs)));
          xFreeXmlReader(xmlReader);
        } catch (Exception e) {
          // Any failure in the overlay parse becomes a compile problem on the type instead of
          // being thrown.
          wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
        }
      }
      xLoadItemTypeEnd();
    }
  }
  
  /**
   * Utilisé pour indiquer une methode de validation du pointeur.
   *
   */
  public static interface IValidPtr{
    /**
     * Called once per pointer. Implementations report findings by adding problems to iLink.
     */
    public void validPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception;
  }

  /**
   * Pour les pointeurs XSL
   *
   */
  public static class ValidPtrXsl implements IValidPtr {
    protected Templates fXsl = null;
    protected IHItemType fItemTypeFrom = null;

    public ValidPtrXsl(IHItemType iItemTypeFrom, Templates iXsl) {
      fXsl = iXsl;
      fItemTypeFrom = iItemTypeFrom;
    }

    /**
     * The link's target space, code and params are passed in, together with an XFctUtils helper
     * built on the source type and the cache, so the stylesheet can query the target. The
     * transform runs on the document node of iDTM.
     */
    public void validPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception {
      try {
        TransformerImpl transformer = new HTransformerXalanDyn((StylesheetRoot) fXsl, iContext);
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_NAMENS, iNameNs);
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_NAME, iName);
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_SPPTD, iLink.hGetSpaceItemRel());
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_CDPTD, iLink.hGetCodeItemRel());
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_PARAM, iLink.hGetParamsRel());
        transformer.setParameter(XSL_PARAM_VALIDPOINTER_FCTUTILS, new XFctUtils(fItemTypeFrom, iCache));
        transformer.transformNode(iDTM.getDocument(), new SAXResult(new XProblemSaxHandler(iLink)));
      } catch (Throwable e) {
        XProblem problem = new XProblem();
        problem.fType = 1;
        problem.fCode = "system.validlinkfailed";
        problem.fMessage = "Echec à la validation d'un lien. Contactez votre administrateur";
        problem.fContent = e.toString();
        // The problem is pushed onto the head of the link's chain, so it comes before any problems
        // added earlier.
        problem.fNext = iLink.fFirstProblem;
        iLink.fFirstProblem = problem;
      }
    }
  }
  
  /**
   * Délègue la validation au type d'item parent.
   *
   */
  public static class ValidPtrParent implements IValidPtr {
    protected HQCode fParent = null;
    protected HItemTypeFs fItemTypeFrom = null;

    public ValidPtrParent(HItemTypeFs iItemTypeFrom, HQCode iParent){
      fParent = iParent;
      fItemTypeFrom = iItemTypeFrom;
    }
    
    public void validPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception{
      // The parent type is resolved through the source type's workspace on every call and cast to
      // HItemTypeFs. Its wValidLinks may load it lazily.
      HItemTypeFs itemType = (HItemTypeFs) fItemTypeFrom.fWsp.hGetItemType(fParent.hGetSpace(), fParent.hGetCode());
      itemType.wValidLinks(iNameNs, iName, iLink, iContext, iDTM, iCache);
    }
  }
  
  /**
   * Validation filtrée sur le nom et le namespace de l'attribut pointeur.
   *
   */
  public abstract static class ValidPtrOnAttr implements IValidPtr{
    protected String fNs = null;
    protected String fNm = null;
    protected Pattern fRegexNs = null;
    protected Pattern fRegexNm = null;
    protected String fPbType = null;
    protected String fPbCode = null;
    protected String fPbMsg  = null;
    protected String fPbContent = null;
    
    public void validPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception{
      // Each criterion is tested only when it is set, and all set criteria must pass. A null value
      // never passes a set criterion. Example: fNm "ref" with iName "ref2" returns without
      // validating. The regexes use matches(), so they must cover the whole string.
      if(fNm!=null && (iName==null || !fNm.equals(iName))) return;
      if(fNs!=null && (iNameNs==null || !fNs.equals(iNameNs))) return;
      if(fRegexNm!=null && (iName==null || !fRegexNm.matcher(iName).matches())) return;
      if(fRegexNs!=null && (iNameNs==null || !fRegexNs.matcher(iNameNs).matches())) return;
      xValidPtr(iNameNs, iName, iLink, iContext, iDTM, iCache);
    }
    
    protected abstract void xValidPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception;
    
    /**
     * The problem fields come from the nested pb element read by the SAX handler.
     */
    protected void xAddProblem(XLink iLink){
      iLink.addProblem(fPbType, fPbCode, fPbMsg, fPbContent);    
    }
    
    public void wSetRegexNm(String iRegex){
      // A null or empty expression leaves the filter unset.
      if(iRegex==null || iRegex.length()==0) return;
      fRegexNm = Pattern.compile(iRegex);
    }
    
    public void wSetRegexNs(String iRegex){
      if(iRegex==null || iRegex.length()==0) return;
      fRegexNs = Pattern.compile(iRegex);
    }
  }
  
  /**
   * Signale un problème si l'item pointé est null.
   *
   */
  public static class ValidPtrIfNull extends ValidPtrOnAttr {
    protected void xValidPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception{
      // One problem is reported when the cache says the pointed item is null.
      if(iCache.hIsNull())xAddProblem(iLink);
    }
  }
  
  /**
   * Signale un problème si la signature de l'item pointé ne correspond pas.
   *
   */
  public static class ValidPtrMatchSgn extends ValidPtrOnAttr {
    protected Pattern fRegexSgn = null;
    protected void xValidPtr(String iNameNs, String iName, XLink iLink, HXPathContextDyn iContext, DTM iDTM, XItemCache iCache) throws Exception{
      // With no signature regex set, nothing is checked.
      if (fRegexSgn == null) return;
      // The cached signature is used first. If it is null, the target item type's signature is
      // used instead, and if both are missing a problem is reported. Example: regex "a.*" accepts
      // "abc" and rejects "xbc".
      String sgn = iCache.hGetSignature();
      if (sgn == null) {
        IHItemType itemtype = iCache.hGetItemType();
        if(itemtype!=null) sgn = itemtype.hGetItemTypeSignature();
      }
      if (sgn == null || !fRegexSgn.matcher(sgn).matches()) xAddProblem(iLink);
    }

    public void wSetRegexSgn(String iRegex){
      if(iRegex==null || iRegex.length()==0) return;
      fRegexSgn = Pattern.compile(iRegex);
    }

  }
}
