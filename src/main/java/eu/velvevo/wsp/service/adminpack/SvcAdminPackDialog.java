package eu.velvevo.wsp.service.adminpack;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;
import java.util.List;

/**
 * Dialogue d'administration des packs du dépôt.
 * <ul>
 * <li>ListPacks (par défaut) : le sender liste les packs ;</li>
 * <li>InstallPack : installe le pack dont l'archive est le corps de la requête ;</li>
 * <li>UninstallPack : désinstalle le pack dont l'identifiant est le paramètre (param) ;</li>
 * <li>ListWspTypesDef : la dernière version de chaque type de wsp des packs ;</li>
 * <li>toute autre action donne le pack dont l'identifiant est le paramètre.</li>
 * </ul>
 * Une erreur est gardée (getMessageException()) et rendue par le sender. Le dialogue est aussi un
 * {@link IDialog} : les senders de la dernière génération (SvcAdminPackSender) le servent.
 */
public class SvcAdminPackDialog extends HSDialog implements IDialog {

  public static final String CDACTION_LISTPACKS = "ListPacks";
  public static final String CDACTION_INSTALLPACK = "InstallPack";
  public static final String CDACTION_UNINSTALLPACK = "UninstallPack";
  public static final String CDACTION_LISTWSPTYPESDEF = "ListWspTypesDef";

  /**
   * Names of the reader and sender handed to the exec frame. These are static and mutable, so a
   * change affects every dialog.
   */
  public static String sSvcAdminPackReader = "SvcAdminPackReader";
  public static String sSvcAdminPackSender = "SvcAdminPackSender";

  /**
   * Request body: the pack archive that InstallPack reads.
   */
  protected InputStream fParamStream = null;

  protected IRepository fRepository = null;
  protected IPack fPack = null;
  protected List<IWspTypeDef> fWspTypesDef = null;
  protected ILogMsg fMessageException = null;

  public SvcAdminPackDialog(SvcAdminPack pService) {
    super(pService);
  }

  public void setParamStream(InputStream pStream) {
    fParamStream = pStream;
  }

  public IRepository getRepository() {
    return fRepository;
  }

  public IPack getPack() {
    return fPack;
  }

  /** Types de wsp listés par l'action ListWspTypesDef, null sinon. */
  public List<IWspTypeDef> getWspTypesDef() {
    return fWspTypesDef;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  /** Le contexte du dialogue, null s'il n'est pas un {@link IContext}. */
  @Override
  public IContext getContext() {
    return hGetContext() instanceof IContext ? (IContext) hGetContext() : null;
  }

  @Override
  public void setContext(IContext pContext) {
    hSetContext(pContext);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcAdminPackReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcAdminPackSender;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_LISTPACKS;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    String vCdAction = hGetCdAction();
    // The goto action skips the repository lookup and all pack handling.
    if (CDACTION_GOTO.equals(vCdAction)) return super.xExecute();
    try {
      fRepository = ((SvcAdminPack) fService).getRepository(this);
      IPackMgr vPackMgr = fRepository.getPackMgr();
      if (vPackMgr == null) throw LogMgr.newException("The repository has no pack manager.");
      if (CDACTION_INSTALLPACK.equals(vCdAction)) {
        if (fParamStream == null) throw LogMgr.newException("No pack to install.");
        fPack = vPackMgr.installPack(fParamStream, false);
      } else if (CDACTION_LISTWSPTYPESDEF.equals(vCdAction)) {
        fWspTypesDef = vPackMgr.findLatestWspTypeDef();
      } else if (!CDACTION_LISTPACKS.equals(vCdAction)) {
        fPack = vPackMgr.getPack(hGetParam());
        if (fPack == null) throw LogMgr.newException("Pack '%s' unknown.", hGetParam());
        if (CDACTION_UNINSTALLPACK.equals(vCdAction)) vPackMgr.uninstallPack(fPack);
      }
    } catch (Exception e) {
      // Errors are not rethrown. The message is kept for the sender and the dialog is still
      // returned, so callers must check getMessageException.
      LogMgr.addMessage(e, "Action '%s' on packs failed.", vCdAction);
      fMessageException = LogMgr.getMessage(e);
    }
    return this;
  }
}
