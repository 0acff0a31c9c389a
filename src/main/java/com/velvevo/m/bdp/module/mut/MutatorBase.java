package com.velvevo.m.bdp.module.mut;

/** classe de base pour un mutateur
 */
public abstract class MutatorBase implements IMutator {



}
