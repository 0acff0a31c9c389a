/*
 * A string key paired with an integer interval, stored in indexed columns and matched inclusively
 * by the bounded filters; toString renders it as an XML-like element.
 */
package com.velvevo.s.co.indexeur.mem;

import java.io.Serializable;

final class XValeurAlphaBorneInt
implements Serializable {
  String fValeur = null;

  int    fMin    = 0;

  int    fMax    = 0;

  private static final long serialVersionUID = -8285170364794536183L;

  public XValeurAlphaBorneInt(String pValeur, int pMin, int pMax) {
    fValeur = pValeur;
    fMax = pMax;
    fMin = pMin;
  }

  public String toString(){
    return new StringBuffer().append("<val cle=\"").append(this.fValeur).append("\" min=\"").append(this.fMin).append("\" max=\"").append(this.fMax).append("\"/>").toString();
  }
}
