package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Tâche qui envoie une requête http vers une url distante, par le service de contenu distant
 * (attribut svcRemoteContent, "remoteContent" par défaut). La requête est décrite par l'élément fils
 * sendProps (objet xon : url, method, addQSParams, headers, voir {@link SendRequest}) ; son corps est
 * le contenu que donne le fournisseur de l'élément fils contentProvider, chargé par la classe de son
 * attribut loader (un {@link IObjectLoader} de {@link IContentProvider}). Les variables du batch
 * ({nom}) sont remplacées dans les propriétés à chaque exécution. Le statut de la réponse est posé
 * dans la variable nommée par varStatus ; un statut de 400 ou plus fait échouer la tâche.
 */
public class SendRequestTask extends TaskBase {

  /**
   * Fournisseur du contenu envoyé par la tâche.
   */
  public interface IContentProvider {

    /** Contenu à envoyer, null pour une requête sans corps. */
    public IByteStream getContent(BatchContext pBatchContext) throws Exception;
  }

  public static final String TAG_SENDPROPS = "sendProps";

  public static final String TAG_CONTENTPROVIDER = "contentProvider";

  public static final String ATT_LOADER = "loader";

  public static final String ATT_SVC_REMOTE_CODE = "svcRemoteContent";

  public static final String ATT_VAR_STATUS = "varStatus";

  /**
   * Default code of the remote content service. It is replaced only by a non-null svcRemoteContent
   * attribute.
   */
  protected String fSvcRemoteCode = "remoteContent";

  /**
   * Null means no variable receives the status.
   */
  protected String fVarStatus = null;

  /** Propriétés de la requête, gardées en xon pour que chaque exécution en reparte. */
  protected String fSendProps = null;

  /**
   * Map filled while sendProps is parsed. It is null again once serialised into fSendProps.
   */
  protected Map<String, Object> fSendPropsXon = null;

  protected IObjectLoader<? extends IContentProvider> fContentProviderLoader = null;

  /** Statut de la dernière réponse, 0 tant qu'aucune requête n'est partie. */
  protected int fRespStatus = 0;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    if (pAtts.getValue(ATT_SVC_REMOTE_CODE) != null) fSvcRemoteCode = pAtts.getValue(ATT_SVC_REMOTE_CODE);
    fVarStatus = pAtts.getValue(ATT_VAR_STATUS);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName.equals(TAG_SENDPROPS)) {
      // The xon handler takes over the children of sendProps. The map it returns fills as parsing
      // continues and is serialised when the element ends.
      XonParser.XonSaxHandler vXon = new XonParser.XonSaxHandler().startObject(null);
      vXon.initSaxHandlerForChildren(getXMLReader());
      fSendPropsXon = (Map<String, Object>) vXon.getLoadedObject();
    } else if (pLocalName.equals(TAG_CONTENTPROVIDER)) {
      String vLoader = pAttributes.getValue(ATT_LOADER);
      if (vLoader == null) throw LogMgr.newException("Attribut '%s' absent de l'élément '%s'.", ATT_LOADER, TAG_CONTENTPROVIDER);
      // The loader class needs a no-argument constructor and must produce an IContentProvider.
      fContentProviderLoader = (IObjectLoader<? extends IContentProvider>) ClassLoading.forName(vLoader).getDeclaredConstructor().newInstance();
      // L'élément contentProvider est la racine du fragment lu par le loader.
      fContentProviderLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName.equals(TAG_SENDPROPS)) {
      // Builder taken from a pool and released by getStringAndFreeStringBuilder.
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      new XonSerializer(vSb).valObject(fSendPropsXon);
      fSendProps = PoolBuffers.getStringAndFreeStringBuilder(vSb);
      fSendPropsXon = null;
    }
    // The base end handler runs for every element, sendProps included.
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      if (fSendProps == null) throw LogMgr.newException("Elément '%s' absent de la tâche.", TAG_SENDPROPS);
      // Variables are copied as plain values, the form that replaceProps reads.
      Map<String, Object> vVars = new HashMap<String, Object>();
      for (Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()) {
        vVars.put(vVar.getKey(), vVar.getValue().getValue());
      }
      // Reparsed from the xon string on every run. Replacements therefore never alter the stored
      // properties, and each run starts from the raw values.
      Map<String, Object> vParams = (Map<String, Object>) new XonParser().parseValue(fSendProps);
      SystemPropsParser.replaceProps(vParams, vVars);
      // Without a contentProvider element, the request has no body.
      IContentProvider vProvider = fContentProviderLoader != null ? fContentProviderLoader.getLoadedObject() : null;
      IByteStream vContent = vProvider != null ? vProvider.getContent(fBatchContext) : null;
      ISvcRemoteContent vSvc = (ISvcRemoteContent) fBatchContext.getUniverse().getService(fSvcRemoteCode);
      if (vSvc == null) throw LogMgr.newException("Service '%s' absent de l'univers.", fSvcRemoteCode);
      HttpRespSimpleStatus vResp = new SendRequest(vSvc).sendRequest(vParams, vContent, fBatchContext.getDialog());
      fRespStatus = vResp.getStatus();
      // The variable name may itself contain batch variables. The status is stored before the
      // error check, so it is set even for a 400 or higher response.
      if (fVarStatus != null) fBatchContext.setVariable(replaceVars(fVarStatus, fBatchContext), Integer.valueOf(fRespStatus), true);
      // For example, 404 or 500 fail the task, while 204 or 302 do not.
      if (fRespStatus >= 400) throw LogMgr.newException("Send request in error : %s", fRespStatus);
    } catch (Exception e) {
      // Any failure, including a missing service or an error status, ends as Failed with its
      // message kept for the rich status.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      // The end status is set in every case, and is Finished only if no exception occurred.
      xSetStatus(vEndStatus);
    }
  }

  /** Statut : celui de la tâche, avec le statut http de la réponse (respStatus). */
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // Written only once a response was received. 0 means no request went out, or the task failed
    // before sending.
    if (fRespStatus > 0) pXmlWriter.writeAttribute("respStatus", String.valueOf(fRespStatus));
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
