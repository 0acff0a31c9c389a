/*
 * Supplies the byte content for a send-request task from a generator's output found through the
 * batch context. Each instance works in one mode fixed at construction: the generator's
 * single-stream output, or one file of its destination tree by URI. getContent locates the
 * generation context, then the generator, then picks the output by mode.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv;

import com.velvevo.m.ge.context.ICtxAdapterGen;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask;

public class WspGenCidContentProvider implements SendRequestTask.IContentProvider {

  /**
   * When true, getContent returns the one-stream output and fOutFileUri is not read.
   */
  protected boolean fOutOneStream; 
  protected String fOutFileUri;
  protected String fVarGenDialog = "vDialog";
  
  WspGenCidContentProvider(boolean pOneStream, String pVarGenDialog) {
    fOutOneStream = pOneStream;
    if(pVarGenDialog != null) {
      fVarGenDialog = pVarGenDialog;
    }
  }

  WspGenCidContentProvider(String pFileUriInGen, String pVarGenDialog) {
    fOutFileUri = pFileUriInGen;
    if(pVarGenDialog != null) {
      fVarGenDialog = pVarGenDialog;
    }
  }

  @Override
  public IByteStream getContent(BatchContext pBatchContext) throws Exception {
    ICtxAdapterGen vGenCtx = null;
    //Contexte de génération : via le dialogue de la variable, sinon via _CurrentGenCtx
    BatchContext.VarValue vGenDialogVar = pBatchContext.getVariable(fVarGenDialog);
    // A dialog variable takes precedence and its context is adapted to a generation context; only
    // when it is absent is _CurrentGenCtx read, which must hold a context rather than a dialog.
    if(vGenDialogVar != null) {
      IContext vDialogContext = ((IDialog)vGenDialogVar.getValue()).getContext();
      vGenCtx = (ICtxAdapterGen) vDialogContext.getAdapted(ICtxAdapterGen.class);
    } 
    else {
      BatchContext.VarValue vGenCtxVar = pBatchContext.getVariable("_CurrentGenCtx");
      if(vGenCtxVar != null) {
        vGenCtx = (ICtxAdapterGen) ((IContext)vGenCtxVar.getValue()).getAdapted(ICtxAdapterGen.class);
      } 
    }
    if(vGenCtx == null) {
      throw LogMgr.newException("Gen context required", fVarGenDialog);
    }
    IGenStatic vGenerator =  (IGenStatic) vGenCtx.getGenerator();
    if(vGenerator == null) {
      throw LogMgr.newException("Generator undefined in context '%s'", fVarGenDialog);
    }
    if(fOutOneStream) {
      IByteStream vOneStr = vGenerator.getDestOneStream(null);
      if(vOneStr == null) {
        throw LogMgr.newException("OneStream failed issue in generator : %s = %s", "destination.onestream.builder", vGenerator.getProperty("destination.onestream.builder"));
      }
      return vOneStr;
    }
    else if(fOutFileUri != null) {
      // The URI is resolved against the generator's destination root and the found node is wrapped
      // as a blob.
      return SrcFeatureStreams.wrapSrcAsBlob(vGenerator.getDestRoot().findNodeByUri(fOutFileUri));
    } else {
      return null;
    }
  }
}
