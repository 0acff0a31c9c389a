package eu.velvevo.kdo.gen;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.material.IMaterial;

/**
 * Gestionnaire d'un site KDO dynamique : produit à la demande la page d'une url.
 */
public class DoSiteDynMgr extends DoSiteMgrBase {

  /**
   * Fait déclarer les pages du site par pDoerStart puis produit en mémoire celle d'uri pDestUrl ;
   * null si aucune page n'a cette uri.
   */
  public ISrcContent makePage(IDoerStart pDoerStart, String pDestUrl, String pQueryString) throws Exception {
    // Pages are declared again on every request; declarePage returns the existing page for the
    // same doer, material and props, which adds no "_2" duplicate.
    pDoerStart.start(doCtx.getRoot(), doCtx);
    SitePage<?> vPage = fPagesByUri.get(pDestUrl);
    if (vPage == null) return null;
    OutputStreamBlob vBlob = new OutputStreamBlob();
    try {
      xDoPage(vPage, vBlob);
    } finally {
      // The blob is closed even when the doer fails; the exception then propagates and no page is
      // returned.
      vBlob.close();
    }
    return new SrcNodeFromBlob(pDestUrl, vBlob);
  }

  protected <M extends IMaterial> void xDoPage(SitePage<M> pPage, OutputStreamBlob pOut) throws Exception {
    // getDoingPage returns this page while its doer runs and null again afterwards, even on
    // failure.
    fDoingPage = pPage;
    try {
      pPage.getDoer().doPage(pPage, () -> pOut, doCtx);
    } finally {
      fDoingPage = null;
    }
  }
}
