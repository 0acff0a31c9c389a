package eu.velvevo.core.dialog;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.universe.IUniverse;

/**
 * Contexte d'un dialogue de la dernière génération : l'utilisateur et l'univers pour lesquels il
 * s'exécute, des tampons nommés partagés entre les dialogues d'un même traitement, et des
 * adaptateurs (contexte de génération, de transition de cycle de vie...) obtenus par
 * {@link #getAdapted(Class)}.
 * <br>C'est aussi un {@link IHContextInteractif} : les dialogues de l'ancienne génération y retrouvent l'utilisateur.
 */
public interface IContext extends IHContextInteractif, IHContextBuffers, IAdaptable {

  /** Utilisateur du contexte, null s'il n'y en a pas. */
  public IUser getContextUser();

  /** Univers du contexte. */
  public IUniverse getUniverse();
}
