/*
 * Builds the HTTP response for a source-node dialog. For "GetSrc" the "format" parameter selects
 * the output: JSON fields of one node or of several, the node's content (raw or transformed) as a
 * stream or a download, or its local file path. For "PutSrc" the answer is an empty body or an
 * error. Every failure path goes through sendError, which sets status 500 and writes the dialog's
 * error as XML. The nested Stop class models one step of a path through item networks: a stack of
 * Stops is advanced with init and gotoNextPointer, isInCycle stops loops, and addSolution copies
 * finished paths into a map keyed by destination URI.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersNet.HPointer;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspSrcSender extends SenderHttpResponseBase {

  // champs renvoyés par défaut si le paramètre "fields" est absent
  public static String sDefaultFieldKeys = "basis*item";


  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    SvcWspSrcDialog lDialog = (SvcWspSrcDialog) pDialog;
    // Actions other than "GetSrc" and "PutSrc" fall through every branch, so nothing is set on the
    // response here.
    String lCdAction = lDialog.hGetCdAction();
    //Get SrcNode(s)
    if(lCdAction.equals("GetSrc")) {
      ISrcNode lSrcNode = lDialog.getSrcNode();
      String lFmt = pRequest.getParameter("format");
      // A missing "format" parameter means JSON. The comparison is case-sensitive, so "json"
      // reaches the unknown-format branch.
      if(lFmt == null || lFmt.equals("JSON")) {
        hSetContentType(pResponse, "text/plain; charset=UTF-8");
        Writer lWriter = hGetWriterUTF8(pResponse);
        JsonSerializer lSerializer = new JsonSerializer(lWriter);
        try {
          String lFieldKeys = pRequest.getParameter("fields");
          if(lFieldKeys == null) {
            lFieldKeys = sDefaultFieldKeys;
          }
          // A single collector serves every row of a multi-node answer, which is why it is reset
          // before each row.
          IFieldsCollector lFieldsCollector = FieldsCollectorBuilder.newFieldsCollector(lFieldKeys);

          // A null single node marks a multi-node request. A null node list means the dialog
          // failed.
          if(lSrcNode == null ) {
            List<ISrcNode> lSrcNodes = lDialog.getSrcNodes();
            if(lSrcNodes == null){
              sendError(lDialog, pRequest, pResponse);
              return;
            }
            List<String> lRefUris = lDialog.getParamRefUris();
            lSerializer.startArray();
            // The loop runs over the requested ref URIs and reads the node list at the same index,
            // so both lists share positions. Missing nodes become JSON null to keep that
            // alignment: with 3 URIs and the second one absent, the output is [{...}, null,
            // {...}].
            for(int i=0; i<lRefUris.size(); i++) {
              ISrcNode lSrcNodeRow = lSrcNodes.get(i);
              if(lSrcNodeRow != null) {
                lFieldsCollector.resetDatas();
                SrcFeatureFields.fillFields(lSrcNodeRow, lFieldsCollector);
                fillFields(lFieldsCollector, lSerializer);
              }else {
                lSerializer.valNull();
              }
            }
            lSerializer.endArray();
          }else{
            SrcFeatureFields.fillFields(lSrcNode,lFieldsCollector);
            fillFields(lFieldsCollector, lSerializer);
          }
        } finally {
          // The finally block also runs on the early return after sendError, so the writer is
          // closed on every exit.
          lWriter.close();
        }
      } else if(lFmt.equals("stream") || lFmt.equals("download")) {
        if(lSrcNode == null) {
          sendError(lDialog, pRequest, pResponse);
          return;
        }
        IBlob lStream;
        String lContentType;
        String lTransformKey = pRequest.getParameter("transform");
        if(lTransformKey != null) {
          // The transform key is parsed as a UTF-8 query string. The content type then comes from
          // the transformed blob, not from the source.
          lStream = SrcFeatureTransform.transformContent(lSrcNode,
              HTransformParams.hNewParamsTransformByQueryString(lTransformKey, "UTF-8")).transformAsBlob();
          lContentType = lStream.getContentType();
        } else {
          lStream = SrcFeatureStreams.wrapSrcAsBlob(lSrcNode);
          lContentType = lStream.getContentType();
          // When the raw blob has no type, it is guessed from the source URI.
          if(lContentType == null) {
            lContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(lSrcNode.getSrcUri());
          }
        }
        WResultatGet lChild = new WResultatGet();
        lChild.hSetStream(lStream);
        lChild.hSetContentType(lContentType);
        lChild.hSetLength(lStream.getLength());
        // The last-modified date includes the node's children. WResultatGet sends the stream with
        // these headers.
        lChild.hSetLastModifDate(lSrcNode.getLastModifWithChildren());
        if(lFmt.equals("download")) {
          String lFileName = lSrcNode.getSrcName();
          // The extension is replaced only when a transform produced a typed result. Example:
          // "doc.xml" with extension "html" gives lastIndexOf('.')=3 and substring(0,4)="doc.", so
          // the name becomes "doc.html". Names without a dot, or with a dot only at position 0
          // such as ".x", keep their original name.
          if(lTransformKey != null && lStream.getContentType() != null) {
            // ajuster le nom de fichier avec une nouvelle extention si
            // l'extension originale ne correspond pas au nouveau mime
            String lExt = MimeMgr.getDefaultMimeMgr().searchExtFromContentType(lStream.getContentType());
            if(lExt != null) {
              int lPtPos = lFileName.lastIndexOf('.');
              if(lPtPos > 0) {
                lFileName = lFileName.substring(0, lPtPos + 1).concat(lExt);
              }                  
            }
          }
          lChild.hSetDownloadNameFile(lFileName);
        }
        lChild.sendDialogResult(lDialog, pRequest, pResponse);
      } else if(lFmt.equals("filePath")) {
        if(lSrcNode == null) {
          sendError(lDialog, pRequest, pResponse);
          return;
        }
        // File paths are refused with 403 in server mode. Otherwise the status is 404 when the
        // node has no file path.
        if(lDialog.getWorkspace().hGetRepository().isServerMode()) {
          pResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
          String lAuf = SrcFeatureAlternateUrl.getFilePath(lSrcNode);
          if(lAuf == null) {
            pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
          } else {
            hSetContentType(pResponse, "text/plain; charset=UTF-8");
            Writer lWriter = hGetWriterUTF8(pResponse);
            try {
              lWriter.write(lAuf);
            } finally {
              lWriter.close();
            }
          }
        }
      } else {
        // An unknown format is logged as a warning and then answered like any other error, with
        // 500.
        LogMgr.publishException("Format unknown : " + lFmt, ILogMsg.LogType.Warning);
        sendError(lDialog, pRequest, pResponse);
      }
    } else if(lCdAction.equals("PutSrc")) {
      // A successful put answers with an empty text/plain body of length 0.
      if(lDialog.getError() != null) {
        sendError(lDialog, pRequest, pResponse);
      } else {
        pResponse.setContentType("text/plain");
        pResponse.setContentLength(0);
      }
    }
  }

  /**
   * Writes one JSON object from the collector's current data, in the collector's iteration order.
   * Keys whose value is null are left out entirely rather than written as null.
   */
  protected void fillFields(IFieldsCollector pCollec, JsonSerializer pSerializer) throws Exception {
    pSerializer.startObject();
    pCollec.startIterate();
    for(String lKey = pCollec.nextDataKey(); lKey != null; lKey = pCollec.nextDataKey()) {
      Object lVal = pCollec.getData(lKey);
      if(lVal != null) {
        pSerializer.key(lKey);
        pSerializer.val(lVal);
      }
    }

    pSerializer.endObject();
  }

  protected void sendError(SvcWspSrcDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // The status is 500 even when the dialog holds no error. In that case the body stays empty and
    // nothing is logged.
    pResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    if (pDialog.getError() != null) {
      LogMgr.publishMessage(pDialog.getError());
      IXmlWriter lXmlWriter = hGetXmlWriterUTF8(pResponse, true);
      try {
        // The error is logged first and then serialized as XML into the response body.
        pDialog.getError().writeAsXmlFormat(lXmlWriter, true);
      } finally {
        lXmlWriter.close();
      }
    }
  }

  /**
   * Etape d'un chemin dans le réseau des items : le réseau (HItemDefVersNet) d'un item, le pointeur
   * courant de ce réseau et le noeud qu'il atteint. Une pile d'étapes, de l'item de départ au
   * dernier atteint, décrit un chemin ; les étapes d'une pile sont réutilisées (init) d'un chemin à
   * l'autre, addSolution en garde donc une copie.
   */
  public static class Stop {

    /** Réseau de l'item de cette étape. */
    public HItemDefVersNet fItemNet = null;

    /** Pointeur courant du réseau, null avant le premier et après le dernier. */
    public HPointer fCurrentPointer = null;

    /** Noeud atteint par le pointeur courant. */
    public ISrcNode fCurrentItem = null;

    /** Repart du début des pointeurs de pItemNet. */
    public void init(HItemDefVersNet pItemNet) {
      fItemNet = pItemNet;
      fCurrentPointer = null;
      fCurrentItem = null;
    }

    /** Passe au pointeur suivant et le retourne, null quand il n'y en a plus. */
    public HPointer gotoNextPointer() {
      // The first call after init takes the network's first pointer, and each later call follows
      // the chain. When the chain ends, fNextPointer gives null.
      fCurrentPointer = fCurrentPointer == null ? fItemNet.fFirstPointer : fCurrentPointer.fNextPointer;
      // The reached item belonged to the previous pointer, so it is cleared until the caller
      // resolves the new one.
      fCurrentItem = null;
      return fCurrentPointer;
    }

    /**
     * @return true si pUriDest est l'item d'une des étapes 0 à pOffset de la pile : le suivre
     * bouclerait.
     */
    public static boolean isInCycle(Stop[] pStack, int pOffset, String pUriDest) {
      // The bound is inclusive, so step pOffset itself is checked. Matching compares the URIs of
      // each step's item network.
      for (int i = 0; i <= pOffset; i++) {
        if (pStack[i].fItemNet.getUri().equals(pUriDest)) return true;
      }
      return false;
    }

    /**
     * Retient le chemin des pLength premières étapes de la pile, rangé sous l'uri de l'item atteint
     * par la dernière ; au plus pMaxTracks chemins par item (aucune limite si pMaxTracks <= 0).
     */
    public static void addSolution(Stop[] pStack, int pLength, Map<String, Stop[][]> pResults, int pMaxTracks) {
      // The destination is the target of the last step's current pointer. This requires pLength >=
      // 1 and that pointer to be non-null.
      String vUriDest = pStack[pLength - 1].fCurrentPointer.fUriDest;
      Stop[][] vTracks = pResults.get(vUriDest);
      // Once an item already has pMaxTracks paths, further paths to it are dropped silently. With
      // pMaxTracks <= 0, every path is kept.
      if (vTracks != null && pMaxTracks > 0 && vTracks.length >= pMaxTracks) return;
      Stop[] vTrack = new Stop[pLength];
      for (int i = 0; i < pLength; i++) {
        // New Stop objects are needed because the stack's steps are reinitialized for the next
        // path. Only the field references are copied.
        Stop vStop = vTrack[i] = new Stop();
        vStop.fItemNet = pStack[i].fItemNet;
        vStop.fCurrentPointer = pStack[i].fCurrentPointer;
        vStop.fCurrentItem = pStack[i].fCurrentItem;
      }
      if (vTracks == null) {
        vTracks = new Stop[][] { vTrack };
      } else {
        // The array grows by one for each new path, e.g. 2 tracks become 3 and the new path sits
        // at index 2.
        vTracks = Arrays.copyOf(vTracks, vTracks.length + 1);
        vTracks[vTracks.length - 1] = vTrack;
      }
      // The put is needed because both branches create a new array rather than changing the stored
      // one.
      pResults.put(vUriDest, vTracks);
    }
  }
}
