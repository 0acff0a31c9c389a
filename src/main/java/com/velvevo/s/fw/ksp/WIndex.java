/*
 * Holds a mutable int in a public field, which starts at zero.
 */
package com.velvevo.s.fw.ksp;

/**
 * Représente un index...
 */
public final class WIndex {
  public int fIndex = 0;

  public WIndex() {
  }

  public WIndex(int pInt) {
    fIndex = pInt;
  }
}
