/*
 * Abstract dialog that commits generated output to its final destination, with its parameters set
 * before it runs. The Commit action resolves the workspace, the source, its item definition and
 * the generation module, then builds a generator aimed at the generation folder. It holds a
 * destination lock while the subclass's commitGen does the work. Failures at any step are kept in
 * fError rather than thrown, and any other action goes to the parent dialog.
 */
package eu.velvevo.wsp.service.gencommit;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.bdp.univers.support.HInstanceDefBase;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Gestion de la commit de format généré vers la destination finale 
 * <br>Les paramètres doivent être renseigné à la création du dialog
 */
public abstract class SvcGenCommitDialog extends HSDialog {

  public static final String CDACTION_COMMIT = "Commit";

  public static String sParamsInit = "SvcGenCommitReader";
  public static String sDialogResult = "SvcGenCommitSender";

  protected IHWorkspace fWorkspace = null;
  protected String fRefUri = null;
  protected String fCdGen = null;
  protected String fUriSubInst = null;
  protected ISrcNode fSrcNode = null;
  protected IHItemDef fItemDef = null;
  protected IHModuleGenPresc fModuleGen = null;
  protected ILogMsg fError = null;

  public SvcGenCommitDialog(SvcWspBase pService) {
    super(pService);
  }

  public void setRefUri(String pArg1) {
    fRefUri = pArg1;
  }

  public void setCdGen(String pCdGen) {
    fCdGen = pCdGen;
  }

  /**
   * Also sets fCdGen from the sub-instance uri. Calling setCdGen afterwards overrides that derived
   * code, and calling setUriSubInst last replaces an earlier setCdGen.
   */
  public void setUriSubInst(String pUri) {
    fUriSubInst = pUri;
    setCdGen(HInstanceDefBase.getCdGenFromUriSubInst(fUriSubInst));
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecframe) {
    return sParamsInit;
  }

  public Object getDialogResult(IExecFrame pExecframe) {
    return sDialogResult;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_COMMIT;
  }

  @Override
  protected IHDialog xExecute() throws Exception {

    IHDialog lResult = this;

    if (CDACTION_COMMIT.equals(hGetCdAction())) {
      try {
        // Workspace
        String lCodeWsp = hGetParam();
        // The workspace code comes from the dialog parameter. fRefUri, fCdGen and fUriSubInst must
        // already have been set through the setters.
        fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(lCodeWsp, true);

        // Résolution de la source
        fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUri);

        // Accès au module de génération
        fItemDef = fSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        // The item type is looked up by the item definition's getUriSs, and its module for fCdGen
        // is cast to IHModuleGenPresc.
        fModuleGen = (IHModuleGenPresc) fWorkspace.hGetItemType(fItemDef.getUriSs()).hGetModule(fCdGen);
        // Commande de création du générateur
        IGenerator lGen = fModuleGen.popGenerator();
        // The destination root is the node, inside the workspace's generation folder, at the uri
        // built from the item uri, the module, the current user and the sub-instance uri.
        lGen.setDestRoot(fWorkspace.hGetFolderGeneration().findNodeByUri(
            HSDialogTabPresc.createSrcUriGenInWsp(fItemDef.getUri(), fModuleGen, hGetUser(), fUriSubInst)));

        // On se locke sur la destination de génération
        DestLockMgr.DestLock lLock = DestLockMgr.get().tryLockDest(lGen, false);
        // A null lock means the destination could not be locked. The exception thrown then lands
        // in fError like any other failure.
        if (lLock != null) {
          try {
            commitGen(lGen);
          } finally {
            // Released in finally, so the lock is freed even when commitGen throws.
            lLock.release();
          }
        } else {
          throw LogMgr.newException("Generation pending...");
        }
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
    } else {
      // Any action other than Commit is delegated to HSDialog.
      lResult = super.xExecute();
    }

    return lResult;
  }

  /**
   * Une fois le lock posé, travail de commit sur le générateur donné
   */
  protected abstract void commitGen(IGenerator pGen) throws Exception;

}
