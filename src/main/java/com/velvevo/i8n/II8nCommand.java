package com.velvevo.i8n;

import java.util.Map;

/**
 * A localizable command: a natural text plus a parameter map whose keys are the PARAM_* names
 * declared below.
 */
public interface II8nCommand {

  // Nom du parametre portant la clef du dictionnaire
  public static final String PARAM_KEY    = "key";
  // Nom du parametre portant une URI
  public static final String PARAM_URI    = "uri";
  // Nom du parametre syntaxe à utiliser pour le LocalizedText
  public static final String PARAM_SYNTAX    = "syntax";
  // Nom du parametre note pour décrire les commandes pour les traducteurs
  public static final String PARAM_NOTE    = "note";
  
  
  
  // Nom du parametre type de la syntaxe
  public static final String PARAM_TYPE   = "type";
  // - Type fixe
  public static final String TYPE_FIX = "fix";
  // - Type MessageFormat
  public static final String TYPE_MESSAGEFORMAT = "MessageFormat";
  // - Type Formatter
  public static final String TYPE_FORMATTER = "Formatter";

  // Noms des parametres de variables
  public static final String PARAM_VAR0    = "var0";
  /**
   * Ten variable parameter names are declared, from var0 to var9. A command that needs more
   * variables has no name for them here.
   */
  public static final String PARAM_VAR1    = "var1";
  public static final String PARAM_VAR2    = "var2";
  public static final String PARAM_VAR3    = "var3";
  public static final String PARAM_VAR4    = "var4";
  public static final String PARAM_VAR5    = "var5";
  public static final String PARAM_VAR6    = "var6";
  public static final String PARAM_VAR7    = "var7";
  public static final String PARAM_VAR8    = "var8";
  public static final String PARAM_VAR9    = "var9";
  
  public String getNaturalText() ;

  public Map<String, Object> getCommandParams() ;

  /**
   * Reads one entry of the map that getCommandParams returns.
   */
  public Object getParam(String key) ;

  public ILocalizer getLocalizer()  ;

  public void setNaturalText(String pNaturalText) ;
    
  public void putParam(String pKey, Object pValue) ; 

}
