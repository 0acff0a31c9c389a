package eu.velvevo.wsp.service.privatefolder;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.util.ArrayList;

/**
 * GetSrc / PutSrc (voir {@link SvcWspSrcDialog}) dans le dossier privé du noeud (privateUri) du wsp
 * dont le code est le paramètre : les refUri y sont résolues à partir de la racine de ce dossier.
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
      ISrcServer vFolder = fWorkspace.getPrivateDataFolder(fParamPrivateUri != null ? fParamPrivateUri : "");
      ISrcContent vRoot = vFolder.findContentByUri("");
      if (!(vRoot instanceof ISrcNode)) throw LogMgr.newException("The private folder of '%s' gives no source node.", fParamPrivateUri);
      if (fParamRefUri != null) {
        fSrcNode = SrcFeatureIds.findNodeByRefUri((ISrcNode) vRoot, fParamRefUri);
      } else if (fParamRefUris != null) {
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri((ISrcNode) vRoot, vRefUri));
        }
      }
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri + " in private folder " + fParamPrivateUri);
      fError = LogMgr.getMessage(e);
    }
  }
}
