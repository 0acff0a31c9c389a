package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Module d'édition XUL d'un type d'item : le package et le modèle de l'éditeur d'un item, ou d'une de
 * ses ressources choisie par un motif sur son uri de ressource.
 */
public class HModuleXul extends HModule {

  /**
   * One declared editor: a uri pattern (null for the item's own editor), a package and a model.
   */
  protected static class XXul {
    protected Pattern fPatternUriRes;
    protected String fPackage;
    protected String fModel;

    protected XXul(Pattern pPatternUriRes, String pPackage, String pModel) {
      fPatternUriRes = pPatternUriRes;
      fPackage = pPackage;
      fModel = pModel;
    }
  }

  /** Editeur de l'item lui-même (ressource null). */
  protected XXul fXulDefault = null;

  /** Editeurs des ressources, dans leur ordre de déclaration. */
  protected List<XXul> fXulRes = null;

  public HModuleXul(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  /**
   * Package de l'éditeur d'une ressource de l'item (null pour l'item lui-même).
   */
  public String hGetPackage(String pUriRes) {
    XXul vXul = xFindXul(pUriRes);
    return vXul != null ? vXul.fPackage : null;
  }

  /**
   * Modèle de l'éditeur d'une ressource de l'item (null pour l'item lui-même).
   */
  public String hGetModel(String pUriRes) {
    XXul vXul = xFindXul(pUriRes);
    return vXul != null ? vXul.fModel : null;
  }

  /**
   * Déclare un éditeur : sans motif, celui de l'item lui-même ; sinon celui des ressources dont l'uri
   * correspond au motif.
   */
  protected void xAddXul(String pRegExpUriRes, String pPackage, String pModel) {
    if (pRegExpUriRes == null) {
      // A second default declaration replaces the first, whereas resource patterns accumulate.
      fXulDefault = new XXul(null, pPackage, pModel);
    } else {
      if (fXulRes == null) fXulRes = new ArrayList<XXul>();
      // The pattern is compiled at declaration, so an invalid expression fails here, not at
      // lookup.
      fXulRes.add(new XXul(Pattern.compile(pRegExpUriRes), pPackage, pModel));
    }
  }

  /**
   * Le premier éditeur de ressource dont le motif correspond, sinon celui de l'item.
   */
  protected XXul xFindXul(String pUriRes) {
    if (pUriRes != null && fXulRes != null) {
      for (XXul vXul : fXulRes) {
        // matches() requires the whole uri to match: "img/.*" accepts "img/a.png" but not
        // "res/img/a.png". The first matching pattern in declaration order wins.
        if (vXul.fPatternUriRes.matcher(pUriRes).matches()) return vXul;
      }
    }
    // Also reached for a null or unmatched uri. The result is null when no default editor was
    // declared, and both getters then return null.
    return fXulDefault;
  }
}
