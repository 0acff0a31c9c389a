/*
 * Handles the two stored-properties requests for one source node. The reader fills srcRef,
 * codeGenStack and, for a save, the body stream. xExecuteDialog then resolves the workspace and
 * the source, checks the matching permission when enhanced security is on, and saves only for
 * SaveGenProps. For GetGenProps the sender later reads the file through getGenPropsPath, which
 * depends on findSrc having already set the workspace and source. Any other action is passed to
 * the base class.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.nio.file.Path;

public class SvcGenPropsStoredDialog extends SvcDialogBase {

  /**
   * Only GetGenProps carries the SafeCdAction annotation; it is also the default action.
   */
  @SafeCdAction
  public static final String CDACTION_GetGenProps = "GetGenProps";
  public static final String CDACTION_SaveGenProps = "SaveGenProps";

  protected String fParamSrcRef;
  protected String fParamCodeGenStack;
  /**
   * Request body; set only for SaveGenProps and consumed by saveGenProps.
   */
  protected InputStream fParamGenProps;

  /**
   * Together with fSrc, this stays null until findSrc runs for one of the two actions.
   */
  protected IHWorkspace fWorkspace;
  protected ISrcNode fSrc;

  public SvcGenPropsStoredDialog(SvcGenPropsStored pService) {
    super(pService);
  }

  public void setParamSrcRef(String pRefUri) {
    fParamSrcRef = pRefUri;
  }

  public String getParamSrcRef() {
    return fParamSrcRef;
  }

  public void setParamCodeGenStack(String pParamCodeGenStack) {
    fParamCodeGenStack = pParamCodeGenStack;
  }

  public String getParamCodeGenStack() {
    return fParamCodeGenStack;
  }

  public void setParamGenProps(InputStream pParamGenProps) {
    fParamGenProps = pParamGenProps;
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence; otherwise the shared servlet
    // reader fills the parameters.
    return (pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcGenPropsStoredReader.SINGLETON);
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result sender declared in the exec frame takes precedence over the shared sender.
    return (pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcGenPropsStoredSender.SINGLETON);
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public Path getGenPropsPath() throws Exception {
    // Valid only after xExecuteDialog has run findSrc; before that the workspace and source are
    // null.
    return getService().getGenPropsPath(fWorkspace, fSrc, fParamCodeGenStack);
  }

  protected String getDefaultCdAction() {
    return CDACTION_GetGenProps;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (CDACTION_SaveGenProps.equals(vCdAction)) {
      findSrc();
      if (ScSecurity.isEnhancedSecurity()) {
        fWorkspace.checkPermission(SvcGenPropsStored_Perms.SaveGenProps, fSrc);
      }
      getService().saveGenProps(fWorkspace, fSrc, fParamCodeGenStack, fParamGenProps);
    } else if (CDACTION_GetGenProps.equals(vCdAction)) {
      findSrc();
      if (ScSecurity.isEnhancedSecurity()) {
        fWorkspace.checkPermission(SvcGenPropsStored_Perms.GetGenProps, fSrc);
      }
    } else
      return super.xExecuteDialog();
    return this;
  }

  protected void findSrc() throws Exception {
    // The dialog's own parameter carries the workspace code.
    String vWspCode = getParam();
    fWorkspace = getService().getRepository(this).getWsp(vWspCode, true);
    if (fWorkspace == null)
      throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
    // The source reference is resolved starting from the workspace's root node.
    fSrc = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), getParamSrcRef());
  }

  @Override
  public SvcGenPropsStored getService() {
    return (SvcGenPropsStored) super.getService();
  }
}
