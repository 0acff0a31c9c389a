package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import com.velvevo.m.co.dialog.IHDialog;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.IGen;
import eu.velvevo.gen.IGenDynamic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.wsp.item.IItemDef;

import java.util.Collection;

/**
 * Module de génération d'un type d'item, déclaré sous le code "gen_" suivi du code du générateur.
 * Il donne les générateurs (statiques ou dynamiques) d'un wsp, qui lui sont rendus après usage, et
 * le contexte d'une génération d'un item.
 */
public interface IModuleGen extends ISgnModule {

  /** Titre du générateur, pour l'affichage. */
  public String getGeneratorTitle();

  /**
   * Contexte de la génération de l'item pItem.
   * @param pSubRoot sous-partie de l'item à générer (id d'un sous-item, élément racine), null pour l'item entier.
   * @param pCallerDialog dialogue à l'origine de la génération, peut être null.
   */
  public IContext createContext(IItemDef pItem, Object pSubRoot, IHDialog pCallerDialog) throws Exception;

  /** Contexte de la génération de l'item de la source pSrcRoot (voir {@link #createContext(IItemDef, Object, IHDialog)}). */
  public IContext createContext(ISrcNode pSrcRoot, Object pSubRoot, IHDialog pCallerDialog) throws Exception;

  /** Un générateur statique pour le wsp pWsp, à rendre par {@link #freeGenerator(IGen)}. */
  public IGenStatic popStaticGenerator(IHWorkspace pWsp) throws Exception;

  /** Un générateur dynamique pour le wsp pWsp, à rendre par {@link #freeGenerator(IGen)}. */
  public IGenDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception;

  /** Rend un générateur obtenu par popStaticGenerator ou popDynamicGenerator. */
  public void freeGenerator(IGen pGen);

  /** Skins proposés par ce générateur dans le wsp pWsp. */
  public Collection<ISkin> getSkins(IHWorkspace pWsp) throws Exception;
}
