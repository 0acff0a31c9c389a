package com.velvevo.m.bdp.module.genpresc;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.ge.generateur.IGenerator;

/**
 * Module d'un type d'item qui génère un item (le contenu racine d'une prescription) : la
 * prescription que la génération applique à l'item et les générateurs qui l'exécutent, pris et
 * rendus au module (hGetGenerator / hFreeGenerator).
 */
public interface IHModuleGenPresc extends IHModule {

  public String hGetIntitule();

  public IWPrescription hGetPrescription(IWUnivers pUnivers, IHItemDef pItemContent) throws Exception;

  /**
   * A generator taken here is handed back through hFreeGenerator.
   */
  public IGenerator hGetGenerator(IWUnivers pUnivers) throws Exception;

  /**
   * Takes back a generator obtained from hGetGenerator of this module.
   */
  public void hFreeGenerator(IGenerator pGenerator);

  /** Un générateur de l'API com.velvevo.m.ge.generator (tâche generate du service batch). */
  public com.velvevo.m.ge.generator.IGenerator popGenerator() throws Exception;

  /** Vrai si l'instance générée a ses données dans l'item (HInstanceDefDataInItem), faux si elle n'en a pas (HInstanceDefNoData). */
  public boolean hIsItemInstance();

  /**
   * Uri ("/workspace/espace/code") du contenu racine de la génération.
   */
  public String hCreateUriCo(String pSpacePresc, String pCdPresc) throws Exception;
}
