/*
 * Creates a version of one node of a wsp. The reader sets the refUri and an optional comment, and
 * xExecute finds the wsp from the dialog parameter and the node from the refUri before recording
 * the version with the comment as an attribute. Failures are caught and kept in fError for the
 * sender instead of being thrown. Create is the default action; others go to the base dialog.
 */
package eu.velvevo.wsp.service.versions;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.HashMap;
import java.util.Map;

/**
 * Create : fige l'état courant du noeud (refUri) du wsp dont le code est le paramètre (param), avec
 * un commentaire. Une erreur est gardée (getError()) et rendue par le sender.
 */
public class SvcVersionsDialog extends HSDialog {

  public static final String CDACTION_CREATE = "Create";

  public static String sSvcVersionsReader = "SvcVersionsReader";
  public static String sSvcVersionsSender = "SvcVersionsSender";

  protected String fRefUri = null;
  protected String fComment = null;
  protected ILogMsg fError = null;

  public SvcVersionsDialog(SvcVersions pService) {
    super(pService);
  }

  public void setRefUri(String pRefUri) {
    fRefUri = pRefUri;
  }

  public void setComment(String pComment) {
    fComment = pComment;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcVersionsReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcVersionsSender;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_CREATE;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    if (!CDACTION_CREATE.equals(hGetCdAction())) return super.xExecute();
    try {
      String vWspCode = hGetParam();
      IHWorkspace vWsp = ((SvcVersions) fService).getRepository(this).getWsp(vWspCode, true);
      if (vWsp == null) throw LogMgr.newException("Workspace '%s' unknown.", vWspCode);
      // The refUri is resolved from the node of the empty uri of the wsp.
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), fRefUri);
      Map<String, Object> vAtts = new HashMap<String, Object>();
      // Without a comment, the attribute map is passed empty.
      if (fComment != null) vAtts.put("comment", fComment);
      SrcFeatureVersions.createNetVersion(vNode, (String) null, vAtts);
    } catch (Exception e) {
      // The refUri is added to the exception's message before it is kept, so the error the sender
      // renders names it.
      LogMgr.addMessage(e, "Fail to create a version of refUri : " + fRefUri);
      fError = LogMgr.getMessage(e);
    }
    // The dialog is returned whether creation worked or not; only getError() tells them apart.
    return this;
  }
}
