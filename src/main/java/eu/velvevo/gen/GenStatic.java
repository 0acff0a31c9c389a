package eu.velvevo.gen;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.util.ZipperSrc;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Générateur statique : écrit la publication dans le dossier de destination. Une seule génération
 * tient à la fois une destination (ni un dossier qui la contient ou qu'elle contient). Les traces
 * sont écrites en fin de génération dans le fichier "destination.trace.filepath" et le statut dans
 * "destination.status.filepath" (dossier meta/ de la destination par défaut).
 */
public abstract class GenStatic extends GenBase implements IGenStatic {

  public static final String KEYPROPERTY_DESTSTATUSFILE = "destination.status.filepath";
  public static final String KEYPROPERTY_DESTTRACEFILE = "destination.trace.filepath";
  public static final String KEYPROPERTY_DESTSONESTREAM_BUILDER = "destination.onestream.builder";

  public static String sTraceFileName = "meta/~Traces.xml";
  public static String sStatusFileName = "meta/~Status.txt";

  /** Destinations tenues par une génération en cours. */
  protected static final List<GenStatic> sGensInProgress = new ArrayList<GenStatic>();

  /**
   * Indexed by the STATUSDEST_* codes, so this order must follow them.
   */
  protected static final String[] sGenStatusDest = {"null", "working", "ok", "warning", "failed", "failedDestLocked"};

  /** Code du statut de destination pStatus (constantes STATUSDEST_* de IGenerator). */
  public static String getGenStatusDest(int pStatus) {
    // Out-of-range codes, negative ones included, give "null".
    return (pStatus >= 0 && pStatus < sGenStatusDest.length) ? sGenStatusDest[pStatus] : sGenStatusDest[IGenerator.STATUSDEST_NULL];
  }

  protected ISrcNode fDestRoot = null;

  /** Statut de la génération en cours, ou de la dernière lue dans le fichier de statut. */
  protected int fDestStatus = IGenerator.STATUSDEST_NULL;

  /** Vrai tant que cette génération tient sa destination. */
  protected boolean fDestLocked = false;

  /** Traces de la génération en cours, écrites dans le fichier des traces à la fin. */
  protected StringBuilder fTraceBuf = null;
  protected IXmlWriter fTraceWriter = null;

  protected final SimpleDateFormat fFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

  /** Produit la publication dans fDestRoot. */
  protected abstract void xGenerate(IContext pContext) throws Exception;

  /** Supprime de la destination les fichiers dynamiques (génération par différence). */
  protected abstract void wDeleteDynamicFiles(IContext pContext) throws Exception;

  public ISrcNode getDestRoot() {
    return fDestRoot;
  }

  public void setDestRoot(ISrcNode pDestRoot) throws Exception {
    fDestRoot = pDestRoot;
  }

  public boolean initDestination() throws Exception {
    // The overlap check and the registration happen under one lock, so two generations cannot both
    // claim overlapping destinations.
    synchronized (sGensInProgress) {
      String vKey = xGetDestKey(fDestRoot);
      for (GenStatic vGen : sGensInProgress) {
        String vOther = xGetDestKey(vGen.fDestRoot);
        // Tested in both directions: a destination equal to, inside or containing one in progress
        // is refused.
        if (SrcFeatureUris.isAncestorOrSameUri(vKey, vOther) || SrcFeatureUris.isAncestorOrSameUri(vOther, vKey)) return false;
      }
      sGensInProgress.add(this);
    }
    // Set only after registration, because closeDestination unregisters only when it is true.
    fDestLocked = true;
    fDestStatus = IGenerator.STATUSDEST_WORKING;
    fTraceBuf = new StringBuilder(256);
    fTraceWriter = new XmlWriterAppendable(fTraceBuf);
    // The trace document stays open in memory until closeDestination ends it and writes it out.
    fTraceWriter.writeHeaderXml("UTF-8");
    fTraceWriter.writeOpenTag("trace");
    fTraceWriter.writeStartTag("start");
    fTraceWriter.writeAttribute("t", fFormatDate.format(new Date()));
    fTraceWriter.writeEndEmptyTag();
    return true;
  }

  /** Clé de la destination : le chemin du dossier pour un noeud du système de fichiers, son uri sinon. */
  protected static String xGetDestKey(ISrcNode pDest) {
    // Separators become '/' so that folder paths compare like URIs, e.g. C:\pub\out gives
    // C:/pub/out.
    if (pDest instanceof File) return ((File) pDest).getAbsolutePath().replace(File.separatorChar, '/');
    return pDest.getSrcUri();
  }

  /**
   * Lance la génération, la destination étant prise : les erreurs sont tracées (statut 4) et
   * remontées ; le générateur est remis à zéro dans tous les cas.
   */
  public void generate(IContext pContext) throws Exception {
    try {
      initSkin(pContext);
      // Compared with the string "true", so a Boolean property value does not trigger the
      // deletion.
      if ("true".equals(getProperty("generateByDiff"))) wDeleteDynamicFiles(pContext);
      xGenerate(pContext);
    } catch (Exception e) {
      // Traced as an exception, which sets the status to failed, then rethrown.
      addTrace(new LogMsg(e));
      throw e;
    } finally {
      wResetAfterGenerate();
    }
  }

  /** Remet à zéro l'état propre à une génération. */
  protected void wResetAfterGenerate() {
  }

  public void closeDestination(boolean pSrcGeneratorInError) throws Exception {
    try {
      // The status only rises: an error makes anything below failed become failed. Otherwise
      // working or null becomes ok, and warning and failed stay.
      if (pSrcGeneratorInError && fDestStatus < IGenerator.STATUSDEST_FAILED) fDestStatus = IGenerator.STATUSDEST_FAILED;
      else if (fDestStatus < IGenerator.STATUSDEST_OK) fDestStatus = IGenerator.STATUSDEST_OK;
      // Null when initDestination did not succeed, so no trace file is written then.
      if (fTraceWriter != null) {
        fTraceWriter.writeStartTag("end");
        fTraceWriter.writeAttribute("t", fFormatDate.format(new Date()));
        fTraceWriter.writeEndEmptyTag();
        fTraceWriter.writeCloseTag("trace");
        ISrcContent vTrace = getTraceSrc();
        if (vTrace != null) {
          // UTF-8, matching the header written by initDestination.
          try (Writer vOut = new OutputStreamWriter(vTrace.newOutputStream(true), StandardCharsets.UTF_8)) {
            vOut.append(fTraceBuf);
          }
        }
      }
      ISrcContent vStatus = xGetStatusFile();
      if (vStatus != null) {
        try (OutputStream vOut = vStatus.newOutputStream(false)) {
          // A single ASCII digit, e.g. warning (3) is written as '3', which getDestStatus reads
          // back.
          vOut.write('0' + fDestStatus);
        }
      }
      // Generation properties are dropped, so later reads fall back to the publication's.
      fProperties.clear();
    } finally {
      // In finally, so that a failed write still releases the destination to other generations.
      fTraceWriter = null;
      fTraceBuf = null;
      if (fDestLocked) {
        fDestLocked = false;
        synchronized (sGensInProgress) {
          sGensInProgress.remove(this);
        }
      }
    }
  }

  public int getDestStatus() throws Exception {
    // While this generation holds the destination, the status file is not read.
    if (fDestLocked) return IGenerator.STATUSDEST_WORKING;
    ISrcContent vStatus = xGetStatusFile();
    if (vStatus != null && vStatus.getContentStatus() == 1) {
      try (InputStream vIn = vStatus.newInputStream(false)) {
        int vByte = vIn.read() - '0';
        // Only ok through failedDestLocked are accepted from the file. working, bad bytes and end
        // of file (-1 - '0' = -49) give null.
        fDestStatus = (vByte >= IGenerator.STATUSDEST_OK && vByte <= IGenerator.STATUSDEST_FAILED_DESTLOCKED) ? vByte : IGenerator.STATUSDEST_NULL;
      }
    }
    return fDestStatus;
  }

  /**
   * Ajoute le message aux traces : une erreur ou un avertissement porte le statut à 3 (warning), une
   * erreur fatale ou une exception à 4 (failed). Hors génération, le message est publié.
   */
  public void addTrace(ILogMsg pMsg) {
    ILogMsg.LogType vType = pMsg.getMsgType();
    // Once failed or failedDestLocked, the status no longer changes.
    if (fDestStatus < IGenerator.STATUSDEST_FAILED) {
      if (vType == ILogMsg.LogType.FatalError || vType == ILogMsg.LogType.Exception) fDestStatus = IGenerator.STATUSDEST_FAILED;
      else if (vType == ILogMsg.LogType.Error || vType == ILogMsg.LogType.Warning) fDestStatus = IGenerator.STATUSDEST_WARNING;
    }
    // Outside initDestination/closeDestination the status is still updated, but the message is
    // published instead.
    if (fTraceWriter == null) {
      LogMgr.publishMessage(pMsg);
      return;
    }
    try {
      fTraceWriter.writeStartTag("l");
      fTraceWriter.writeAttribute("t", vType.name());
      fTraceWriter.writeAttribute("d", fFormatDate.format(new Date()));
      fTraceWriter.writeEndOpenTag();
      pMsg.writeAsXmlFormat(fTraceWriter, true);
      fTraceWriter.writeCloseTag("l");
    } catch (Exception e) {
      // A write failure loses this line from the trace without stopping the generation.
      LogMgr.publishException(e);
    }
  }

  public ISrcContent getTraceSrc() throws Exception {
    Object vPath = getProperty(KEYPROPERTY_DESTTRACEFILE);
    return SrcFeaturePaths.findContentByPath(fDestRoot, vPath != null ? vPath.toString() : sTraceFileName, false);
  }

  protected ISrcContent xGetStatusFile() throws Exception {
    Object vPath = getProperty(KEYPROPERTY_DESTSTATUSFILE);
    return fDestRoot == null ? null : SrcFeaturePaths.findContentByPath(fDestRoot, vPath != null ? vPath.toString() : sStatusFileName, false);
  }

  public String getDestHomePath() {
    Object vPath = getProperty("destination.root.filepath");
    if (vPath == null) return "";
    // Unset gives "", the literal "#null" gives null, and any other value is returned as text.
    return "#null".equals(vPath) ? null : vPath.toString();
  }

  public IByteStream getDestOneStream(Object pContext) throws Exception {
    Object vProp = getProperty(KEYPROPERTY_DESTSONESTREAM_BUILDER);
    String vStr = (vProp != null) ? vProp.toString() : null;
    if (vStr == null) return null;
    // Accepted forms are "file:<path>" and "zip:" or "zip:<path>", relative to the destination.
    // Any other value gives null.
    if (vStr.startsWith("file:")) {
      ISrcContent vSrc = SrcFeaturePaths.findContentByPath(fDestRoot, vStr.substring("file:".length()), false);
      // A file whose content status is not 1 gives null, not a stream.
      return vSrc.getContentStatus() == 1 ? new InputStreamByteStream(vSrc.newInputStream(false)) : null;
    } else if (vStr.startsWith("zip:")) {
      ZipperSrc vZipper = new ZipperSrc();
      // A bare "zip:" zips the whole destination, while "zip:sub/dir" zips only that node.
      vZipper.setSrcNode(vStr.length() > "zip:".length() ? SrcFeaturePaths.findNodeByPath(fDestRoot, vStr.substring("zip:".length()), false) : fDestRoot);
      return vZipper;
    }
    return null;
  }
}
