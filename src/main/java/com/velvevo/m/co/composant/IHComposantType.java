package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Type de composant : la définition, lue par le loader de sa classe de composant, à partir de
 * laquelle les composants de ce type sont créés.
 */
public interface IHComposantType {

  /** Initialise le type dans son univers, pour sa classe de composant, sous ce code. */
  public void wInit(IWUnivers pUnivers, IWClasseComposant pClasseComposant, String pCode) throws Exception;

  public String hGetCode();

  public String hGetUrn();

  public IWUnivers hGetUnivers();

  /** Classe de composant du type (elle donne notamment la classe de son loader). */
  public IWClasseComposant hGetClasseComposant();

  /**
   * The urn can be changed after wInit, unlike the code.
   */
  public void wSetUrn(String pUrn);

  public IAgentData hGetIntitule();

  public IAgentData hGetDescriptif();

  public IAgentData hGetActif();

  public IAgentData hGetIcone();

  /** Crée les composants principaux de ce type trouvés dans le document. */
  public void hCreateComposantPrinc(Document pDataDoc, ISrcNode pSrcNode, Object pContenuMgrInfo) throws Exception;

  /** Indique si ce type crée au moins un composant principal dans le document. */
  public boolean hIsComposantPrincCreatable(Document pDataDoc, ISrcNode pSrcNode, Object pContenuMgrInfo) throws Exception;

  /** Crée les composants associés de ce type dans le composant père. */
  public void hCreateComposantAssoc(IWComposant pParent, Element pDataNode, ISrcNode pSrcNode, XPathContext pContext) throws Exception;

  /** Vrai si seule la définition racine du type a été lue (le reste sera lu à la demande). */
  public boolean isOnlyRootDefinitionLoaded();

  /** Vrai si les deux types sélectionnent leurs composants de la même façon. */
  public boolean wEqualsDefRoots(IHComposantType pComposantType);

  /**
   * Belongs to the content manager; the type only stores it.
   */
  public Object wGetContenuMgrInfo();

  /** Donnée référencée sous cet indice (voir {@link #wGetRefDonnee(IAgentData)}). */
  public IAgentData wGetDonneeParRef(int pRef) throws Exception;

  /** Indice de référence de la donnée auprès du type, pour les composants sérialisés. */
  public int wGetRefDonnee(IAgentData pDonnee) throws Exception;

  public void wSetContenuMgrInfo(Object pInfo);

  public String wGetUrlPublication();

  public void wSetUrlPublication(String pUrlPublication);

  /** Ajoute (ou remplace, à code égal) un type de composant associé. */
  public void wAddCompTypeChild(IHComposantType pCompType);

  /**
   * Associated types form a singly linked list: the first child, then each type's next type.
   */
  public IHComposantType wGetFirstChildCompType();

  public IHComposantType wGetNextCompType();

  public void wSetNextCompType(IHComposantType pCompType);
}
