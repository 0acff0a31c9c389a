/*
 * Holds the description of one index: its type name, its code, its occurrence limits and its
 * position within its table. The XML form from toString uses the same attribute names, "code" and
 * "type". The constructor is package-private, so instances come from this package.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
final public class HIndex implements IWIndex, Serializable {

   protected String            fType             = null;
   protected String            fNom              = null;
   protected int               fNbOccMin         = 0;
   /**
    * By default an index holds at most one value per row; hSetNbOccMax raises this.
    */
   protected int               fNbOccMax         = 1;

   /**
    * Position of the index within its table, fixed by the constructor and exposed through
    * wGetNumInTable.
    */
   protected int               fIdx              = -1;

   private static final long   serialVersionUID  = 2557901495608077417L;

   HIndex(String pType, String pNom, int pIdx) {
      super();
      fType = pType;
      fNom = pNom;
      fIdx = pIdx;

   }

   public final String hGetCode() {
      return fNom;
   }

   public final int hGetNbOccMax() {
      return fNbOccMax;
   }

   public final int hGetNbOccMin() {
      return fNbOccMin;
   }

   public final String hGetType() {
      return fType;
   }

   public final void hSetNbOccMax(int pNbOccMax) throws Exception {
      fNbOccMax = pNbOccMax;
   }

   public final void hSetNbOccMin(int pNbOccMin) throws Exception {
      fNbOccMin = pNbOccMin;
   }

   @Override
   public String toString() {
      StringBuffer xBuff = new StringBuffer();
      xBuff.append("<index");
      xBuff.append(" code=\"");
      xBuff.append(fNom);
      xBuff.append("\" type=\"");
      xBuff.append(fType);
      xBuff.append("\"/>");
      return xBuff.toString();
   }

   public final int wGetNumInTable() {
      return fIdx;
   }
}
