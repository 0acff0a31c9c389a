package eu.velvevo.core.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.HDialog;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.ge.context.ICtxAdapterGen;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.gen.IGen;

/**
 * Dialogue factice, qu'aucune requête n'exécute : il donne au code qui tourne hors d'une requête
 * (une génération...) un dialogue d'où appeler les services de l'univers. Les dialogues créés depuis
 * lui reprennent son contexte : un {@link Context} sur l'univers, sans utilisateur, qui s'adapte en
 * {@link ICtxAdapterGen} quand un générateur est donné.
 */
public class DialogFake extends HDialog implements IDialog {

  protected IUniverse fUniverse;

  /**
   * @param pUniverse univers du dialogue.
   * @param pGenerator générateur pour lequel le dialogue est créé, ou null.
   */
  public static IDialog newDialog(IUniverse pUniverse, IGen pGenerator) {
    DialogFake vDialog = new DialogFake(pUniverse);
    if (pGenerator != null) {
      // Wraps the fresh Context from the constructor, so universe, user and buffers stay the same
      // and only the generator is added.
      ContextGen vContext = new ContextGen(vDialog.getContext());
      vContext.setGenerator(pGenerator);
      vDialog.setContext(vContext);
    }
    return vDialog;
  }

  public DialogFake(IUniverse pUniverse) {
    // Must be set before setContext(null), which builds the new Context on this universe.
    fUniverse = pUniverse;
    setContext(null);
  }

  @Override
  public IWUnivers hGetUnivers() {
    return fUniverse;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public IContext getContext() {
    return (IContext) hGetContext();
  }

  /** Null redonne un contexte neuf sur l'univers du dialogue. */
  @Override
  public void setContext(IContext pContext) {
    hSetContext(pContext);
  }

  @Override
  public void hSetContext(IHContext pContext) {
    // Any other context, null or an old-generation IHContext, is replaced by a new Context, so the
    // cast in getContext cannot fail.
    if (pContext instanceof IContext) {
      super.hSetContext(pContext);
    } else {
      Context vContext = new Context();
      vContext.setUniverse(fUniverse);
      super.hSetContext(vContext);
    }
  }

  @Override
  protected String wGetDefaultCdAction() {
    // No default action, since any action would be refused by xExecute anyway.
    return null;
  }

  /** Un dialogue factice n'a aucune action. */
  @Override
  protected IHDialog xExecute() throws Exception {
    throw LogMgr.newException("Le dialogue factice n'exécute aucune action ('%s').", hGetCdAction());
  }

  /** Aucune url ne mène d'un dialogue factice à un autre dialogue. */
  @Override
  public IHDialog hGoTo(String pUrl) throws Exception {
    throw LogMgr.newException("Le dialogue factice ne mène à aucune url ('%s').", pUrl);
  }

  /**
   * Contexte du dialogue factice qui donne le générateur pour lequel il a été créé.
   */
  public static class ContextGen extends ContextWrapperBase implements ICtxAdapterGen {

    protected IGen fGenerator;

    public ContextGen(IContext pWrapped) {
      super(pWrapped);
    }

    @Override
    public IGen getGenerator() {
      return fGenerator;
    }

    @Override
    public void setGenerator(IGen pGenerator) {
      fGenerator = pGenerator;
    }
  }
}
