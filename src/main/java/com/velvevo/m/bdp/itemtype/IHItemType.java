package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.create.IHModuleCreate;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import java.util.Iterator;
import java.util.List;

/**
 * Représente l'item de type type d'item... En interne les modules, les attrs et les relations qui décrivent le type d'item.
 * <br />
 * Métamodèle de description de ce que contient un type d'item :
 * 
 * <pre>
 * &lt;<b>bdp</b>[classSignature] &gt;
 *  &lt;<b>enregistrement</b>[codeModule] /&gt;
 *  &lt;<b>creation</b>[codeModule] /&gt;
 *  &lt;<b>renommage</b>[codeModule] /&gt;
 *  &lt;<b>fsParent</b>[space,code] /&gt; x0-N
 *  &lt;<b>typeAttr</b>[space,code] /&gt; x0-N
 *  &lt;<b>constraint</b>[space,code,cle] /&gt; x0-N
 *  &lt;<b>fsChild</b>[space, code, deletable] x0-N
 *    &lt;<b>typeAttrChild</b>[space, code] /&gt; x0-N
 *    &lt;<b>constraint</b>[space, code] /&gt; x0-N
 *    &lt;<b>attr</b>[space, code, reponse] /&gt; x0-N
 *     &lt;<b>constraint</b>[].. /&gt;  x0-N
 *  &lt;/<b>fsChild</b>&gt;
 *  &lt;<b>elemLink</b>[space, code, deletable] x0-N
 *    &lt;<b>typeAttrChild</b>[space, code] /&gt; x0-N
 *    &lt;<b>constraint</b>[space, code] /&gt; x0-N    
 *    &lt;<b>attr</b>[space, code, reponse] /&gt; x0-N
 *     &lt;<b>constraint</b>[].. /&gt;  x0-N
 *  &lt;/<b>elemLink</b>&gt;
 *  &lt;<b>module</b>> code, type /&gt; x0-N
 * &lt;/bdp&gt;
 * </pre>
 * 
 * <ul>
 * <li>fsParent : pointeur d'héritage d'un autre type d'item</li>
 * <li>typeAttr : pointeur sur une définition de type d'attribut dans le space courant du type d'item (deprecated)</li>
 * <li><b>fsChild / elemFusion</b> : représente un type d'attrGroup</li>
 * <li>attr : définition d'un attribut</li>
 * <li>constraint + cle : contrainte simple (clé et message d'erreur) d'un jeu d'attributs (à utiliser en préférence à la constraint + space + code)</li>
 * <li>constraint + space + code : utilisé par attr, attrGroup et le type d'item pour contrainte complexe en java</li>
 * <li>module : contient les modules de la librairie bdp historisation [auto/...], création/renommage [{ S/Mn/E/SE }], enregistrement [{ S/Mn/E/SE }]</li>
 * </ul>
 */
public interface IHItemType extends IHItem {

  
  /**
   * An item type is named by a space and a code, the same pair that an fsParent element carries in
   * its espace and code attributes.
   */
  public boolean hIsDerivedFrom(String pSpace, String pCode) throws Exception;

  /**
   * Vrai si ce type est, ou dérive du type dont la feuille de stockage est à cette uri.
   */
  public boolean hIsDerivedFrom(String pUriSs) throws Exception;

  /**
   * Status du contenu des items de ce type : 1 pour un fichier, 2 pour un dossier.
   */
  public int hGetContentStatus();
  /** Héritage univoque des types d'items (à la Java) */
  public List hGetItemTypeParents() throws Exception;


  /**
   * @return la classe associé au type d'item permet automatiquement de créé un handler d'item.
   */
  public String hGetItemTypeSignature() throws Exception;

  /** Retourne un de modules inscrits dans le type d'item */
  public IHModule hGetModule(String pCodeModule) throws Exception;
  
  /** Retourne un des modules de moduleClass éventuellement dans les parents. */
  public IHModule hGetModuleByClass(Class pModuleClass) throws Exception;
  
  /**
   * Looks up a module by a signature code and a how value; both are passed through exactly as the
   * caller gives them.
   */
  public ISgnModule hGetSgnModule(String pCodeSgn, String pHow) throws Exception;

  /**
   * Fills the list supplied by the caller instead of returning a new one, so the caller owns the
   * list.
   */
  public void hListModulesByClass(List pModules, Class pModuleClass) throws Exception;
  
  /** Retourne le module d'enregistrement des items */
  public IHModuleSave hGetModuleSave() throws Exception;
  
  /** Retourne le module de création d'item */
  public IHModuleCreate hGetModuleCreate() throws Exception;  

  /** Retourne le module d'identification des items */
  public IHModuleIdentif hGetModuleIdentif() throws Exception;

  /** Retourne le module de renommage des items */
  public IHModuleRename hGetModuleRename() throws Exception;

  /** Retourne le module d'affichage au format html */ 
  public IHModulePres hGetModulePres() throws Exception;
  
  /** Retourne le format du contenu de l'item dans le type d'item */
  public String hGetContentFormat() throws Exception;

  /** Mode d'historique des items de ce type (IHWorkspace.HISTO_AUTO, HISTO_ALWAYS, HISTO_NEVER). */
  public int hGetHistoMode() throws Exception;
  
  /** Retourne vrai si le type d'item accepte la modification */
  public boolean hIsWritable();
  
  /**
   * XItemTypeSaxHandler uses this when there is no workspace, to fetch a parent type by space,
   * code and version reference.
   */
  public IHRepository hGetRepository();
  
  /**
   * Null during a repository read. XItemTypeSaxHandler branches on this, both to find parents and
   * to skip module loaders that are inactive for the repository.
   */
  public IHWorkspace hGetWorkspace();

  /**
   * Retourne un Iterator sur la liste des HProblem...
   */
  public Iterator hGetCompilProblems();

  /**
   * Retourne un code d'état sur le typeItem résultant de la compilation de ses définitions. : 
   * 
   * 
   * Valeurs : 
   *  - -1 : non compilé. 
   *  - -2 : le document xml n'est pas valide. 
   *  - -3 : certains modules sont mal définis. 
   *  - -4 : la classe du type d'item n'est pas correctement construite. 
   *  - -5 : le content défini par le type d'item est invalide (ex: bean ...).
   */
  public int hGetCompilStatus();

  /**
   * Re-compile la version de l'item si elle a été précédemment marquée en échec. Si le status est positif la version est identique et ne sera pas
   * recompilée.
   */
  public void hCompilAgain();
  

  /**
   * Registers a module under its code. HModuleCreateBaseLoader first looks the code up with
   * hGetModule and calls this only when no HModuleCreateBase is already registered under that
   * code, so repeated definitions reuse one instance.
   */
  public void wSetModule(String pCodeModule, IHModule pModule);

  /** Ajoute un problème de compilation */
  public void wAddCompilProblem(IHProblem pCompilProblem);
  
  /** interfaçage dépendances */
  public void wAddUsedItem(String pUriUsedItem);
  
  /** Retrait du type d'item permettant de ré-initialiser ses attrs héritées */
  public void wRemove();

  /** Tente une remise à l'état initial d'un document - interne */
  public void wReset();

}
