package com.velvevo.s.audio;

/**
 * Lecture des paramètres des transformations audio.
 */
public class Util {

   /**
    * Lit un temps en secondes, écrit "s", "m:s" ou "h:m:s" (la forme qu'écrit
    * TransformerSox.serializeSoxTc), par exemple "1:2:5.5" donne 3725.5. Retourne pDefault si le
    * paramètre est absent, vide ou mal formé.
    */
   public static float parseTc(String pTc, float pDefault) {
      if (pTc == null || pTc.length() == 0) return pDefault;
      try {
         float vTc = 0;
         int vStart = 0;
         int vEnd;
         while ((vEnd = pTc.indexOf(':', vStart)) >= 0) {
            // Each field before a colon is added, then the total is multiplied by 60. For
            // "1:2:5.5", (1*60+2)*60 = 3720, plus 5.5 gives 3725.5. Fields before a colon must be
            // integers, so "1.5:0" returns pDefault.
            vTc = (vTc + Integer.parseInt(pTc.substring(vStart, vEnd).trim())) * 60;
            vStart = vEnd + 1;
         }
         return vTc + Float.parseFloat(pTc.substring(vStart).trim());
      } catch (NumberFormatException e) {
         return pDefault;
      }
   }

   /**
    * Lit un nombre ; retourne pDefault si le paramètre est absent, vide ou mal formé.
    */
   public static float parseFloat(String pValue, float pDefault) {
      if (pValue == null || pValue.length() == 0) return pDefault;
      try {
         return Float.parseFloat(pValue.trim());
      } catch (NumberFormatException e) {
         return pDefault;
      }
   }

}
