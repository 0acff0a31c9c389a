package com.velvevo.m.co.composant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import org.w3c.dom.Element;

/**
 * Composant : une occurrence d'un type de composant dans un contenu, d'où sont créés les agents
 * des instances.
 */
public interface IWComposant {

  public String hGetCode();

  public IWUnivers hGetUnivers();

  public IHComposantType hGetComposantType();

  /** Composant père, null pour un composant principal. */
  public IWComposant hGetComposantPere();

  /**
   * A principal component has a null father and is its own principal component.
   */
  public boolean hIsComposantPrincipal();

  /** Composant associé de ce code. */
  public IWComposant hGetCompAssoc(String pCode);

  /** Nouvel agent de ce composant dans l'instance. */
  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception;

  /** Chemin du composant depuis son composant principal (ex : "@princ/assoc"). */
  public String hGetComposantPath();

  /** Composant principal dont dépend ce composant (lui-même s'il est principal). */
  public IWComposant hGetComposantPrincipal();

  /** Source du document dont est issu le composant. */
  public ISrcNode hGetDocSource();

  /** Elément racine de la source du composant. */
  public Element hGetElemSource() throws Exception;

  public IAgentData hGetIntitule();

  public IAgentData hGetDescriptif();

  public IAgentData hGetActif();

  public IAgentData hGetIcone();

  /** Informations propres au gestionnaire de contenu qui a construit le composant. */
  public Object wGetContenuMgrInfo();

  public void wSetContenuMgrInfo(Object pInfo);

  public String wGetUrlPublication();

  /** Chemin d'une nouvelle ressource de publication du composant, de ce suffixe. */
  public String wNewPublicationRessource(String pSuffixe) throws Exception;

  public void wSetUrlPublication(String pUrlPublication);

  /** Ajoute (ou remplace, à code égal) un composant associé. */
  public void wAddComposant(IWComposant pComposant);

  /** Composant associé suivant dans la liste des associés du père. */
  public IWComposant wGetNextComp();

  public void wSetNextComp(IWComposant pComposant);

  /** Contexte XPath du composant (variable vComp). */
  public XPathContext wGetXPathContext();
}
