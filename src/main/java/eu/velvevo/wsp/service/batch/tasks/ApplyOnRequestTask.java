package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;

import eu.velvevo.fw.log.LogMgr;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.filters.StringInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Batch task that runs a search request on a workspace and replays its child tasks once per result
 * row, binding the row's src URI and workspace in the context before each pass.
 */
public class ApplyOnRequestTask extends SequenceTask {
  
  /** tag de la requête */
  public static final String TAG_REQUEST = "request";
  /** tag qui extrait une var depuis un srcfield */
  public static final String TAG_VAR_FROM_SRCFIELD = "varFromSrcField";
  /** attribut avec le code du wsp */
  public static final String ATT_WSP_CODE = "wspCode";
  /** Attribut en sortie, nom de la variable contenant le nombre de fois ou la séquence a été exécutée */
  public static final String ATT_VAR_ITEM_COUNTER = "varCounter";
  /** Attribut le max des résultats supportés par cette tache */
  public static final String ATT_MAX_RESULT = "maxResult";
  /** Attribut pour indiquer si il est nécessaire de générer une exceptio si il y'a plus des résultats que n,
   * @see {@link #ATT_MAX_RESULT}  
   */
  public static final String ATT_ERROR_ON_MORE_THAN_MAX_RESULT = "errorOnMoreThanMaxResult";
  /** Attribut pour indiquer si il est nécessaire de générer une exceptio si il y'a aucune résultat  */
  public static final String ATT_ERROR_ON_NO_RESULT = "errorOnNoResult";
  
  /** le wspCode donné en attribut */
  protected String fWspCode;
  /** le nom de la variable courante pour le nombre de tours */
  protected String fVarCounterCurrent;
  
  /** le max des résultats supportés par cette tache */
  protected int fMaxResult = Integer.MAX_VALUE;
  /** si true une error est déclanchée quand maxResult est dépassé**/
  protected boolean fErrorOnMoreThanMaxResult = true;
  /** si true une error est déclanchée quand aucun résultat**/
  protected boolean fErrorOnNoResult = true;
  
  /** Les éléments varFromSrcField */
  protected Map<String, String> fVarsFromSrcFieldCurrent;
  /** Pour conserver tout les srcUri traitées */
  protected Set<String> fSrcUriList;
  /** Le Wrapper pour garder la requête sous forme XML */
  protected RequestSaxHandlerWrapper fRequestWrapper;
  /** le  nombre de fois ou la séquence a été exécutée */
  protected int fCounter = 0;
  
  /**
   * Captures the request element as raw XML text, so variables can be replaced in the text at run
   * time before it is parsed into a request object.
   */
  protected static class RequestSaxHandlerWrapper extends FragmentSaxHandlerBase {
    
    protected StringWriter fXmlWriter = new StringWriter();
    protected String fRequest;
    /**
     * The serializer writes into fXmlWriter; fRequest is read from that buffer once the root
     * element closes.
     */
    protected XMLSerializer fXml = new XMLSerializer(fXmlWriter, XMLSerializer.XML_OUTPUT);
    
    public RequestSaxHandlerWrapper() throws SAXException{
      fXml.startDocument();
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)  throws Exception {
      fXml.startElement(null, pLocalName, pQName, pAttributes);
      return true;
    }
    
    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
        fXml.endElement(null, pLocalName, pQName);
        // At the end of the root element the captured text is frozen and the serializer released,
        // so getRawRequest stays null until the whole request element has been read.
        if(isRootElt()){
            fRequest =  fXmlWriter.toString();
            fXml = null;
        }
    }
    
    public String getRawRequest() {
        return fRequest;
    }

    /**
     * Parses the text after variable replacement, so each run builds a fresh request from the
     * current context values.
     */
    public RequestEditable parseRequest(String pRequest) throws SAXException, ParserConfigurationException, IOException {
        XMLReader vReader =  PoolXmlReader.singleton().popXmlReader(true);
        RequestSaxHandler vHandler = new RequestSaxHandler();
        vHandler.initSaxHandlerForRoot(vReader);
        try(StringInputStream vInput = new StringInputStream(pRequest)){        
            vReader.parse(new InputSource(vInput));
        }
        return vHandler.getRequest();
    }

  }
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fVarCounterCurrent = pAtts.getValue(ATT_VAR_ITEM_COUNTER);

    // Every boolean option defaults to true and is only turned off by a value that Options.isFalse
    // accepts.
    fHaltOnError = !Options.isFalse(pAtts.getValue("haltOnError"));
    if(pAtts.getValue(ATT_MAX_RESULT) != null){
      // A non-numeric maxResult throws NumberFormatException here, while the task is being read
      // rather than when it runs.
      fMaxResult = Integer.parseInt(pAtts.getValue(ATT_MAX_RESULT)); 
    }
    fErrorOnMoreThanMaxResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_MORE_THAN_MAX_RESULT));
    fErrorOnNoResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_NO_RESULT));
    return this;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)  throws Exception {
     // Tag names are compared with ==, which relies on the parser handing over interned strings
     // that match the constant literals.
     if (pLocalName == TAG_REQUEST) {
      fRequestWrapper = new RequestSaxHandlerWrapper(); 
      fRequestWrapper.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      return false;
    }if (pLocalName == TAG_VAR_FROM_SRCFIELD) {
      if(fVarsFromSrcFieldCurrent == null){
        fVarsFromSrcFieldCurrent = new HashMap<String, String>();
      }
      // Each varFromSrcField maps a batch variable to a field name; a repeated var name keeps only
      // the last field given.
      fVarsFromSrcFieldCurrent.put(pAttributes.getValue("var"), pAttributes.getValue("field"));
      return false;
    } else {
      // Sinon une tache génère une sous tache
      IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
      if (vTask != null) {
        fSubTasks.add(vTask);
      }
      // Et on ne commence pas la lecure de cette nouvelle tache
      return false;
    }
  }
  
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // The previous values are saved only when there are child tasks, because only then are these
    // variables overwritten and restored in finally.
    BatchContext.VarValue vCurrentSrcUri = fSubTasks == null ? null : fBatchContext.getVariable("_CurrentSrcUri");
    BatchContext.VarValue vCurrentWsp = fSubTasks == null ? null : fBatchContext.getVariable("_CurrentWspCode");
    try {
      checkRestrictions();

      String vWspCode = replaceVars(fWspCode, fBatchContext);
      IHWorkspace vWsp = ((BatchWspContext) fBatchContext).findWspHandler(vWspCode).getWspWaitMigr();

      RequestEditable vRequest = fRequestWrapper.parseRequest(replaceVars(fRequestWrapper.getRawRequest(), fBatchContext));
      // remplacer les variables du request par les variables globales
      for (Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()) {
        // Context variables are copied into the request after parsing, so a request variable with
        // the same name takes the batch value.
        vRequest.setVariableValue(vVar.getKey(), vVar.getValue().getValue());
      }
      // Executer la requête
      Iterator<? extends ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(vRequest, vWsp.findNodeByUri(""));
      // Recreated on every run, so the status lists only the URIs seen in the latest run; a node
      // met twice is listed once.
      fSrcUriList = new HashSet<String>();
      fCounter = 0;
      if (vResultIt.hasNext()) {
        do {
          // fCounter is reset at the start of each run, so it counts only the rows of this run.
          fCounter++;
          ISrcNode vSrcNode = vResultIt.next().getSrcNode();
          fSrcUriList.add(vSrcNode.getSrcUri());
          // gestion des variables via srcFields
          if (fVarsFromSrcFieldCurrent != null) {
            for (Map.Entry<String, String> vVarEntry : fVarsFromSrcFieldCurrent.entrySet()) {
              fBatchContext.setVariable(vVarEntry.getKey(), SrcFeatureFields.getField(vSrcNode, vVarEntry.getValue()), false);
            }
          }
          // gestion de la variable counter
          if(fVarCounterCurrent != null ){
            // The counter is one-based: it holds 1 on the first row and 3 on the third.
            fBatchContext.setVariable(replaceVars(fVarCounterCurrent, fBatchContext),Integer.valueOf(this.fCounter), false);            
          }
          // Déclencher les sous tâches si il y en a
          if (fSubTasks != null && vEndStatus != IBatchTask.StatusTask.Failed) {
            fBatchContext.setVariable("_CurrentSrcUri", vSrcNode.getSrcUri(), false);
            fBatchContext.setVariable("_CurrentWspCode", vWsp.getWspHandler(), false);

            vEndStatus = runSequence(vEndStatus);     
          }
          // arrêt sur maxResult
        } while(vResultIt.hasNext() && (!fHaltOnError || vEndStatus != IBatchTask.StatusTask.Failed) && fCounter < fMaxResult );   
      }
      // Rows left over after maxResult make the task fail, unless errorOnMoreThanMaxResult is
      // false; the rows already processed are not undone.
      if( vResultIt.hasNext() && fErrorOnMoreThanMaxResult){
        throw LogMgr.newException("More result on request ! (max : %s)", fMaxResult);
      }
      // An empty search counts as a failure unless errorOnNoResult is false.
      if( fCounter==0 && fErrorOnNoResult){
        throw LogMgr.newException("No result on request !");
      }
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      // Restoring in finally puts the enclosing task's current src and workspace back, even if the
      // search fails.
      xSetStatus(vEndStatus);
      if (fSubTasks != null) {
        fBatchContext.setVariable("_CurrentSrcUri", vCurrentSrcUri);
        fBatchContext.setVariable("_CurrentWspCode", vCurrentWsp);
      }
    }
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    
    pXmlWriter.writeAttribute("countBrowsedResult", String.valueOf( fCounter ));
    
    pXmlWriter.writeEndOpenTag();
    if(fSrcUriList != null){
        // écriture des srcUri des root concernées
        Iterator<String> vSrcUriListIt = fSrcUriList.iterator();
        while(vSrcUriListIt.hasNext()){
          pXmlWriter.writeTag("item", vSrcUriListIt.next());
        }
    }
    xWriteError(pXmlWriter);
    // écrire le status des sous tâches
    for (int i = 0, s = fSubTasks == null ? 0 : fSubTasks.size(); i < s; i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
