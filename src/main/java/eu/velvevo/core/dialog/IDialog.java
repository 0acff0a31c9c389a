package eu.velvevo.core.dialog;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.core.universe.IUniverse;

/**
 * Dialogue de la dernière génération : un {@link IHDialog}, exécuté par le même
 * connecteur, dont le contexte est un {@link IContext} et l'univers un {@link IUniverse}.
 */
public interface IDialog extends IHDialog {

  /** Univers du dialogue. */
  public default IUniverse getUniverse() {
    // The cast fails unless the dialog's universe is an IUniverse.
    return (IUniverse) hGetUnivers();
  }

  /** Code de l'action ; l'action par défaut du dialogue si aucune n'a été fixée. */
  public default String getCdAction() {
    return hGetCdAction();
  }

  /** Fixe le code de l'action ; null ou vide rétablit l'action par défaut. */
  public default void setCdAction(String pCdAction) {
    hSetCdAction(pCdAction);
  }

  /** Variable de dialogue de ce nom, null si absente. */
  public default Object getVar(String pName) {
    return hGetVar(pName);
  }

  /** Fixe la variable de dialogue de ce nom. */
  public default void setVar(String pName, Object pValue) {
    hSetVar(pName, pValue);
  }

  /** Utilisateur pour lequel s'exécute le dialogue, celui de son contexte ; null s'il n'y en a pas. */
  public default IUser getContextUser() {
    return hGetUser();
  }

  /** Contexte du dialogue ; jamais null. */
  public IContext getContext();

  /** Fixe le contexte du dialogue ; null lui redonne un contexte neuf sur son univers. */
  public void setContext(IContext pContext);
}
