/*
 * Writes HTTP responses for the stored-properties dialog and renders generator information for
 * other dialogs. For GetGenProps it streams the stored JSON file, or answers 204 when no such file
 * exists; any other action gets a bare 200. writeInfoGenXml and writeInfoGenJson render the same
 * InfoGen as a gen XML element or as a JSON object. Both write optional fields only when present,
 * and the local publication path only outside server mode. The JSON form differs: it names the
 * sub-instance codeGenStack, sends lastGen as milliseconds only, omits lang and skin owners, calls
 * the icon flag hasIllus and leaves skins out when the status is 1.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.gen.GenStatic;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcGenPropsStoredSender extends SenderHttpResponseBase {

  public static final SvcGenPropsStoredSender SINGLETON = new SvcGenPropsStoredSender();

  /**
   * SimpleDateFormat is not thread-safe, so its use below synchronizes on the shared instance.
   */
  protected static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcGenPropsStoredDialog vDialog = (SvcGenPropsStoredDialog) pDialog;
    if (vDialog.getCdAction().equals(SvcGenPropsStoredDialog.CDACTION_GetGenProps)) {
      Path vPath = vDialog.getGenPropsPath();
      // A missing path, or a path that is not a regular file, gets 204 with no body.
      if (Files.isRegularFile(vPath)) {
        pResp.setContentType("application/json; charset=UTF-8");
        // The declared length is the file size read before the copy starts.
        pResp.setContentLengthLong(Files.size(vPath));
        StreamUtils.write(Files.newInputStream(vPath), pResp.getOutputStream());
      } else {
        sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
      }
    } else
      sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
  }

  public static void writeInfoGenXml(IXmlWriter pWriter, SvcWspGenDialog.InfoGen pInfoGen, HttpServletRequest pReq, SvcWspGenDialog pDialog) throws Exception {
    // The start tag stays open so attributes can follow; at the end it is either closed as empty
    // or ended for child elements.
    pWriter.writeStartTag("gen");
    IModuleGen vModule = pInfoGen.getModuleGen();
    if (vModule != null) {
      pWriter.writeAttribute("code", vModule.hGetCodeModule());
      pWriter.writeAttribute("title", vModule.getGeneratorTitle());
      if (pInfoGen.getUriSubInst() != null)
        pWriter.writeAttribute("uriSubInst", pInfoGen.getUriSubInst());
      int vStatus = pInfoGen.getDestStatus();
      pWriter.writeAttribute("status", GenStatic.getGenStatusDest(vStatus));
      // Status 5 gets an extra reason attribute "destinationLocked".
      if (vStatus == 5)
        pWriter.writeAttribute("reason", "destinationLocked");
      Date vLastGen = pInfoGen.getLastGen();
      if (vLastGen != null) {
        synchronized (sFormatDate) {
          // Both a formatted date and the raw millisecond value are written under the same lock.
          pWriter.writeAttribute("lastGen", sFormatDate.format(vLastGen));
          pWriter.writeAttribute("lastGenTime", String.valueOf(vLastGen.getTime()));
        }
      }
      String vUriHome = pInfoGen.getUriPublication();
      if (vUriHome != null)
        pWriter.writeAttribute("uriPub", vUriHome);
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      // Only when a destination root exists and the repository is not in server mode.
      if (vDestRoot != null && !pDialog.getWorkspace().hGetRepository().isServerMode()) {
        String vPathHome = pInfoGen.getDestHomePath();
        ISrcNode vHomeSrc = null;
        // An empty or null home path means the destination root itself is the home; otherwise the
        // path is resolved under that root.
        if (vPathHome != null && vPathHome.length() > 0) {
          vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
        } else {
          vHomeSrc = vDestRoot;
        }
        String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
        if (vLocalPath != null) {
          pWriter.writeAttribute("localPathPub", vLocalPath);
        }
      }
      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if (vUriFileTrace != null)
        pWriter.writeAttribute("uriTraces", vUriFileTrace);
      String vMimeDownload = pInfoGen.getMimeDownload();
      if (vMimeDownload != null)
        pWriter.writeAttribute("mimeDownload", vMimeDownload);
      if (pInfoGen.getDestMode() != null)
        pWriter.writeAttribute("mode", pInfoGen.getDestMode());
      if (pInfoGen.getDestSkin() != null)
        pWriter.writeAttribute("skin", pInfoGen.getDestSkin());
      if (pInfoGen.getDestUser() != null)
        pWriter.writeAttribute("user", pInfoGen.getDestUser());
      if (pInfoGen.getDestLang() != null)
        pWriter.writeAttribute("lang", pInfoGen.getDestLang());
      if (pInfoGen.getStoredGenProps() != null) {
        // Stored properties become one JSON object string inside a single attribute, for example
        // {"a":"1"}; the pooled builder is freed when its text is read back.
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        IJsonSerializer vJson = new JsonSerializer(vBuf);
        vJson.startObject();
        for (Map.Entry<String, String> vProps : pInfoGen.getStoredGenProps().entrySet()) {
          vJson.key(vProps.getKey()).valString(vProps.getValue());
        }
        vJson.endObject();
        pWriter.writeAttribute("storedProps", PoolBuffers.getStringAndFreeStringBuilder(vBuf));
      }
      // Child elements need the open tag ended first; this flag makes sure that happens once,
      // whether skins, extras or both follow.
      boolean vTagGenOpened = false;
      Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
      if (vSkins != null && vSkins.size() > 0) {
        pWriter.writeEndOpenTag();
        vTagGenOpened = true;
        for (ISkin vSkin : vSkins.values()) {
          pWriter.writeStartTag("skin");
          pWriter.writeAttribute("code", vSkin.getCode());
          pWriter.writeAttribute("owner", vSkin.getOwner());
          pWriter.writeAttribute("title", vSkin.getTitle());
          if (vSkin.getIcon() != null) {
            pWriter.writeAttribute("hasIcon", "true");
          }
          pWriter.writeEndEmptyTag();
        }
      }
      CharBuffer vExtrasInfos = pInfoGen.getExtrasInfosAsJson();
      if (vExtrasInfos != null) {
        if (!vTagGenOpened) {
          pWriter.writeEndOpenTag();
          vTagGenOpened = true;
        }
        pWriter.writeOpenTag("extrasInfos");
        // A buffer with a backing array is written from that array directly; otherwise the buffer
        // itself is passed.
        if (vExtrasInfos.hasArray())
          pWriter.characters(vExtrasInfos.array(), vExtrasInfos.arrayOffset(), vExtrasInfos.limit());
        else
          pWriter.characters(vExtrasInfos);
        pWriter.writeCloseTag("extrasInfos");
      }
      // A close tag is needed only if children were written; otherwise the element ends as an
      // empty tag.
      if (vTagGenOpened) {
        pWriter.writeCloseTag("gen");
      } else
        pWriter.writeEndEmptyTag();
    } else {
      // With no module the element carries no attributes.
      pWriter.writeEndEmptyTag();
    }
  }

  public static void writeInfoGenJson(IJsonSerializer pJson, SvcWspGenDialog.InfoGen pInfoGen, HttpServletRequest pReq, SvcWspGenDialog pDialog) throws Exception {
    pJson.startObject();
    IModuleGen vModule = pInfoGen.getModuleGen();
    if (vModule != null) {
      // Written even when the sub-instance is null.
      pJson.key("codeGenStack").valString(pInfoGen.getUriSubInst());
      pJson.key("title").valString(vModule.getGeneratorTitle());
      int vStatus = pInfoGen.getDestStatus();
      pJson.key("status").valString(GenStatic.getGenStatusDest(vStatus));
      if (vStatus == 5)
        pJson.key("reason").valString("destinationLocked");
      Date vLastGen = pInfoGen.getLastGen();
      if (vLastGen != null)
        pJson.key("lastGen").valNumber(vLastGen.getTime());
      String vUriHome = pInfoGen.getUriPublication();
      if (vUriHome != null)
        pJson.key("uriPub").valString(vUriHome);
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      if (vDestRoot != null && !pDialog.getWorkspace().hGetRepository().isServerMode()) {
        String vPathHome = pInfoGen.getDestHomePath();
        ISrcNode vHomeSrc = null;
        if (vPathHome != null && vPathHome.length() > 0) {
          vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
        } else {
          vHomeSrc = vDestRoot;
        }
        String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
        if (vLocalPath != null) {
          pJson.key("localPathPub").valString(vLocalPath);
        }
      }
      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if (vUriFileTrace != null)
        pJson.key("uriTraces").valString(vUriFileTrace);
      String vMimeDownload = pInfoGen.getMimeDownload();
      if (vMimeDownload != null)
        pJson.key("mimeDownload").valString(vMimeDownload);
      if (pInfoGen.getDestSkin() != null)
        pJson.key("skin").valString(pInfoGen.getDestSkin());
      if (pInfoGen.getDestMode() != null)
        pJson.key("mode").valString(pInfoGen.getDestMode());
      if (pInfoGen.getDestUser() != null)
        pJson.key("user").valString(pInfoGen.getDestUser());
      if (pInfoGen.getStoredGenProps() != null)
        pJson.key("storedProps").valObject(pInfoGen.getStoredGenProps());
      // Skins are omitted when the status is 1.
      if (vStatus != 1) {
        Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
        if (vSkins != null && vSkins.size() > 0) {
          pJson.key("skins").startArray();
          for (ISkin vSkin : vSkins.values()) {
            pJson.startObject();
            pJson.key("code").valString(vSkin.getCode());
            pJson.key("title").valString(vSkin.getTitle());
            if (vSkin.getIcon() != null) {
              pJson.key("hasIllus").valBoolean(true);
            }
            pJson.endObject();
          }
          pJson.endArray();
        }
      }
      CharBuffer vExtrasInfos = pInfoGen.getExtrasInfosAsJson();
      if (vExtrasInfos != null) {
        pJson.key("extrasInfos");
        // The extras text is appended as is, since it is already JSON; valWrittenExternally tells
        // the serializer that the key's value was written outside it.
        pJson.getAppendable().append(vExtrasInfos);
        pJson.valWrittenExternally();
      }
    }
    // With no module the result is an empty object.
    pJson.endObject();
  }

}
