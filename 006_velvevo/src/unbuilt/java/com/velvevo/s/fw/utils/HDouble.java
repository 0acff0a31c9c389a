/*
 * Holds one mutable double in a public field, changed in place by increment, decrement and setters
 * and read back as a primitive or as a new Double.
 */
package com.velvevo.s.fw.utils;

public class HDouble {

  public double fDouble;
  
  public HDouble() {
    fDouble = 0.0;
  }
  
  public HDouble(double pDouble){
    fDouble = pDouble;
  }
  
  /**
   * Unboxing a null Double here throws NullPointerException.
   */
  public HDouble (Double pDouble){
    fDouble = pDouble.doubleValue();
  }
  
  public final double hDecreaseOne(){
    // Prefix form, so the returned value is the one after the change.
    return --fDouble;
  }

  public final double hIncreaseOne(){
    return ++fDouble;
  }

  public final Double hGetDouble(){
    return new Double(fDouble);
  }
  
  public final double hGet() {
    return fDouble;
  }

  public final void hSetZero() {
    fDouble = 0;
  }
  
  public final void hSet(double pDouble){
    fDouble = pDouble;
  }

  public final void hSet(int pDouble){
    fDouble = pDouble;
  }
  
  public final void hSet(Number pDouble) {
    fDouble = pDouble.doubleValue();
  }
}
