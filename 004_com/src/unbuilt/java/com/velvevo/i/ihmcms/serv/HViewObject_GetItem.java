/*
 * Writes a "dataItem" XML element for the dialog's item. It holds workspace and presentation
 * attributes, then the item's own XML written straight to the underlying writer, then one "res"
 * element for the requested resource. The resource lookup is retried once with the trailing slash
 * toggled. When it still fails, rights are taken from the item's default resource.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie la description xml d'un item et de sa ressource.
 *
 */
public class HViewObject_GetItem extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogViewObject vDialog = (HSDialogViewObject)pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    Writer vW = hGetWriterUTF8(pResp);
    IXmlWriter vWriter = new XmlWriterAppendable(vW);
    try {
      // The item is used without a null check, so the dialog must supply one.
      IHItem vItem = vDialog.hGetItem(); 
      String vUriRes = vDialog.hGetUriRes();

      IHItemType vItemType = vItem.hGetItemType();
      HModuleXul vModuleXul = hGetModuleXul(vItemType);

      vWriter.writeStartTag("dataItem");
      vWriter.writeAttribute("xmlns", "scenari");
      vWriter.writeAttribute("wsp", vDialog.hGetWorkspace().hGetCodeWorkspace());
      if (vDialog.hGetWorkspace().hGetTitleWorkspace() != null) {
        vWriter.writeAttribute("wspTitle", vDialog.hGetWorkspace().hGetTitleWorkspace());
      }
     
      // A status of -1 or below selects the default package and the null-item model, and skips the
      // XUL and presentation modules.
      if (vItem.hGetStatus() <= -1) {
        vWriter.writeAttribute("pack", sDefaultPack);
        vWriter.writeAttribute("model", sModelItemNull);
      } else {
        if (vModuleXul != null) {
          vWriter.writeAttribute("pack", vModuleXul.hGetPackage(vUriRes));
          vWriter.writeAttribute("model", vModuleXul.hGetModel(vUriRes));
        }
        IHModulePres vModulePres = (vItemType != null ? vItemType.hGetModulePres() : null);
        if (vModulePres != null && vModulePres.hGetTitleItemType() != null) {
          vWriter.writeAttribute("tiSs", vModulePres.hGetTitleItemType());
        }
      }
      // The start tag must be closed before hWriteItem writes to vW directly, bypassing the XML
      // writer.
      vWriter.writeEndOpenTag();
      vItem.hWriteItem(vW);
      
      IHContentAccess vContentAccess = vDialog.hGetWorkspace().hGetContentAccess();
      IHResourceDef vRes = vContentAccess.hGetResourceDef(vItem, vUriRes, null, null);
      // Retries with the final slash toggled: for example "img/" becomes "img", and "img" becomes
      // "img/".
      if (vRes == null && vUriRes != null) {
        // Nouvel essai avec ou sans / final
        if (vUriRes.charAt(vUriRes.length() - 1) == '/') {
          vUriRes = vUriRes.substring(0, vUriRes.length() - 1);
        }
        else {
          vUriRes = vUriRes.concat("/");
        }
        vRes = vContentAccess.hGetResourceDef(vItem, vUriRes, null, null);
      }
      // Nothing was found, so the length is written as 0. The rights come from the resource looked
      // up with a null URI, when that lookup succeeds.
      if (vRes == null) {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", "0");
        vRes = vContentAccess.hGetResourceDef(vItem, null, null, null);
        if (vRes != null) {
          vWriter.writeAttribute("rights", Integer.toString(vRes.hGetRights()));
        }
        vWriter.writeEndEmptyTag();
      } else if (vRes.hIsFolder()) { //on a un folder
        vWriter.writeStartTag("res");
        // The root folder's URI "." is written as "/".
        if (vRes.hGetUriRes().equals(".")) {
          vWriter.writeAttribute("urires", "/");  
        } else {
          vWriter.writeAttribute("urires", vRes.hGetUriRes());
          if (!vRes.hIsFolder()) {
            vWriter.writeAttribute("len", Integer.toString(vRes.hGetLength()));
          }
        }
        vWriter.writeAttribute("updt", vDialog.hFormatDate(vRes.hGetLastModif()));
        vWriter.writeAttribute("rights", Integer.toString(vRes.hGetRights()));
        vWriter.writeEndEmptyTag();
      } else {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", Integer.toString(vRes.hGetLength()));
        vWriter.writeAttribute("updt", vDialog.hFormatDate(vRes.hGetLastModif()));
        vWriter.writeAttribute("rights", Integer.toString(vRes.hGetRights()));
        vWriter.writeEndEmptyTag();
      }
      vWriter.writeCloseTag("dataItem");
    } finally {
      vWriter.close();
    }
  }

}
