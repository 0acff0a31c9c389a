package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Droits d'accès à un contenu.
 */
public interface IAccessRightsAspect {

  /**
   * Read from metadata. Mask bits combine with |, for example 0x20 | 0x40 = 0x60 allows both kinds
   * of creation.
   */
  public static final ISrcAspectDef<IAccessRightsAspect> TYPE = new SrcAspectDef<IAccessRightsAspect>(IAccessRightsAspect.class).readMeta();

  /**
   * Masque des opérations permises : 1 lire le contenu, 2 lister les enfants, 4 écrire le contenu,
   * 8 supprimer, 0x20 créer un fichier, 0x40 créer un dossier. 3 : lecture seule ; 511 : tous les
   * droits.
   */
  public int getRights() throws Exception;
}
