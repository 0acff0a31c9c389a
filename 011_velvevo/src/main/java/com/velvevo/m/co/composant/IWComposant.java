package com.velvevo.m.co.composant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWUnivers;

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

  public boolean hIsComposantPrincipal();

  /** Composant associé de ce code. */
  public IWComposant hGetCompAssoc(String pCode) throws Exception;

  /** Nouvel agent de ce composant dans l'instance. */
  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception;
}
