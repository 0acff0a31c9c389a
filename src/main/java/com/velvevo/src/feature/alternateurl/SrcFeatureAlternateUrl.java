package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;

/**
 * Accès alternatifs à un contenu hors du système de sources, par exemple le chemin du fichier qui
 * le porte sur le disque.
 */
public class SrcFeatureAlternateUrl {

  /**
   * Aspect dont la valeur est le chemin absolu du fichier (ou dossier) qui porte le contenu.
   */
  public static final ISrcAspectDef<String> FILEPATH_ASPECT_TYPE = new SrcAspectDef<String>(String.class).readMeta();

  /** Clé de champ du chemin de fichier. */
  public static final String DATAKEY_FILEPATH = FieldsCollectorBuilder.declareDataKey("srcFilePath");

  /**
   * @return le chemin absolu du fichier qui porte le contenu, null si le contenu n'est pas un
   * fichier local.
   */
  public static String getFilePath(ISrcAspectable pSrc) throws Exception {
    // The aspect value is the path string itself. It is null when the source does not provide the
    // aspect.
    return pSrc.getAspect(FILEPATH_ASPECT_TYPE);
  }

  /**
   * Renseigne le champ {@link #DATAKEY_FILEPATH} s'il est demandé et pas encore renseigné.
   */
  public static void fillFields(ISrcAspectable pSrc, IFieldsCollector pFieldsCollector) throws Exception {
    pFieldsCollector.startIterate();
    for (String vKey = pFieldsCollector.nextUnfilledDataKey(); vKey != null; vKey = pFieldsCollector.nextUnfilledDataKey()) {
      // Keys are compared with ==, so the collector must hand back the very instance held in
      // DATAKEY_FILEPATH. An equal but distinct string is not matched.
      if (vKey == DATAKEY_FILEPATH) {
        // A null path (not a local file) is still set as the field's value.
        pFieldsCollector.setData(vKey, getFilePath(pSrc));
        // Stops at the first match. Only the file path key is filled here, and other unfilled keys
        // are left untouched.
        return;
      }
    }
  }
}
