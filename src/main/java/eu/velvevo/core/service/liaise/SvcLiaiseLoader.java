package eu.velvevo.core.service.liaise;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

/**
 * Loader du service de liaison, qui reçoit ses messages par l'environnement d'exécution websocket
 * wsExecFrame ; chaque msgConfig déclare un type de message relayé : ses destinataires (all, single
 * ou subset) et la permission (sur le noeud désigné) que doit avoir son émetteur, s'il en demande une :
 * <pre>
 * &lt;service code="liaise" type="eu.velvevo.core.service.liaise.SvcLiaiseLoader" wsExecFrame="Ws"&gt;
 *   &lt;msgConfig type="chat" dispatchTo="all" perm="use"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcLiaiseLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcLiaise vSvc = new SvcLiaise();
        // A missing wsExecFrame stays null and makes initAndLinkSvcs fail.
        vSvc.setWsExecFrameCd(pAttributes.getValue("wsExecFrame"));
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    if (pLocalName == "msgConfig") {
      // dispatchTo must be exactly all, single or subset; any other or missing value makes valueOf
      // throw, and the exception is not caught here. Without perm, the sender is not checked.
      String vPerm = pAttributes.getValue("perm");
      // Une permission que nul service n'a encore déclarée l'est sous "use", sur les noeuds.
      LiaiseMsgConfig vConfig = new LiaiseMsgConfig(LiaiseMsgConfig.EDispatchTo.valueOf(pAttributes.getValue("dispatchTo")),
          vPerm != null ? PermissionMgr.GLOBAL.getOrCreate(vPerm, Root_Perms.use, ISrcNode.PERM_APPLY_ON) : null);
      // msgConfig elements are ignored when the root element did not create a service.
      if (fCurrentService != null) ((SvcLiaise) fCurrentService).addMsgConfig(pAttributes.getValue("type"), vConfig);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
