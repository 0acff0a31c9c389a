package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * Agent-side data. It receives its value from the component type and is then bound to the final
 * component through wSetComposant.
 */
public interface IAgentData extends IData {
  /**
   * This is the same shared null object as IData.NULL, so that object must also implement
   * IAgentData.
   */
  IAgentData NULL = IData.NULL;

  /** Nom de la variable du composant utilisée dans les scripts appliqués aux données */
  String NAMEVARINSCRIPT_COMP = "vComp";
  /** Nom de la variable de l'agent utilisée dans les scripts appliqués aux données */
  String NAMEVARINSCRIPT_AGENT = "vAgent";


  /** Injection du composant final */
  IAgentData wSetComposant(IWComposant pvComposant, XPathContext pvContext) throws Exception;


  /**
   * Set la valeur recu depuis le Type déclaré sur l'aka du composant. REM : ne provoque PAS le calcul éventuel,
   * qui est reservé à {@link #getString(com.velvevo.m.co.dialog.IHDialog, Object, Object)}
   */
  void wSetValue(IHComposantType pvMetaComposant, String pvValeurNew, IHContextDonnee pvNode) throws Exception;

  /** Set la valeur recu par réference depuis le Type déclaré sur l'aka du composant */
  void wSetValueParRef(IHComposantType pvMetaComposant, ISrcNode pvRef) throws Exception;

  /** Set la valeur recu par notification depuis le Type déclaré sur l'aka du composant */
  boolean wSetValueParSaxHandler(IHComposantType pvMetaComposant, FragmentSaxHandlerBase pvSaxHandler, IHContextDonnee pvNode) throws Exception;

  /** Modifie le type mime de la donnée. */
  void wSetMime(String pvMime);
}
