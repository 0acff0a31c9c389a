/*
 * Turns the result of a generation dialog into the HTTP response. xSendDialogResult checks in
 * order: a dialog error (500), then the action code, then the "format" request parameter.
 * Depending on that, it sends a bare status, a JSON array of installed skin packs, a JSON object
 * or an XML "gen" element. writeInfoGenXml and writeInfoGenJson read the same InfoGen and emit
 * mostly the same fields, with small differences in names, date encoding and when skins are
 * listed. The static date formatter is shared across requests and is used only inside a lock on
 * itself.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.gen.GenStatic;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.service.skinpack.SkinPack;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspGenSender extends SenderHttpResponseBase{

  /**
   * One shared instance serves every request; the class keeps no per-instance state, and its only
   * field is the static formatter.
   */
  public static final SvcWspGenSender SINGLETON = new SvcWspGenSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Callers must pass a SvcWspGenDialog; any other dialog type fails this cast with a
    // ClassCastException.
    SvcWspGenDialog vDialog = (SvcWspGenDialog)pDialog;
    // The error is checked before the action code, so a failed dialog gets a 500 whatever its
    // action was.
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if(vDialog.getCdAction().equals("UpdateExtrasInfos")) {
      // Updating extras infos answers 204 with no body.
      sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
    } else if(vDialog.getCdAction().equals("InstallGenAsSkinPack")) {
      Map<String, SkinPack> vInstalledSkinPacks = vDialog.getTargets();
      // A null or empty map gives 404 with no body rather than an empty JSON array.
      if (vInstalledSkinPacks == null || vInstalledSkinPacks.isEmpty()) {
        sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
      } else {
        pResp.setContentType("application/json; charset=UTF-8");
        // try-with-resources closes the writer even when serialization throws part-way.
        try (Writer vW = getWriterUTF8(pResp)) {
          IJsonSerializer vJson = new JsonSerializer(vW);
          vJson.startArray();
          // Each map entry becomes one object, so two installed universes give an array of two
          // objects, each with "universe" and "skinPack".
          for (Map.Entry<String, SkinPack> vEntry : vInstalledSkinPacks.entrySet()) {
            vJson.startObject();
            vJson.key("universe").valStringOrNull(vEntry.getKey());
            vJson.key("skinPack");
            // The skin pack is written in the language from the "lang" request parameter, which is
            // null when absent.
            vEntry.getValue().writeJson(vJson, pReq.getParameter("lang"));
            vJson.endObject();
          }
          vJson.endArray();
        }
      }
    } else {
      // Any other action falls back on "format": "none" gives 204, "json" gives JSON, and anything
      // else, including a missing parameter, gives XML.
      String vFormat = pReq.getParameter("format");
      if("none".equals(vFormat)) {
        sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
      } else if("json".equals(vFormat)) {
        pResp.setContentType("application/json; charset=UTF-8");
        Writer vW = getWriterUTF8(pResp);
        try {
          writeInfoGenJson(new JsonSerializer(vW), vDialog.getInfoGen(), pReq, vDialog);
        } finally {
          vW.close();
        }
      } else {
        pResp.setContentType("text/xml; charset=UTF-8");
        IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
        try {
          writeInfoGenXml(vWriter, vDialog.getInfoGen(), pReq, vDialog);
        } finally {
          vWriter.close();
        }
      }
    }
  }

  /**
   * Formate l'état d'une génération en xml.
   */
  public static void writeInfoGenXml(IXmlWriter pWriter, SvcWspGenDialog.InfoGen pInfoGen, HttpServletRequest pReq, SvcWspGenDialog pDialog) throws Exception {
    // The start tag stays open for attributes, so every attribute must be written before
    // writeEndOpenTag or writeEndEmptyTag ends it.
    pWriter.writeStartTag("gen");
    IModuleGen vModule = pInfoGen.getModuleGen();
    // Without a module the result is an empty gen element with no attributes.
    if(vModule != null) {
      pWriter.writeAttribute("code", vModule.hGetCodeModule());
      pWriter.writeAttribute("title", vModule.getGeneratorTitle());
      if(pInfoGen.getUriSubInst() != null) {
        pWriter.writeAttribute("uriSubInst", pInfoGen.getUriSubInst());
      }

      int vStatus = pInfoGen.getDestStatus();
      // GenStatic turns the numeric destination status into its string form.
      pWriter.writeAttribute("status", GenStatic.getGenStatusDest(vStatus));
      // statut 5 : destination verrouillée
      if(vStatus == 5) {
        pWriter.writeAttribute("reason", "destinationLocked");
      }
      Date vLastGen = pInfoGen.getLastGen();
      if(vLastGen != null) {
        // SimpleDateFormat is not thread-safe and sFormatDate is static, so formatting is
        // serialized; lastGenTime carries the same instant as epoch milliseconds.
        synchronized(sFormatDate) {
          pWriter.writeAttribute("lastGen", sFormatDate.format(vLastGen));
          pWriter.writeAttribute("lastGenTime", String.valueOf(vLastGen.getTime()));
        }
      }
      String vUriHome = pInfoGen.getUriPublication();
      if(vUriHome != null) {
        pWriter.writeAttribute("uriPub", vUriHome);
      }
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      // The local publication path is exposed only when the repository is not in server mode.
      if(vDestRoot != null && !pDialog.getWorkspace().hGetRepository().isServerMode()) {
        String vPathHome = pInfoGen.getDestHomePath();
        ISrcNode vHomeSrc = null;
        // A null or empty home path means the destination root itself is the home node.
        if(vPathHome != null && vPathHome.length() > 0) {
          vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
        } else {
          vHomeSrc = vDestRoot;
        }
        String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
        if(vLocalPath != null) {
          pWriter.writeAttribute("localPathPub", vLocalPath);
        }
      }
      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if(vUriFileTrace != null) {
        pWriter.writeAttribute("uriTraces", vUriFileTrace);
      }
      String vMimeDownload = pInfoGen.getMimeDownload();
      if(vMimeDownload != null) {
        pWriter.writeAttribute("mimeDownload", vMimeDownload);
      }
      if(pInfoGen.getDestMode() != null) {
        pWriter.writeAttribute("mode", pInfoGen.getDestMode());
      }
      if(pInfoGen.getDestSkin() != null) {
        pWriter.writeAttribute("skin", pInfoGen.getDestSkin());
      }
      if(pInfoGen.getDestUser() != null) {
        pWriter.writeAttribute("user", pInfoGen.getDestUser());
      }
      if(pInfoGen.getDestLang() != null) {
        pWriter.writeAttribute("lang", pInfoGen.getDestLang());
      }
      if(pInfoGen.getStoredGenProps() != null) {
        // The stored properties become one JSON text inside a single XML attribute; for example,
        // one entry a=1 gives storedProps="{"a":"1"}" once escaped.
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        IJsonSerializer vJson = new JsonSerializer(vBuf);
        vJson.startObject();
        for(Map.Entry<String, String> vProps : pInfoGen.getStoredGenProps().entrySet()) {
          vJson.key(vProps.getKey()).valString(vProps.getValue());
        }
        vJson.endObject();
        // The pooled builder is turned into a string and returned to the pool in one call, so vBuf
        // must not be used after this.
        pWriter.writeAttribute("storedProps", PoolBuffers.getStringAndFreeStringBuilder(vBuf));
      }

      // écrire la liste des skins
      boolean vTagGenOpened = false;
      Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
      if(vSkins != null && vSkins.size() > 0) {
        // déclencher l'écriture du tag gen
        pWriter.writeEndOpenTag();
        vTagGenOpened = true;
        // écrire les tag skin
        for(ISkin vSkin : vSkins.values()) {
          // Each skin is written as an empty element that carries its attributes.
          pWriter.writeStartTag("skin");
          pWriter.writeAttribute("code", vSkin.getCode());
          pWriter.writeAttribute("owner", vSkin.getOwner());
          pWriter.writeAttribute("title", vSkin.getTitle());
          if(vSkin.getIcon() != null) {
            pWriter.writeAttribute("hasIcon", "true");
          }
          pWriter.writeEndEmptyTag();
        }
      }
      // The extras infos are JSON text held in a CharBuffer and are written as the character
      // content of extrasInfos.
      CharBuffer vExtrasInfos = pInfoGen.getExtrasInfosAsJson();
      if(vExtrasInfos != null) {

        // déclencher l'écriture du tag gen ?
        if(!vTagGenOpened) {
          pWriter.writeEndOpenTag();
          vTagGenOpened = true;
        }
        // écrire le tag extrasInfos
        pWriter.writeOpenTag("extrasInfos");
        if(vExtrasInfos.hasArray()) {
          // When the buffer is backed by an array, the characters are passed from that array;
          // otherwise the buffer itself is handed to the writer.
          pWriter.characters(vExtrasInfos.array(), vExtrasInfos.arrayOffset(), vExtrasInfos.limit());
        } else {
          pWriter.characters(vExtrasInfos);
        }
        pWriter.writeCloseTag("extrasInfos");
      }

      // écrire le tag fermant gen, si ouvert
      if(vTagGenOpened) {
        pWriter.writeCloseTag("gen");
      } else {
        pWriter.writeEndEmptyTag();
      }
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * JSON counterpart of writeInfoGenXml: here uriSubInst is keyed "codeGenStack", no lang is
   * written, and skins have no owner and use "hasIllus".
   */
  public static void writeInfoGenJson(IJsonSerializer pJson, SvcWspGenDialog.InfoGen pInfoGen, HttpServletRequest pReq, SvcWspGenDialog pDialog) throws Exception {
    pJson.startObject();
    IModuleGen vModule = pInfoGen.getModuleGen();
    if(vModule != null) {
      pJson.key("codeGenStack").valString(pInfoGen.getUriSubInst());
      pJson.key("title").valString(vModule.getGeneratorTitle());
      int vStatus = pInfoGen.getDestStatus();
      pJson.key("status").valString(GenStatic.getGenStatusDest(vStatus));
      // statut 5 : destination verrouillée
      if(vStatus == 5) {
        pJson.key("reason").valString("destinationLocked");
      }
      Date vLastGen = pInfoGen.getLastGen();
      if(vLastGen != null) {
        // Unlike the XML form, lastGen is only the epoch-millisecond number, with no formatted
        // date and no shared formatter.
        pJson.key("lastGen").valNumber(vLastGen.getTime());
      }
      String vUriHome = pInfoGen.getUriPublication();
      if(vUriHome != null) {
        pJson.key("uriPub").valString(vUriHome);
      }
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      if(vDestRoot != null && !pDialog.getWorkspace().hGetRepository().isServerMode()) {
        String vPathHome = pInfoGen.getDestHomePath();
        ISrcNode vHomeSrc = null;
        if(vPathHome != null && vPathHome.length() > 0) {
          vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
        } else {
          vHomeSrc = vDestRoot;
        }
        String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
        if(vLocalPath != null) {
          pJson.key("localPathPub").valString(vLocalPath);
        }
      }
      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if(vUriFileTrace != null) {
        pJson.key("uriTraces").valString(vUriFileTrace);
      }
      String vMimeDownload = pInfoGen.getMimeDownload();
      if(vMimeDownload != null) {
        pJson.key("mimeDownload").valString(vMimeDownload);
      }
      if(pInfoGen.getDestSkin() != null) {
        pJson.key("skin").valString(pInfoGen.getDestSkin());
      }
      if(pInfoGen.getDestMode() != null) {
        pJson.key("mode").valString(pInfoGen.getDestMode());
      }
      if(pInfoGen.getDestUser() != null) {
        pJson.key("user").valString(pInfoGen.getDestUser());
      }
      if(pInfoGen.getStoredGenProps() != null) {
        // Stored properties are a nested JSON object here, not a string as in the XML attribute.
        pJson.key("storedProps").valObject(pInfoGen.getStoredGenProps());
      }

      // écrire la liste des skins
      if(vStatus != 1) {
        Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
        if(vSkins != null && vSkins.size() > 0) {
          pJson.key("skins").startArray();
          for(ISkin vSkin : vSkins.values()) {
            pJson.startObject();
            pJson.key("code").valString(vSkin.getCode());
            pJson.key("title").valString(vSkin.getTitle());
            if(vSkin.getIcon() != null) {
              pJson.key("hasIllus").valBoolean(true);
            }
            pJson.endObject();
          }
          pJson.endArray();
        }
      }
      // Written extras infos
      CharBuffer vExtrasInfos = pInfoGen.getExtrasInfosAsJson();
      if(vExtrasInfos != null) {
        pJson.key("extrasInfos");
        // The extras infos are already JSON, so they are appended raw after the key, and
        // valWrittenExternally stands in for the value call.
        pJson.getAppendable().append(vExtrasInfos);
        pJson.valWrittenExternally();
      }

    }
    // The object is always closed, so a missing module yields {}.
    pJson.endObject();
  }

  /**
   * Pattern is day/month/two-digit year, then 24-hour time with seconds; it is used only in
   * writeInfoGenXml, inside a lock on this instance.
   */
  protected static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

}
