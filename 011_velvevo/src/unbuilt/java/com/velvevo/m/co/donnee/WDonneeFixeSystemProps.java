/*
 * Runs the parent's fixed-data storage on a value whose brace placeholders have first been
 * expanded, both for a component type and for a service. hReplace puts the matching Java system
 * property in place of each {name}, and a Windows registry string read through WinRegKey in place
 * of each {$root\path\\value}. A resolved value is expanded again, and a name that cannot be
 * resolved is kept without its braces.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.lib.loader.WinRegKey;

/**
 * Class semblable à WDonneeFixe() mais qui résoud les {props.systeme} ou {$HKEY_LOCAL_MACHINE\chemin\de\cle\\nomValeur}
 */

public class WDonneeFixeSystemProps extends WDonneeFixe {
  @Override
  protected final void xSetStaticValue(IHComposantType pComposantType, String pStringValue) throws Exception {
    // The value is expanded before the parent stores it, so the parent's size check and any spill
    // to a publication resource apply to the expanded text.
    pStringValue = hReplace(pStringValue);
    super.xSetStaticValue(pComposantType, pStringValue);
  }
  
  @Override
  protected final void xSetStaticValue(IWService pService, String pStringValue) throws Exception {
    pStringValue = hReplace(pStringValue);
    super.xSetStaticValue(pService, pStringValue);
  }
  
  /**
   * Remplace les {propriete} par les valeurs de System.getProperties() et les {$racine\cle\\valeur} par les valeurs
   * de la base de registre. Une variable non résolue est remplacée par son nom.
   * @param pString chaine à remplacer
   * @return String
   */
  public static String hReplace(String pString) {
    StringBuffer lFinalPath = null;
    if (pString != null) {
      int lDebut = pString.indexOf('{');
      if (lDebut >= 0) {
        lFinalPath = new StringBuffer(pString.length() + 128);
        if (lDebut > 0) lFinalPath.append(pString.substring(0, lDebut));
        int lFin = lDebut;
        // Example: for a{x}b with no property x, the prefix a is copied, x is appended in place of
        // {x}, the next search finds no other brace, and the tail b is appended after the loop,
        // giving axb.
        for (; lDebut >= 0; lDebut = pString.indexOf('{', lFin + 1)) {
          if (lDebut > lFin + 1) lFinalPath.append(pString.substring(lFin + 1, lDebut));
          lFin = pString.indexOf('}', lDebut + 1);
          // With no closing brace, lFin is set to lDebut - 1, so the final append copies the text
          // from the open brace onward unchanged: a{x gives a{x.
          if (lFin < 0) { // il n'y a pas de }
            lFin = lDebut - 1;
            break;
          }
          String lVar = pString.substring(lDebut + 1, lFin);
          String lPropVal = null;
          if (lVar.startsWith("$")) {
            // The root runs up to the first backslash, the key path up to the last double
            // backslash and the value name after it. Without a double backslash the value name is
            // empty. Without any backslash the substring throws, the error is published and the
            // variable stays unresolved.
            int lFinRoot = lVar.indexOf("\\");
            int lFinRegKey = lVar.lastIndexOf("\\\\");
            try {
              String lRoot = lVar.substring(1, lFinRoot);
              String lRegVal = lVar.substring(lFinRoot+1, lFinRegKey > 0 ? lFinRegKey: lVar.length());
              String lRegKey =  lFinRegKey > 0 ? lVar.substring(lFinRegKey + 2) : "";
              WinRegKey lWinRegKey = new WinRegKey(lRoot, lRegVal);
              lPropVal  = lWinRegKey.getStringValue(lRegKey);
            } catch (Exception e) {
              HLogMgr.hPublishException(e);
            }
          } else {
            lPropVal = System.getProperty(lVar);
          }
          if (lPropVal == null) {
            lFinalPath.append(lVar);
          } 
          else lFinalPath.append(hReplace(lPropVal));
          
        }
        lFinalPath.append(pString.substring(lFin + 1,pString.length()));
      }
    }
    return (lFinalPath != null)? lFinalPath.toString() : pString;
  }
}
