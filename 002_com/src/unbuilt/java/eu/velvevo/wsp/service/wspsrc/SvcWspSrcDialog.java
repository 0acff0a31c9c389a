/*
 * Runs the workspace source operation named by the command action. It covers reading, writing and
 * deleting nodes, copy and move, rename, duplicate and substitute, role and field updates, air
 * collection entries, end point updates and optimization. Callers set the parameters, then
 * xExecuteDialog picks the branch for getCdAction(). Each branch first calls findSrcs to resolve
 * the workspace and nodes into fields, checks permissions when enhanced security is on, and then
 * acts. Resolved or produced nodes stay in fSrcNode and fSrcNodes, and failures stay in fError and
 * fException, for the configured sender to read. The static checkRolesPerms checks the per-role
 * permissions needed to change role lists.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.context.ClientId;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.collections.SrcFeatureCollections;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.ICidEndPoints;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.SrcNodeSubItem;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SvcWspSrcDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_GetSrc = "GetSrc";
  public static final String CDACTION_PutSrc = "PutSrc";
  public static final String CDACTION_CopyTo = "CopyTo";
  public static final String CDACTION_MoveTo = "MoveTo";
  public static final String CDACTION_Move = "Move";
  public static final String CDACTION_Rename = "Rename";
  public static final String CDACTION_Substitute = "Substitute";
  public static final String CDACTION_Duplicate = "Duplicate";
  public static final String CDACTION_Delete = "Delete";
  public static final String CDACTION_SetSpecifiedRoles = "SetSpecifiedRoles";
  public static final String CDACTION_UpdateFields = "UpdateFields";
  public static final String CDACTION_CreateAirItem = "CreateAirItem";
  public static final String CDACTION_MoveToAir = "MoveToAir";
  public static final String CDACTION_UpdateCidEndPoints = "UpdateCidEndPoints";
  public static final String CDACTION_Optimize = "Optimize";

  public static final String ERROR_sourceNotFound = "sourceNotFound";
  
  /**
   * Request parameters. fParamRefUri names one node, resolved against the target workspace.
   * fParamRefUris names several nodes, resolved against the source workspace. Each branch decides
   * whether fParamRefUri is a target folder, the destination itself or the node acted on.
   */
  protected String fParamRefUri;
  protected List<String> fParamRefUris;
  /**
   * Content for PutSrc and CreateAirItem; PutSrc treats null as a request to create a folder.
   */
  protected InputStream fParamStream;
  /**
   * Action-specific options: fromWspCd for CopyTo, delete for Substitute, airItems for Optimize,
   * mvcc and endPoints for UpdateCidEndPoints, per-key role maps for SetSpecifiedRoles, field
   * values for UpdateFields, and pass-through options for Rename, Move, Duplicate and air entries.
   */
  protected Map<String,Object> fParamOptions;
  /**
   * Client id given to ClientId.executeWithClId around the PutSrc, Delete and CreateAirItem work.
   */
  protected String fParamClId;

  /**
   * Target workspace, looked up from getParam() by findSrcs.
   */
  protected IHWorkspace fWorkspace;
  /**
   * Workspace the refUris are resolved in. It is the same object as fWorkspace except for CopyTo
   * with a fromWspCd option. Identity comparison with fWorkspace selects the same-workspace or
   * inter-workspace paths and permissions.
   */
  protected IHWorkspace fWorkspaceFrom;
  /**
   * Node resolved from fParamRefUri; CreateAirItem overwrites it with the created entry.
   */
  protected ISrcNode fSrcNode;
  /**
   * Nodes from fParamRefUris, in the same order. Entries that failed to resolve are null. The
   * copy, move and air branches replace entries with the resulting nodes.
   */
  protected List<ISrcNode> fSrcNodes;
  
  /**
   * Set by findSrcs on a lookup failure, or by xExecuteDialog when a branch throws, so callers
   * read it instead of catching.
   */
  protected ILogMsg fError;
  protected Exception fException;

  public SvcWspSrcDialog(SvcWspSrc pService) {
    super(pService);
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  @ActLogField("refUri")
  public String getParamRefUri() {
    return fParamRefUri;
  }

  public void setParamRefUris(List<String> pParamRefUris) {
    fParamRefUris = pParamRefUris;
  }

  @ActLogField("refUris")
  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }

  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamOptions(Map<String, Object> pParamOptions) {
    fParamOptions = pParamOptions;
  }

  public void setParamClId(String pClId) {
    fParamClId = pClId;
  }

  public String getParamClId() {
    return fParamClId;
  }

  @ActLogField("options")
  public Map<String, Object> getParamOptions() {
    return fParamOptions;
  }

  /**
   * Returns the reader declared in the execution frame when there is one, otherwise the shared
   * SvcWspSrcReader.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcReader.SINGLETON;
  }

  /**
   * Returns the sender declared in the execution frame when there is one, otherwise the shared
   * SvcWspSrcSender.
   */
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {

    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcSender.SINGLETON;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  /**
   * Action assumed when none is supplied, so the dialog then only resolves nodes and checks read
   * permission.
   */
  protected String getDefaultCdAction() {
    return SvcWspSrcDialog.CDACTION_GetSrc;
  }

  public Exception getException() {
    return fException;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      // The permission check is skipped when findSrcs already recorded an error, since the
      // workspace may then be missing.
      if (SvcWspSrcDialog.CDACTION_GetSrc.equals(vCdAction)) {
        findSrcs();
        if (ScSecurity.isEnhancedSecurity() && fError == null) {
          checkPermForGet();
        }
      } 
      
      //
      //  PutSrc
      //
      else if (SvcWspSrcDialog.CDACTION_PutSrc.equals(vCdAction)) {
        findSrcs();
        // When the ref URI did not resolve, nothing is written and fError carries the reason.
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) {
            checkPermForPut(fSrcNode);
          }
          // Exécution du put dans un Clid
          ClientId.executeWithClId(fParamClId, () -> {
            // A null stream makes the node a folder; otherwise the stream content is written to
            // the node.
            if (fParamStream == null) {
              fSrcNode.createAsFolder();
            } else {
              SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
            }
          });
        }
      }
      
      //
      // Delete
      //
      else if (SvcWspSrcDialog.CDACTION_Delete.equals(vCdAction)) {
        // A single node and a list of nodes can both be deleted in one request.
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) {
            checkPermForDelete(fSrcNode);
          }
          ClientId.executeWithClId(fParamClId, () -> fSrcNode.removeSrc());
        }
        if (fSrcNodes != null) {
          // Every node's permission is checked before the first list removal, so a denial leaves
          // the whole list in place.
          if (ScSecurity.isEnhancedSecurity()) {
            for (ISrcNode vNode : fSrcNodes) {
              checkPermForDelete(vNode);
            }
          }
          ClientId.executeWithClId(fParamClId, () -> {
            for (ISrcNode vNode : fSrcNodes) {
              vNode.removeSrc();
            }
          });
        }
      }

      //
      // CopyTo ou MoveTo
      //
      else if (SvcWspSrcDialog.CDACTION_CopyTo.equals(vCdAction) || SvcWspSrcDialog.CDACTION_MoveTo.equals(vCdAction)) {
        // For CopyTo and MoveTo, fSrcNode is the target folder and fSrcNodes are the sources.
        boolean vIsMove = SvcWspSrcDialog.CDACTION_MoveTo.equals(vCdAction);
        // Source(s)
        findSrcs();
        if (fSrcNode != null) {

          // The direct path needs exactly one source and the same workspace object on both sides.
          // Anything else goes through a renaming plan.
          if (fSrcNodes.size() == 1 && fWorkspace == fWorkspaceFrom) {

            // Cas d'un seul item de même workspace

            // Source
            ISrcNode vSrc = fSrcNodes.get(0);
            // Destination : "l'enfant" de fSrcNode
            ISrcNode vDst = fSrcNode.findNodeChild(vSrc.getContentName());
            // Vérification de la source
            if (vSrc.getContentStatus() <= 0) throw LogMgr.newException(SvcWspSrcDialog.ERROR_sourceNotFound, ILogMsg.LogType.Halt);

            // Both directions here and in the plan path use ITEB_MERGE, while Rename, Move and
            // Duplicate use the fail variants.
            if (vIsMove) {
              if (ScSecurity.isEnhancedSecurity()) {
                checkPermForMove(vSrc, vDst);
              }
              SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            } else {
              if (ScSecurity.isEnhancedSecurity()) {
                checkPermForCopy(vSrc, vDst);
              }
              SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            }
            // On met à jour la source avec le résultat de l'opération
            fSrcNodes.set(0, vDst);

          } else {

            // Cas de plusieurs item ou de sources de workspaces différent

            // Id resolver de destination (si renaming inter-workspace)
            ISrcServer vNewResolverId = null;
            // A destination resolver is passed only across workspaces; it stays null when both
            // sides are the same workspace.
            if (fWorkspace != fWorkspaceFrom) {
              vNewResolverId = fWorkspace.findNodeByUri("");
            }
            // RenamingPlan du déplacement (destination générée à partir du nom de la source)
            HRenamingPlanSet vPlan = new HRenamingPlanSet(fWorkspaceFrom.findNodeByUri(""), fWorkspace.getWspDefinition().isIdAware(), vNewResolverId);
            vPlan.setIsMove(vIsMove);
            // Pour chaque source
            List<String> vNamesAdded = new ArrayList<>(fSrcNodes.size());
            List<ISrcNode> vTargets = new ArrayList<>(fSrcNodes.size());
            for (ISrcNode vFrom : fSrcNodes) {
              // Vérification de la source
              if (vFrom.getContentStatus() <= 0) throw LogMgr.newException(SvcWspSrcDialog.ERROR_sourceNotFound, ILogMsg.LogType.Halt);
              // On reprend le nom de la source
              String vTargetName = vFrom.getContentName();
              // Si déjà ajouté, on incrémente le numéro jusqu'à ce qu'il soit libre
              if (vNamesAdded.contains(vTargetName)) {
                // Runs only when the name was already used in this request; the target becomes
                // prefix + "_" + counter + suffix, e.g. "a.xml" taken gives "a_1.xml", then
                // "a_2.xml". A name with no '.' takes the counter at its end: "a" gives "a_1".
                int vFirstPoint = vTargetName.indexOf('.');
                // Splitting at the first dot keeps multi-part extensions together, so "x.tar.gz"
                // becomes "x_1.tar.gz", not "x.tar_1.gz".
                if (vFirstPoint < 0) vFirstPoint = vTargetName.length();
                String vPrefix = vTargetName.substring(0, vFirstPoint) + "_";
                String vSuffix = vTargetName.substring(vFirstPoint, vTargetName.length());
                int vCounter = 1;
                ISrcNode vTarget;
                // Stops at the first candidate whose child status is -1 and that this request has
                // not used. For example, if "a_1.xml" already exists in the folder, the counter
                // moves on and "a_2.xml" is chosen.
                do {
                  vTargetName = vPrefix + vCounter++ + vSuffix;
                  vTarget = fSrcNode.findNodeChild(vTargetName);
                } while (vTarget.getContentStatus() != -1 || vNamesAdded.contains(vTargetName));
              }
              // An unchanged name is recorded too, so a later source with the same name gets a
              // suffix.
              vNamesAdded.add(vTargetName);
              // On ajoute le mapping à la liste
              ISrcNode vTarget = fSrcNode.findNodeChild(vTargetName);
              vTargets.add(vTarget);
              // Targets are fixed before any copy or move starts, so the permission checks below
              // see the final destinations.
              vPlan.addRenamingEntry(vFrom.getSrcUri(), vTarget);
            }

            // On defini le plan de renommage
            WspSrcUtil.setCurrentRenamingPlan(vPlan);

            // The plan stays installed for the whole copy loop and is cleared in finally, even if
            // a check or a copy throws.
            try {
              // On vérifie les perms en dehors de la boucle pour bloquer avant qu'il y ait des modifications
              if (ScSecurity.isEnhancedSecurity()) {
                for (int i=0; i<fSrcNodes.size(); i++) {
                  if (vIsMove) {
                    checkPermForMove(fSrcNodes.get(i), vTargets.get(i));
                  } else {
                    checkPermForCopy(fSrcNodes.get(i), vTargets.get(i));
                  }
                }
              }

              // On renomme les elements avec le plan
              for (int i=0; i<fSrcNodes.size(); i++) {
                // Index i pairs a source with the target computed above; after the operation, the
                // list entry points at the target.
                ISrcNode vFrom = fSrcNodes.get(i);
                ISrcNode vTarget = vTargets.get(i);
                if (vIsMove) {
                  SrcFeatureCopyMove.move(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                } else {
                  SrcFeatureCopyMove.copy(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                }
                // On met à jour la source avec la destination du renommage
                fSrcNodes.set(i, vTarget);
              }
            } finally {
              // On supprime le plan
              WspSrcUtil.setCurrentRenamingPlan(null);
            }
          }
        }
      }
      //
      // Rename, Duplicate ou Move
      //
      else if (SvcWspSrcDialog.CDACTION_Rename.equals(vCdAction) || SvcWspSrcDialog.CDACTION_Duplicate.equals(vCdAction) || SvcWspSrcDialog.CDACTION_Move.equals(vCdAction)) {
        // Source et destination
        findSrcs();
        // Here fSrcNode is the destination node itself, not its parent, and exactly one source is
        // required; any other count does nothing.
        if (fSrcNode != null && fSrcNodes.size() == 1) {
          ISrcNode vSrc = fSrcNodes.get(0);
          ISrcNode vDst = fSrcNode;
          if (vSrc.getContentStatus() <= 0) throw LogMgr.newException(SvcWspSrcDialog.ERROR_sourceNotFound, ILogMsg.LogType.Halt);
          // Rename and Move make the same move call with the same mode and options. They differ
          // only in their permission checks, and Rename also requires source and destination to
          // share a parent.
          if (SvcWspSrcDialog.CDACTION_Rename.equals(vCdAction)) {
            if (ScSecurity.isEnhancedSecurity()) {
              checkPermForRename(vSrc, vDst);
            }
            SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE, fParamOptions);
          } else if (SvcWspSrcDialog.CDACTION_Move.equals(vCdAction)) {
            if (ScSecurity.isEnhancedSecurity()) {
              checkPermForMove(vSrc, vDst);
            }
            SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE, fParamOptions);
          } else {
            if (ScSecurity.isEnhancedSecurity()) {
              checkPermForDuplicate(vSrc, vDst);
            }
            SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_COPY, fParamOptions);
          }
        }
      }
      //
      // Substitute
      //
      else if (SvcWspSrcDialog.CDACTION_Substitute.equals(vCdAction)) {
        // Sources et destination
        findSrcs();
        if (fSrcNode != null) {
          ISrcNode vBy = fSrcNode;
          // The delete flag is false when options are missing or lack the key.
          boolean vDelete = Options.isTrue(fParamOptions != null ? fParamOptions.get("delete") : null);
          // Check and substitution alternate node by node, so if a later node is denied, the
          // earlier nodes have already been substituted.
          for (ISrcNode vToSubstitue : fSrcNodes) {
            if (ScSecurity.isEnhancedSecurity()) {
              checkPermForSubstitute(vToSubstitue, vBy);
            }
            SrcFeatureCopyMove.substitute(vToSubstitue, vBy, vDelete);
          }
        }
      }
      //
      // Définition de rôles spécifiés sur un node
      //
      else if (CDACTION_SetSpecifiedRoles.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          // Each option key is passed as the key to the role specifier. Its value is a map holding
          // allowedRoles and deniedRoles collections.
          IRolesSpecifier vRoleSpecifier = (IRolesSpecifier)fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
          try {
            for (Map.Entry<String, Object> vUserSpec : fParamOptions.entrySet()) {
              // For a map value, each list is set from the map; a missing key yields null for that
              // list.
              if (vUserSpec.getValue() != null && vUserSpec.getValue() instanceof Map ) {
                @SuppressWarnings("unchecked") final  Map<String, Collection<String>> vRolesSpec = (Map<String, Collection<String>>)vUserSpec.getValue();
                if (ScSecurity.isEnhancedSecurity()) {
                  checkPermForSetRoles(fSrcNode, vRoleSpecifier.getAllowedRoles(vUserSpec.getKey()), vRoleSpecifier.getDeniedRoles(vUserSpec.getKey()),
                                                  vRolesSpec.get("allowedRoles")                  , vRolesSpec.get("deniedRoles"));
                }
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), vRolesSpec.get("allowedRoles"));
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), vRolesSpec.get("deniedRoles"));
              } else {
                // A non-map value clears both lists. With null new values checkRolesPerms checks
                // nothing, so only the node-level permission applies.
                if (ScSecurity.isEnhancedSecurity()) {
                  checkPermForSetRoles(fSrcNode, vRoleSpecifier.getAllowedRoles(vUserSpec.getKey()), vRoleSpecifier.getDeniedRoles(vUserSpec.getKey()), null, null); 
                }
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), null);
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), null);
              }
            }
          } finally {
            // Saving and logging run in finally, so changes made before a failing entry are still
            // saved.
            vRoleSpecifier.saveRolesSpecif();
            getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
          }
        }
      }
      //
      // Mise à jour de champs
      //
      else if (SvcWspSrcDialog.CDACTION_UpdateFields.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) {
            checkPermForUpdateFields(fSrcNode);
          }
          // Without the fields updater aspect, the request succeeds and changes nothing.
          IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect)fSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
          if (vFieldsUpdater != null) {
            vFieldsUpdater.startUpdateFields();
            try {
              for (Map.Entry<String, Object> vField : fParamOptions.entrySet()) {
                // Keys are interned before being handed to the updater.
                vFieldsUpdater.updateField(vField.getKey().intern(), vField.getValue());
              }
            } finally {
              // endUpdateFields runs even when an update throws, closing the bracket opened by
              // startUpdateFields.
              vFieldsUpdater.endUpdateFields();
            }
          }
        }
      }
      //
      // CreateAirItem
      //
      else if (SvcWspSrcDialog.CDACTION_CreateAirItem.equals(vCdAction)) {
        findSrcs();
        if (ScSecurity.isEnhancedSecurity()) {
          checkPermForCreateAirItem();
        }
        // Exécution de la création dans un Clid
        ClientId.executeWithClId(fParamClId, () -> {
          // The new entry is created in the root's "air" collection from the stream and options,
          // and fSrcNode becomes the created node.
          ISrcCollectionHandler vCollHandler = (ISrcCollectionHandler)fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
          if (vCollHandler == null) throw new ScException("AirItem not available");
          fSrcNode = (ISrcNode)vCollHandler.createEntry("air", fParamStream, fParamOptions).getAspect(ISrcNode.TYPE);
        });
      }
      //
      // MoveToAir
      //
      else if (SvcWspSrcDialog.CDACTION_MoveToAir.equals(vCdAction)) {
        findSrcs();
        ISrcCollectionHandler vCollHandler = (ISrcCollectionHandler)fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
        if (vCollHandler == null) throw new ScException("Air collection not available");
        for (int i=0; i<fSrcNodes.size(); i++) {
          ISrcNode vSrcNode = fSrcNodes.get(i);
          // Every node must be an item. The first non-item throws and stops the loop, and nodes
          // handled before it have already been moved.
          if (WspSrcUtil.getWspNodeType(vSrcNode.getSrcUri()) != IWspSrc.WspNodeType.item) {
            throw new ScException("Only items can be moved to air : " + vSrcNode.getSrcUri());
          }
          // Nodes already under an air URI are left as they are and need no permission.
          if (!WspSrcUtil.isAirUri(vSrcNode.getSrcUri())) {
            if (ScSecurity.isEnhancedSecurity()) {
              checkPermForMoveToAir(vSrcNode);
            }
            // The returned node replaces the source in fSrcNodes, so the result shows its air
            // location.
            vSrcNode = vCollHandler.addEntry("air", vSrcNode, fParamOptions);
            fSrcNodes.set(i, vSrcNode);
          }
        }
      }
      //
      // Update des CidEndPoints
      //
      else if (SvcWspSrcDialog.CDACTION_UpdateCidEndPoints.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) {
            checkPermForUpdateCidEndPoints(fSrcNode);
          }
          ICidEndPoints vCidEndPoints = (ICidEndPoints)fSrcNode.getAspect(ICidEndPoints.TYPE);
          if (vCidEndPoints != null) {
            // The mvcc from the options is used only for the first end point. Each later update
            // uses the value getMvcc reports after the previous one, for example 5 for idx 0 and
            // then whatever the aspect holds afterwards.
            int vMvcc = ObjectConverter.getInt(fParamOptions.get("mvcc"));
            for (Map<String,Object> vEndPoint : (List<Map<String,Object>>)fParamOptions.get("endPoints")) {
              int vIdx = ObjectConverter.getInt(vEndPoint.get("idx"));
              String vManifestUrl = (String)vEndPoint.get("manifestUrl");
              // cidProps is stored as a JSON string.
              String vProps = JsonSerializer.stringify(vEndPoint.get("cidProps"));
              vCidEndPoints.updateCidEndPoint(vIdx, vMvcc, vManifestUrl, vProps);
              vMvcc = vCidEndPoints.getMvcc();
            }
          }
        }
      }
      //
      // Optimize
      //
      else if (SvcWspSrcDialog.CDACTION_Optimize.equals(vCdAction)) {
        findSrcs();
        if (fSrcNodes != null) {
          for (ISrcNode vSrc : fSrcNodes) {
            // The walk visits vSrc first, then each node returned by nextNode until null.
            SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(vSrc);
            ISrcNode vNext = vSrc;
            while (vNext != null) {
              // Only nodes with status 1 that are IWspSrc are optimized, and the permission is
              // checked against the walk's root vSrc.
              if (vNext.getContentStatus() == 1 && vNext instanceof IWspSrc && fWorkspace.hasPermission(SvcWspSrc_Perms.Optimize, vSrc)) {
                ((IWspSrc)vNext).optimize(true);
              }
              vNext = vIt.nextNode();
            }
          }
        }
        // With airItems set, the entries of the workspace's "air" collection are optimized too.
        if (fParamOptions != null && Options.isTrue(fParamOptions.get("airItems"))) {
          Iterator<ISrcNode> vAirItems = SrcFeatureCollections.scanCollection(fWorkspace.findNodeByUri(""), "air", null);
          if (vAirItems != null) {
            while (vAirItems.hasNext()) {
              ISrcNode vSrc = vAirItems.next();
              if (vSrc instanceof IWspSrc) {
                int vSt = vSrc.getContentStatus(); 
                // Entries with status 1 are optimized directly. Entries with status 2 are not
                // optimized themselves; only the nodes their iterator yields after them are.
                if (vSt == 1) {
                  if (fWorkspace.hasPermission(SvcWspSrc_Perms.Optimize, vSrc)) {
                    ((IWspSrc)vSrc).optimize(true);
                  }
                } else if (vSt == 2) {
                  SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(vSrc);
                  ISrcNode vNext = vIt.nextNode();
                  while (vNext != null) {
                    if (vNext.getContentStatus() == 1 && vNext instanceof IWspSrc && fWorkspace.hasPermission(SvcWspSrc_Perms.Optimize, vSrc)) {
                      ((IWspSrc)vNext).optimize(true);
                    }
                    vNext = vIt.nextNode();
                  }
                }
              }
            }
          }
        }
      } else {
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Both the raw exception and its log message are kept for the sender.
      fException = e;
      fError = LogMgr.getMessage(e);
    }
    return vResult;
  }

  /**
   * Resolves the workspace and nodes into fields. Each failure sets fError and returns without
   * throwing, so every later lookup step is skipped.
   */
  protected void findSrcs() throws Exception {
    // On recherche le workspace
    try {
      fWorkspace = ((SvcWspBase)fService).getRepository(this).getWsp(getParam(), true);
      fWorkspaceFrom = fWorkspace;
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : "+getParam());
      fError = LogMgr.getMessage(e);
      return;
    }
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '"+getParam()+"' unknown.");
      return;
    }
    // Pour un CopyTo, on recherche l'éventuel workspace source
    if (getCdAction().equals(CDACTION_CopyTo)) {
      String vWspCdFrom = fParamOptions != null ? (String)fParamOptions.get("fromWspCd") : null;
      if (vWspCdFrom != null) {
        // On recherche le workspace source
        try {
          fWorkspaceFrom = ((SvcWspBase)fService).getRepository(this).getWsp(vWspCdFrom, true);
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to get workspace : "+vWspCdFrom);
          fError = LogMgr.getMessage(e);
          return;
        }
        if (fWorkspaceFrom == null) {
          fError = new LogMsg("Workspace '"+vWspCdFrom+"' unknown.");
          return;
        }
      }
    }
    if (fParamRefUri != null) {
      try {
        // refUri is resolved from the target workspace root.
        fSrcNode = buildNode(fWorkspace.findNodeByUri(""), fParamRefUri);
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUri : "+fParamRefUri);
        fError = LogMgr.getMessage(e);
        return;
      }
    }
    if (fParamRefUris != null) {
      try {
        // refUris are resolved from the source workspace root.
        ISrcNode vRootWsp = fWorkspaceFrom.findNodeByUri("");
        fSrcNodes = new ArrayList<>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          // A failing entry is published and stored as null, so positions still match
          // fParamRefUris. Only a failure outside the per-entry try sets fError.
          try {
            fSrcNodes.add(buildNode(vRootWsp, vRefUri));
          } catch (Exception e) {
            LogMgr.publishException(e);
            fSrcNodes.add(null);
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : "+Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
        return;
      }
    }
  }

  /**
   * A fragment in the path names a sub item. The node is found from the path without the fragment
   * and then wrapped together with the fragment id.
   */
  protected ISrcNode buildNode(ISrcNode pRootWsp, String pPath) {
    String vSubItemId = SrcFeaturePaths.extractFragment(pPath);
    if (vSubItemId != null) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(pRootWsp, SrcFeaturePaths.extractPathWithoutFragment(pPath, vSubItemId));
      return new SrcNodeSubItem(vNode, vSubItemId);
    }
    return SrcFeatureIds.findNodeByRefUri(pRootWsp, pPath);
  }

  protected void checkPermForGet() {
    // Read permission is checked on the workspace with no node.
    fWorkspace.checkPermission(SvcWspSrc_Perms.GetSrc, null);
  }

  protected void checkPermForUpdateFields(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.UpdateFields, pSrcNode);
  }

  protected void checkPermForUpdateCidEndPoints(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.UpdateCidEndPoints, pSrcNode);
  }

  /**
   * The role-level checks run first and the admin permission does not skip them; it only skips the
   * node-level SetSpecifiedRoles check.
   */
  protected void checkPermForSetRoles(ISrcNode pSrcNode, Collection<String> pCurrentAllowedRoles, Collection<String> pCurrentDeniedRoles, Collection<String> pNewAllowedRoles, Collection<String> pNewDeniedRoles) {
    final  IUniverse vUniverse = fWorkspace.hGetRepository().getUniverse();

    // Vérification des rôles ajoutés et supprimés
    checkRolesPerms(vUniverse, pSrcNode, pCurrentAllowedRoles, pNewAllowedRoles);
    checkRolesPerms(vUniverse, pSrcNode, pCurrentDeniedRoles , pNewDeniedRoles);

    // Si l'utilisateur a une permission spéciale, alors on arrête les vérifications
    if (fWorkspace.hGetRepository().getUniverse().hasPermission(Node_Perms.admin_node_configRoles_byAdmin)) {
      return;
    }

    // Vérification de la permission spécifique aux rôles des noeuds
    fWorkspace.checkPermission(SvcWspSrc_Perms.SetSpecifiedRoles, pSrcNode);
    
  }

  protected void checkPermForRename(ISrcNode pSrc, ISrcNode pDst) {
    // Parents are compared from the URIs. Spaces and items need different rename permissions.
    if (!SrcFeatureUris.extractParentFromUri(pSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(pDst.getSrcUri()))) throw new ScSecurityError("Rename action must have same parent contexts");
    if (WspSrcUtil.getWspNodeType(pSrc.getSrcUri()) == IWspSrc.WspNodeType.space) {
      fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_space, pSrc);
    } else {
      fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_item, pSrc);
    }
  }

  protected void checkPermForDuplicate(ISrcNode pSrc, ISrcNode pDst) {
    // Needs the Duplicate permission on the source and CopyTo_to on the destination.
    if (!SrcFeatureUris.extractParentFromUri(pSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(pDst.getSrcUri()))) throw new ScSecurityError("Duplicate action must have same parent contexts");
    fWorkspace.checkPermission(SvcWspSrc_Perms.Duplicate, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to, pDst);
  }

  protected void checkPermForSubstitute(ISrcNode pSrc, ISrcNode pDst) {
    // Only the node being replaced is checked.
    fWorkspace.checkPermission(SvcWspSrc_Perms.Substitute, pSrc);
  }

  protected void checkPermForPut(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.PutSrc, pSrcNode);
  }

  protected void checkPermForDelete(ISrcNode pNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.Delete, pNode);
  }

  protected void checkPermForCopy(ISrcNode pSrc, ISrcNode pDst) {
    // Identity of the two workspaces selects the same-workspace or inter-workspace permission
    // pair, each checked in its own workspace.
    if (fWorkspaceFrom == fWorkspace) {
      fWorkspaceFrom.checkPermission(SvcWspSrc_Perms.CopyTo_from, pSrc);
      fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to, pDst);
    } else {
      fWorkspaceFrom.checkPermission(SvcWspSrc_Perms.CopyTo_from_interWsp, pSrc);
      fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to_interWsp, pDst);
    }
  }

  protected void checkPermForMove(ISrcNode pSrc, ISrcNode pDst) {
    // Both checks go to fWorkspace; for moves fWorkspaceFrom is always the same object.
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_to, pDst);
  }

  protected void checkPermForCreateAirItem() {
    fWorkspace.checkPermission(SvcWspSrc_Perms.CreateAirItem, null);
  }

  /**
   * Moving to air needs the move-out permission on the node and the workspace-wide MoveToAir
   * permission.
   */
  protected void checkPermForMoveToAir(ISrcNode pSrc) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveToAir, null);
  }

  protected void checkPermForOptimize(ISrcNode pSrc) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.Optimize, pSrc);
  }

  /**
   * Checks permissions only for roles that change between pCurrent and pNew. For example, current
   * {a,b} and new {b,c} checks the permissions mapped to c and a, and skips b. Roles with no
   * mapped permission are skipped, and a mapped name unknown to the permission manager throws.
   */
  public static void checkRolesPerms(IUniverse pUniverse, final  ISrcNode pSrcNode, final  Collection<String> pCurrent, final  Collection<String> pNew) {
    // Si pNew est null, il n'y a pas de control à faire, sinon on commence
    if (pNew != null) {
      // When the node has a workspace, that workspace's extension points and permission manager
      // are used and checks run against the node. Otherwise the universe ones are used, with no
      // node.
      IHWorkspace vWsp = (IHWorkspace)pSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      if (vWsp != null) {
        
        // On verifie les permissions pour les rôles ajoutés
        for (String vRole : pNew) {
          // A null current set makes every new role count as added.
          if (pCurrent == null || !pCurrent.contains(vRole)) {
            // On récupère le nom de la permission
            String vPerm = vWsp.getExtPoints().getRoleSetPerm(vRole);
            if (vPerm != null) {
              // Si la permission existe, on vérifie qu'elle est donnée (pour la version spécifique au workspace)
              IPermission vPermObj = vWsp.getPermissionMgr().getIfExist(vPerm);
              if (vPermObj != null) {
                vWsp.checkPermission(vPermObj, pSrcNode);
              } else {
                throw LogMgr.newException("Unknown perm %s", vPerm);
              }
            }
          }
        }
        
        // On verifie les permissions pour les rôles supprimés
        if (pCurrent != null) {
          // Removed roles are checked only when a current set exists.
          for (String vRole : pCurrent) {
            if (!pNew.contains(vRole)) {
              String vPerm = vWsp.getExtPoints().getRoleSetPerm(vRole);
              if (vPerm != null) {
                IPermission vPermObj = vWsp.getPermissionMgr().getIfExist(vPerm);
                if (vPermObj != null) {
                  vWsp.checkPermission(vPermObj, pSrcNode);
                } else {
                  throw LogMgr.newException("Unknown perm %s", vPerm);
                }
              }
            }
          }
        }
        
      } else {
        
        // On verifie les permissions pour les rôles ajoutés
        for (String vRole : pNew) {
          // Same added-role rule as above, resolved through the universe.
          if (pCurrent == null || !pCurrent.contains(vRole)) {
            // On récupère le nom de la permission
            String vPerm = pUniverse.getExtPoints().getRoleSetPerm(vRole);
            if (vPerm != null) {
              // Si la permission existe, on vérifie qu'elle est donnée
              IPermission vPermObj = pUniverse.getPermissionMgr().getIfExist(vPerm);
              if (vPermObj != null) {
                pUniverse.checkPermission(vPermObj);
              } else {
                throw LogMgr.newException("Unknown perm %s", vPerm);
              }
            }
          }
        }
        
        // On verifie les permissions pour les rôles supprimés
        if (pCurrent != null) {
          for (String vRole : pCurrent) {
            if (!pNew.contains(vRole)) {
              String vPerm = pUniverse.getExtPoints().getRoleSetPerm(vRole);
              if (vPerm != null) {
                IPermission vPermObj = pUniverse.getPermissionMgr().getIfExist(vPerm);
                if (vPermObj != null) {
                  pUniverse.checkPermission(vPermObj);
                } else {
                  throw LogMgr.newException("Unknown perm %s", vPerm);
                }
              }
            }
          }
        }
        
      }
    }
  }
  
}
