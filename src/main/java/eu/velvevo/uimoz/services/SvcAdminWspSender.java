/*
 * Builds the XML answer for the workspace administration dialog. xSendDialogResult opens a UTF-8
 * XML writer and hands it to treatCdAction, which chooses the output by action code. The choices
 * are the list of readable workspaces, the provider properties, the full workspace information
 * block, the migration state, the all-items-loaded state, or a plain ok or error tag. The
 * information block is shared by InfoWsp, CreateWsp, UpdateWspType and MigrateUpdateWspType, and
 * it can load the workspace either inline or on a new thread, depending on the static flag. The
 * nested SAX handler gathers type keys when a listing asks for them.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IUser;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class SvcAdminWspSender extends SenderHttpResponseBase {
  // Si true, le chargement des wsp non encore chargés est lancé en asynchrone.
  static public boolean sAllowAsynchWspLoading = false;
  
  /**
   * Génération de la réponse à la requète :<br>
   */
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pRes) throws Exception {
    // On connait le type de dialogue
    SvcAdminWspDialog dialog = (SvcAdminWspDialog)pDialog;
    // Format de la réponse
    hSetContentType(pRes, "text/xml; charset=UTF-8");
    IXmlWriter xml = hGetXmlWriterUTF8(pRes, true);
    // Quoi qu'il se passe--> finally
    try {
      // An exception from any branch sets status 500 and is logged instead of propagating; output
      // written before the failure is not withdrawn.
      treatCdAction(dialog, pReq, pRes, xml);
    } catch (Exception e) {
      pRes.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    } finally {
      xml.close();
    }
  }

  /**
   * The string literal is put first in each comparison, so a null action code falls through to the
   * final branch instead of throwing.
   */
  protected void treatCdAction(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pRes, IXmlWriter pXml) throws Exception {
    String cdAction = pDialog.hGetCdAction();

    // On suit l'action "List"
    if("List".equals(cdAction)) {
      IWspProvider wspProvider = pDialog.getRepository().getWspProvider();
      // Only the exact value "true" turns types on; a missing parameter or any other value gives
      // false.
      boolean withWspTypes = "true".equals(pReq.getParameter("withWspTypes"));
      pXml.writeOpenTag("wspList");
      // Workspaces the user may not read are skipped without any marker, so the list can come out
      // empty.
      for(IWspDefinition wspDef : wspProvider) {
        if(wspDef.controlAccess(pDialog.hGetUser(), IWspDefinition.PERM_CONTENT_READ)) {
          pXml.writeStartTag("wsp");
          pXml.writeAttribute("code", wspDef.getWspCode());
          if(wspDef.getWspTitle() != null) {
            pXml.writeAttribute("title", wspDef.getWspTitle());
          }
          if(withWspTypes) {
            // A new handler is made for each workspace, so keys never carry over. For two types
            // "a" and "b" the attribute becomes "a b ", with a trailing space.
            WspTypeHandler wspTypeHandler = new WspTypeHandler();            
            wspDef.readWspMeta(wspTypeHandler);
            pXml.writeAttribute("wspTypes", wspTypeHandler.fListWspTypes.toString());
          }
          // Every attribute of the wsp element must be written before this call closes it as an
          // empty element.
          pXml.writeEndEmptyTag();
        }
      }
      pXml.writeCloseTag("wspList");
    }
    
    else if("InfoWspProvider".equals(cdAction)) {
      IRepository repos = pDialog.getRepository();
      pXml.writeOpenTag("wspProviderInfo");
      // The provider properties element is copied as it is; when it is null the wrapper stays
      // empty.
      Element eltWspProviderPorperties = repos.getWspProvider().getWspProviderProperties();
      if(eltWspProviderPorperties != null) {
        serializeElement(eltWspProviderPorperties, pXml);
      }
      pXml.writeCloseTag("wspProviderInfo");
    }
    
    else if("InfoWsp".equals(cdAction)) {
      writeInfoWsp(pDialog, pXml);
    }
    else if("CreateWsp".equals(cdAction)) {
      writeInfoWsp(pDialog, pXml);
    }
    
    else if("IsMigrationNeeded".equals(cdAction)) {
      writeIsMigrationNeeded(pDialog, pXml);
    }
    
    else if("UpdateWspType".equals(cdAction)) {
      writeInfoWsp(pDialog, pXml);
    }

    else if("MigrateUpdateWspType".equals(cdAction)) {
      writeInfoWsp(pDialog, pXml);
    }
    
    else if("ActivateModeLoadAllItems".equals(cdAction)
        || "DectivateModeLoadAllItems".equals(cdAction)
        || "StatusLoadedAllItems".equals(cdAction)) {
      writeStatusAllItemsLoaded(pDialog, pXml);
    }
    else {
      // This is reached only by actions not named above. Those earlier branches never set a status
      // themselves, so only this fallback chooses between 500 with an error tag and 200 with an ok
      // tag.
      if(pDialog.getMessageException() != null){
        pRes.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        pXml.writeEmptyTag("error");
        LogMgr.publishMessage(pDialog.getMessageException());
      }
      else {
        pRes.setStatus(HttpServletResponse.SC_OK);
        pXml.writeEmptyTag("ok");
      }
    }
  }

  /**
   * Est-ce la mise à jour du modèle est nécessaire ? Si oui, précise si elle est possible.
   */
  protected void writeIsMigrationNeeded(SvcAdminWspDialog pDialog, IXmlWriter pXml) throws Exception {
    // The updater is used without a null check, so the dialog must have prepared one for this
    // action.
    IWspHandler.IWspTypeUpdater updater = pDialog.getUpdater();
    if(updater.isMigrationNeeeded()) {
      ILogMsg msgPrecond = updater.getPreconditionsForMigration();
      // A precondition message is placed inside migrationNeeded; an empty migrationNeeded element
      // carries no preconditions.
      if(msgPrecond != null) {
        pXml.writeOpenTag("migrationNeeded");
        msgPrecond.writeAsXmlFormat(pXml, false);
        pXml.writeCloseTag("migrationNeeded");
      }
      else {
        pXml.writeEmptyTag("migrationNeeded");
      }
    }
    else {
      pXml.writeEmptyTag("noMigrationNeeded");
    }
  }
  
  /**
   * Ecriture dans le Xml de toutes les informations sur le wsp
   */
  protected void writeInfoWsp(final SvcAdminWspDialog pDialog, IXmlWriter pXml) throws Exception {
    // Anything thrown in this method, Errors included, is only logged, so callers never see it,
    // and the output stops wherever the failure happened.
    try {
      IRepository repository = pDialog.getRepository();
      final WspHandler wspHandler = (WspHandler)pDialog.getWspHanler();
      // The provider is read only when a repository exists; the early return below leaves before
      // the provider is used.
      IWspProvider wspProvider = repository != null ? repository.getWspProvider() : null;
      IWspDefinition wspDef = pDialog.getWspDefinition();
      IUser user = pDialog.hGetUser();
      // Si le wsp n'existe pas on ne peut pas retourner ses infos. Il faut traiter les cas particuliers: un wsp manquant (non créé)
      // ou un dépôt manquant.
      if(repository == null || wspDef == null) {
        pXml.writeStartTag("infoWsp");
        pXml.writeAttribute("code", pDialog.hGetParam());
        if(repository == null) {
          pXml.writeAttribute("status", "noRepository");
          pXml.writeEndEmptyTag();
        }
        else {
          pXml.writeAttribute("status", "noWsp");
          pXml.writeEndEmptyTag();
        }
        return;
      }
      // Permissions
      boolean readWsp = wspDef.controlAccess(user, IWspDefinition.PERM_CONTENT_READ);
      boolean writeWsp = wspDef.controlAccess(user, IWspDefinition.PERM_CONTENT_WRITE);
      boolean adminWsp = wspDef.controlAccess(user, IWspDefinition.PERM_ADMIN_PARAMS);
      boolean adminUsers = wspDef.controlAccess(user, IWspDefinition.PERM_ADMIN_USERS);
      boolean updateWspType = wspDef.controlAccess(user, IWspDefinition.PERM_UPDATE_WSP_TYPE);
      // Creation rights come from the provider, not from the workspace definition.
      boolean createWsp = wspProvider.controlAccess(user, IWspProvider.PERM_WSP_CREATE);
      // Pas d'accès en lecture - retour direct
      if(!readWsp) {
        pXml.writeStartTag("infoWsp");
        pXml.writeAttribute("code", wspDef.getWspCode());
        if(wspDef.getWspTitle() != null) {
          pXml.writeAttribute("title", wspDef.getWspTitle());
        }
        pXml.writeAttribute("status", "noAccess");
        pXml.writeEndEmptyTag();
        return;
      }
      // Charge le wsp si nécessaire (0 : non chargé)
      int status = wspHandler.getStatusCode();
      if(status == 0) {
        // In asynchronous mode the load starts on a new thread and status is forced to 1, so this
        // reply reports init without waiting for the result.
        if(sAllowAsynchWspLoading) {
          new Thread() {
            IWspHandler fWsp = wspHandler;

            @Override
            public void run() {
              fWsp.getWsp();
            }
          }.start();
          status = 1;
        }
        else {
          // The synchronous load blocks, and the status is read again afterwards, so it can become
          // -1 or a loaded value within the same request.
          wspHandler.getWsp();
          status = wspHandler.getStatusCode();
        }
      }
      // Echec du chargement ?
      if(status == -1) {
        pXml.writeStartTag("infoWsp");
        pXml.writeAttribute("code", wspDef.getWspCode());
        if(wspDef.getWspTitle() != null) {
          pXml.writeAttribute("title", wspDef.getWspTitle());
        }
        pXml.writeAttribute("status", "failed");
        pXml.writeAttribute("isMigrationNeeded", Boolean.toString(wspHandler.isMigrationNeeded()));
        if(adminWsp) {
          // File paths for content and generation are written only for workspace admins, and only
          // when the repository is not in server mode.
          if(!repository.isServerMode()) {
            pXml.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(wspDef.getSrcRootContent()));
            pXml.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(wspDef.getSrcRootGen()));
          }
        }
        else {
          pXml.writeAttribute("adminWsp", "false");
        }
        if(!writeWsp) {
          pXml.writeAttribute("writeWsp", "false");
        }
        if(!adminUsers) {
          pXml.writeAttribute("adminUsers", "false");
        }
        if(!updateWspType) {
          pXml.writeAttribute("updateWspType", "false");
        }
        // A missing type gets a fixed message. Otherwise the load exception message, if there is
        // one, is reported, and the type XML still follows.
        if(wspHandler.getWspType() == null) {
          pXml.writeAttribute("error", "Les spécifications de l'atelier n'ont pu être chargées.");
          // The element is ended as an open tag because the property elements may follow as
          // children; the close tag comes further down.
          pXml.writeEndOpenTag();
        }
        else {
          if(wspHandler.getExceptionOnLoad() != null) {
            pXml.writeAttribute("error", wspHandler.getExceptionOnLoad().getMessage());
          }
          pXml.writeEndOpenTag();
          wspHandler.getWspType().writeXml(pXml); // TODO serializeWspTypes(...), au lieu de Xml (IWSploadable ? NON ==> dépendances)
          writeDownloads(wspHandler.getListDownloads(), pXml);
        }
        Element eltWspPorperties = wspDef.getWspProperties();
        if(eltWspPorperties != null) {
          serializeElement(eltWspPorperties, pXml);
        }
        Element eltWspProviderPorperties = wspDef.getWspProvider().getWspProviderProperties();
        if(eltWspProviderPorperties != null) {
          serializeElement(eltWspProviderPorperties, pXml);
        }
        pXml.writeCloseTag("infoWsp");
        return;
      }
      // Wsp chargé !
      pXml.writeStartTag("infoWsp");
      pXml.writeAttribute("code", wspDef.getWspCode());
      if(wspDef.getWspTitle() != null) {
        pXml.writeAttribute("title", wspDef.getWspTitle());
      }
      pXml.writeAttribute("isMigrationNeeded", Boolean.toString(wspHandler.isMigrationNeeded()));
      // Here admin="false" reflects the provider's creation right, not workspace administration,
      // which is written separately as adminWsp.
      if(!createWsp) {
        pXml.writeAttribute("admin", "false");
      }
      if(adminWsp) {
        if(!repository.isServerMode()) {
          pXml.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(wspDef.getSrcRootContent()));
          pXml.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(wspDef.getSrcRootGen()));
        }
      }
      else {
        pXml.writeAttribute("adminWsp", "false");
      }
      if(!writeWsp) {
        pXml.writeAttribute("writeWsp", "false");
      }
      if(!adminUsers) {
        pXml.writeAttribute("adminUsers", "false");
      }
      if(!updateWspType) {
        pXml.writeAttribute("updateWspType", "false");
      }
      // The init and migrating states end with an empty element, so no type or properties are sent
      // for them.
      if(status == 1) {
        pXml.writeAttribute("status", "init");
        pXml.writeEndEmptyTag();
        return;
      }
      else if(status == 4) {
        pXml.writeAttribute("status", "migrating");
        pXml.writeEndEmptyTag();
        return;
      }
      else if(status == 2) {
        pXml.writeAttribute("status", "downloadRes");
      }
      else if(status == 3) {
        pXml.writeAttribute("status", "ok");
        // Only the ok state reads the item-loading state; any value other than NO or WORKING is
        // reported as ok.
        int statusItem = ((HWorkspaceFs)wspHandler.getWsp()).hGetStatusItemLoaded();
        if(statusItem == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO) {
          pXml.writeAttribute("statusLoadedAllItems", "no");          
        } else if(statusItem == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING) {
          pXml.writeAttribute("statusLoadedAllItems", "working");
        }
        else {
          pXml.writeAttribute("statusLoadedAllItems", "ok");
        }
      }
      else {
        pXml.writeAttribute("status", "unknown");
      }
      pXml.writeEndOpenTag();
      // The type XML is written only when a type is available, whatever the status was.
      if(wspHandler.getWspType() != null) {
        wspHandler.getWspType().writeXml(pXml); // TODO serializeWspTypes(...), au lieu de Xml (IWSploadable ? NON ==> dépendances)
        writeDownloads(wspHandler.getListDownloads(), pXml);
      }
      Element eltWspPorperties = wspDef.getWspProperties();
      if(eltWspPorperties != null) {
        serializeElement(eltWspPorperties, pXml);
      }
      Element eltWspProviderPorperties = wspDef.getWspProvider().getWspProviderProperties();
      if(eltWspProviderPorperties != null) {
        serializeElement(eltWspProviderPorperties, pXml);
      }
      pXml.writeCloseTag("infoWsp");
    } catch(Throwable e) {
      LogMgr.publishException(e);
    }
  }

 
  //------------------------------------------------------------
  // Utilitaires d'écriture xml
  //------------------------------------------------------------
  
  /**
   * Sérialise un élément XML de propriétés donné (comme par exemple "<wspProviderProperties>")
   */
  protected void serializeElement(Element pElt, IXmlWriter pXmlWriter) throws IOException, Exception {
    // The element is serialized to a string without an XML declaration and without indenting, then
    // inserted as a fragment, so its markup is kept rather than escaped as text.
    OutputFormat format = new OutputFormat("xml", "UTF-8", false);
    format.setOmitXMLDeclaration(true);
    Serializer ser = SerializerFactory.getSerializerFactory("xml").makeSerializer(format);
    StringWriter wTempOut = new StringWriter();
    ser.setOutputCharStream(wTempOut);
    ser.asDOMSerializer().serialize(pElt);
    pXmlWriter.writeXmlFragment(wTempOut.getBuffer());
  }
  
  /**
   * Ecriture de la liste des ressources "téléchargables". Utilisé dans le cas où des ressources de l'atelier sont nécessaires, mais non
   * stockées localement.
   */
  protected void writeDownloads(List pDownloads, IXmlWriter pXmlWriter) throws Exception {
    if(pDownloads != null) {
      throw new Exception("TODO write downloads...");
    }
  }

  /**
   * Ecriture du statut du wsp de vérification d'ittem en cours. L'information est placé dans une sous-arbre avec comme élément racine
   * allItemsLoaded et l'attribut status valeur parmi (no, ok, working).
   */
  protected void writeStatusAllItemsLoaded(SvcAdminWspDialog pDialog, IXmlWriter pXml) throws Exception {
    pXml.writeStartTag("allItemsLoaded");
    // Any value other than the three known states leaves allItemsLoaded with no status attribute.
    int statusItem = ((HWorkspaceFs)pDialog.getWspHanler().getWsp()).hGetStatusItemLoaded();
    if(statusItem == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO) {
      pXml.writeAttribute("status", "no");
    } else if(statusItem == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING) {
      pXml.writeAttribute("status", "working");
    }
    else if(statusItem == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK) {
      pXml.writeAttribute("status", "ok");
    }
    pXml.writeEndEmptyTag();
  }
  
  //------------------------------------------------------------
  // Handler SAX pour construire listWspTypes
  //------------------------------------------------------------
  
  protected class WspTypeHandler extends FragmentSaxHandlerBase{
    
    /**
     * Keys collected from the SAX events of one workspace's metadata, each followed by a space.
     */
    protected StringBuilder fListWspTypes = new StringBuilder();

    @Override
    protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
      // Keys from wspType and wspOption elements go into the same list, in document order.
      if(localName == "wspType") {
        fListWspTypes.append(attributes.getValue("key"));
        fListWspTypes.append(" ");
      }
      else if(localName == "wspOption") {
        fListWspTypes.append(attributes.getValue("key"));
        fListWspTypes.append(" ");
      }
      return true;
    }
    
  }
  
}
