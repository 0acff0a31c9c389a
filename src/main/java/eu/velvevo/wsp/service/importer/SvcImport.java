package eu.velvevo.wsp.service.importer;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service d'import dans les wsp d'un dépôt, pendant du service d'export. L'import d'un wsp venu
 * d'un autre serveur (service importServer) le lie par son code usuel {@link #SVC_CODE}.
 */
public class SvcImport extends SvcWspBase {
  /** Code usuel du service. */
  public static final String SVC_CODE = "import";

}
