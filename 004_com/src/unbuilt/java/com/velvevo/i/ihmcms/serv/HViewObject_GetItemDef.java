/*
 * Describes an itemDef in one of two formats, chosen by the "format" parameter. The value
 * "filePath" gives plain text holding the file path from content access. Any other value, or none,
 * gives an "itemDef" XML element. Both branches log exceptions with the dialog's full URI instead
 * of rethrowing them, and close the output in finally, so a failure ends the response with
 * whatever was already written.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie la description d'une itemDef (xml ou chemin de fichier).
 *
 */
public class HViewObject_GetItemDef extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogViewObject vDialog = (HSDialogViewObject)pDialog;
    String vFormat = pReq.getParameter("format");
    if (vFormat != null && vFormat.equals("filePath")) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vW = hGetWriterUTF8(pResp);
      try {
        IHItemDef vItem = vDialog.hGetItemDef();
        // Only a positive status looks up a path. A null path leaves the body empty.
        if (vItem.hGetStatus() > 0) {
          String vPath = null;
          vPath = vDialog.hGetWorkspace().hGetContentAccess().hGetUrlFileFormat(vItem, vDialog.hGetUriRes(), null, null);
          if (vPath != null) {
            vW.write(vPath);
          }
        }
      } catch (Exception e) { //On catche l'exception et on la publie
        LogMgr.publishException(e, "Echec à la construction de l'itemDef - format FilePath : " + vDialog.getFullUri());
      } finally {
        vW.close();
      }
    } else {
      hSetContentType(pResp, "text/xml; charset=UTF-8");
      Writer vW = hGetWriterUTF8(pResp);
      IXmlWriter vWriter = new XmlWriterAppendable(vW);
      try {
          IHItemDef vItem = vDialog.hGetItemDef();
          String vUriRes = vDialog.hGetUriRes();
          vWriter.writeStartTag("itemDef");
          vWriter.writeAttribute("xmlns", "scenari");
          // With no itemDef, the space and code come from the dialog's request, and the status is
          // written as "-1" with the default package and the null-item model.
          if (vItem == null) {
            vWriter.writeAttribute("sp", vDialog.hGetSpace());
            vWriter.writeAttribute("cd", vDialog.hGetCodeItem());
            vWriter.writeAttribute("status", "-1");
            vWriter.writeAttribute("pack", sDefaultPack);
            vWriter.writeAttribute("model", sModelItemNull);
            vWriter.writeEndEmptyTag();
          } else {
            // The item type is found from the workspace by the item's getUriSs value. When it is
            // null, the "spSs" and "cdSs" attributes and the XUL package and model are left out.
            IHItemType vItemType = vDialog.hGetWorkspace().hGetItemType(vItem.getUriSs());
            HModuleXul vModuleXul = hGetModuleXul(vItemType);
            vWriter.writeAttribute("sp", vItem.hGetSpace());
            vWriter.writeAttribute("cd", vItem.hGetCode());
            if (vUriRes != null) {
              vWriter.writeAttribute("uriRes", vUriRes);
            }
            if (vItemType != null) {
              vWriter.writeAttribute("spSs", vItemType.hGetSpace());
              vWriter.writeAttribute("cdSs", vItemType.hGetCode());
            }
            if (vItem.hGetTitle() != null) {
              vWriter.writeAttribute("ti", vItem.hGetTitle());
            }
            // The item's own signature is preferred, and the item type's signature is used only
            // when the item has none.
            if (vItem.hGetSignature() != null) {
              vWriter.writeAttribute("sgn", vItem.hGetSignature());
            }
            else if (vItemType != null && vItemType.hGetItemTypeSignature() != null) {
              vWriter.writeAttribute("sgn", vItemType.hGetItemTypeSignature());
            }
            vWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(vItem.hGetStatus()));
            // A status of -1 or below forces the default package and model. Otherwise the XUL
            // module supplies them when one exists, and without it neither attribute is written.
            if (vItem.hGetStatus() <= -1) {
              vWriter.writeAttribute("pack", sDefaultPack);
              vWriter.writeAttribute("model", sModelItemNull);
            } else if (vModuleXul != null) {
              vWriter.writeAttribute("pack", vModuleXul.hGetPackage(vUriRes));
              vWriter.writeAttribute("model", vModuleXul.hGetModel(vUriRes));
            }
            vWriter.writeEndEmptyTag();
          }
       } catch (Exception e) { //On catche l'exception et on la publie
        LogMgr.publishException(e, "Echec à la construction de l'itemDef : " + vDialog.getFullUri());
      } finally {
        vWriter.close();
      }
    }
  }

}
