package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.univers.IWUnivers;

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
}
