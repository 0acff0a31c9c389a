/*
 * Writes the HTTP response of the dynamic item generation dialog. Statuses are tested in a fixed
 * order: a dialog error (500) wins over a missing source (404), which wins over a denied
 * permission (403). Only then does the action count: GetSkins writes the skins as XML, and any
 * other action streams the generated content with its type and cache header.
 */
package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcContent;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.StreamUtils;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service : Get envoie le fichier produit par le générateur (404 si la source ou la page
 * n'existe pas, 403 sans le droit) ; GetSkins la liste des skins en xml
 * (&lt;skins&gt;&lt;skin code="" title="" owner="" [hasIcon="true"]/&gt;...&lt;/skins&gt;). Une erreur du dialogue
 * est envoyée en statut 500 avec son message.
 */
public class SvcItemDynGenSender extends SenderHttpResponseBase {

  public static final SvcItemDynGenSender SINGLETON = new SvcItemDynGenSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcItemDynGenDialog vDialog = (SvcItemDynGenDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if (vDialog.isSourceNotFound()) {
      sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
    } else if (vDialog.isPermDenied()) {
      sendSimpleStatus(HttpServletResponse.SC_FORBIDDEN, pResp);
    } else if (SvcItemDynGenDialog.CDACTION_GetSkins.equals(vDialog.getCdAction())) {
      hSetContentType(pResp, "text/xml; charset=UTF-8");
      IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
      try {
        vWriter.writeOpenTag("skins");
        Collection<ISkin> vSkins = vDialog.getSkins();
        // A null skin collection still gives an empty skins element.
        if (vSkins != null) {
          for (ISkin vSkin : vSkins) {
            vWriter.writeStartTag("skin");
            vWriter.writeAttribute("code", vSkin.getCode());
            vWriter.writeAttribute("title", vSkin.getTitle());
            vWriter.writeAttribute("owner", vSkin.getOwner());
            // Only the presence of an icon is sent, as hasIcon="true"; the icon itself is not
            // written.
            if (vSkin.getIcon() != null) vWriter.writeAttribute("hasIcon", "true");
            vWriter.writeEndEmptyTag();
          }
        }
        vWriter.writeCloseTag("skins");
      } finally {
        vWriter.close();
      }
    } else {
      ISrcContent vResult = vDialog.getContentResult();
      // A missing result, or one whose content status is not 1, gets a bare 404 and nothing else.
      if (vResult == null || vResult.getContentStatus() != 1) {
        sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
        return;
      }
      String vContentType = vResult.getContentType();
      // With no type on the content, the type is looked up from the requested page path. If that
      // also gives null, no Content-Type is set.
      if (vContentType == null) vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vDialog.getParamPathPage());
      if (vContentType != null) hSetContentType(pResp, vContentType);
      // Caching is only forbidden when the dialog says so; otherwise no Cache-Control header is
      // added.
      if (!vDialog.isCacheAllowed()) pResp.setHeader("Cache-Control", "no-cache");
      StreamUtils.write(vResult.newInputStream(false), pResp.getOutputStream());
    }
  }
}
