package eu.velvevo.wsp.service.privatefolder;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.util.ArrayList;

/**
 * GetSrc / PutSrc (voir {@link SvcWspSrcDialog}) dans le dossier privé du noeud (privateUri) du wsp
 * dont le code est le paramètre : les refUri y sont résolues à partir de ce dossier.
 */
public class SvcPrivateFolderDialog extends SvcWspSrcDialog {

  public static String sSvcPrivateFolderReader = "SvcPrivateFolderReader";

  protected String fParamPrivateUri = null;

  public SvcPrivateFolderDialog(SvcPrivateFolder pService) {
    super(pService);
  }

  public void setParamPrivateUri(String pPrivateUri) {
    fParamPrivateUri = pPrivateUri;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcPrivateFolderReader;
  }

  @Override
  protected void findSrc() throws Exception {
    try {
      String vWspCode = hGetParam();
      fWorkspace = ((SvcPrivateFolder) fService).getRepository(this).getWsp(vWspCode, true);
      if (fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
      // A null privateUri asks for the folder at the empty path. The result must be a source node,
      // or the request fails.
      ISrcServer vFolder = fWorkspace.getPrivateDataFolder(fParamPrivateUri != null ? fParamPrivateUri : "");
      if (!(vFolder instanceof ISrcNode)) throw LogMgr.newException("The private folder of '%s' gives no source node.", fParamPrivateUri);
      // A single refUri takes precedence over refUris. With neither, no node is looked up.
      if (fParamRefUri != null) {
        fSrcNode = xFindInFolder((ISrcNode) vFolder, fParamRefUri);
      } else if (fParamRefUris != null) {
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          fSrcNodes.add(xFindInFolder((ISrcNode) vFolder, vRefUri));
        }
      }
    } catch (Exception e) {
      // Errors are kept in fError rather than thrown, and getting the dialog's result is left to
      // the caller.
      LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri + " in private folder " + fParamPrivateUri);
      fError = LogMgr.getMessage(e);
    }
  }

  /** Le noeud de la refUri, lue à partir du dossier privé : "/notes.txt" y désigne notes.txt. */
  protected ISrcNode xFindInFolder(ISrcNode pFolder, String pRefUri) throws Exception {
    // Only one leading slash is stripped, so "/" and "" both give the folder itself.
    String vPath = pRefUri.startsWith("/") ? pRefUri.substring(1) : pRefUri;
    return vPath.length() == 0 ? pFolder : SrcFeaturePaths.findNodeByPath(pFolder, vPath, false);
  }
}
