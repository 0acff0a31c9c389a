/*
 * Sends the semantic network around a view-object dialog's item in the HTTP response. When the
 * request parameter "format" is "JS", the body is a JavaScript array literal; otherwise it is XML.
 * Both branches walk the item list from the network context, look up each item's type in the
 * dialog's workspace to find its XUL module, and write the item's identity, title, signature,
 * status, package, model and chain of outgoing pointers. An exception thrown while writing is
 * logged with the dialog URI and does not propagate, so a partial body can be sent; the writer is
 * closed in each branch's finally block.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.item.HItemDefVersNet;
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
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HViewObject_GetItemNet extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog xDialog, HttpServletRequest request, HttpServletResponse response) throws Exception {
    // The cast throws ClassCastException if the dialog is not an HSDialogViewObject.
    HSDialogViewObject dialog = (HSDialogViewObject) xDialog;

    // On recherche le réseau sémantique
    HItemDefVersNet itemDefNet = dialog.hGetItemDefVersNet();

    // Parameter format
    String format = request.getParameter("format");
    // The comparison is case-sensitive, so "js" or a missing parameter selects the XML branch.
    if (format != null && format.equals("JS")) {
      hSetContentType(response, "text/plain; charset=UTF-8");
      Writer w = hGetWriterUTF8(response);
      try {
        // With no network, the JS body stays empty, while the XML branch still writes an empty
        // iNetList root.
        if (itemDefNet != null) {
          List listDefVerNet = itemDefNet.fNetContext.hGetListItemDefVersNet();
          w.write("var vList = [");
          for (int i = 0; i < listDefVerNet.size(); i++) {
            HItemDefVersNet itemNet = (HItemDefVersNet) listDefVerNet.get(i);
            IHItemType itemType = dialog.hGetWorkspace().hGetItemType(itemNet.getUriSs());
            HModuleXul moduleXul = hGetModuleXul(itemType);
            // A comma is written only before the second and later items, so the array has no
            // leading comma.
            if (i == 0) {
              w.write("{urn:\"");
            } else {
              w.write(",{urn:\"");
            }
            // Writes the URI without its first and last characters: a 7-character URI yields the 5
            // characters starting at offset 1.
            w.write(itemNet.getUri(), 1, itemNet.getUri().length() - 1);
            w.write("\",ti:\"");
            hWriteJsString(itemNet.fTitle, w);
            String signature = itemNet.hGetSignature();
            // The item's own signature takes precedence and the item type's signature is the
            // fallback; if both are null, no sgn key is written.
            if (signature == null && itemType != null)
              signature = itemType.hGetItemTypeSignature();
            if (signature != null) {
              w.write("\",sgn:\"");
              hWriteJsString(signature, w);
            }
            w.write("\",dt:");
            // The modification date is sent as milliseconds since the epoch.
            w.write(Long.toString(itemNet.fModifDt.getTime()));
            w.write(",st:");
            w.write(HCharSeqUtil.hGetIntToString(itemNet.hGetStatus()));
            // In this branch a found module wins over the status, and status is checked only when
            // there is no module; the XML branch checks for status -1 before the module.
            if (moduleXul != null) {
              w.write(",pa:\"");
              w.write(moduleXul.hGetPackage(null));
              w.write("\",mo:\"");
              w.write(moduleXul.hGetModel(null));
            } else {
              if (itemNet.hGetStatus() <= -1) {
                w.write(",pa:\"");
                w.write(sDefaultPack);
                w.write("\",mo:\"");
                w.write(sModelItemNull);
              } else {
                w.write(",pa:\"");
                w.write(sDefaultPack);
                w.write("\",mo:\"");
                w.write(sDefaultModel);
              }
            }
            w.write("\"");


            // Each pointer opens a ptr object that is not closed before the next one, so the chain
            // is nested. Two pointers give ",ptr:{...,ptr:{..." followed by "}}" from the loop
            // below.
            HItemDefVersNet.HPointer pointer = itemNet.fFirstPointer;
            int nbPointer = 0;
            while (pointer != null) {
              nbPointer++;
              w.write(",ptr:{ns:\"");
              w.write(pointer.fNameNs);
              w.write("\",nm:\"");
              w.write(pointer.fName);
              if (pointer.fType == 1) { // RefDesc
                w.write("\",ty:1");
              } else if (pointer.fType == -1) { // RefAsc
                w.write("\",ty:-1");
              } else if (pointer.fType == 2) { // LinkDesc
                w.write("\",ty:2");
              } else if (pointer.fType == -2) { // LinkAsc
                w.write("\",ty:-2");
              }
              w.write(",urn:\"");

              // A null destination leaves the urn value empty.
              HItemDefVersNet destItemDef = pointer.hGetItemDest();
              if (destItemDef != null)
                w.write(destItemDef.getUri(), 1, destItemDef.getUri().length() - 1);

              if (pointer.fParams != null) {
                w.write("\",par:\"");
                // Parameters are escaped like the title, while namespace, name, package and model
                // are written as they are.
                hWriteJsString(pointer.fParams, w);
              }

              w.write("\"");
              pointer = pointer.fNextPointer;
            }
            // Closes one brace for each nested pointer, and the next line closes the item object
            // itself.
            for (int i2 = 0; i2 < nbPointer; i2++) {
              w.write('}');
            }
            w.write('}');
          }
          w.write("]");
        }
      } catch (Exception e) {
        // Output already written stays in the response; only the log records the failure.
        LogMgr.publishException(e, "Echec à la construction de l'itemDefNet (format JS) : " + dialog.getFullUri());
      } finally {
        w.close();
      }

    } else { // default format
      // prépare un xmlWriter
      hSetContentType(response, "text/xml; charset=UTF-8");
      Writer w = hGetWriterUTF8(response);
      // The XML writer wraps the response writer, and closing it in finally ends the body.
      IXmlWriter xmlWriter = new XmlWriterAppendable(w);
      try {
        // Ouverture du net
        xmlWriter.writeStartTag("iNetList");
        xmlWriter.writeAttribute("xmlns", "scenari");
        xmlWriter.writeEndOpenTag();

        if (itemDefNet != null) {
          List listDefVerNet = itemDefNet.fNetContext.hGetListItemDefVersNet();
          for (int i = 0; i < listDefVerNet.size(); i++) {
            HItemDefVersNet itemNet = (HItemDefVersNet) listDefVerNet.get(i);
            IHItemType itemType = dialog.hGetWorkspace().hGetItemType(itemNet.getUriSs());
            HModuleXul moduleXul = hGetModuleXul(itemType);
            xmlWriter.writeStartTag("iNet");
            // Here the full URI is written, unlike the JS branch, which strips the first and last
            // characters.
            xmlWriter.writeAttribute("i", itemNet.getUri());
            xmlWriter.writeAttribute("sp", itemNet.hGetSpace());
            xmlWriter.writeAttribute("cd", itemNet.hGetCode());
            xmlWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(itemNet.hGetStatus()));
            if (itemNet.hGetTitle() != null)
              xmlWriter.writeAttribute("ti", itemNet.hGetTitle());
            if (itemNet.hGetSignature() != null)
              xmlWriter.writeAttribute("sgn", itemNet.hGetSignature());
            else if (itemType != null && itemType.hGetItemTypeSignature() != null)
              xmlWriter.writeAttribute("sgn", itemType.hGetItemTypeSignature());

            if (itemType != null) {
              xmlWriter.writeAttribute("spSs", itemType.hGetSpace());
              xmlWriter.writeAttribute("cdSs", itemType.hGetCode());
            }
            // Only status exactly -1 forces the null-item model, even when a module exists.
            if (itemNet.hGetStatus() == -1) {
              xmlWriter.writeAttribute("pack", sDefaultPack);
              xmlWriter.writeAttribute("model", sModelItemNull);
            } else {
              if (moduleXul != null) {
                xmlWriter.writeAttribute("pack", moduleXul.hGetPackage(null));
                xmlWriter.writeAttribute("model", moduleXul.hGetModel(null));
              } else {
                xmlWriter.writeAttribute("pack", sDefaultPack);
                xmlWriter.writeAttribute("model", sDefaultModel);
              }
            }
            // s'il a des pointeurs sortants
            if (itemNet.fFirstPointer != null) {
              // An item with pointers becomes an open iNet element holding ptr children; an item
              // without pointers is written as an empty tag.
              xmlWriter.writeEndOpenTag();
              HItemDefVersNet.HPointer pointer = itemNet.fFirstPointer;
              while (pointer != null) {
                xmlWriter.writeStartTag("ptr");
                // The destination is given by its stored URI string, without resolving the
                // destination item as the JS branch does.
                xmlWriter.writeAttribute("refi", pointer.fUriDest);
                xmlWriter.writeAttribute("ns", pointer.fNameNs);
                xmlWriter.writeAttribute("nm", pointer.fName);
                if (pointer.fType == 1) { // RefDesc
                  xmlWriter.writeAttribute("type", "RefDesc");
                } else if (pointer.fType == -1) { // RefAsc
                  xmlWriter.writeAttribute("type", "RefAsc");
                } else if (pointer.fType == 2) { // LinkDesc
                  xmlWriter.writeAttribute("type", "LinkDesc");
                } else if (pointer.fType == -2) { // LinkAsc
                  xmlWriter.writeAttribute("type", "LinkAsc");
                }
                // Parameters become the ptr element's text content; without them, ptr is an empty
                // element.
                if (pointer.fParams != null) {
                  xmlWriter.writeEndOpenTag();
                  xmlWriter.writeText(pointer.fParams);
                  xmlWriter.writeCloseTag("ptr");
                } else {
                  xmlWriter.writeEndEmptyTag();
                }
                pointer = pointer.fNextPointer;
              }
              xmlWriter.writeCloseTag("iNet");
            } else {
              xmlWriter.writeEndEmptyTag();
            }
          }
        }
        xmlWriter.writeCloseTag("iNetList");

      } catch (Exception e) {
        // As in the JS branch, the exception is only logged, and the XML may be left unclosed at
        // the point of failure.
        LogMgr.publishException(e, "Echec à la contrsuction de l'itemDefNet : " + dialog.getFullUri());
      } finally {
        xmlWriter.close();
      }
    }
  }
}
