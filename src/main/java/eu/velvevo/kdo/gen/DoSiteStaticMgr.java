package eu.velvevo.kdo.gen;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.material.IMaterial;

import java.io.OutputStream;

/**
 * Gestionnaire d'un site KDO statique : produit chaque page déclarée dans un fichier de la
 * destination du générateur, à l'uri de la page.
 */
public class DoSiteStaticMgr extends DoSiteMgrBase {

  /**
   * Produit toutes les pages déclarées, y compris celles déclarées pendant la production d'une autre.
   * Une page en échec est tracée (erreur) et n'arrête pas les suivantes.
   */
  public void makePages() throws Exception {
    // size() is read on every pass and an index is used instead of an iterator, so pages declared
    // during production are produced too, without ConcurrentModificationException.
    for (int i = 0; i < fPages.size(); i++) {
      SitePage<?> vPage = fPages.get(i);
      try {
        xMakePage(vPage);
      } catch (Exception e) {
        // The failure becomes an error trace and the loop goes on, so one failing page does not
        // stop the others.
        doCtx.getGenerator().addTrace(LogMgr.getMessage(LogMgr.addMessage(e, "Page '%s' not produced.", ILogMsg.LogType.Error, vPage.baseUri())));
      } finally {
        // Cleared here because xMakePage sets fDoingPage but never resets it.
        fDoingPage = null;
      }
    }
  }

  protected <M extends IMaterial> void xMakePage(SitePage<M> pPage) throws Exception {
    // Folders are created before fDoingPage is set, so a failure here leaves fDoingPage unchanged.
    ISrcNode vFile = pageSrcNodeMaker(pPage.baseUri());
    fDoingPage = pPage;
    try (OutputStream vOut = vFile.newOutputStream(true)) {
      // The file is closed when doPage returns or throws.
      pPage.getDoer().doPage(pPage, () -> vOut, doCtx);
    }
  }

  /**
   * Noeud de la destination à l'uri pDestUri (relative à la racine de la destination), ses dossiers
   * parents créés au besoin.
   */
  public ISrcNode pageSrcNodeMaker(String pDestUri) throws Exception {
    // Needs a static generator, since getAsStaticGen returns null otherwise.
    ISrcNode vDestRoot = doCtx.getGenerator().getAsStaticGen().getDestRoot();
    String vPath = pDestUri;
    while (vPath.startsWith("/")) vPath = vPath.substring(1);
    // An empty uri, or one made only of slashes, designates the destination root itself.
    if (vPath.isEmpty()) return vDestRoot;
    // Creates each ancestor in turn: "a/b/p.html" checks "a", then "a/b".
    for (int vSlash = vPath.indexOf('/'); vSlash > 0; vSlash = vPath.indexOf('/', vSlash + 1)) {
      ISrcNode vFolder = SrcFeaturePaths.findNodeByPath(vDestRoot, vPath.substring(0, vSlash), false);
      // A content status of 0 or below means nothing is there yet, so a folder is created.
      if (vFolder.getContentStatus() <= 0) vFolder.createAsFolder();
    }
    return SrcFeaturePaths.findNodeByPath(vDestRoot, vPath, false);
  }
}
