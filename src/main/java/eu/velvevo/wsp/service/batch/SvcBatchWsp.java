/*
 * Batch service whose contexts are BatchWspContext instances and whose repository is resolved
 * lazily: configured service data yields the code of the service that supplies it, and the result
 * is cached in a field.
 */
package eu.velvevo.wsp.service.batch;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

public class SvcBatchWsp extends SvcBatch implements IMemoryOwner {

  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IRepository fRepos = null;

  @Override
  public BatchContext createBatchContext() {
    return new BatchWspContext();
  }

  /**
   * Synchronized so the lookup runs at most once. A failed lookup or a null repository raises an
   * error and leaves the cache empty, so the next call retries.
   */
  public synchronized IRepository getRepository(IDialog pDialog) {
    if (fRepos == null) {
      String vCode = null;
      try {
        vCode = fCodeServiceRepos.getString(pDialog, this, null);
        fRepos = ((IRepositoryHandler) getUniverse().getService(vCode)).getRepository();
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Getting repository in '%1$s' service via '%2$s' service failed.", vCode, getSvcCode());
      }
      if (fRepos == null) {
        throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", vCode, getSvcCode());
      }
    }
    return fRepos;
  }

  /**
   * Only replaces the configured source; a repository already cached is kept.
   */
  public void wSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }

}
