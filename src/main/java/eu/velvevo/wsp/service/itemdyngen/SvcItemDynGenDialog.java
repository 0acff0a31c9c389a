/*
 * Serves a dynamic generation request for a workspace node: callers set the ref URI, generator
 * code, generator properties, page and query string, then executing the dialog resolves the
 * workspace and node, picks the generator module, and either runs a pooled dynamic generator (Get)
 * or lists the module's skins (GetSkins). Outcomes are not thrown but left in fields (content,
 * skins, error, not-found, permission-denied, cache flag) read through getters by the result
 * object that getDialogResult supplies. The static getDynGenParams separately serializes an agent
 * dialog's workspace code and its hierarchy of ref URIs as JSON.
 */
package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.gen.IGenDynamic;
import com.velvevo.s.co.transform.HTransformParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.ISubItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.SrcNodeSubItem;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.WspUri;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SvcItemDynGenDialog extends SvcDialogBase {

  /**
   * Builds {"wspCd": ..., "refUriHier": [...]} in a pooled StringBuilder, which is returned to the
   * pool once the string is taken. The array lists the hierarchy agents in order and then the
   * dialog's own agent.
   */
  public static String getDynGenParams(IAgtDialog pDialog) throws Exception {
    StringBuilder sb = PoolBuffers.popStringBuilder();
    JsonSerializer json = new JsonSerializer(sb);

    json.startObject();
    // Assumes the agent's source node carries the workspace aspect; the cast fails otherwise.
    json.key("wspCd").valString(((IHWorkspace) pDialog.getAgent().getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE)).hGetCodeWorkspace());

    json.key("refUriHier").startArray();
    // previous always follows the last agent's source even when its URI was skipped, so only
    // adjacent repeats are dropped: sources X, X, Y give [ref(X), ref(Y)], while X, Y, X give all
    // three.
    ISrcNode previous = null;
    for (IAgent a : pDialog.getHierarchy()) {
      pushStackRefUri(a, previous, json);
      previous = a.getSrc();
    }
    // The dialog's own agent is appended last and is also skipped if its source URI equals the
    // last hierarchy agent's.
    pushStackRefUri(pDialog.getAgent(), previous, json);

    json.endArray();
    json.endObject();

    return PoolBuffers.getStringAndFreeStringBuilder(sb);
  }

  protected static void pushStackRefUri(IAgent pAgt, ISrcNode pPrevious, JsonSerializer pJson) throws Exception {
    ISrcNode src = pAgt.getSrc();
    // Writes the ref URI only for the first agent or when the source URI differs from the one just
    // before.
    if (pPrevious == null || !pPrevious.getSrcUri().equals(src.getSrcUri())) {
      pJson.valString(SrcFeatureIds.getRefUri(src));
    }
  }

  /**
   * Action codes handled here; Get is the default through getDefaultCdAction, and any other code
   * goes to the base class.
   */
  public static final String CDACTION_Get = "Get";
  public static final String CDACTION_GetSkins = "GetSkins";
  /**
   * Préfixe de la propriété de génération "skin" permettant de demander l'utilisation d'un skin hors du module. La suite de la valeur est l'uri complète
   * (workspace compris) du noeud du skin, éventuellement suivie de paramètres dont un paramètre <code>transform=</code>.
   */
  public static final String SKIN_BY_URI_PREFIX = "skinUri:";

  /** Paramètre d'entrée <code>String</code>. L'uri du noeud à transformer */
  protected String fParamRefUri;

  /** Paramètre d'entrée <code>String</code>. Le code du générateur */
  protected String fParamCodeGen;

  /** Paramètre d'entrée <code>Map&lt;String,Object&gt;</code>. Les propriétés à passer au générateur */
  protected Map<String, Object> fParamGenProps;

  /** Paramètre d'entrée <code>String</code>. La page à générer. Peut être null. */
  protected String fParamPathPage;

  /** Paramètre d'entrée <code>String</code>. Les paramètres de la requête */
  protected String fParamQueryString;

  /** Le workspace ou se trouve le noeud à transformer */
  protected IHWorkspace fWorkspace;

  /** Le noeud à transformer */
  protected ISrcNode fSrcNode;

  /** Sub item éventuellement ciblé */
  protected String fSubItemId;

  /** Le traitement a échoué */
  protected ILogMsg fError;

  /** Le noeud transformé */
  protected ISrcContent fContentResult;

  /** Le résultat peut-il être mis en cache */
  protected boolean fCacheAllowed;

  /**
   * Set only when hasPermission answers exactly Boolean.FALSE; a null answer does not deny.
   */
  protected boolean fPermDenied;

  /** Le noeud à transformer n'existe pas. */
  protected boolean fSourceNotFound;

  /**
   * Filled only by the GetSkins action; stays null after Get.
   */
  protected Collection<ISkin> fSkins;

  public SvcItemDynGenDialog(SvcItemDynGen pService) {
    super(pService);
  }

  /**
   * Définit le paramètre {@link #fParamRefUri}
   */
  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  /**
   * @return {@link #fParamRefUri}
   */
  public String getParamRefUri() {
    return fParamRefUri;
  }

  /**
   * Définit le paramètre {@link #fParamCodeGen}
   */
  public void setParamCodeGen(String pParamCodeGenStack) {
    fParamCodeGen = pParamCodeGenStack;
  }

  /**
   * @return {@link #fParamCodeGen}
   */
  public String getParamCodeGen() {
    return fParamCodeGen;
  }

  /**
   * Définit le paramètre {@link #fParamGenProps}
   */
  public void setParamGenProps(Map<String, Object> pParamGenProps) {
    fParamGenProps = pParamGenProps;
  }

  /**
   * @return {@link #fParamGenProps}
   */
  public Map<String, Object> getParamGenProps() {
    return fParamGenProps;
  }

  /**
   * @return {@link #fParamPathPage}
   */
  public String getParamPathPage() {
    return fParamPathPage;
  }

  /**
   * Définit le paramètre {@link #fParamPathPage}
   */
  public void setParamPathPage(String pParamPathPage) {
    fParamPathPage = pParamPathPage;
  }

  /**
   * @return {@link #fParamQueryString}
   */
  public String getParamQueryString() {
    return fParamQueryString;
  }

  /**
   * Définit le paramètre {@link #fParamQueryString}
   */
  public void setParamQueryString(String pParamQueryString) {
    fParamQueryString = pParamQueryString;
  }

  /**
   * Falls back to SvcItemDynGenReader.SINGLETON when the exec frame declares no initializer.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcItemDynGenReader.SINGLETON;
  }

  /**
   * Falls back to SvcItemDynGenSender.SINGLETON when the exec frame declares no result handler.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcItemDynGenSender.SINGLETON;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public ISrcContent getContentResult() {
    return fContentResult;
  }

  public boolean isSourceNotFound() {
    return fSourceNotFound;
  }

  public boolean isPermDenied() {
    return fPermDenied;
  }

  public boolean isCacheAllowed() {
    return fCacheAllowed;
  }

  public Collection<ISkin> getSkins() {
    return fSkins;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Get;
  }

  /**
   * Every exception, including one from the base-class branch, is caught and stored in fError, and
   * the dialog itself is returned, so callers must check getError, isSourceNotFound and
   * isPermDenied rather than rely on a throw.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    try {
      String cdAction = getCdAction();
      if (CDACTION_Get.equals(cdAction) || CDACTION_GetSkins.equals(cdAction)) {
        findSrc();
        // findSrc stores its own failures in fError, so a null node may mean a lookup error as
        // well as a missing node; both paths set fSourceNotFound.
        if (fSrcNode == null) {
          fSourceNotFound = true;
          return this;
        }
        String codeGen = fParamCodeGen;
        // The module code is the generator code with a "gen_" prefix, so a generator code "html"
        // looks up module "gen_html".
        String codeModule = "gen_".concat(codeGen);

        IItemDef itemDef;
        IModuleGen moduleGen;

        // fSubItemId was set by buildNode during findSrc; for a sub-item the module is chosen by
        // the sub-item's model instead of the item signature.
        if (fSubItemId != null) {
          IItem item = (IItem) fSrcNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
          itemDef = item;
          ISubItem subItem = item.getSubItemById(fSubItemId);
          if (subItem == null) {
            fSourceNotFound = true;
            return this;
          }
          moduleGen = (IModuleGen) item.getItemType().getSgnModule(codeModule, subItem.getModel());
        } else {
          // Without a sub-item the module is chosen by the item def's type and signature; a node
          // with no item type counts as not found.
          itemDef = (IItemDef) fSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
          IItemType itemType = itemDef.getItemType();
          if (itemType == null) {
            fSourceNotFound = true;
            return this;
          }
          moduleGen = (IModuleGen) itemType.getSgnModule(codeModule, itemDef.getSignature());
        }
        // A missing module becomes an exception that the outer catch turns into fError.
        if (moduleGen == null) throw LogMgr.newException("Generator '%s' not found in this item '%s'", codeGen, fSrcNode.getSrcUri());
        if (CDACTION_Get.equals(cdAction)) {
          // Vérifie les droits
          if (fWorkspace.hasPermission(SvcItemDynGen_Perms.Get, fSrcNode) == Boolean.FALSE) {
            // Permission is checked only after the node and module have been resolved, so an
            // unknown node or generator reports as such before any denial.
            fPermDenied = true;
            return this;
          }
          // Construit le contexte de transform, et récupère un générateur dynamique
          IContext context = moduleGen.createContext(itemDef, fSubItemId, this);
          // The generator comes from a module pool and is given back in the finally block even
          // when execute throws.
          IGenDynamic gen = moduleGen.popDynamicGenerator(fWorkspace);
          try {
            // Set before the caller properties, so a "callerDialog" entry in fParamGenProps would
            // replace it.
            gen.setProperty("callerDialog", this);
            if (fParamGenProps != null) {
              for (Map.Entry<String, Object> entry : fParamGenProps.entrySet()) {
                gen.setProperty(entry.getKey(), entry.getValue());
              }
            }

            // Reads the skin after caller properties are applied, so a caller-supplied "skin"
            // value can switch to the out-of-module skin path.
            String skinCd = (String) gen.getProperty("skin");
            if (skinCd != null && skinCd.startsWith(SKIN_BY_URI_PREFIX)) {
              String fullSkinUri = skinCd.substring(SKIN_BY_URI_PREFIX.length());
              String skinWspCd = WspUri.extractWspCdFromFullUri(fullSkinUri);
              IHWorkspace wspSkin = (IHWorkspace) fWorkspace.hGetRepository().getWsp(skinWspCd, true);
              if (wspSkin == null) {
                throw LogMgr.newException("Unknown workspce '%s'.", skinWspCd);
              }
              // Anything after the first ';' is a parameter list and is stripped before the source
              // URI is extracted: for "A;transform=B" the node URI comes from "A".
              int startParams = fullSkinUri.indexOf(';');
              String uri = WspUri.extractSrcUriFromFullUri(startParams < 0 ? fullSkinUri : fullSkinUri.substring(0, startParams));
              ISrcNode skinSrc = wspSkin.findNodeByUri(uri);
              // The read permission on the remote skin node is checked only in enhanced security
              // mode.
              if (ScSecurity.isEnhancedSecurity()) {
                // Vérifie les droits de lecture sur le noeud distant
                wspSkin.checkPermission(SvcItemDynGen_Perms.Get_customSkinPath, skinSrc);
              }
              // The substring from "transform=" to the end, including any later parameters, is
              // parsed as a query string; a null parse leaves the skin node untransformed.
              int idx = fullSkinUri.indexOf("transform=");
              if (idx >= 0) {
                HTransformParams transform = HTransformParams.hNewParamsTransformByQueryString(fullSkinUri.substring(idx), null);
                if (transform != null) {
                  skinSrc = SrcFeatureTransform.transformAsNode(skinSrc, transform, false);
                }
              }
              // Replaces the generator's skin map with the single remote skin registered as
              // "default" and selects it.
              gen.setProperty("skin", "default");
              gen.setMapSkins(Collections.singletonMap("default", new ThreadGen.CustomSkin("default", skinSrc)));
              // Pas de cache avec un skin hors du module.
              fCacheAllowed = false;
            } else {
              // With module skins the generator itself decides cacheability from the page and
              // query string.
              fCacheAllowed = gen.isCacheAllowed(fParamPathPage, fParamQueryString);
            }
            // Runs against the workspace root node, with the context built from the item def and
            // sub-item id.
            fContentResult = gen.execute(context, fWorkspace.findNodeByUri(""), fParamPathPage, fParamQueryString);
          } finally {
            moduleGen.freeGenerator(gen);
          }
        } else if (CDACTION_GetSkins.equals(cdAction)) {
          // GetSkins, vérifie les droits
          if (fWorkspace.hasPermission(SvcItemDynGen_Perms.GetSkins, fSrcNode) == Boolean.FALSE) {
            // Same rule as Get: only an explicit Boolean.FALSE denies.
            fPermDenied = true;
            return this;
          }
          fSkins = moduleGen.getSkins(fWorkspace);
        }
      } else {
        // Unknown action codes are left to the base class.
        return super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Converts the exception into a log message; fields set before the failure keep their
      // values.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /**
   * The workspace code comes from the dialog's main parameter and the repository from the owning
   * service; on failure the message is annotated with the ref URI and stored, leaving fSrcNode
   * null.
   */
  protected void findSrc() throws Exception {
    try {
      String wspCode = getParam();
      fWorkspace = (IHWorkspace) ((SvcItemDynGen) fService).getRepository(this).getWsp(wspCode, true);
      if (fWorkspace == null) {
        throw LogMgr.newException("Workspace '" + wspCode + "' unknown.");
      }
      // The ref URI is resolved from the workspace root node.
      fSrcNode = buildNode(fWorkspace.findNodeByUri(""), fParamRefUri);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri);
      fError = LogMgr.getMessage(e);
    }
  }

  protected ISrcNode buildNode(ISrcNode pRootWsp, String pPath) throws Exception {
    // Side effect: sets fSubItemId from the path fragment, which xExecuteDialog relies on to
    // choose the sub-item branch, so this must run before that branch.
    fSubItemId = SrcFeaturePaths.extractFragment(pPath);
    if (fSubItemId != null) {
      // The node is looked up by the path with the fragment removed, then wrapped with the
      // sub-item id.
      ISrcNode node = SrcFeatureIds.findNodeByRefUri(pRootWsp, SrcFeaturePaths.extractPathWithoutFragment(pPath, fSubItemId));
      return new SrcNodeSubItem(node, fSubItemId);
    } else {
      // Without a fragment the path is resolved directly and fSubItemId stays null.
      return SrcFeatureIds.findNodeByRefUri(pRootWsp, pPath);
    }
  }
}
