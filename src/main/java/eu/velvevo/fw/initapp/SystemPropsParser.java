package eu.velvevo.fw.initapp;

import com.sun.star.lib.loader.WinRegKey;

import eu.velvevo.fw.log.LogMgr;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SystemPropsParser {

  /**
   * Remplace les propriétés système ou clés de registre de la forme {@propertyKey} ou {$hkey\\subkey\\entryKey} dans la chaîne spécifiée.
   * <br/>
   * hkey : est le nom d'une clé racine de la base de registre (ex: HKEY_CURRENT_USER), HKCU, HKLM, etc...
   */
  public static String replaceProps(String p_chaine) {
    return replaceProps(p_chaine, null);
  }

  /**
   * Comme {@link #replaceProps(String)}, une clé de pProps l'emportant sur la propriété système de même nom.
   */
  public static String replaceProps(String p_chaine, Map<String, Object> pProps) {
    StringBuilder resultBuf = null;
    if(p_chaine != null) {
      int posBeg = p_chaine.indexOf('{');
      if(posBeg >= 0) {
        resultBuf = new StringBuilder(p_chaine.length() + 128);
        int posEnd = -1;
        while(posBeg >= 0) {
          // Copies the literal text between the previous "}" and this "{".
          if(posBeg > posEnd + 1) {
            resultBuf.append(p_chaine, posEnd + 1, posBeg);
          }
          // On cherche la fin
          posEnd = p_chaine.indexOf('}', posBeg + 1);
          String value = null;
          if(posEnd < 0) {
            // A "{" with no matching "}" ends substitution. The final append then copies the text
            // from that "{" onward unchanged.
            posEnd = posBeg - 1;
            break;
          }
          else {
            String nomProp = p_chaine.substring(posBeg + 1, posEnd);
            if(nomProp.startsWith("$")) {
              // getProperty via la registry WIN !!!
              int posSlash = nomProp.indexOf("\\");
              // The expected form is $hkey\subkey\\entry, with the entry defaulting to "" when
              // there is no double backslash. Any registry failure is logged and treated like an
              // unset property.
              int posSep = nomProp.lastIndexOf("\\\\");
              WinRegKey regKey;
              try {
                regKey = new WinRegKey(nomProp.substring(1, posSlash), nomProp.substring(posSlash + 1, posSep > 0 ? posSep : nomProp.length()));
                value = (regKey.getStringValue(posSep > 0 ? nomProp.substring(posSep + 2) : ""));
              }
              catch(Exception e) {
                LogMgr.publishException(e);
              }
            }
            else {
              value = pProps != null && pProps.get(nomProp) != null ? pProps.get(nomProp).toString() : SystemProps.getProperty(nomProp);
            }
            if(value == null) {
              resultBuf.append(nomProp);
            }
            else {
              resultBuf.append(replaceProps(value, pProps));
            }
          }
          posBeg = p_chaine.indexOf('{', posEnd + 1);
        }
        resultBuf.append(p_chaine.substring(posEnd + 1, p_chaine.length()));
      }
    }
    return resultBuf != null ? resultBuf.toString() : p_chaine;
  }

  /**
   * Remplace les propriétés dans chaque chaîne de pMap, et des Map et listes qu'elle contient.
   */
  @SuppressWarnings("unchecked")
  public static void replaceProps(Map<String, Object> pMap, Map<String, Object> pProps) {
    if(pMap == null) {
      return;
    }
    for(Map.Entry<String, Object> vEntry : pMap.entrySet()) {
      Object vValue = vEntry.getValue();
      if(vValue instanceof String) {
        vEntry.setValue(replaceProps((String)vValue, pProps));
      } else if(vValue instanceof Map) {
        replaceProps((Map<String, Object>)vValue, pProps);
      } else if(vValue instanceof List) {
        for(ListIterator<Object> vIt = ((List<Object>)vValue).listIterator(); vIt.hasNext();) {
          Object vItem = vIt.next();
          if(vItem instanceof String) {
            vIt.set(replaceProps((String)vItem, pProps));
          } else if(vItem instanceof Map) {
            replaceProps((Map<String, Object>)vItem, pProps);
          }
        }
      }
    }
  }

}
