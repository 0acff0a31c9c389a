package com.velvevo.m.co.agent;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IHAgentSaxHandler;
import com.velvevo.m.co.instance.IWInstFormation;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Agent d'une instance de formation : un noeud de l'arbre des agents de l'instance, atteint par
 * l'url /a/univers/instance/@agent(/@agent)*.
 */
public interface IWAgent {

  /** Code de l'agent. */
  public String hGetCode();

  /** Chemin de l'agent dans l'url d'accès (ex : "@agent"). */
  public String hGetAgentPath();

  /** Instance de formation à laquelle appartient l'agent. */
  public IWInstFormation hGetInstance();

  /** Agent père, null pour l'agent racine de l'instance. */
  public IWAgent hGetAgentPere();

  /** Agent principal de l'instance dont dépend cet agent. */
  public IWAgent hGetAgentPrinc() throws Exception;

  /** Agent désigné par la référence (ex : "@code") relativement à cet agent, null s'il n'existe pas. */
  public IWAgent hGetAgentParRef(String pRef) throws Exception;

  /** Agent associé de ce code. */
  public IWAgent hGetAgentAssoc(String pCode) throws Exception;

  /** Elément racine de la définition de l'agent. */
  public Element hGetElementRoot();

  /** Indique si l'agent est actif pour ce dialogue. */
  public boolean hIsActif(IHDialog pDialog) throws Exception;

  /** Intitulé de l'agent évalué pour ce dialogue. */
  public String hGetIntitule(IHDialog pDialog) throws Exception;

  /** Nouveau dialogue de l'agent. */
  public IWADialog hNewDialog() throws Exception;

  /** Nouveau dialogue de l'agent appelé depuis un autre dialogue, dont il reprend le contexte. */
  public IWADialog hNewDialog(IHDialog pDialogPrec) throws Exception;

  /** Initialise l'agent une fois créé. */
  public void wInit() throws Exception;

  /** Composant dont l'agent est issu. */
  public IWComposant hGetComposant();

  /** Descriptif de l'agent évalué pour ce dialogue. */
  public String hGetDescriptif(IHDialog pDialog) throws Exception;

  /**
   * Lecteur propre à l'agent pour les éléments qu'il contient, au chargement de son instance ; null
   * si ces éléments sont repris tels quels.
   */
  public IHAgentSaxHandler wPersonalizeAgentSaxHandler(Attributes pAttributes);
}
