package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.changeinfo.IModuleChangeInfo;

import java.util.Iterator;

/**
 * Type d'un item d'un workspace. Il est lui-même défini par un item (son "holder", la feuille de
 * stockage), dont les modules (identification, sauvegarde, renommage, signatures...) traitent les
 * items de ce type.
 */
public interface IItemType extends IObjectType {

  /**
   * L'item qui définit ce type.
   */
  public IItemDef getItemHolder();

  /**
   * Signature des items de ce type, quand ils n'en portent pas une propre.
   */
  public String getSignatureType();

  /**
   * Statut du contenu des items de ce type (2 : les items n'ont pas de contenu propre à lire).
   */
  public int getItemContentStatus();

  /**
   * Module of the type under its code, the "code" attribute of the module declaration.
   */
  public IHModule getModule(String pCodeModule);

  public ISgnModule getSgnModule(String pCodeSgn, String pHow);

  /**
   * Identification, save and rename modules through which this type's items are handled.
   */
  public IHModuleIdentif getModuleIdentif();

  /**
   * Used when items of this type are saved.
   */
  public IHModuleSave getModuleSave();

  /**
   * Used when items of this type are renamed.
   */
  public IHModuleRename getModuleRename();

  /**
   * Module qui complète les messages des changements des items de ce type, null si le type n'en a pas.
   */
  public IModuleChangeInfo getModuleChangeInfo();

  /**
   * Statut de la compilation du type (IItemDef.STATUS_*).
   */
  public int getCompilStatus();

  /**
   * Problèmes de la compilation du type.
   */
  public Iterator getCompilProblems();

  /**
   * Face interne, donnée aux modules du type.
   */
  public interface IItemTypeInternal extends IItemType, IObjectType.IObjectTypeInternal {
  }

}
