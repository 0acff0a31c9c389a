/*
 * Writes the HTTP response of the admin workspace service, choosing JSON or XML output from the
 * dialog's action code. Outputs are a permission-filtered workspace list (live or trashed),
 * details of one workspace or of the provider, the migration need, the item-loading status, an XML
 * config export, and a JSON export of assigned roles. The export writes groups, then users, then
 * workspaces, with each workspace's dependencies before it. The methods share no instance state
 * and pass only the dialog, request and writer. Any exception becomes a logged error and a 500
 * response.
 */
package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUser.EUserType;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersBrowser;
import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.IWspHandler.EWspHandlerStatus;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWsp.EWspSenderStatus;

import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Stateless sender: apart from SINGLETON it declares no fields, so one shared instance can serve
 * concurrent requests.
 */
public class SvcAdminWspSender extends SenderHttpResponseBase {
  public static final SvcAdminWspSender SINGLETON = new SvcAdminWspSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    try {
      treatCdAction((SvcAdminWspDialog)pDialog, pReq, pResp);
    } catch (Exception e) {
      LogMgr.publishException(e);
      pResp.sendError(500);
    }
  }

  /**
   * A message exception on the dialog takes priority over the action code. Each branch sets the
   * content type before opening its writer, and try-with-resources closes the writer once output
   * is written. An unknown action gets status 200 with an empty body.
   */
  protected void treatCdAction(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    String vCdAction = pDialog.getCdAction();
    if (pDialog.getMessageException() != null) {
      sendError500(pDialog.getMessageException(), pResp);
    } else if ("List".equals(vCdAction) || "ListTrash".equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        writeWspListJson(pDialog, pReq, "ListTrash".equals(vCdAction), new JsonSerializer(vWriter));
      }
    } else if ("InfoWspProvider".equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        writeInfoWspProviderJson(pDialog, pReq, new JsonSerializer(vWriter));
      }
    } else if ("InfoWsp".equals(vCdAction) || "CreateWsp".equals(vCdAction) || "CreateWspImport".equals(vCdAction) || "UpdateWspType".equals(vCdAction) || "MigrateUpdateWspType".equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        writeInfoWspJson(pDialog, pReq, new JsonSerializer(vWriter));
      }
    } else if ("IsMigrationNeeded".equals(vCdAction)) {
      pResp.setContentType("text/xml; charset=UTF-8");
      try (IXmlWriter vWriter = getXmlWriterUTF8(pResp, true)) {
        writeIsMigrationNeeded(pDialog, vWriter);
      }
    } else if ("ActivateModeLoadAllItems".equals(vCdAction) || "StatusLoadedAllItems".equals(vCdAction)) {
      pResp.setContentType("text/xml; charset=UTF-8");
      try (IXmlWriter vWriter = getXmlWriterUTF8(pResp, true)) {
        writeStatusAllItemsLoaded(pDialog, vWriter);
      }
    } else if ("ExportConfig".equals(vCdAction)) {
      pResp.setContentType("text/xml; charset=UTF-8");
      try (IXmlWriter vWriter = getXmlWriterUTF8(pResp, true)) {
        exportConfig(pDialog, pReq, pResp, vWriter);
      }
    } else if ("ExportAssignedRoles".equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        // exportAssignedRoles writes only keys and values, so the enclosing JSON object is opened
        // and closed here.
        vJsonWriter.startObject();
        exportAssignedRoles(pDialog, pReq, pResp, vJsonWriter);
        vJsonWriter.endObject();
      }
    } else {
      pResp.setStatus(200);
    }
  }

  /**
   * Builds one JSON object for the dialog's workspace: wspCd, then status, then, unless the status
   * is terminal, title, alias, skins, props, file paths, source fields, loading, migration and
   * type information.
   */
  protected void writeInfoWspJson(SvcAdminWspDialog pDialog, HttpServletRequest pReq, IJsonSerializer pJson) throws Exception {
    IRepository vRepos = pDialog.getRepository();
    WspHandler vWspHandler = (WspHandler)pDialog.getWspHandler();
    IWspDefinition vWspDef = pDialog.getWspDefinition();
    pJson.startObject();
    // The code is written before the repository check, so even a noWsp reply names the workspace
    // when a definition exists.
    if (vWspDef != null)
      pJson.key("wspCd").valString(vWspDef.getWspCode());
    if (vRepos == null) {
      pJson.key("status").valString(SvcAdminWsp.EWspSenderStatus.noWsp);
      pJson.endObject();
      return;
    }

    // With no handler the status stays null. A notInit handler is loaded via getWsp() and its
    // status re-read, so the later checks for allItemsLoaded and migration see the status after
    // loading.
    EWspHandlerStatus vStatus = (vWspHandler != null) ? vWspHandler.getStatus() : null;
    if (vStatus == EWspHandlerStatus.notInit) {
      vWspHandler.getWsp();
      vStatus = vWspHandler.getStatus();
    }
    // Passes false where list rows pass true.
    EWspSenderStatus vSenderStatus = SvcAdminWsp.buildWspSenderStatus(vWspDef, vWspHandler, false);
    pJson.key("status").valString(vSenderStatus);
    // For noWsp and failedNoData only wspCd and status are written.
    if (vSenderStatus.equals(SvcAdminWsp.EWspSenderStatus.noWsp) || vSenderStatus.equals(SvcAdminWsp.EWspSenderStatus.failedNoData)) {
      pJson.endObject();
      return;
    }
    pJson.key("title").valString(vWspDef.getWspTitle());
    if (vWspDef.getWspAliasCode() != null)
      pJson.key("alias").valString(vWspDef.getWspAliasCode());
    // Skins come from the definition's "skins" parameter converted to a string array. The key is
    // omitted when it is null or empty.
    String[] vSkins = ObjectConverter.getStringList(vWspDef.getWspParam("skins"));
    if (vSkins != null && vSkins.length > 0) {
      pJson.key("skins").valArray(vSkins);
    }

    pJson.key("props").startObject();
    // Options come from the optional CDM parameter wspPropsOpts via getOptions, or null when it is
    // absent. Each attribute of the returned element becomes a string property.
    Element vElt = vWspDef.getWspProperties(getOptions(pReq.getParameter("wspPropsOpts")));
    if (vElt != null) {
      NamedNodeMap vAtts = vElt.getAttributes();
      for (int i = 0; i < vAtts.getLength(); i++) {
        Attr vAtt = (Attr)vAtts.item(i);
        pJson.key(vAtt.getNodeName()).valString(vAtt.getNodeValue());
      }
    }
    pJson.endObject();

    // Local file paths of the content and generated roots are reported only when the repository is
    // not in server mode.
    if (!vRepos.isServerMode()) {
      pJson.key("content").valString(SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
      pJson.key("gen").valString(SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
    }
    // Source fields are written only when the request names them in the "fields" parameter.
    String vFieldKeys = pReq.getParameter("fields");
    if (vFieldKeys != null) {
      IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
      pJson.key("srcFields");
      writeSrcFields(vWspDef, vFields, pJson);
    }
    // The loading status is added only for a handler that reached ok, using the status re-read
    // after any load above.
    if (vStatus == EWspHandlerStatus.ok) {
      writeStatusAllItemsLoadedJson(pDialog, pJson);
    }
    writeWspMigrState(vWspDef, vWspHandler, vStatus, pJson);
    writeWspTypeInfoJson(vWspDef, vWspHandler, vStatus, pJson);
    pJson.endObject();
  }

  protected void writeInfoWspProviderJson(SvcAdminWspDialog pDialog, HttpServletRequest pReq, IJsonSerializer pJson) throws Exception {
    IRepository vRepos = pDialog.getRepository();
    pJson.startObject();
    // Copies the provider's property attributes straight into the top-level object.
    writeXmlAtts2Json(vRepos.getWspProvider().getWspProviderProperties(), pJson);
    pJson.endObject();
  }

  /**
   * Output shape is {"wspProvider":{...},"wsps":[...]}, with one row object per workspace the
   * context user may see.
   */
  protected void writeWspListJson(SvcAdminWspDialog pDialog, HttpServletRequest pReq, boolean pTrashedWsp, IJsonSerializer pJson) throws Exception {
    IRepository vRepos = pDialog.getRepository();
    IWspProvider vWspProv = vRepos.getWspProvider();
    pJson.startObject();
    pJson.key("wspProvider").startObject();
    writeXmlAtts2Json(vWspProv.getWspProviderProperties(), pJson);
    pJson.endObject();

    pJson.key("wsps").startArray();
    // Trash listing goes through the provider's ITrashedWspAdapter; the normal listing iterates
    // the provider directly.
    Iterator<IWspDefinition> vIt = pTrashedWsp ? ((ITrashedWspAdapter)vWspProv.getAdapted(ITrashedWspAdapter.class)).listTrashedWsp() : vWspProv.iterator();
    ExtPoints vExtPoints = pDialog.getUniverse().getExtPoints();
    // Trashed and live listings are guarded by different permissions.
    IPermission vPermOnWspDef = pTrashedWsp ? SvcAdminWsp_Perms.ListTrash_WspDef : SvcAdminWsp_Perms.List_WspDef;
    IUser vUser = pDialog.getContextUser();
    while (vIt.hasNext()) {
      IWspDefinition vWspDef = vIt.next();
      ISrcNode vSrcNode = vWspDef.getSrcRootContent();
      // A workspace is listed for a super admin, when it is public (live listing only, so public
      // trashed workspaces still need permission), or when the permission check on the root's
      // roles is exactly TRUE. Any other result, including null, hides it.
      if (vUser.isSuperAdmin() || (vWspDef.isPublicWsp() && !pTrashedWsp) || vExtPoints.hasPermission(vPermOnWspDef, SrcFeatureRoles.getRoles(vSrcNode)) == Boolean.TRUE) {
        writeInfoWspInListJson(pDialog, pReq, vWspDef, pJson);
      }
    }
    pJson.endArray();
    pJson.endObject();
  }

  /**
   * Writes one row object. The fields collector and props options are rebuilt from the request for
   * every row. Unlike writeInfoWspJson, a notInit handler is not loaded here, so its row carries
   * no migration flag.
   */
  private void writeInfoWspInListJson(SvcAdminWspDialog pDialog, HttpServletRequest pReq, IWspDefinition vWspDef, IJsonSerializer pJson) throws Exception {
    String vFieldKeys = pReq.getParameter("fields");
    IDatasCollector vFields = (vFieldKeys != null) ? FieldsCollectorBuilder.newFieldsCollector(vFieldKeys) : null;
    Object[] vWspPropsOpts = getOptions(pReq.getParameter("wspPropsOpts"));
    ISrcNode vSrcNode = vWspDef.getSrcRootContent();
    ExtPoints vExtPoints = pDialog.getUniverse().getExtPoints();
    IUser vUser = pDialog.getContextUser();
    IRepository vRepos = pDialog.getRepository();
    pJson.startObject();
    pJson.key("wspCd").valString(vWspDef.getWspCode());
    IWspHandler vWspHandler = vRepos.getWspHandler(vWspDef.getWspCode(), false);
    // Status stays null when the repository has no handler for the code.
    EWspHandlerStatus vStatus = (vWspHandler != null) ? vWspHandler.getStatus() : null;
    pJson.key("status").valString(SvcAdminWsp.buildWspSenderStatus(vWspDef, vWspHandler, true));
    if (!vRepos.isServerMode()) {
      pJson.key("content").valString(SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
      pJson.key("gen").valString(SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
    }
    // Title is optional in rows, unlike the single-workspace reply.
    if (vWspDef.getWspTitle() != null)
      pJson.key("title").valString(vWspDef.getWspTitle());
    if (vWspDef.getWspAliasCode() != null)
      pJson.key("alias").valString(vWspDef.getWspAliasCode());
    pJson.key("props").startObject();
    writeXmlAtts2Json(vWspDef.getWspProperties(vWspPropsOpts), pJson);
    pJson.endObject();
    if (vFields != null) {
      pJson.key("srcFields");
      writeSrcFields(vWspDef, vFields, pJson);
    }
    boolean vWithWspSrcSpecifiedRoles = Options.isTrue(pReq.getParameter("withWspSrcSpecifiedRoles"));
    // Specified roles are written only if the request asks via withWspSrcSpecifiedRoles and the
    // root node has a roles-specifier aspect. The user must also be super admin or hold
    // List_SpecifiedRoles on the root's roles.
    if (vWithWspSrcSpecifiedRoles && vSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT) != null && (vUser.isSuperAdmin() || vExtPoints.hasPermission(SvcAdminWsp_Perms.List_SpecifiedRoles, SrcFeatureRoles.getRoles(vSrcNode)) == Boolean.TRUE)) {
      pJson.key("srcSpecifiedRoles");
      writeSrcRoles(pDialog.getUniverse(), vWspDef, pJson);
    }
    // writeWspMigrState calls the handler, so it is skipped when there is none.
    if (vWspHandler != null) {
      writeWspMigrState(vWspDef, vWspHandler, vStatus, pJson);
    }
    // Type information is written even without a handler, since writeWspTypeInfoJson checks the
    // handler itself.
    writeWspTypeInfoJson(vWspDef, vWspHandler, vStatus, pJson);
    pJson.endObject();
  }

  protected void writeWspMigrState(IWspDefinition pWspDef, IWspHandler pWspHandler, EWspHandlerStatus pStatus, IJsonSerializer pJson) throws Exception {
    // The flag is written only when true and only for status ok or failed. Its absence means
    // either no migration is needed or the status is something else, such as null or notInit.
    if ((pStatus == EWspHandlerStatus.ok || pStatus == EWspHandlerStatus.failed) && pWspHandler.isMigrationNeeded()) {
      pJson.key("isMigrationNeeded").valBoolean(true);
    }
  }

  protected void writeWspTypeInfoJson(IWspDefinition pWspDef, IWspHandler pWspHandler, EWspHandlerStatus pStatus, IJsonSerializer pJson) throws Exception {
    // The warning reflects the handler's loaded type, while wspType below comes from the
    // definition, so both can appear together.
    if (pWspHandler != null && (pWspHandler.getWspType() == null || pWspHandler.getWspType().isUnknown())) {
      pJson.key("wspTypeWarn").valString("unknown");
    }
    IWspTypeInst vWspTypeInst = pWspDef.getWspType();
    if (vWspTypeInst != null) {
      pJson.key("wspType");
      WspTypeRef.writeJson(vWspTypeInst, pJson);
      if (vWspTypeInst.getOptions() != null) {
        pJson.key("wspOptions").startArray();
        for (IWspTypeRef vOption : vWspTypeInst.getOptions()) {
          WspTypeRef.writeJson(vOption, pJson);
        }
        pJson.endArray();
      }
    }
  }

  /**
   * Parses a CDM string: a map becomes an Options array via mapToOptions, a list becomes its
   * elements as an array. Null, empty or any other parsed value yields null.
   */
  public static Object[] getOptions(String pCdmOptions) throws Exception {
    if (pCdmOptions != null && !pCdmOptions.isEmpty()) {
      Object vOpts = CdmObjectBuilder.parseCdm(pCdmOptions);
      if (vOpts instanceof Map)
        return Options.mapToOptions((Map<String, Object>)vOpts);
      if (vOpts instanceof List)
        return ((List<?>)vOpts).toArray();
    }
    return null;
  }

  /**
   * Emits one XML element: noMigrationNeeded, an empty migrationNeeded, or migrationNeeded
   * wrapping the preconditions message when the updater reports one.
   */
  protected void writeIsMigrationNeeded(SvcAdminWspDialog pDialog, IXmlWriter pWriter) throws Exception {
    IWspHandler.IWspTypeUpdater vUpdater = pDialog.getUpdater();
    if (vUpdater.isMigrationNeeeded()) {
      ILogMsg vMsg = vUpdater.getPreconditionsForMigration();
      if (vMsg != null) {
        pWriter.writeOpenTag("migrationNeeded");
        vMsg.writeAsXmlFormat(pWriter, false);
        pWriter.writeCloseTag("migrationNeeded");
      } else {
        pWriter.writeEmptyTag("migrationNeeded");
      }
    } else {
      pWriter.writeEmptyTag("noMigrationNeeded");
    }
  }

  /**
   * Writes each attribute as a string key/value into the JSON object the caller has already
   * opened. A null element writes nothing.
   */
  public static void writeXmlAtts2Json(Element pElt, IJsonSerializer pJson) throws Exception {
    if (pElt != null) {
      NamedNodeMap vAtts = pElt.getAttributes();
      for (int i = 0; i < vAtts.getLength(); i++) {
        Attr vAtt = (Attr)vAtts.item(i);
        pJson.key(vAtt.getNodeName()).valString(vAtt.getNodeValue());
      }
    }
  }

  /**
   * Casts the loaded workspace to HWorkspaceFs and maps its loading code: 1 to "no", 2 to
   * "working", 3 to "ok". Any other code leaves the tag without a status attribute.
   */
  protected void writeStatusAllItemsLoaded(SvcAdminWspDialog pDialog, IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("allItemsLoaded");
    IWspHandler vWsp = pDialog.getWspHandler();
    int vStatus = ((HWorkspaceFs)vWsp.getWsp()).hGetStatusItemLoaded();
    if (vStatus == 1)
      pWriter.writeAttribute("status", "no");
    else if (vStatus == 2)
      pWriter.writeAttribute("status", "working");
    else if (vStatus == 3)
      pWriter.writeAttribute("status", "ok");
    pWriter.writeEndEmptyTag();
  }

  protected void writeStatusAllItemsLoadedJson(SvcAdminWspDialog pDialog, IJsonSerializer pJson) throws Exception {
    IWspHandler vWspHandler = pDialog.getWspHandler();
    // Writes nothing when there is no handler or it returns no workspace.
    HWorkspaceFs vWsp = (vWspHandler != null) ? (HWorkspaceFs)vWspHandler.getWsp() : null;
    if (vWsp == null)
      return;
    pJson.key("allItemsLoaded");
    int vStatus = vWsp.hGetStatusItemLoaded();
    if (vStatus == 1)
      pJson.valString("no");
    else if (vStatus == 2)
      pJson.valString("working");
    else if (vStatus == 3)
      pJson.valString("ok");
  }

  // ================ src fields
  public static void writeSrcFields(IWspDefinition pWspDef, IDatasCollector pFields, IJsonSerializer pJson) throws Exception {
    // resetDatas clears any values left in the collector before the root node's fields are filled
    // in. Keys whose value is null are left out of the JSON object.
    ISrcNode vSrcNode = pWspDef.getSrcRootContent();
    pFields.resetDatas();
    SrcFeatureFields.fillFields(vSrcNode, pFields);
    pJson.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJson.key(vKey);
        pJson.val(vValue);
      }
    }
    pJson.endObject();
  }

  /**
   * Writes one entry per account declared on the root's roles specifier, holding allowedRoles and
   * deniedRoles plus either inheritedRoles or userUnknown. Writes nothing without a specifier.
   */
  protected void writeSrcRoles(IUniverse pUniverse, IWspDefinition pWspDef, IJsonSerializer pJson) throws Exception {
    ISrcNode vSrcNode = pWspDef.getSrcRootContent();
    IRolesSpecifier vRoleSpecifier = (IRolesSpecifier)vSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    if (vRoleSpecifier != null) {
      pJson.startObject();
      for (String vAccount : vRoleSpecifier.getDeclaredUsers()) {
        pJson.key(vAccount).startObject();
        pJson.key("allowedRoles").valArray(vRoleSpecifier.getAllowedRoles(vAccount));
        pJson.key("deniedRoles").valArray(vRoleSpecifier.getDeniedRoles(vAccount));
        IUser vUser = pUniverse.getUserMgr().getUser(vAccount);
        if (vUser != null) {
          // Inherited roles are computed for the declared account by making it the thread's user.
          // The finally block restores the previous user even if the computation throws, so later
          // code in this thread runs as the caller again.
          IUser vCurrentUser = ThreadUser.getUser();
          try {
            ThreadUser.setUser(vUser);
            pJson.key("inheritedRoles").valArray(SrcFeatureRoles.getInheritedRolesForEdit(vSrcNode));
          } finally {
            ThreadUser.setUser(vCurrentUser);
          }
        } else {
          pJson.key("userUnknown").valBoolean(true);
        }
        pJson.endObject();
      }
      pJson.endObject();
    }
  }

  // ================ export config
  protected void exportConfig(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IXmlWriter pWriter) throws Exception {
    // Wraps everything in a sequence element. Without an options parameter all three sections are
    // exported with null options. Otherwise only the sections whose key (groups, users, wsps)
    // appears in the parsed map are exported, always in that order.
    pWriter.writeOpenTag("sequence");
    String vOptionsStr = pReq.getParameter("options");
    if (vOptionsStr == null) {
      exportGroups(pDialog, null, pWriter);
      exportUsers(pDialog, null, pWriter);
      exportWsps(pDialog, null, pWriter);
    } else {
      // If the options do not parse to a map, the cast throws, and xSendDialogResult answers 500.
      Map<String, Object> vOptsMap = (vOptionsStr != null) ? (Map<String, Object>)CdmObjectBuilder.parseCdm(vOptionsStr) : null;
      Map<String, Object> vGroups = (Map<String, Object>)vOptsMap.get("groups");
      if (vGroups != null)
        exportGroups(pDialog, vGroups, pWriter);
      Map<String, Object> vUsers = (Map<String, Object>)vOptsMap.get("users");
      if (vUsers != null)
        exportUsers(pDialog, vUsers, pWriter);
      Map<String, Object> vWsps = (Map<String, Object>)vOptsMap.get("wsps");
      if (vWsps != null)
        exportWsps(pDialog, vWsps, pWriter);
    }
    pWriter.writeCloseTag("sequence");
  }

  // ================ export assigned roles
  protected void exportAssignedRoles(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IJsonSerializer pWriter) throws Exception {
    String vOptionsStr = pReq.getParameter("options");
    Map<String, Object> vOptsMap = (vOptionsStr != null) ? (Map<String, Object>)CdmObjectBuilder.parseCdm(vOptionsStr) : Collections.emptyMap();

    pWriter.key("roles").startObject();
    Iterator<IUser> vIt = ((IUsersBrowser)pDialog.getUniverse().getUserMgr().getAdapted(IUsersBrowser.class)).listUsers(null, null, false, false);
    while (vIt.hasNext()) {
      IUser vUser = vIt.next();
      IUserRolable vSubRolable = (IUserRolable)vUser.getAdapted(IUserRolable.class);
      IUserGroupable vSubGroupable = (IUserGroupable)vUser.getAdapted(IUserGroupable.class);
      Collection<String> vGrantedRoles = (vSubRolable != null) ? vSubRolable.getGrantedRoles() : null;
      Collection<String> vRefusedRoles = (vSubRolable != null) ? vSubRolable.getRefusedRoles() : null;
      // A user is listed if it has granted roles, refused roles, or a groupable adapter. In the
      // last case, with no roles, its entry is an empty object.
      if ((vGrantedRoles != null && !vGrantedRoles.isEmpty()) || (vRefusedRoles != null && !vRefusedRoles.isEmpty()) || vSubGroupable != null) {
        pWriter.key(vUser.getAccount()).startObject();
        if (vGrantedRoles != null && !vGrantedRoles.isEmpty())
          pWriter.key("allowed").val(vGrantedRoles);
        if (vRefusedRoles != null && !vRefusedRoles.isEmpty())
          pWriter.key("denied").val(vRefusedRoles);
        pWriter.endObject();
      }
    }
    pWriter.endObject();

    pWriter.key("wsps").startObject();
    for (IWspDefinition vWspDef : pDialog.getRepository().getWspProvider()) {

      IUser vUser = pDialog.getContextUser();
      ISrcNode vSrcNode = vWspDef.getSrcRootContent();
      ExtPoints vExtPoints = pDialog.getUniverse().getExtPoints();
      // Visibility matches the live listing, but the permission tested is List_SpecifiedRoles.
      // Public workspaces are always included.
      if (vUser.isSuperAdmin() || vWspDef.isPublicWsp() || vExtPoints.hasPermission(SvcAdminWsp_Perms.List_SpecifiedRoles, SrcFeatureRoles.getRoles(vSrcNode)) == Boolean.TRUE) {
        pWriter.key(vWspDef.getWspCode()).startObject();
        pWriter.key("title").val(vWspDef.getWspTitle());
        pWriter.key("infoWsp");
        // infoWsp holds the same row object the workspace list produces for this definition.
        writeInfoWspInListJson(pDialog, pReq, vWspDef, pWriter);
        pWriter.key("nodes");
        vWspDef.exportTreeNodeRoles(pWriter);
        pWriter.endObject();
      }
    }
    pWriter.endObject();
  }

  /**
   * Groups go inside importUsers/createOrUpdate. XonSerializer writes the JSON-shaped array of
   * groups through the XML writer.
   */
  protected void exportGroups(SvcAdminWspDialog pDialog, Map<String, Object> pOptions, IXmlWriter pWriter) throws Exception {
    pWriter.writeOpenTag("importUsers");
    pWriter.writeOpenTag("createOrUpdate");
    Object[] vOpts = Options.mapToOptions(pOptions);
    IJsonSerializer vJsonSer = new XonSerializer(pWriter);
    vJsonSer.startArray();
    Iterator<IUser> vIt = ((IUsersBrowser)pDialog.getUniverse().getUserMgr().getAdapted(IUsersBrowser.class)).listUsers(EUserType.group, null, false, null);
    while (vIt.hasNext()) {
      IUser vUser = vIt.next();
      vUser.writeToJson(vJsonSer, vOpts);
    }
    vJsonSer.endArray();
    pWriter.writeCloseTag("createOrUpdate");
    pWriter.writeCloseTag("importUsers");
  }

  protected void exportUsers(SvcAdminWspDialog pDialog, Map<String, Object> pOptions, IXmlWriter pWriter) throws Exception {
    pWriter.writeOpenTag("importUsers");
    pWriter.writeOpenTag("createOrUpdate");
    // A missing map is replaced by a new one. Password digests and creation dates default to
    // included, but a value the caller supplied for either key is kept. The caller's map is
    // modified in place.
    if (pOptions == null)
      pOptions = new HashMap<>();
    if (!pOptions.containsKey("digestPwd"))
      pOptions.put("digestPwd", Boolean.TRUE);
    if (!pOptions.containsKey("userCreationDt"))
      pOptions.put("userCreationDt", Boolean.TRUE);
    Object[] vOpts = Options.mapToOptions(pOptions);
    IJsonSerializer vJsonSer = new XonSerializer(pWriter);
    vJsonSer.startArray();
    Iterator<IUser> vIt = ((IUsersBrowser)pDialog.getUniverse().getUserMgr().getAdapted(IUsersBrowser.class)).listUsers(EUserType.user, null, false, null);
    while (vIt.hasNext()) {
      IUser vUser = vIt.next();
      vUser.writeToJson(vJsonSer, vOpts);
    }
    vJsonSer.endArray();
    pWriter.writeCloseTag("createOrUpdate");
    pWriter.writeCloseTag("importUsers");
  }

  protected void exportWsps(SvcAdminWspDialog pDialog, Map<String, Object> pOptions, IXmlWriter pWriter) throws Exception {
    // The set of exported codes is shared across the whole recursion, so each workspace is
    // exported once, whether reached from the provider or as a dependency.
    Set<String> vAlreadyExported = new HashSet<>();
    for (IWspDefinition vWspDef : pDialog.getRepository().getWspProvider()) {
      if (!vAlreadyExported.contains(vWspDef.getWspCode())) {
        exportWsp(vWspDef, pOptions, pWriter, vAlreadyExported);
      }
    }
  }

  /**
   * Depth-first: dependencies are exported before the workspace itself. Example: A depends on B
   * and the provider yields A first. B is exported, then A, and when B is reached in the loop it
   * is skipped because its code is in the set.
   */
  protected void exportWsp(IWspDefinition pWspDef, Map<String, Object> pOptsMap, IXmlWriter pWriter, Set<String> pAlreadyExported) throws Exception {
    List<Object> vDependencies = pWspDef.listDependencies();
    if (vDependencies != null) {
      for (Object vWsp : vDependencies) {
        // A dependency is either a workspace code resolved through the provider, or a definition
        // object checked by its own code.
        if (vWsp.getClass() == String.class) {
          if (!pAlreadyExported.contains(vWsp)) {
            IWspDefinition vWspDep = pWspDef.getWspProvider().getWspDefinition((String)vWsp);
            exportWsp(vWspDep, pOptsMap, pWriter, pAlreadyExported);
          }
        } else {
          if (!pAlreadyExported.contains(((IWspDefinition)vWsp).getWspCode())) {
            exportWsp((IWspDefinition)vWsp, pOptsMap, pWriter, pAlreadyExported);
          }
        }
      }
    }
    pWspDef.exportConfig(pWriter, pOptsMap);
    // The code is recorded only after this workspace's own config has been written.
    pAlreadyExported.add(pWspDef.getWspCode());
  }
}
