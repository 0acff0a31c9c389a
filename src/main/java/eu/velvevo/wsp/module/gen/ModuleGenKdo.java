package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.gen.IGen;
import eu.velvevo.gen.IGenDynamic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.gen.kdo.KdoDynGen;
import eu.velvevo.gen.kdo.KdoGenContext;
import eu.velvevo.gen.kdo.KdoStaticGen;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Module de génération KDO d'un type d'item (code "gen_" + code du générateur) : ses générateurs
 * publient la publication fPubUri du wsp du type (init.properties, dossiers site, lib-sc, lib-md, et
 * un dossier par skin sous skins), la matière racine étant la source de l'item généré.
 * <br>Les générateurs statiques rendus sont gardés pour les générations suivantes ; un générateur
 * dynamique garde les propriétés de sa requête : il n'est pas réutilisé.
 */
public class ModuleGenKdo extends HModule implements IModuleGen {

  /** Dossier des skins, dans la publication. */
  public static final String FOLDER_SKINS = "skins";

  /** Titre du générateur. */
  protected String fTitle;

  /** Uri, dans le wsp du type, de la racine de la publication. */
  protected String fPubUri;

  /** Signatures des items servis par ce module, null pour toutes. */
  protected Pattern fSgnPattern;

  /** Générateurs statiques libres. */
  protected final Deque<KdoStaticGen> fFreeStaticGens = new ArrayDeque<KdoStaticGen>();

  /** Générateurs statiques donnés et pas encore rendus. */
  protected final Set<IGen> fStaticGensInUse = Collections.newSetFromMap(new IdentityHashMap<IGen, Boolean>());

  public ModuleGenKdo(IHItemType pItemType, String pCodeModule, String pTitle, String pPubUri, Pattern pSgnPattern) {
    super(pItemType, pCodeModule);
    fTitle = pTitle;
    fPubUri = pPubUri;
    fSgnPattern = pSgnPattern;
  }

  /** 100 si la signature est servie par ce module (toutes sans motif de signature), 0 sinon. */
  public int isMatchSgn(String pSgn) throws Exception {
    // Without a pattern, every signature matches, including null.
    if (fSgnPattern == null) return 100;
    // The whole signature must match: the pattern "a.*" accepts "abc" but not "xabc".
    return pSgn != null && fSgnPattern.matcher(pSgn).matches() ? 100 : 0;
  }

  public String getGeneratorTitle() {
    // Falls back to the module code when no title is given.
    return fTitle != null ? fTitle : fCodeModule;
  }

  public IContext createContext(IItemDef pItem, Object pSubRoot, IHDialog pCallerDialog) throws Exception {
    ISrcNode vSrc = pItem.getSrcNode();
    // When the item def holds no node, the node is looked up by its uri.
    if (vSrc == null) vSrc = pItem.getWorkspace().findNodeByUri(pItem.getSrcUri());
    return createContext(vSrc, pSubRoot, pCallerDialog);
  }

  /**
   * Le contexte du dialogue appelant, à défaut un contexte neuf sur l'univers du dépôt du wsp, adapté
   * en contexte de génération KDO dont la matière racine est pSrcRoot.
   */
  public IContext createContext(ISrcNode pSrcRoot, Object pSubRoot, IHDialog pCallerDialog) throws Exception {
    IHContext vCallerCtx = pCallerDialog != null ? pCallerDialog.hGetContext() : null;
    IContext vCtx;
    // The caller context is reused only if it is an IContext. A new context gets a universe only
    // when the wsp's repository is an IRepository.
    if (vCallerCtx instanceof IContext) {
      vCtx = (IContext) vCallerCtx;
    } else {
      Context vNew = new Context();
      IHWorkspace vWsp = pSrcRoot.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      if (vWsp != null && vWsp.hGetRepository() instanceof IRepository) vNew.setUniverse(((IRepository) vWsp.hGetRepository()).getUniverse());
      vCtx = vNew;
    }
    // The KDO context is given this module's class loader.
    return new KdoGenContext(vCtx, new ItemMaterial(pSrcRoot), ModuleGenKdo.class.getClassLoader());
  }

  public IGenStatic popStaticGenerator(IHWorkspace pWsp) throws Exception {
    KdoStaticGen vGen;
    // The lock covers only the deque: creating a generator and reading the skins happen outside
    // it.
    synchronized (this) {
      vGen = fFreeStaticGens.poll();
    }
    // The publication root is set only when a generator is created, while the skins are read again
    // at every pop.
    if (vGen == null) {
      vGen = new KdoStaticGen();
      vGen.setPubRoot(xGetPubRoot());
    }
    // Un skin hors du module (ThreadGen.setCustomSkin) ne reste pas au générateur.
    vGen.setMapSkins(xGetMapSkins());
    synchronized (this) {
      // Tracked by identity, so freeGenerator takes back only the static generators handed out
      // here.
      fStaticGensInUse.add(vGen);
    }
    return vGen;
  }

  public IGenDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception {
    // Never pooled: freeGenerator ignores dynamic generators.
    KdoDynGen vGen = new KdoDynGen();
    vGen.setPubRoot(xGetPubRoot());
    vGen.setMapSkins(xGetMapSkins());
    return vGen;
  }

  public synchronized void freeGenerator(IGen pGen) {
    // Generators that are dynamic, unknown or already freed are not in the set and are ignored.
    // Push and poll both use the head, so the last generator freed is the first reused.
    if (fStaticGensInUse.remove(pGen)) fFreeStaticGens.push((KdoStaticGen) pGen);
  }

  public Collection<ISkin> getSkins(IHWorkspace pWsp) throws Exception {
    // A copy, so callers may change the collection.
    return new ArrayList<ISkin>(xGetMapSkins().values());
  }

  /** Le générateur n'est plus utilisable quand le type est réinitialisé. */
  @Override
  public synchronized void wRemove() {
    // Only the free generators are dropped; generators in use are left untouched here.
    fFreeStaticGens.clear();
  }

  /** La publication, lue dans le wsp du type (celui de sa feuille de stockage). */
  protected ISrcNode xGetPubRoot() throws Exception {
    IHWorkspace vWsp = fItemType.hGetWorkspace();
    ISrcNode vPubRoot = vWsp.findNodeByUri(fPubUri);
    // Any content status other than 2 is treated like a missing publication.
    if (vPubRoot == null || vPubRoot.getContentStatus() != 2) {
      throw LogMgr.newException("Publication '%s' of generator '%s' not found in workspace '%s'.", fPubUri, fCodeModule, vWsp.hGetCodeWorkspace());
    }
    // Les générateurs lisent la publication depuis sa racine ("/site"...).
    return SrcFeatureRelocate.relocateAsRoot(vPubRoot);
  }

  /** Les skins de la publication : un dossier chacun sous le dossier skins, de code son nom. */
  protected Map<String, ISkin> xGetMapSkins() throws Exception {
    // LinkedHashMap keeps the child order given by listChildrenNodes.
    Map<String, ISkin> vSkins = new LinkedHashMap<String, ISkin>();
    ISrcNode vFolder = xGetPubRoot().findNodeChild(FOLDER_SKINS);
    if (vFolder != null && vFolder.getContentStatus() == 2) {
      List<ISrcNode> vChildren = vFolder.listChildrenNodes(null);
      for (ISrcNode vSkin : vChildren) {
        // Children whose status is not 2 are skipped. The skin code is the folder name, and a
        // repeated name replaces the earlier skin.
        if (vSkin.getContentStatus() == 2) vSkins.put(vSkin.getContentName(), new ThreadGen.CustomSkin(vSkin.getContentName(), vSkin));
      }
    }
    return vSkins;
  }

  /** Matière racine d'une génération : la source de l'item. */
  public static class ItemMaterial implements IMaterial {
    protected final ISrcNode fSrcNode;

    public ItemMaterial(ISrcNode pSrcNode) {
      fSrcNode = pSrcNode;
    }

    public IMaterial getRoot() {
      // An item material is its own root.
      return this;
    }

    public ISrcNode getSrcNode() {
      return fSrcNode;
    }
  }
}
