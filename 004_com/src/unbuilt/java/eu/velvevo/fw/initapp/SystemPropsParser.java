package eu.velvevo.fw.initapp;

import com.sun.star.lib.loader.WinRegKey;

import eu.velvevo.fw.log.LogMgr;

public class SystemPropsParser {

  /**
   * Remplace les propriétés système ou clés de registre de la forme {@propertyKey} ou {$hkey\\subkey\\entryKey} dans la chaîne spécifiée.
   * <br/>
   * hkey : est le nom d'une clé racine de la base de registre (ex: HKEY_CURRENT_USER), HKCU, HKLM, etc...
   */
  public static String replaceProps(String p_chaine) {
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
              value = SystemProps.getProperty(nomProp);
            }
            if(value == null) {
              resultBuf.append(nomProp);
            }
            else {
              resultBuf.append(replaceProps(value));
            }
          }
          posBeg = p_chaine.indexOf('{', posEnd + 1);
        }
        resultBuf.append(p_chaine.substring(posEnd + 1, p_chaine.length()));
      }
    }
    return resultBuf != null ? resultBuf.toString() : p_chaine;
  }

}
