/*
 * Answers workspace administration dialogs with an XML body. xSendDialogResult reads the dialog's
 * action code and runs exactly one branch, writing to a UTF-8 writer taken from the response and
 * closed in a finally block. The branches hand off to helpers for workspace info, update checks,
 * download progress and item-loading status. writeWspUpdate recurses through option updaters, and
 * writeFeatures renders the change notes of each update. Rights from the workspace definition and
 * the provider decide which attributes and elements appear, and a nested SAX handler turns "page"
 * elements into "parampage" entries.
 */
package com.velvevo.moz.wspfs;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspHandler;
import com.velvevo.m.bdp.service.adminwsp2.HParamEntreeAdminWsp2;
import com.velvevo.m.bdp.service.adminwsp2.HSDialogAdminWsp2;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.m.co.user.fs.IUserUpdater;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResBug;
import com.velvevo.s.updt.IUpdtResFeature;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wspfs.FsWspDefinition;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HAdminWsp2 extends SenderHttpResponseBase{
  
  /**
   * Handles "page" elements only, resolving each one's ref from the parent param page and writing
   * one self-closed parampage element per resolved page. It never opens or closes an enclosing
   * element, so the caller owns the surrounding tag.
   */
  protected static class XListPagesSaxHandler extends DefaultHandler{
    
    /**
     * Base page for hGoTo, so a ref is resolved relative to this page.
     */
    HDialogParamPage fParentDialogPage = null;
    /**
     * Writer shared with whoever drives the parse; entries are appended inside whatever element is
     * open on it at that moment.
     */
    IXmlWriter fWriter = null;
    
    public XListPagesSaxHandler (HDialogParamPage pParentDialogPage, IXmlWriter pWriter){
      super();
      fParentDialogPage = pParentDialogPage;
      fWriter = pWriter;
    }
    
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException{
      // Compares the SAX local name, which may be empty when the parser is not namespace aware, in
      // which case no page is matched.
      if(pLocalName.equals("page")){
        try{
          String vRef = pAttributes.getValue("ref");
          HDialogParamPage vPage = (HDialogParamPage)fParentDialogPage.hGoTo(vRef);
          // A ref that hGoTo cannot resolve gives null and the page is silently skipped.
          if(vPage != null){
            fWriter.writeStartTag("parampage");
            fWriter.writeAttribute("uriagt",vPage.hGetUrlInInstance());
            fWriter.writeAttribute("title",vPage.hGetAgent().hGetIntitule(vPage));
            String vChilds = vPage.hGetSubPages();
            // The childs attribute appears only when the sub-page string is non-empty; null and ""
            // both leave it out.
            if(vChilds != null && vChilds.length()>0){
              fWriter.writeAttribute("childs","true");
            }
            fWriter.writeEndEmptyTag();
          }
        } catch (Exception e) {
          // The exception is logged and not rethrown, so parsing goes on with the next element.
          LogMgr.publishException(e);
        }
      }
    }
  }
  
  /**
   * Sets the XML content type, then dispatches on hGetCdAction. Codes matched by no branch fall to
   * the final pair, which answers "error" with 500 when the dialog holds a message and "ok"
   * otherwise. Any exception sets 500 and is logged, but XML already written stays in the body.
   * The writer is closed in every case.
   */
  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogAdminWsp2 vDialog = (HSDialogAdminWsp2) pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    IXmlWriter vWriter = hGetXmlWriterUTF8(pResp, true);
    try{
      
      String vCdAction = vDialog.hGetCdAction();
      if("List".equals(vCdAction)){        
        IRepository vRepos = vDialog.hGetRepository();
        // The cast assumes a file-system provider. Any other provider throws here, and the outer
        // catch turns that into a 500.
        FsWspProvider vWspProv = vRepos != null ? (FsWspProvider)vRepos.getWspProvider() : null;
        
        //Si true, alors il est possible de mettre le lien servant à mettre à jour l'utilisateur courant dans le panneau
        //qui liste les ateliers disponibles
        boolean vIsUserUpdtabale = false;

        //Vérifie si un UserMgr est défini pour la gestion du login.
        IUser vUser = pDialog.hGetUser();
        IUserMgr vUserMgr = pDialog.hGetUnivers().getUserMgr();
        // userUpdt stays false unless the user manager implements IUserUpdater and reports the
        // current user as updatable.
        if(vUserMgr != null && vUserMgr instanceof IUserUpdater){
          vIsUserUpdtabale = ((IUserUpdater)pDialog.hGetUnivers().getUserMgr()).isUserUpdatable(vUser);
        }
        // The null test on the repository comes first, so the provider is only dereferenced when a
        // repository exists.
        if(vRepos != null && vWspProv.hCheckRightAdminListWsp(pDialog.hGetUser())){
          vWriter.writeStartTag("wspList");
          vWriter.writeAttribute("admin", "true");
          vWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));

          // defaultPath is only offered outside server mode, and only when the content root
          // resolves to a file path.
          if (!vRepos.isServerMode())
          {
            String vPath = SrcFeatureAlternateUrl.getFilePath(vWspProv.getRootWspContents());
            if (vPath != null)
            {
              vWriter.writeAttribute("defaultPath", vPath);
            }
          }
          // wspList is left open so the wsp entries below nest inside it; it is closed after the
          // loop in both cases.
          vWriter.writeEndOpenTag();
        }
        else {
          vWriter.writeStartTag("wspList");
          vWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));
          vWriter.writeEndOpenTag();
        }
        if(vRepos != null ){
          // Lists only definitions the user may read; with no repository the answer is an empty
          // wspList.
          for (IWspDefinition vWspDef : vWspProv) {
            if (vWspDef.controlAccess(pDialog.hGetUser(), IWspDefinition.PERM_CONTENT_READ)) {
              vWriter.writeStartTag("wsp");
              vWriter.writeAttribute("code", vWspDef.getWspCode());
              vWriter.writeAttribute("title", vWspDef.getWspTitle());
              vWriter.writeEndEmptyTag();
            }
          }
        }
        vWriter.writeCloseTag("wspList");
        
      }
      else if("InfoWsp".equals(vCdAction)){
        writeInfoWsp(vDialog, vWriter);
      }
      else if("CheckUpdates".equals(vCdAction)){
        writeCheckUpdates(vDialog, vWriter);
      }
      else if("DownloadUpdates".equals(vCdAction)){
        writeDownloads(vDialog.hGetListDownloadUpdates(),vWriter);
      }
      else if("InstallUpdates".equals(vCdAction)){
        // Installing answers with the same infoWsp document as the InfoWsp action.
        writeInfoWsp(vDialog, vWriter);
      }
      else if ("ActivateModeLoadAllItems".equals(vCdAction) ||
        "DectivateModeLoadAllItems".equals(vCdAction) ||
        "StatusLoadedAllItems".equals(vCdAction) ){
        writeStatusAllItemsLoaded(vDialog, vWriter);
      }
      else if ("ListUsers".equals(vCdAction))
      {
        // With no actor manager the answer is a bare noaccess element; otherwise the rights are
        // listed.
        FsWspDefinition vWspDef = (FsWspDefinition) vDialog.getWspDefinition();
        if (vWspDef.getActorMgr() == null)
          vWriter.writeEmptyTag("noaccess");
        else
        {
          FsWspDefinition.writeRights(vWriter, vWspDef.getActorMgr());
        }
      }
      else if ("SaveListUsers".equals(vCdAction))
      {
        // Saving answers with the same rights listing as ListUsers.
        FsWspDefinition vWspDef = (FsWspDefinition) vDialog.getWspDefinition();
        if (vWspDef.getActorMgr() == null)
          vWriter.writeEmptyTag("noaccess");
        else
        {
          FsWspDefinition.writeRights(vWriter, vWspDef.getActorMgr());
        }
      }
      else if ("GetSpacePath".equals(vCdAction)){
        // Gated by the static sAllowSendFilePath flag; when it is off the answer is 403 with
        // noaccess.
        if(HSDialogViewObject.sAllowSendFilePath){
          String vUri = vDialog.hGetParam();
          // With no slash, the whole parameter is the workspace code and the content root "" is
          // used. With a slash it is split at the first one: "ws1/a/b.xml" gives code "ws1" and
          // content URI "/a/b.xml", keeping the leading slash.
          int vIdx = vUri.indexOf('/');
          if(vIdx < 0){
            HWorkspaceFs vWsp = (HWorkspaceFs) vDialog.hGetRepository().getWsp(vUri,true);
            String vPath = SrcFeatureAlternateUrl.getFilePath(vWsp.findContentByUri(""));
            // When the content has no file path, nothing is written and the body has no root
            // element.
            if (vPath != null){
              vWriter.writeStartTag("spacePath");
              vWriter.writeAttribute("path",vPath);
              vWriter.writeEndEmptyTag();
            }
          }
          else{
            String vCdWsp = vUri.substring(0,vIdx);
            HWorkspaceFs vWsp = (HWorkspaceFs) vDialog.hGetRepository().getWsp(vCdWsp,true);
            String vPath = SrcFeatureAlternateUrl.getFilePath(vWsp.findContentByUri(vUri.substring(vIdx)));
            if (vPath != null){
              vWriter.writeStartTag("spacePath");
              vWriter.writeAttribute("path",vPath);
              vWriter.writeEndEmptyTag();
            }
          }
        }
        else{
          pResp.setStatus(HttpServletResponse.SC_FORBIDDEN);
          vWriter.writeEmptyTag("noaccess");
        }
      }
      else if ("CheckBeforeMigration".equals(vCdAction)){
        // A pending message gives status 420 with the message as XML; otherwise 200 with ok.
        if (vDialog.hGetMessageException() != null)
        {
          ILogMsg vMsg = vDialog.hGetMessageException();
          pResp.setStatus(420);
          vMsg.writeAsXmlFormat(vWriter, true);
        }
        else
        {
          pResp.setStatus(HttpServletResponse.SC_OK);
          vWriter.writeEmptyTag("ok");
        }
      }
      else if (vDialog.hGetMessageException() != null){
        pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        vWriter.writeEmptyTag("error");
        LogMgr.publishMessage(vDialog.hGetMessageException());
      }
      else {
        pResp.setStatus(HttpServletResponse.SC_OK);
        vWriter.writeEmptyTag("ok");
      }
      
    } catch (Exception e) {
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    } finally{
      vWriter.close();
    }
  }
  
  /**
   * Maps the global scan result: 4 writes noUpdates, 3 writes noUpdatesAccessFailed, and 2 writes
   * updatesAvailable with the update details. Any other value writes nothing. Exceptions are
   * logged and rethrown, so the dispatcher's catch logs them again and sets 500.
   */
  protected void writeCheckUpdates(HSDialogAdminWsp2 pDialog, IXmlWriter pWriter) throws Exception{
    try{
      WspHandler.WspTypeUpdater vUpdater = pDialog.hGetUpdater();
      int vResultScan = vUpdater.getGlobalResultScan();
      if(vResultScan == 4){
        pWriter.writeStartTag("checkUpdates");
        pWriter.writeAttribute("wsp",pDialog.hGetParam());
        pWriter.writeAttribute("results","noUpdates");
        pWriter.writeEndEmptyTag();
      } else if(vResultScan == 3){
        pWriter.writeStartTag("checkUpdates");
        pWriter.writeAttribute("wsp",pDialog.hGetParam());
        pWriter.writeAttribute("results","noUpdatesAccessFailed");
        pWriter.writeEndEmptyTag();
      } else if(vResultScan == 2){
        pWriter.writeStartTag("checkUpdates");
        pWriter.writeAttribute("wsp",pDialog.hGetParam());
        pWriter.writeAttribute("results","updatesAvailable");
        // The migration flag comes from the workspace handler, not from the updater.
        pWriter.writeAttribute("isMigrationNeeded",new Boolean(pDialog.hGetWspHanler().isMigrationNeeded()).toString());
        // checkUpdates stays open so the update tree from writeWspUpdate nests inside it.
        pWriter.writeEndOpenTag();
        
        writeWspUpdate(pWriter, vUpdater);
        
        pWriter.writeCloseTag("checkUpdates");
      }
    }
    catch(Exception e){
      LogMgr.publishException(e);
      throw e;
    }
  }
  
  /**
   * Writes three sections in order: a newWspType element when the type itself has a new version,
   * one newSystemSpace per space update, and one optionUpdates per option updater. Each
   * optionUpdates holds the same three sections for that option, so the output depth follows the
   * option nesting. Recursion ends where getOptionsUpdater is null or empty.
   */
  protected void writeWspUpdate(IXmlWriter pWriter, WspHandler.WspTypeUpdater pUpdater) throws Exception {
    //New version for spec
    IUpdtRes vWspTypeRes = pUpdater.getNewWspTypeRes();
    if(vWspTypeRes != null){
      pWriter.writeStartTag("newWspType");
      pWriter.writeAttribute("keyRes", vWspTypeRes.getKey());
      pWriter.writeAttribute("title", vWspTypeRes.getTitleRes());
      pWriter.writeAttribute("currentVersion",pUpdater.getWspTypeCurrentVersion().toString());
      pWriter.writeAttribute("newVersion", vWspTypeRes.getVersion().toString());
      pWriter.writeEndOpenTag();
      
      // Only descriptions newer than the installed type version are listed.
      writeFeatures(vWspTypeRes.listDescriptionSince(pUpdater.getWspTypeCurrentVersion()),pWriter);
      
      pWriter.writeCloseTag("newWspType");
    }
    
    //New version for the SystemSpace
    List vList = pUpdater.listSpaceUpdates();
    for(int i = 0; i<vList.size(); i++){
      // The list is raw; each element is expected to be an HRepositoryFs2.Update, and any other
      // type throws here.
      HRepositoryFs2.Update vUpdate = (HRepositoryFs2.Update)vList.get(i);
      pWriter.writeStartTag("newSystemSpace");
      pWriter.writeAttribute("space", vUpdate.getSystemSpace().fSpace);
      pWriter.writeAttribute("keyRes", vUpdate.getNewRes().getKey());
      pWriter.writeAttribute("title", vUpdate.getTitleRes());
      pWriter.writeAttribute("currentVersion",vUpdate.getOldVersion().toString());
      pWriter.writeAttribute("newVersion", vUpdate.getNewRes().getVersion().toString());
      pWriter.writeEndOpenTag();
      
      writeFeatures(vUpdate.listDescriptionUpdate(),pWriter);
      
      pWriter.writeCloseTag("newSystemSpace");
    }
    
    //Options specifications
    List vOptions = pUpdater.getOptionsUpdater();
    // Null means the type has no options, so nothing is written for them.
    if(vOptions != null){
      for(int i = 0; i<vOptions.size(); i++){
        WspHandler.WspTypeUpdater vOptionsUpdt = (WspHandler.WspTypeUpdater)vOptions.get(i);
        pWriter.writeStartTag("optionUpdates");
        pWriter.writeAttribute("uri", vOptionsUpdt.getUriWspType());
        pWriter.writeEndOpenTag();
        
        //*** RECURSIVITE ***
        writeWspUpdate(pWriter,vOptionsUpdt);
        
        pWriter.writeCloseTag("optionUpdates");
      }
    }
    
  }
  
  /**
   * Writes one infoWsp element whose status depends on the repository, the definition, the user's
   * rights and the handler's load status. It catches Throwable and only logs it, so a failure
   * leaves partial XML and does not change the HTTP status, unlike writeCheckUpdates.
   */
  protected void writeInfoWsp(HSDialogAdminWsp2 pDialog, IXmlWriter pWriter) throws Exception {
    try{
      IRepository vRepos = pDialog.hGetRepository();
      WspHandler vWspHandler = (WspHandler)pDialog.hGetWspHanler();
      IWspProvider vWspProv = (vRepos != null) ? vRepos.getWspProvider() : null;
      
      
      IWspDefinition vWspDef = pDialog.getWspDefinition();
      
      //Si true, alors il est possible de mettre le lien servant à mettre à jour l'utilisateur courant dans le panneau
      //qui liste les ateliers disponibles
      boolean vIsUserUpdtabale = false;

      //Vérifie si un UserMgr est défini pour la gestion du login.
      IUser vUser = pDialog.hGetUser();
      IUserMgr vUserMgr = pDialog.hGetUnivers().getUserMgr();
      if(vUserMgr != null && vUserMgr instanceof IUserUpdater){
        vIsUserUpdtabale = ((IUserUpdater)pDialog.hGetUnivers().getUserMgr()).isUserUpdatable(vUser);
      }

      
      // With no repository the status is noRepository. With a repository but no active definition,
      // an existing workspace type found for the parameter and content path gives noActiveWsp with
      // that type's XML; otherwise the status is noWsp.
      if(vRepos == null || vWspDef == null){
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", pDialog.hGetParam());
        pWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));
        if (vRepos == null)
          pWriter.writeAttribute("status", "noRepository");
        else{
          HRepositoryFs2.WspType vWspType = null;
          if(vWspProv instanceof FsWspProvider)
          {
            // The content path is read from the dialog's param initializer, which is cast to the
            // admin parameter type.
            vWspType = ((FsWspProvider) vWspProv).lookForExistingWspType(vRepos, pDialog.hGetParam(),
                ((HParamEntreeAdminWsp2) pDialog.getParamsInitializer(null)).fContentPath);
          }
          if(vWspType != null)
          {
            pWriter.writeAttribute("status", "noActiveWsp");
            pWriter.writeEndOpenTag();
            vWspType.writeXml(pWriter);
            pWriter.writeCloseTag("infoWsp");
            // Returns early because the element has already been closed with its children, so the
            // empty-tag end below must not run.
            return;
          }
          pWriter.writeAttribute("status", "noWsp");
        }
        pWriter.writeEndEmptyTag();
      } 
      else{
        // All rights are evaluated up front. Below they are written only as "false" when denied,
        // so an absent attribute means the right is granted.
        boolean vRightRead = vWspDef.controlAccess(vUser, IWspDefinition.PERM_CONTENT_READ);
        boolean vRightWrite = vWspDef.controlAccess(vUser, IWspDefinition.PERM_CONTENT_WRITE);
        boolean vAdminWsp = vWspDef.controlAccess(vUser, IWspDefinition.PERM_ADMIN_PARAMS);
        boolean vAdminUsers = vWspDef.controlAccess(vUser, IWspDefinition.PERM_ADMIN_USERS);
        boolean vUpdateWspType = vWspDef.controlAccess(vUser, IWspDefinition.PERM_UPDATE_WSP_TYPE);
        boolean vAdminListWsp = false;
        if(vWspProv instanceof FsWspProvider)
        {
          vAdminListWsp = ((FsWspProvider) vWspProv).hCheckRightAdminListWsp(pDialog.hGetUser());
        }
        // Without read access only code, title, userUpdt and noAccess are sent; no load status or
        // paths are revealed.
        if (!vRightRead) {
          pWriter.writeStartTag("infoWsp");
          pWriter.writeAttribute("code", vWspDef.getWspCode());
          pWriter.writeAttribute("title", vWspDef.getWspTitle());
          pWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));
          pWriter.writeAttribute("status", "noAccess");
          pWriter.writeEndEmptyTag();
          return;
        }
        
        int vStatus = vWspHandler.getStatus();
        
        // Status 0 starts the load on a background thread so the request returns without waiting,
        // and the answer reports it as 1 ("init"). The handler is captured by the anonymous class
        // field, so it must stay effectively final.
        if (vStatus == 0){
          new Thread(){
            IWspHandler fWsp = vWspHandler;
            @Override
            public void run(){
              fWsp.getWsp(); //Load the workspace in this thread
            }
          }.start();
          vStatus = 1;
        }
        
        // A failed load still sends the flags, the type XML and the downloads, so the client can
        // show what went wrong. Unlike the loaded branch, the content and gen paths here also
        // require non-server mode.
        if (vStatus == -1) {
          pWriter.writeStartTag("infoWsp");
          pWriter.writeAttribute("code", vWspDef.getWspCode());
          pWriter.writeAttribute("title", vWspDef.getWspTitle());
          pWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));
          pWriter.writeAttribute("status", "failed");
          pWriter.writeAttribute("isMigrationNeeded", Boolean.toString(vWspHandler.isMigrationNeeded()));
          if (vAdminWsp) {
            if (!vRepos.isServerMode()) {
              pWriter.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
              pWriter.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
            }
          } else
            pWriter.writeAttribute("adminWsp", "false");
          if (!vRightWrite)
            pWriter.writeAttribute("writeWsp", "false");
          if (!vAdminUsers)
            pWriter.writeAttribute("adminUsers", "false");
          if (!vUpdateWspType)
            pWriter.writeAttribute("updateWspType", "false");
            
          // Without a loaded type, a fixed error text is sent and the element is closed empty.
          if(vWspHandler.getWspType() == null){
            pWriter.writeAttribute("error", "Les spécifications de l'atelier n'ont pu être chargées.");
            pWriter.writeEndEmptyTag();
            return;
          }
          if (vWspHandler.getExceptionOnLoad() != null)
            pWriter.writeAttribute("error", vWspHandler.getExceptionOnLoad().getMessage());
          pWriter.writeEndOpenTag();
          
          vWspHandler.getWspType().writeXml(pWriter);
          writeDownloads(vWspHandler.getListDownloads(), pWriter);
          
          pWriter.writeCloseTag("infoWsp");
          return;
        }
        
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", vWspDef.getWspCode());
        pWriter.writeAttribute("title", vWspDef.getWspTitle());
        pWriter.writeAttribute("userUpdt", Boolean.toString(vIsUserUpdtabale));
        pWriter.writeAttribute("isMigrationNeeded",Boolean.toString(vWspHandler.isMigrationNeeded()));
        // admin="false" is written only when the provider denies the admin-list right or is not a
        // file-system provider.
        if(!vAdminListWsp)
          pWriter.writeAttribute("admin", "false");
        if (vAdminWsp) {
          pWriter.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
          pWriter.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
        } else
          pWriter.writeAttribute("adminWsp", "false");
        if (!vRightWrite)
          pWriter.writeAttribute("writeWsp", "false");
        if (!vAdminUsers)
          pWriter.writeAttribute("adminUsers", "false");
        if (!vUpdateWspType)
          pWriter.writeAttribute("updateWspType", "false");
    
        // Statuses 1 and 4 close the element immediately. Every other value opens it for the type
        // XML, the downloads and the properties.
        if (vStatus == 1) {
          pWriter.writeAttribute("status", "init");
          pWriter.writeEndEmptyTag();
        } else if (vStatus == 4) {
          pWriter.writeAttribute("status", "migrating");
          pWriter.writeEndEmptyTag();
        } else
        {
          if (vStatus == 2)
            pWriter.writeAttribute("status", "downloadRes");
          else if (vStatus == 3){
            pWriter.writeAttribute("status", "ok");
            // Any item-loading value other than NO or WORKING is reported as ok here, whereas
            // writeStatusAllItemsLoaded writes no status for an unknown value.
            int vAllItemsLoaded = ((HWorkspaceFs)vWspHandler.getWsp()).hGetStatusItemLoaded();
            if (vAllItemsLoaded == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO)
              pWriter.writeAttribute("statusLoadedAllItems", "no");
            else if (vAllItemsLoaded == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING)
              pWriter.writeAttribute("statusLoadedAllItems", "working");
            else
              pWriter.writeAttribute("statusLoadedAllItems", "ok");
          }
          else
            pWriter.writeAttribute("status", "unknown");
          
          pWriter.writeEndOpenTag();
          if(vWspHandler.getWspType() != null){
            vWspHandler.getWspType().writeXml(pWriter);
            writeDownloads(vWspHandler.getListDownloads(), pWriter);
          }
          
          // The properties DOM is serialized with the Xerces serializer, without an XML
          // declaration, and inserted raw as a fragment inside infoWsp.
          Element vWspProps = vWspDef.getWspProperties();
          if(vWspProps != null){
            OutputFormat vFormat = new OutputFormat("xml", "UTF-8", false);
            vFormat.setOmitXMLDeclaration(true);
            Serializer vSer = SerializerFactory.getSerializerFactory("xml").makeSerializer(vFormat);
            StringWriter vStringWriter = new StringWriter();
            vSer.setOutputCharStream(vStringWriter);
            vSer.asDOMSerializer().serialize(vWspProps);
            pWriter.writeXmlFragment(vStringWriter.getBuffer());
          }
          pWriter.writeCloseTag("infoWsp");
        }
        
      }
    }
    catch(Throwable e){
      LogMgr.publishException(e);
    }
    
  }
  
  /**
   * A null list writes nothing at all, not even an empty downloads element. Only IUpdtResInstaller
   * entries are written; others are skipped.
   */
  protected void writeDownloads(List pListDownloads, IXmlWriter pWriter) throws Exception {
    if(pListDownloads != null){
      pWriter.writeOpenTag("downloads");
      
      // MAX_VALUE means that no entry in phase 1 or 2 has been seen yet; it keeps the realeased
      // element out when none is found.
      int vMinPercent = Integer.MAX_VALUE;
      for(int i = 0; i< pListDownloads.size(); i++){
        Object vObj = pListDownloads.get(i);
        if(vObj instanceof IUpdtResInstaller ){
          IUpdtResInstaller vInstaller = (IUpdtResInstaller)vObj;
          pWriter.writeStartTag("download");
          pWriter.writeAttribute("key",vInstaller.getRes().getKey());
          pWriter.writeAttribute("title",vInstaller.getRes().getTitleRes());
          short vPhase = vInstaller.getCurrentPhase();
          // Percentages are sent only for phases 1 and 2. For example, fractions 0.4 and 0.75
          // round to 40 and 75.
          if(vPhase == 1 || vPhase == 2){
            int vPercentPhase = Math.round(vInstaller.evalRealeasedPhase()*100f);
            int vPercent = Math.round(vInstaller.evalRealeased()*100f);
            vMinPercent = Math.min(vMinPercent, vPercent);
            pWriter.writeAttribute("percentPhase", HCharSeqUtil.hGetIntToString(vPercentPhase));
            pWriter.writeAttribute("percentTotal",HCharSeqUtil.hGetIntToString(vPercent));
          }
          pWriter.writeAttribute("phase", HCharSeqUtil.hGetIntToString(vPhase));
          pWriter.writeEndEmptyTag();
        }
      }
      // The overall figure is the slowest in-progress download: with 40 and 75 it reports 40.
      if(vMinPercent <= 100){
        pWriter.writeStartTag("realeased");
        pWriter.writeAttribute("percent",HCharSeqUtil.hGetIntToString(vMinPercent));
        pWriter.writeEndEmptyTag();
      } 
      
      pWriter.writeCloseTag("downloads");
    }
  }
  
  /**
   * Each entry must be an IUpdtResFeature, otherwise the cast throws. Bugs become "bug" elements
   * that may carry resolvedSince; all other entries become "feature" elements. The since and
   * resolvedSince attributes are left out when null or empty, while desc is always written.
   */
  protected void writeFeatures(List pListFeatures, IXmlWriter pWriter) throws Exception {
    if(pListFeatures == null)return;
    for(int i = 0; i<pListFeatures.size(); i++){
      IUpdtResFeature vFeature = (IUpdtResFeature)pListFeatures.get(i);
      
      if(vFeature instanceof IUpdtResBug){
        pWriter.writeStartTag("bug");
        String vSince = vFeature.getSince();
        if(vSince != null && vSince.length()>0){
          pWriter.writeAttribute("since",vSince);
        }
        String vResolved = ((IUpdtResBug)vFeature).getResolvedSince();
        if(vResolved != null && vResolved.length()>0){
          pWriter.writeAttribute("resolvedSince",vResolved);
        }
        pWriter.writeAttribute("desc", vFeature.getText());
        pWriter.writeEndEmptyTag();
      }
      else{
        pWriter.writeStartTag("feature");
        String vSince = vFeature.getSince();
        if(vSince != null && vSince.length()>0){
          pWriter.writeAttribute("since",vSince);
        }
        pWriter.writeAttribute("desc", vFeature.getText());
        pWriter.writeEndEmptyTag();
      }
     
    }
  }
  
  /**
   * Writes an allItemsLoaded element whose status is no, working or ok. A value matching none of
   * the three constants leaves the element without a status attribute.
   */
  protected void writeStatusAllItemsLoaded(HSDialogAdminWsp2 pDialog, IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("allItemsLoaded");
    IWspHandler vWsp = pDialog.hGetWspHanler();
    int vStatus = ((HWorkspaceFs)vWsp.getWsp()).hGetStatusItemLoaded();
    if (vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO)
      pWriter.writeAttribute("status", "no");
    else if (vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING)
      pWriter.writeAttribute("status", "working");
    else if (vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK)
    {
      pWriter.writeAttribute("status", "ok");
    }
    pWriter.writeEndEmptyTag();
  }

}
