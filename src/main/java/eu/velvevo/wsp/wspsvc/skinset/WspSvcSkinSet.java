package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.pack.impl.WspTypeDef;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service de wsp "skinSet" : les jeux de skins que le type de wsp de l'atelier et ses options
 * déclarent dans leurs packs (classes de skins et leurs skins). Un skin sans ressource (keyRes)
 * n'est pas proposé ; pour une même classe de skins, une option l'emporte sur le type de wsp.
 */
public class WspSvcSkinSet extends WspSvcBase {

  /** Code du service. */
  public static final String SVCCODE_skinSet = "skinSet";

  public WspSvcSkinSet(String pSvcCode) {
    super(pSvcCode);
  }

  /** Gestionnaire des packs du dépôt de l'atelier, null pour le service maître. */
  public IPackMgr getPackMgr() {
    IHWorkspace vWsp = getWorkspace();
    // Only the master has no workspace, and then the result is null.
    return vWsp != null ? ((IRepository) vWsp.hGetRepository()).getPackMgr() : null;
  }

  /** Jeux de skins de l'atelier, par code ; vide pour le service maître ou un atelier sans type connu. */
  public Map<String, SkinSetWsp> getSkinSets() {
    // The map is rebuilt on every call and nothing is cached, so getSkinSet rebuilds it too.
    Map<String, SkinSetWsp> vResult = new LinkedHashMap<>();
    IHWorkspace vWsp = getWorkspace();
    IWspTypeInst vWspType = vWsp != null ? vWsp.getWspType() : null;
    if (vWspType == null) return vResult;
    // This is non-null here, since the workspace was found above.
    IPackMgr vPackMgr = getPackMgr();
    // The type is read first, then the options in declared order. An option's skin for a class
    // therefore replaces the type's.
    xAddSkins(vResult, vPackMgr.findWspTypeDef(vWspType.getKey(), vWspType.getLang(), vWspType.getVersion(), vWspType.getVersion(), true), null);
    if (vWspType.getOptions() != null) {
      for (IWspTypeRef vOpt : vWspType.getOptions()) {
        xAddSkins(vResult, vPackMgr.findWspTypeDef(vOpt.getKey(), vOpt.getLang(), vOpt.getVersion(), vOpt.getVersion(), true), vOpt);
      }
    }
    return vResult;
  }

  /** Jeu de skins de ce code, null si l'atelier n'en a pas. */
  public SkinSetWsp getSkinSet(String pSkinSetCode) {
    return getSkinSets().get(pSkinSetCode);
  }

  /** Ajoute aux jeux les skins déployables de la définition pDef (pOption : l'option qui la donne, null pour le type). */
  protected void xAddSkins(Map<String, SkinSetWsp> pSkinSets, IWspTypeDef pDef, IWspTypeRef pOption) {
    if (pDef == null) return;
    for (WspTypeDef.SkinClassDef vClass : pDef.getSkinClasses()) {
      for (WspTypeDef.SkinSet vSkinDef : vClass.getSkinSets()) {
        // Skipped before computeIfAbsent, so a skin without keyRes never creates an empty set.
        if (vSkinDef.getKeyRes() == null) continue;
        // Sets are keyed by skin code, so the same code from the type and from options merges into
        // one set.
        SkinSetWsp vSkinSet = pSkinSets.computeIfAbsent(vSkinDef.getCode(), pCode -> new SkinSetWsp(this, pCode));
        vSkinSet.putSkin(new SkinWsp(vSkinSet, vClass.getCode(), vSkinDef, pDef, pOption));
      }
    }
  }
}
