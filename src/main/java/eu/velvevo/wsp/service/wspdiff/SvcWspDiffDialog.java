package eu.velvevo.wsp.service.wspdiff;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DifferenceEvaluators;

/**
 * Dialogue du service wspDiff (param = code du wsp de base) : l'action Diff (par défaut) compare la
 * source de base, l'item fParamBaseRefUri du wsp, à la source candidate : l'item
 * fParamCandidateRefUri (la même référence par défaut) du wsp candidat (le wsp de base par défaut),
 * ou une source que donne un fournisseur de sources spéciales ("special:...").
 * <p>Les références d'uri (attributs refUri) sont comparées sous leur forme canonique dans le wsp de
 * chaque source.</p>
 */
public class SvcWspDiffDialog extends SvcDialogBase {

  public static final String CDACTION_Diff = "Diff";

  public static final String SPECIAL_PREFIX = "special:";

  /**
   * Une différence entre les deux sources : le type de la comparaison, le chemin xpath et la valeur
   * du noeud dans chacune (null là où le noeud manque).
   */
  public static class Change {
    public final String fType;
    public final String fBasePath;
    public final String fBaseValue;
    public final String fCandidatePath;
    public final String fCandidateValue;

    /**
     * Base details come from the control side and candidate details from the test side.
     */
    public Change(Comparison pComparison) {
      fType = pComparison.getType().name();
      fBasePath = pComparison.getControlDetails().getXPath();
      fBaseValue = xValue(pComparison.getControlDetails().getValue());
      fCandidatePath = pComparison.getTestDetails().getXPath();
      fCandidateValue = xValue(pComparison.getTestDetails().getValue());
    }

    /**
     * A DOM node is reported only by its name, not its content. Null stays null, marking the side
     * where the node is missing.
     */
    protected static String xValue(Object pValue) {
      if (pValue == null) return null;
      if (pValue instanceof Node) return ((Node) pValue).getNodeName();
      return pValue.toString();
    }
  }

  protected String fParamBaseRefUri;

  protected String fParamCandidateWsp;

  protected String fParamCandidateRefUri;

  protected IHWorkspace fBaseWorkspace;

  protected ISrcNode fBaseSrcNode;

  protected IHWorkspace fCandidateWorkspace;

  protected List<Change> fChanges;

  protected ILogMsg fError;

  public SvcWspDiffDialog(SvcWspDiff pService) {
    super(pService);
  }

  public String getParamBaseRefUri() {
    return fParamBaseRefUri;
  }

  public void setParamBaseRefUri(String pBaseRefUri) {
    fParamBaseRefUri = pBaseRefUri;
  }

  public void setParamCandidateWsp(String pCandidateWsp) {
    fParamCandidateWsp = pCandidateWsp;
  }

  public String getParamCandidateRefUri() {
    // Without a candidate refUri, the base refUri is used, for example to compare the same item in
    // two wsps.
    return fParamCandidateRefUri != null ? fParamCandidateRefUri : fParamBaseRefUri;
  }

  public void setParamCandidateRefUri(String pCandidateRefUri) {
    fParamCandidateRefUri = pCandidateRefUri;
  }

  public IHWorkspace getBaseWorkspace() {
    return fBaseWorkspace;
  }

  public ISrcNode getBaseSrcNode() {
    return fBaseSrcNode;
  }

  /** Wsp candidat, null s'il n'est pas donné (la source candidate est alors dans le wsp de base). */
  public IHWorkspace getCandidateWorkspace() {
    return fCandidateWorkspace;
  }

  /** Les différences, vide si les sources sont identiques. */
  public List<Change> getChanges() {
    return fChanges;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame wins over the default singleton.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspDiffReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A sender declared in the exec frame wins over the default singleton.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspDiffSender.SINGLETON;
  }

  @Override
  public SvcWspDiff getService() {
    return (SvcWspDiff) super.getService();
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Diff;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (!CDACTION_Diff.equals(getCdAction())) return super.xExecuteDialog();
    try {
      fBaseWorkspace = xFindWsp(getParam());
      fBaseSrcNode = xFindNode(fBaseWorkspace, fParamBaseRefUri);
      // An empty candidate wsp code counts as absent. The candidate is then looked up in the base
      // wsp.
      if (fParamCandidateWsp != null && fParamCandidateWsp.length() > 0) fCandidateWorkspace = xFindWsp(fParamCandidateWsp);
      IDiffSource vBase = new SvcWspDiff.WspDiffSource(fBaseWorkspace, fBaseSrcNode, Node_Perms.read_node);
      IDiffSource vCandidate = xFindCandidate(getParamCandidateRefUri());
      // Both permissions are checked only after both sources are found, so an unknown item is
      // reported before a denial.
      vBase.checkPermission();
      vCandidate.checkPermission();
      fChanges = xDiff(vBase, vCandidate);
    } catch (Exception e) {
      // Every failure, including a denied permission, ends up in fError. fChanges then stays null,
      // and the dialog is still returned.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  protected IHWorkspace xFindWsp(String pWspCode) throws Exception {
    IHWorkspace vWsp = getService().getRepository(this).getWsp(pWspCode, true);
    if (vWsp == null) throw LogMgr.newException("Workspace '%s' unknown.", pWspCode);
    return vWsp;
  }

  protected ISrcNode xFindNode(IHWorkspace pWsp, String pRefUri) throws Exception {
    ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(pWsp.findNodeByUri(""), pRefUri);
    // A node whose content status is not 1 is treated as unknown, the same as a missing one.
    if (vNode == null || vNode.getContentStatus() != 1) throw LogMgr.newException("Item '%s' unknown in workspace '%s'.", pRefUri, pWsp.hGetCodeWorkspace());
    return vNode;
  }

  /** Source candidate : celle du premier fournisseur qui connaît une référence "special:...". */
  protected IDiffSource xFindCandidate(String pRefUri) throws Exception {
    // Providers are asked in list order, and the first non-null source wins. If none answers, the
    // reference is an error and is never read as a plain refUri.
    if (pRefUri != null && pRefUri.startsWith(SPECIAL_PREFIX)) {
      for (IDiffSourceProvider vProvider : getService().getSpecialProviders().asFrozenList()) {
        IDiffSource vSource = vProvider.getDiff(pRefUri, this);
        if (vSource != null) return vSource;
      }
      throw LogMgr.newException("No diff source for '%s'.", pRefUri);
    }
    IHWorkspace vWsp = fCandidateWorkspace != null ? fCandidateWorkspace : fBaseWorkspace;
    return new SvcWspDiff.WspDiffSource(vWsp, xFindNode(vWsp, pRefUri), Node_Perms.read_node);
  }

  /**
   * Compare les documents des deux sources, sans les blancs entre éléments ; une valeur d'attribut
   * refUri qui ne diffère que par sa forme (id ou uri) n'est pas une différence.
   */
  protected List<Change> xDiff(IDiffSource pBase, IDiffSource pCandidate) throws Exception {
    // ignoreWhitespace drops whitespace-only text between elements and trims text. Spacing around
    // text therefore never counts as a change.
    Iterable<org.xmlunit.diff.Difference> vDiffs = DiffBuilder.compare(Input.fromDocument(pBase.getSource()))
        .withTest(Input.fromDocument(pCandidate.getSource())).ignoreWhitespace()
        .withDifferenceEvaluator(DifferenceEvaluators.chain(DifferenceEvaluators.Default, (pComparison, pOutcome) -> {
          // Only attribute values that the default evaluator found different are re-examined. Any
          // other outcome passes through unchanged.
          if (pOutcome != ComparisonResult.DIFFERENT || pComparison.getType() != ComparisonType.ATTR_VALUE) return pOutcome;
          Node vAtt = pComparison.getControlDetails().getTarget();
          // A DOM built without namespace awareness has no local name, so the qualified name is
          // used. Both "refUri" and "x:refUri" match.
          String vName = vAtt.getLocalName() != null ? vAtt.getLocalName() : vAtt.getNodeName();
          if (!vName.equals("refUri") && !vName.endsWith(":refUri")) return pOutcome;
          // Each side is canonized in its own source. An id and an uri naming the same item
          // therefore compare equal.
          String vBaseRef = pBase.getRefUriCanonizer().canonizeRefUri(((Attr) vAtt).getValue());
          String vCandRef = pCandidate.getRefUriCanonizer().canonizeRefUri(((Attr) pComparison.getTestDetails().getTarget()).getValue());
          return vBaseRef.equals(vCandRef) ? ComparisonResult.EQUAL : pOutcome;
        })).checkForIdentical().build().getDifferences();
    List<Change> vChanges = new ArrayList<Change>();
    for (org.xmlunit.diff.Difference vDiff : vDiffs) vChanges.add(new Change(vDiff.getComparison()));
    return vChanges;
  }
}
