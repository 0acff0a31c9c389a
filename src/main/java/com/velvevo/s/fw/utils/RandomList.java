package com.velvevo.s.fw.utils;

import java.util.Random;

//============================================
/**
 * This class handle a list of at least 2 Random numbers It ensures that : the first demand takes the greatest of two, the second the smallest of two, next demands are random
 */

public class RandomList {
  // Initialisation du générateur de nombre aléatoire
  protected static Random sRandom = new Random();

  protected int fOffset = 0;
  protected int fFirstVal = 0;
  protected int fSecondVal = 0;

  /**
   * Draws until the two values differ, then swaps so fFirstVal is the larger.
   */
  public RandomList() {
    fFirstVal = sRandom.nextInt();
    do {
      fSecondVal = sRandom.nextInt();
    } while (fFirstVal == fSecondVal);
    if (fFirstVal < fSecondVal) {
      int aux = fFirstVal;
      fFirstVal = fSecondVal;
      fSecondVal = aux;
    }
  }

  /**
   * Call 1 returns the larger stored value, call 2 the smaller, and later calls fresh values from
   * the shared generator.
   */
  public int nextInt() {
    fOffset++;
    switch (fOffset) {
    case 1:
      return fFirstVal;
    case 2:
      return fSecondVal;
    default:
      return sRandom.nextInt();
    }
  }

}

//============================================
/// End of class
//============================================
