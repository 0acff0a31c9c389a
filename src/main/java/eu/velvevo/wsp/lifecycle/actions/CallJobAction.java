package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.service.executor.SvcExecutor;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/* Action utilisée dans une transition pour déclencher l'exécution d'un job.
 *  
 * Parametres du xml :
 *   - continueIfFailed  valeur retournée par l'action en cas d'échec
 *   - callJobId         code du job à executer 
 *   
 * Paramètres spécifiques du Job
 *   <jobParam key="param1" value="value" />
 *   <jobParam key="param12" value="value2" />
 * 
 * Paramètres systématiquement ajoutés pour le job
 * - _CurrentWspCode : le code du workspace de la ressource
 * - _CurrentSrcUri : le srcUri de la ressource
 */

public class CallJobAction extends LcActionBase {

  /**
   * Nom du paramètre du job contenant le code du workspace dans lequel se trouve la ressource
   */
  static public final String CURRENTWSPCODE_PARAM = "_CurrentWspCode";

  /**
   * Nom du paramètre du job contenant le srcUri de la ressource
   */
  static public final String CURRENTSRCURI_PARAM = "_CurrentSrcUri";

  /**
   * Valeur retournée par l'action en cas d'échec (l'erreur est publiée dans tous les cas).
   */
  protected boolean fContinueIfFailed = true;

  /**
   * L'id du job à appeler
   */
  protected String fCallJobId;

  /**
   * Les paramètres spécifiques du Job
   */
  protected HashMap<String, Object> fJobParams;

  /**
   * Starts the job fCallJobId for the item held in the dialog var "itemSrcNode". Any failure,
   * including an unknown job id, is published and the action returns fContinueIfFailed; on success
   * it returns true.
   */
  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {

      IHWorkspace vWsp = vNode.getWorkspace();

      SvcExecutor vSvcExec = (SvcExecutor) pDialog.getUniverse().getService("executor");
      IExecutor vExecutor = vSvcExec.getExecutor();

      // On clone les paramètres du job
      Map<String, Object> vJobParams = (fJobParams == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(fJobParams);

      // On y ajoute le code du workspace et le srcUri
      vJobParams.put(CURRENTWSPCODE_PARAM, vWsp.hGetCodeWorkspace());
      // The two system params are put after the copy of the jobParam values, so a jobParam
      // declared with the key _CurrentWspCode or _CurrentSrcUri is overwritten.
      vJobParams.put(CURRENTSRCURI_PARAM, vNode.getSrcUri());

      // On recupere le jobDef
      SvcExecutor.JobDef vJobDef = vSvcExec.getJobDef(fCallJobId);
      if(vJobDef == null) throw LogMgr.newException("Unknown Job " + fCallJobId);

      // On crée le job
      IJob vJob = vJobDef.newJob(JsonSerializer.stringify(vJobParams));
      // The job receives its params as one JSON string built from the map. Working on a copy keeps
      // fJobParams, shared by every run of this action, unchanged.
      vExecutor.executeJob(vJob, vJobDef.getExecOptions());

    } catch(Exception e) {
      LogMgr.publishException(e, "Fail to call job for refUri : " + vNode.getSrcUri());
      return fContinueIfFailed;
    }
    return true;
  }


  /**
   * Reads the attributes, then the jobParam children. If a key is repeated, the last value wins.
   */
  @Override
  public void initFromXml(final IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    fContinueIfFailed = Options.isTrue(pAttributes.getValue("continueIfFailed"));
    fCallJobId = pAttributes.getValue("callJobId");

    // On recupere les éventuels paramètres
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
        if(pLocalName == "jobParam") {
          // The map is created only on the first jobParam, so it stays null when none is declared;
          // execAction then starts from an empty map.
          if(fJobParams == null) fJobParams = new HashMap<String, Object>();
          fJobParams.put(pAttrs.getValue("key"), pAttrs.getValue("value"));
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
