/*
 * Implements a one-argument XPath function that mounts a remote scar archive, identified by a URL,
 * as an aggregation of the current agent's source and returns the workspace source node for the
 * archive's root. An existing aggregation registered for the URL is reused; otherwise the content
 * is fetched from the "remoteContent" service, copied to a temporary file if it has no local path,
 * and opened as a jar filesystem. The archive's root URI is read from its "/.wsporigin" XML before
 * registration. Any exception is logged as a warning and yields a null source node instead of
 * failing the expression.
 */
package eu.velvevo.wsp.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.util.SrcNodeNull;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.commons.util.path.SharedFs;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.service.export.WspOriginFindRootUriHandler;
import eu.velvevo.wsp.src.aggreg.SrcServerAggreg;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.parser.StopParseException;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MountRemoteScar extends ZXPath {

  /**
   * Expression for the URL, set by setArg at index 0 and evaluated on every call of xExecute.
   */
  protected Expression fUrl = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fUrl = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = (IAgent) wGetAgentFromCtx(pCtx);
    IDialog vDialog = (IDialog) wGetDialogFromCtx(pCtx);
    ISrcNode vFrom = vAgent.getSrc();
    SrcServerAggreg vAggregSrv = (SrcServerAggreg) vFrom.getAspect(SrcServerAggreg.TYPE);
    // A source without the aggregation aspect gets a null node at once, before the URL expression
    // is evaluated.
    if (vAggregSrv == null) {
      return new XObject(new SrcNodeNull(""));
    }

    String vUrl = fUrl.execute(pCtx).str();
    try {
      // Only a null key leads to the download and mount below, so later calls with the same URL
      // reuse the mounted archive.
      String vKeyAgg = vAggregSrv.getKeyAggByUrl(vUrl);
      if (vKeyAgg == null) {
        ISvcRemoteContent vSvcRemote = (ISvcRemoteContent) vDialog.getUniverse().getService("remoteContent");
        ISrcNode vScar = vSvcRemote.getContent(vUrl, false);
        String vFilePath = SrcFeatureAlternateUrl.getFilePath(vScar);
        File vFile;
        // No file path means the content is not a local file, so it is streamed into a temporary
        // file that the jar filesystem can open.
        if (vFilePath == null) {
          try (InputStream vIn = vScar.newInputStream(false)) {
            // A missing stream returns a null node before any temporary file is created.
            if (vIn == null) {
              return new XObject(new SrcNodeNull(""));
            }
            // On a un inputstream mais pas de chemin de fichier, on le copie dans un répertoire temporaire, car jarfs ne peut pointer que un répertoire ou un fichier physique
            vFile = File.createTempFile("agg", ".scar");
            // The temporary copy is removed when the JVM exits, not when the aggregation is
            // dropped.
            vFile.deleteOnExit();
            try (OutputStream vOut = new FileOutputStream(vFile)) {
              StreamUtils.write(vIn, vOut);
            }
          }
        } else {
          vFile = new File(vFilePath);
        }
        // Turns the file into a jar URI; for example a temporary file /tmp/agg1.scar gives
        // "jar:file:/tmp/agg1.scar".
        vFilePath = vFile.getAbsoluteFile().toURI().toString();
        SharedFs vSharedFs = SharedFs.getFs(URI.create("jar:" + vFilePath));
        try {
          String vRootUri = null;
          if (vRootUri == null) {
            // The workspace origin descriptor at the archive root is parsed only to get the
            // scenario root URI.
            Path vWspOrigin = vSharedFs.getFs().getPath("/.wsporigin");
            // On récupère l'identifiant du Scénario
            XMLReader vXmlreader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
            WspOriginFindRootUriHandler vHandler = new WspOriginFindRootUriHandler();
            vHandler.initSaxHandlerForRoot(vXmlreader);
            try (InputStream vIn = Files.newInputStream(vWspOrigin)) {
              // StopParseException is swallowed, so parsing that the handler ends early still lets
              // the first root URI found so far be read.
              vXmlreader.parse(new InputSource(vIn));
            } catch (StopParseException ex) {
            }
            vRootUri = vHandler.getFirstRootUri();
          }
          // Registers the archive's root path as a node, together with the URL, root URI and
          // shared filesystem; the returned key replaces the null one.
          vKeyAgg = vAggregSrv.addAggreg(vKeyAgg, PathMiniFactory.newNodeFromNormalizedPath(vSharedFs.getFs().getPath("/"), false), vUrl, vRootUri, vSharedFs);
        } catch (Throwable e) {
          if (vSharedFs != null) {
            vSharedFs.close();
          }
          throw e;
        }
      }
      // Both the reused and the newly registered key lead here to find the aggregation's root
      // source.
      SrcServerAggreg.Aggreg vAggreg = vAggregSrv.getAggreg(vKeyAgg);
      String vUriRoot = vAggreg.getNewRefUri((String) vAggreg.getMetaDatas());
      return new XObject(vAggregSrv.getSrcInWsp(vUriRoot));
    } catch (Exception e) {
      LogMgr.publishException(e, "Load remoteScar fails: " + vUrl, ILogMsg.LogType.Warning);
      return new XObject(new SrcNodeNull(""));
    }
  }

}
