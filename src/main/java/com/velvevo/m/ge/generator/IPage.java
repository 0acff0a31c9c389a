package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

/**
 * Une page produite par un générateur.
 */
public interface IPage {

  /** Noeud de destination dans lequel la page est écrite. */
  public ISrcNode getDestFile();

}
