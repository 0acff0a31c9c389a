package eu.velvevo.wsp.service.batch;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.IWspHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Batch context that resolves the workspace and root item uri either from given patterns or from
 * variables of the context.
 */
public class BatchWspContext extends BatchContext implements IRepositoryHandler {

  public static final String CURRENTWSP_VARNAME   = "_CurrentWspCode";
  public static final String CURRENTSRCURI_VARNAME   = "_CurrentSrcUri";
  public static final String CURRENTGEN_VARNAME   = "_CurrentGenCtx";

  @Override
  public SvcBatchWsp getService() {
    // This cast holds because SvcBatchWsp.createBatchContext creates this context.
    return (SvcBatchWsp) super.getService();
  }

  @Override
  public IRepository getRepository() {
    return getService().getRepository(getDialog());
  }

  /**
   *  Locate the wspHandler to use in the batch
   *  @param pWspCode The wsp code (variables are replaced) used to locate the wsp. May be null, and in that case the current wsp from the batch context will be used or, if null, an error will be raised.
   * @return The located wspHandler 
   */
  public IWspHandler findWspHandler(@Nullable String pWspCode) {
    try {
      // Search the current wsp
      if (pWspCode == null) {
        // find the current wsp in the batch context
        BatchContext.VarValue vVal = getVariable(CURRENTWSP_VARNAME);
        if (vVal == null) {
          throw LogMgr.newException("No workspace found in the task context.");
        }
        // The variable must hold an IWspHandler; any other value fails the cast and is wrapped
        // below.
        return (IWspHandler) vVal.getValue();
      }
      // Search the wsp using the given wspCode
      String vWspCode = TaskBase.replaceVars(pWspCode, this);
      // Lookup uses the code after variable substitution, so the error message shows the
      // substituted code.
      IWspHandler vWsp = getRepository().getWspHandler(vWspCode, true);
      if (vWsp == null) {
        throw LogMgr.newException("Workspace code '%s' not found.", vWspCode);
      }
      return vWsp;
    } catch (Exception e) {
      // Checked exceptions, including those raised above, leave tunneled so callers need no throws
      // clause.
      throw TunneledException.wrap(e);
    }    
  }

  /**
   * Compute the root "each item" given the pUri pattern (can be null)
   * @param pUri Pattern of the root item uri. If null, we take the current root item from the batch context.
   * @return Computed uri of the root item.
   */
  public String findRootItemUri(@Nullable String pUri) {
    try {
      if (pUri == null) {
        // find the current root item uri in the batch context
        BatchContext.VarValue vVal = getVariable(CURRENTSRCURI_VARNAME);
        if (vVal == null) {
          throw LogMgr.newException("No srcUri found in the task context.");
        }
        return (String) vVal.getValue();
      }
      // Compute the uri from the given pattern
      return TaskBase.replaceVars(pUri, this);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }    
  }

}
