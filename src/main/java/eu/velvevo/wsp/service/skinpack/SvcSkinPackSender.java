/*
 * Writes a SvcSkinPackDialog's outcome to the HTTP response when the dialog has not built its own
 * response. It first sets a JSON content type, then branches on the action. A stored error gives
 * 500, Install returns the installed pack, GetIcon sends raw icon bytes, and the two skin lookups
 * write JSON arrays. Every other action gets the full list of packs. Any exception while writing
 * is logged and becomes a 500.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;

import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSkinPackSender extends SenderHttpResponseBase {

  public static final SvcSkinPackSender SINGLETON = new SvcSkinPackSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSkinPackDialog vDialog = (SvcSkinPackDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // JSON is assumed up front; GetIcon replaces it with the icon's own type.
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      if (vDialog.getError() != null) {
        // Checked first, so a failed action never reaches its own branch.
        sendError500(vDialog.getError(), pResp);
      } else if (vCdAction.equals(SvcSkinPackDialog.CDACTION_Install)) { // retour d'info après chargement
        vJson.startObject();
        vJson.key("pack");
        // The result has the shape {"pack": ...}, with the pack written in the request's lang.
        vDialog.getSkinPack().writeJson(vJson, pReq.getParameter("lang"));
        vJson.endObject();
      } else if (vCdAction.equals(SvcSkinPackDialog.CDACTION_GetIcon)) {
        // fSkinPack is non-null here, since the dialog turns a missing pack into the error handled
        // above.
        IBlob vIcon = vDialog.getSkinPack().getIcon();
        if (vIcon != null) {
          pResp.setContentType(vIcon.getContentType());
          pResp.setContentLengthLong(vIcon.getLength());
          try (OutputStream vOut = pResp.getOutputStream()) {
            vIcon.writeIn(vOut);
          }
        } else {
          pResp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      } else if (vCdAction.equals(SvcSkinPackDialog.CDACTION_ListSkinsForSkinClass)) {
        List<ISkin> vListSkins = vDialog.getSkins();
        vJson.startArray();
        // A null list still yields an empty array. Each skin becomes an object with code, title
        // and owner.
        if (vListSkins != null) for (ISkin vSkin : vListSkins) {
          vJson.startObject();
          {
            vJson.key("code").valString(vSkin.getCode());
            vJson.key("title").valString(vSkin.getTitle());
            vJson.key("owner").valString(vSkin.getOwner());
          }
          vJson.endObject();
        }
        vJson.endArray();
      } else if (vCdAction.equals(SvcSkinPackDialog.CDACTION_ListSkinClassesForWspType)) {
        if (vDialog.fSkinsClassByWspType != null) {
          vJson.startArray();
          // The map's keys are IWspTypeDef entries used here as IWspTypeRef. Each object pairs one
          // of them with the skin class key set the dialog stored.
          for (IWspTypeRef vWspTypeRef : vDialog.fSkinsClassByWspType.keySet()) {
            vJson.startObject();
            {
              vJson.key("wspTypeRef").val(vWspTypeRef);
              vJson.key("skinsClasses").valArray(vDialog.fSkinsClassByWspType.get(vWspTypeRef));
            }
            vJson.endObject();
          }
          vJson.endArray();
        } else {
          // A null map, meaning no pack or no matching type, gives a 404 rather than an empty
          // array.
          sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
        }
      } else {
        // List lands here, and so does Delete, each answered with all packs in the request's lang.
        List<SkinPack> vListPacks = vDialog.getSkinPacks();
        String vLang = pReq.getParameter("lang");
        vJson.startArray();
        for (SkinPack vPack : vListPacks) {
          vPack.writeJson(vJson, vLang);
        }
        vJson.endArray();
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

  }
}
