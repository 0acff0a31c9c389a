package eu.velvevo.wsp.service.gencommit;

import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.File;
import java.nio.file.Path;

/**
 * Commit des générations d'un wsp (param = code du wsp, refUri, cdGen ou uriSubInst) : la
 * destination de la génération, lue sous son verrou, est copiée vers la destination finale
 * &lt;commitFolder&gt;/&lt;wsp&gt;/&lt;item&gt;/&lt;uriSubInst ou cdGen&gt;.
 */
public class SvcGenCommit extends SvcWspBase {

  /** Dossier des destinations finales. */
  protected Path fCommitFolder = null;

  public void setCommitFolder(Path pCommitFolder) {
    fCommitFolder = pCommitFolder;
  }

  @Override
  public IWSDialog hNewDialog() throws Exception {
    return new SvcGenCommitDialog(this) {
      @Override
      protected void commitGen(IGenerator pGen) throws Exception {
        // Without a configured commitFolder, every commit fails here.
        if (fCommitFolder == null) throw LogMgr.newException("Le service '%s' n'a pas de dossier commitFolder.", hGetCode());
        // Both paths are made canonical first, so ".." and links are resolved before the
        // containment test.
        File vRoot = fCommitFolder.toFile().getCanonicalFile();
        File vDir = new File(vRoot, fWorkspace.hGetCodeWorkspace() + HSDialogTabPresc.createSrcUriGenInWsp(fItemDef.getUri(), fModuleGen, hGetUser(), fUriSubInst)).getCanonicalFile();
        // comparaison par éléments de chemin (comme la tâche generate)
        if (!vDir.toPath().startsWith(vRoot.toPath())) throw LogMgr.newException("Destination folder is not in the commitFolder of the service.");
        SrcFeatureCopyMove.copy(pGen.getDestRoot(), FsMiniFactory.newNodeFromCanonicalFile(vDir, true));
      }
    };
  }
}
