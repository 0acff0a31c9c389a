/*
 * Serves view-object requests: the action code picks whether to show an item page, return an item
 * definition or its network of linked items, stream one of its resources, or revalidate it.
 * xExecute dispatches on that code, and most branches first call xParseUri to split the request
 * parameter into workspace, space, item code, resource uri and query string. Those parsed parts
 * fill the fields that the getters and hWriteDataItem read while the result page renders. The
 * result is either a page path in fPageResultat or a stream object in fResultatStream, and
 * hGetPageResultat prefers the stream. Action codes not handled here go to HSDialog.
 */
package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.viewobject.IHModuleViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.univers.HContextExecHttpServlet;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.InputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HSDialogViewObject extends HSDialog{
  /**
   * Action codes compared against hGetCdAction in xExecute; CDACTION_SHOW is also the default
   * returned by wGetDefaultCdAction.
   */
  public static final String    CDACTION_SHOW           = "Afficher";
  public static final String    CDACTION_SHOWPOPUP      = "ShowPopup";  
  public static final String    CDACTION_GETITEM        = "GetItem";
  public static final String    CDACTION_GETITEMDEF     = "GetItemDef";
  public static final String    CDACTION_DOWNLOAD       = "Download";
  public static final String    CDACTION_SHOWCONTENT    = "ShowContent";
  public static final String    CDACTION_REVALIDATE     = "Revalidate";
  public static final String    CDACTION_GETITEMNET     = "GetItemNet";
  
  /**
   * These page paths are static and not final, so assigning one changes the page used by every
   * later dialog.
   */
  public static String          sPageResultat           = "/serv/viewobject.jsp";
  public static String          sPageResultatPopUp      = "/serv/viewobject_popup.jsp";
  public static String          sPageResultatGetItem    = "/serv/viewobject_getitem.jsp";
  public static String          sPageResultatGetItemDef = "/serv/viewobject_getitemdef.jsp";
  public static String          sPageResultatGetItemNet = "/serv/viewobject_getitemnet.jsp";
  public static String          sPageResultatError      = "/serv/viewobject_error.jsp";
  
  /**
   * One formatter is shared by all instances, and SimpleDateFormat keeps mutable state, so every
   * use goes through xFormatDate, which locks on it.
   */
  public static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

/**
 * Set only in the catch blocks of the Download/ShowContent and Revalidate branches; otherwise it
 * stays null.
 */
protected IHLogMessage fErrorMessage;

  public HSDialogViewObject(WServiceViewObject pService) {
    super(pService);
    // Show keeps this default page; the other actions replace it in xExecute.
    fPageResultat = sPageResultat;
  }
  public final Object hGetPageResultat() {
    // Download and ShowContent set a stream (content or error) that takes precedence over any page
    // path.
    if (fResultatStream!=null) return fResultatStream;
    return fPageResultat;
  }

  /**
   * The fields below are filled by xParseUri; any part the uri lacks stays null.
   */
  protected IHWorkspace fWorkspace = null;
  protected String fUri = null;
  protected String fSpace = null;
  protected String fUriPrefix = null;
  protected String fCodeItem = null;
  protected String fUriRes = null;
  protected String fQS = null;
  protected IHItemDef fItem = null;
  protected HItemDefVersNet fItemDefVersNet = null;
  

  protected IHPageResultatServlet fResultatStream = null;
  protected String fPageResultat = null;

  public final String hGetUriPrefix() {
    return fUriPrefix;
  }

  public final String hGetSpace() {
    // Once an item is loaded, its own space and code take precedence over the strings parsed from
    // the uri.
    if (fItem!=null) return fItem.hGetSpace();
    return fSpace;
  }
  public final String hGetCodeItem() {
    if (fItem!=null) return fItem.hGetCode();
    return fCodeItem;
  }
  public final String hGetUriRes() {
    return fUriRes;
  }
  public final String hGetUri() {
    return fUri;
  }
  public IHItem hGetItem() throws Exception {
    return (IHItem) fItem;
  }
  public HItemDefVersNet hGetItemDefVersNet() throws Exception {
    return fItemDefVersNet;
  }
  public IHItemDef hGetItemDef() throws Exception {
    return fItem;
  }
  public IHLogMessage hGetErrorMessage() throws Exception {
    return fErrorMessage;
  }
  public String hFormatDate(Date pDate) throws Exception{
    return xFormatDate(pDate);
  }

  private static String xFormatDate(Date pDate) {
    synchronized (sFormatDate) {
      return sFormatDate.format(pDate);
    }
  }
  
  public int hGetIdItem() throws Exception{
    return ((IHItemDef)fItem).hGetId();
  }
  public final IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }
  public boolean hIsHistoryActivated() throws Exception {
    return fWorkspace.hGetUseHistory();
  }
  
  

  /**
   * Writes a data element holding the item's own XML, then, depending on status and type, a
   * stylesheet title and resource details; writes nothing at all when there is no item.
   */
  public void hWriteDataItem(Writer pWriter) throws Exception{
    IHContentAccess vContentAccess = hGetWorkspace().hGetRepository().hGetContentAccess();
    IHItem vItem = hGetItem();
    if (vItem == null) return;
    int vId = hGetIdItem();
    int vStatusItem = vItem.hGetStatus();

    HXmlWriterIO vXmlWriter = new HXmlWriterIO(pWriter);
    vXmlWriter.hWriteOpenTag("data");
    vItem.hWriteItem(pWriter);

    // An item whose status is -1 gets only its own XML inside data, with no resource section.
    if (vStatusItem != -1) {
      IHItemType vItemType = vItem.hGetItemType();
      // An item without a type is reported as one empty resource, with len 0.
      if (vItemType == null) {
        vXmlWriter.hWriteStartTag("res");
        vXmlWriter.hWriteAttribut("len", "0");
        vXmlWriter.hWriteEndEmptyTag();
      } else {
        IHModulePres vModulePres = vItemType.hGetModulePres();
        if (vModulePres != null) {
          String vStylesheetTitle = vModulePres.hGetTitleItemType();
          if (vStylesheetTitle != null) {
            vXmlWriter.hWriteStartTag("ss");
            vXmlWriter.hWriteAttribut("title", vModulePres.hGetTitleItemType());
            vXmlWriter.hWriteEndEmptyTag();
          }
        }
        String vFormat = vItemType != null ? vItemType.hGetContentFormat() : null;
        // Multi-stream formats list the resources under a folder; without a resource uri the
        // listing starts at the root "/".
        if (vContentAccess.hIsMultiStream(vFormat)) {
          ArrayList<IHResourceDef> vListRes = new ArrayList<IHResourceDef>();
          String vPrefix = hGetUriRes();
          if (vPrefix == null) {
            vPrefix = "/";
          }
          // If the listing yields nothing and a resource uri was given, that uri is described as a
          // single resource. For example, "/img/a.png" with no children gives one res element with
          // its uri, length and modification date. Otherwise the listing is written, possibly with
          // nb="0".
          if (vContentAccess.hListResourceProps(vListRes, vId, vFormat, vPrefix, false, null) <= 0 && vPrefix != "/") {
            IHResourceDef vRes = vContentAccess.hGetResourceDef(vId, vFormat, hGetUriRes(), null, null);
            vXmlWriter.hWriteStartTag("res");
            vXmlWriter.hWriteAttribut("uri", vRes.hGetUriRes());
            vXmlWriter.hWriteAttribut("len", Integer.toString(vRes.hGetLength()));
            vXmlWriter.hWriteAttribut("updt", xFormatDate(vRes.hGetLastModif()));
            vXmlWriter.hWriteEndEmptyTag();
          } else {
            vXmlWriter.hWriteStartTag("listeRes");
            // nb carries the entry count and folder the prefix that was listed, followed by one
            // res element per entry.
            vXmlWriter.hWriteAttribut("nb", HCharSeqUtil.hGetIntToString(vListRes.size()));
            vXmlWriter.hWriteAttribut("folder", vPrefix);
            vXmlWriter.hWriteEndOpenTag();
            for (int i = 0; i < vListRes.size(); i++) {
              IHResourceDef vRes = vListRes.get(i);
              vXmlWriter.hWriteStartTag("res");
              vXmlWriter.hWriteAttribut("uri", vRes.hGetUriRes());
              vXmlWriter.hWriteAttribut("len", Integer.toString(vRes.hGetLength()));
              vXmlWriter.hWriteAttribut("updt", xFormatDate(vRes.hGetLastModif()));
              vXmlWriter.hWriteEndEmptyTag();
            }
            vXmlWriter.hWriteCloseTag("listeRes");
          }
        } else {
          // A single-stream item has one whole resource, so no uri attribute is written.
          IHResourceDef vRes = vContentAccess.hGetResourceDef(vId, vFormat, null, null, null);
          vXmlWriter.hWriteStartTag("res");
          vXmlWriter.hWriteAttribut("len", Integer.toString(vRes.hGetLength()));
          vXmlWriter.hWriteAttribut("updt", xFormatDate(vRes.hGetLastModif()));
          vXmlWriter.hWriteEndEmptyTag();
        }
      }
    }
    vXmlWriter.hWriteCloseTag("data");
  }
  protected final String wGetDefaultCdAction() {
    return CDACTION_SHOW;
  }
  
  
  /**
   * Returns null when the item has no type, the module is missing, or the module is not a
   * view-object module. The module code comes from the service's preview setting for the popup
   * action and from its normal setting otherwise.
   */
  public List hGetListSections() throws Exception {
    List vSections = null;
    IHItemType vItemType = hGetItem().hGetItemType();
    if (vItemType != null) {
      String vCodeModule = null;
      if (hGetCdAction().equals(CDACTION_SHOWPOPUP)) {
        vCodeModule = ((WServiceViewObject)fService).hGetCodeModulePreview().hGetValue(this, fService, null);
      } else {
        vCodeModule = ((WServiceViewObject)fService).hGetCodeModule().hGetValue(this, fService, null);
      }
      IHModule vModule = vItemType.hGetModule(vCodeModule);
      if (vModule!=null && vModule instanceof IHModuleViewObject) {
        vSections = ((IHModuleViewObject)vModule).hGetListSections();
      }
    }
    return vSections;
  }

  /**
   * Builds web app URL + service servlet URL + "/" + universe code + "/u/" + tab history service
   * code + "?param=" + the UTF-8 encoded item uri. For example "ws/sp/item" is encoded as
   * "ws%2Fsp%2Fitem". Needs fUri, so xParseUri must already have run.
   */
  public String hGetUrlTabHisto() throws Exception{
    HContextExecHttpServlet vCtx = hGetUnivers().hGetContextExecHttpServlet();
    String vUriIItem = null;
    vUriIItem = URLEncoder.encode(hGetUri(),"UTF-8");
    return new StringBuffer().append(vCtx.hGetUrlWebApp()).append(vCtx.hGetUrlServletService()).append("/").append(hGetUnivers().hGetCode()).append("/u/").
          append(((WServiceViewObject)fService).hGetCodeServiceTabHisto().hGetValue(this, fService, null)).append("?param=").append(vUriIItem).
          toString();
  }

  protected IHDialog xExecute() throws Exception {
    String vCdAction = hGetCdAction();
    if (vCdAction.equals(CDACTION_SHOW) || vCdAction.equals(CDACTION_SHOWPOPUP) || vCdAction.equals(CDACTION_GETITEM)) {
      xParseUri();
      // A missing item is created through hCreateItem, so the page still gets an item object
      // whenever a code was parsed.
      if (fCodeItem!=null) {
        fItem = fWorkspace.hGetItem(fSpace , fCodeItem, null);
        if (fItem == null) fItem = fWorkspace.hCreateItem(null, fSpace , fCodeItem);
      }
      if (vCdAction.equals(CDACTION_SHOWPOPUP)) {
        fPageResultat = sPageResultatPopUp;
      } else if (vCdAction.equals(CDACTION_GETITEM)) {
        fPageResultat = sPageResultatGetItem;
      }

    } 
    else if (CDACTION_DOWNLOAD.equals(vCdAction) || vCdAction.equals(CDACTION_SHOWCONTENT)) {
      try {
        xParseUri();
        // Streaming needs an item code; the exception thrown here is handled by the catch and
        // finally below.
        if (fCodeItem == null) {
          throw HLogMgr.hNewException("L'uri d\u00e9finissant cet item est incorrecte.");
        }
        HItemDef vItemDef;

        vItemDef = fWorkspace.hGetItemDef(fSpace , fCodeItem, null);
        // An unknown item or one with status zero or less answers 404 without touching content.
        if (vItemDef == null || vItemDef.fStatus<=0) {
          fResultatStream = new WResultatError(404);
        } else {
          // The content format comes from the item type looked up by fIdSs; any query string is
          // turned into transform parameters, decoded as UTF-8.
          IHResource vRes = fWorkspace.hGetRepository().hGetContentAccess().hGetResource(vItemDef.fId, fWorkspace.hGetItemType(vItemDef.fIdSs).hGetContentFormat(), hGetUriRes(),fQS!=null ? HTransformParams.hNewParamsTransformByQueryString(fQS, "UTF-8") : null, null);
          if (vRes != null) {
            String vName = null;
            // Only Download names the stream, using the last segment of the resource uri
            // ("/img/logo.png" gives "logo.png") or the item code when there is no resource uri.
            // ShowContent passes a null name.
            if (vCdAction.equals(CDACTION_DOWNLOAD)) {
              if (fUriRes==null) {
                vName = fCodeItem;
              } else {
                int vOffsName = fUriRes.lastIndexOf('/');
                if (vOffsName >= 0) {
                  vName = fUriRes.substring(vOffsName + 1);
                } else {
                  vName = fUriRes;
                }
              }
            }
            fResultatStream = new HResultatStream(vRes.hGetInputStream(), vRes.hGetLength(), vRes.hGetLastModif().getTime(), vName);
          } else {
            fResultatStream = new WResultatError(404);
          }
        }
      } catch (Exception e) {
      	// The exception is logged with the raw parameter and kept as fErrorMessage instead of
      	// propagating, so the method still returns this.
      	HLogMgr.hAddMessage(e, new StringBuffer().append("Echec \u00e0 la r\u00e9cup\u00e9ration du contenu de l'item d'uri : ").append(hGetParam()).toString());
        fErrorMessage = HLogMgr.hGetMessage(e);
      } finally {
        // If no stream was produced because an exception came first, Download answers 404 carrying
        // the error message, while ShowContent switches to the error page.
        if (fResultatStream == null) {
          if (CDACTION_DOWNLOAD.equals(vCdAction)) {
            fResultatStream = new WResultatError(404, fErrorMessage);
          } else {
            fPageResultat = sPageResultatError;
          }
        }
      }
    }
     else if ("GetItemDef".equals(vCdAction)) {
      xParseUri();
      if (fCodeItem != null) {
        fItem = fWorkspace.hGetItemDef(fSpace , fCodeItem, null);
      } else fItem = new HItemDef(fSpace , fCodeItem);
      fPageResultat = sPageResultatGetItemDef;
      
    } else if (CDACTION_GETITEMNET.equals(vCdAction)){
      // The query string may repeat RefDesc, RefAsc, LinkDesc and LinkAsc, mapped to types 1, -1,
      // 2 and -2. For example "RefDesc=ns$name&Depth=2" gives one type 1 request with namespace
      // "ns" and name "name", and depth 2.
      xParseUri();
      if (fCodeItem!=null) {
      	IHReqItNet[] vReqs = null;
      	int vDepth = 0;
        if (fQS!=null) {
          HParamsQueryString vParams = new HParamsQueryString(fQS);
          List vListReq = new ArrayList();
          xFillListReqItemNet(vListReq, vParams, "RefDesc",1);
          xFillListReqItemNet(vListReq, vParams, "RefAsc",-1);
          xFillListReqItemNet(vListReq, vParams, "LinkDesc",2);
          xFillListReqItemNet(vListReq, vParams, "LinkAsc",-2);
          if (vListReq.size()>0) {
            vReqs = new IHReqItNet[vListReq.size()];
            vListReq.toArray(vReqs);
          }
          String vDep = vParams.hGetValue("Depth");
          if (vDep!=null && !vDep.equals("")){
            // A non-numeric Depth is published as an exception and the depth stays 0.
            try {
              vDepth = Integer.parseInt(vDep);
            } catch (Exception e) {
              HLogMgr.hPublishException(e);
            }
          }
      	}
        // When the query string yields no requests, the defaults are one type 1 and one type 2
        // request, each with a null name and namespace.
        if (vReqs==null) {
          vReqs= new IHReqItNet[2];
          vReqs[0] = (IHReqItNet)fWorkspace.hGetRepository().
              hCreateReqItemNet(IHReqItNetBase.class);
          ((IHReqItNetBase)vReqs[0]).hSetValues(1,null,null);
          vReqs[1] = (IHReqItNet)fWorkspace.hGetRepository().
              hCreateReqItemNet(IHReqItNetBase.class);
          ((IHReqItNetBase)vReqs[1]).hSetValues(2,null,null);
        }
        // Without an item code this is skipped, so fItemDefVersNet stays null and the default page
        // is kept.
        fItemDefVersNet = fWorkspace.hGetItemDefVersNet(fSpace, fCodeItem, vReqs, vDepth, null);
        fPageResultat = sPageResultatGetItemNet;
      }

    } else if (CDACTION_REVALIDATE.equals(vCdAction)){
      xParseUri();
      if (fCodeItem!=null) {
        IHContentAccess vContentAccess = fWorkspace.hGetRepository().hGetContentAccess();
        HItemDef vItemDef = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
        if (vItemDef!=null) {
          HStreamHandler vStream = null;
          IHItemType vItemType = null;
          try {
            // The main content stream is read only when no resource uri was given; otherwise the
            // type is identified and validated with a null stream.
            if (fUriRes==null) {
              InputStream vInputStream = vContentAccess.hReadStream(vItemDef.fId, null, null, null, null);
              if (vInputStream != null) {
                vStream = new HStreamHandler(vInputStream);
              }
            }
            vItemType = HTreatIdentif.xFindItemType(fWorkspace, fSpace, fCodeItem, vStream);
            if (vItemType!=null) {
              vItemType.hGetModuleSave().hValidateItem(vItemDef, vStream, hGetUser().hGetAccount());
            }
          } catch (Throwable e) {
            fErrorMessage = HLogMgr.hGetMessage(e);
            HLogMgr.hPublishMessage(fErrorMessage);
          } finally {
            if (vStream != null) {
              // Closes the stream and purges its cache whether or not validation succeeded.
              vStream.hCloseAndPurgeCache();
            }
          }
        }
      }
      // The item is reloaded, or created if absent, after revalidation so the default show page
      // displays its current state.
      fItem = fWorkspace.hGetItem(fSpace , fCodeItem, null);
      if (fItem == null) fItem = fWorkspace.hCreateItem(null, fSpace , fCodeItem);
    } 
    else {
      // Any other action code is handled by HSDialog.
      return super.xExecute();
    }
    return this;
  }
  
  /** Parses the param as "workspace/space/codeItem/uriRes?queryString". */
  protected void xParseUri() throws Exception{
    // Example: "ws/sp/item/img/a.png?w=10" gives prefix "ws", space "sp", code "item", fUriRes
    // "/img/a.png" and fQS "w=10". A '?' at position 0 is not split off, and "ws/sp" yields a null
    // code.
    String vParam = hGetParam();
    fUri = vParam;
    int vOffset = vParam.indexOf('?');
    if (vOffset>0) {
      fUri = vParam.substring(0,vOffset);
      fQS =  vParam.substring(vOffset+1);
    } 
    vOffset = fUri.indexOf('/');
    // Without a '/', the workspace stays null, and the search below also finds none, so the whole
    // uri becomes fSpace.
    if (vOffset > 0) {
      fUriPrefix = fUri.substring(0, vOffset);
      fWorkspace = ((WServiceViewObject)fService).hGetRepository(this).hGetWorkspace(fUriPrefix,null); 
      if (fWorkspace == null) {
        throw HLogMgr.hNewException("Le workspace '" + fUriPrefix + "' est inconnu.");
      }
    } 
    int vOffs2 = fUri.indexOf('/', vOffset + 1);
    if (vOffs2>0) {
      fSpace = fUri.substring(vOffset + 1, vOffs2);
      vOffset = vOffs2;
      vOffs2 = fUri.indexOf('/', vOffset + 1);
      if (vOffs2 > 0) {
        fCodeItem = fUri.substring(vOffset + 1, vOffs2);
        // fUriRes keeps its leading '/', which the Download branch relies on when it cuts out the
        // last segment as a file name.
        fUriRes = fUri.substring(vOffs2);
      } else {
        fCodeItem = fUri.substring(vOffset + 1);
      }
      
    } else fSpace = fUri.substring(vOffset + 1);
    
  }
  
  /**
   * Each value has the form "namespace$name" and is split at the first '$', so "ns$item" gives
   * namespace "ns" and name "item". A value without '$' is taken whole as the namespace, with a
   * null name. One request of type pType is appended per value, in query order.
   */
  protected void xFillListReqItemNet(List pListToAppend, HParamsQueryString pQs, String pParam, int pType) throws Exception{
    String[] vQCode = pQs.hGetValues(pParam);
    if (vQCode!=null) {
      for (int i = 0; i < vQCode.length; i++) {
        String vNameNs = vQCode[i];
        String vName = null;
        int vOffs = vQCode[i].indexOf('$');
        if (vOffs>=0){
          
          vName = vNameNs.substring(vOffs+1);
          vNameNs = vNameNs.substring(0,vOffs);
        }
        IHReqItNetBase vReq = (IHReqItNetBase)fWorkspace.hGetRepository().
        hCreateReqItemNet(IHReqItNetBase.class);
        vReq.hSetValues(pType, vName, vNameNs);
        pListToAppend.add(vReq);
      }
    }
  }
  
}
