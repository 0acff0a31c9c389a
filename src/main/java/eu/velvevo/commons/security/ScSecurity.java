package eu.velvevo.commons.security;

import eu.velvevo.fw.initapp.SystemProps;

/**
 * Réglages de sécurité de l'application.
 */
public class ScSecurity {

  /** Propriété système activant la sécurité renforcée ("true"). */
  public static final String PROP_ENHANCED_SECURITY = "security.enhanced";

  /**
   * Read once, when the class loads. An absent value, or anything but "true" in any case, leaves
   * enhanced security off.
   */
  protected static boolean sEnhancedSecurity = Boolean.parseBoolean(SystemProps.getProperty(PROP_ENHANCED_SECURITY));

  /**
   * En sécurité renforcée, les services contrôlent les permissions de l'utilisateur avant chaque action.
   */
  public static boolean isEnhancedSecurity() {
    return sEnhancedSecurity;
  }
}
