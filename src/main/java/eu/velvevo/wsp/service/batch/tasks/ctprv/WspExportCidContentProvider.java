/*
 * Produces the byte content for a send-request task by running a workspace export through the
 * export service. The constructor keeps the raw attribute texts, and getContent substitutes batch
 * variables into each one at call time, so one provider gives different exports as variable values
 * change. The export's result stream is copied into an in-memory blob, which is what the caller
 * receives.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask;
import eu.velvevo.wsp.service.export.SvcExportDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WspExportCidContentProvider implements SendRequestTask.IContentProvider {

  /**
   * Code used to look up the export service in the dialog's universe; being static and non-final,
   * it is shared by every instance.
   */
  public static String sSvcExportCode = "export";

  /**
   * Name of the batch variable expected to hold the dialog whose universe supplies the export
   * service; stays "vDialog" when the constructor gets null.
   */
  protected String fVarDialog = "vDialog";
  protected String fWsp;
  protected String fSrcUris;
  protected String fScope;
  protected String fMode;
  protected String fLink;
  protected String fFormat;
  protected String fIncludeWspMeta;
  protected String fIncludeWspOrigin;

  WspExportCidContentProvider(String pWsp, String pSrcUris, String pVarDialog, String pScope, String pMode, String pLink, String pFormat, String pIncludeWspMeta, String pIncludeWspOrigin) {
    if (pVarDialog != null) {
      fVarDialog = pVarDialog;
    }
    fWsp = pWsp;
    fSrcUris = pSrcUris;
    fScope = pScope;
    fMode = pMode;
    fLink = pLink;
    fFormat = pFormat;
    fIncludeWspMeta = pIncludeWspMeta;
    fIncludeWspOrigin = pIncludeWspOrigin;
  }

  @Override
  public IByteStream getContent(BatchContext pBatchContext) throws Exception {
    // Snapshot of the batch variables as plain values, the substitution source for every parameter
    // set below.
    Map<String, Object> vVars = new HashMap<>();
    for (Map.Entry<String, BatchContext.VarValue> vVar : pBatchContext.getVariables().entrySet()) {
      vVars.put(vVar.getKey(), vVar.getValue().getValue());
    }
    BatchContext.VarValue vContextVar = pBatchContext.getVariable(fVarDialog);
    // Falls back to the batch context's own dialog when the named variable is absent; the new
    // export dialog is parented on the batch context's dialog either way.
    IDialog vDialog = vContextVar != null ? (IDialog) vContextVar.getValue() : pBatchContext.getDialog();
    SvcExportDialog vExportDialog = (SvcExportDialog) vDialog.getUniverse().getService(sSvcExportCode).newDialog(pBatchContext.getDialog());
    vExportDialog.setCdAction("Export");
    vExportDialog.setParam(SystemPropsParser.replaceProps(fWsp, vVars));
    // Source URIs arrive as one comma-separated text and become the list of reference URIs.
    String[] vSrcs = ObjectConverter.getStringList(SystemPropsParser.replaceProps(fSrcUris, vVars), ",");
    vExportDialog.setParamRefUris(Arrays.asList(vSrcs));
    vExportDialog.setParamScope(SystemPropsParser.replaceProps(fScope, vVars));
    vExportDialog.setParamMode(SystemPropsParser.replaceProps(fMode, vVars));
    vExportDialog.setParamLink(SystemPropsParser.replaceProps(fLink, vVars));
    vExportDialog.setParamFormat(SystemPropsParser.replaceProps(fFormat, vVars));
    // The flag is on unless Options.isFalse reports the substituted text as false; the same rule
    // applies to the origin flag below.
    vExportDialog.setParamIncludeWspMeta(!Options.isFalse(SystemPropsParser.replaceProps(fIncludeWspMeta, vVars)));
    vExportDialog.setParamIncludeWspOrigin(!Options.isFalse(SystemPropsParser.replaceProps(fIncludeWspOrigin, vVars)));
    vExportDialog.executeDialog();
    // récupération du flux produit par l'export.
    HttpRespGet vDialogResult = (HttpRespGet) vExportDialog.getDialogResult(null, null);
    IByteStream vStream = vDialogResult.getByteStream();
    if (vStream == null)
      throw LogMgr.newException("No content to export");

    OutputStreamBlob vBlob = new OutputStreamBlob();
    vStream.writeIn(vBlob);
    return vBlob;
  }

}
