package eu.velvevo.wsp.provider;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Noeud d'un wsp du dépôt : par l'aspect {@link #WSPDEF_TYPE}, il donne la définition du wsp qui le
 * porte.
 */
public interface IReposSrcNode {

  /** La définition ({@link IWspDefinition}) du wsp du noeud. */
  public static final ISrcAspectDef<IWspDefinition> WSPDEF_TYPE = new SrcAspectDef<IWspDefinition>(IWspDefinition.class).readMeta();
}
