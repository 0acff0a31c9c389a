/*
 * Creates a workspace from batch XML, then runs the nested tasks against it. While the task
 * element is parsed, the createParams child goes to a XON handler that yields a parameter map.
 * wspType or wspTypeDef, and each wspOption or wspOptionDef, become workspace type references, and
 * any other child is passed to the inherited sequence handling as a subtask. run resolves
 * variables in the parameters, asks the repository's workspace provider to create the workspace,
 * publishes its code and handler as batch variables, then runs the subtasks. buildRichStatus
 * reports the status, the created code and the subtask statuses.
 */
package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.fw.log.LogMgr;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * 
 * @x.info
 * nature = 'batchTask'
 * name = 'createWsp'
 *  <b>createWsp</b> crée le Wsp et déclenche une séquence de tâches.<br />
 *  Exemple :<br/>
 *  
 * <pre>
 * &lt;createWsp varCreatedWspCode='aIdentifierTheCreatedWsp'>
 *  &lt;createParams createdCode='createdWspCode'  
 *  createdProviderConfig='{od:org.example.mySampleProviderWorskpace}'    
 *  jsonConfig='{sampleField:'anExample'}'/>
 *  &lt;print mode='json' msg='$&#123;v:aIdentifierTheCreatedWsp}'>
 *  &lt;/print>
 *  &lt;/createWsp>
 * </pre>
 */
public class CreateWspTask extends SequenceTask {

  public static final String TAG_CREATEWSP = "createWsp";
  public static final String ATT_VAR_CREATED_WSP_CODE = "varCreatedWspCode";
  public static final String TAG_CREATEPARAMS = "createParams";

  /**
   * One XON handler is used for the createParams child, and xEndElement reads its loaded object
   * back.
   */
  protected XonParser.XonSaxHandler fSubHandler = new XonParser.XonSaxHandler();

  protected String fVarCreatedWsp;
  protected Map<String, Object> fCreateParams;
  protected WspTypeInst fWspType;
  /**
   * Stays null when no wspOption element appears, and WspTypeInst.create receives it as is.
   */
  protected List<IWspTypeRef> fWspOptions;

  /**
   * Set only after a successful creation; buildRichStatus reads it to report the created code.
   */
  protected IWspDefinition fWspDefCreated;

  /**
   * Delegates the common attribute handling to SequenceTask, then keeps the variable name
   * unresolved so that run can resolve it against the batch context.
   */
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fVarCreatedWsp = pAtts.getValue(ATT_VAR_CREATED_WSP_CODE);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_CREATEPARAMS) {
      // The XON handler takes over the children of createParams, so they are never treated as
      // subtasks here.
      fSubHandler.initSaxHandlerForChildren(getXMLReader());
      return false;
    } else if (pLocalName == "wspType" || pLocalName == "wspTypeDef") {
      // A later wspType or wspTypeDef replaces an earlier one, so only the last is kept.
      fWspType = new WspTypeInst(pAttributes);
      return false;
    } else if (pLocalName == "wspOption" || pLocalName == "wspOptionDef") {
      if (fWspOptions == null) {
        fWspOptions = new ArrayList<>();
      }
      fWspOptions.add(new WspTypeRef(pAttributes, true));
      return false;
    }
    // Any other element is handled by SequenceTask, which starts it as a subtask.
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CREATEPARAMS) {
      // Captures the map built from the createParams children once that element closes.
      fCreateParams = (Map<String, Object>) fSubHandler.getLoadedObject();
    }
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // Keeps the previous _CurrentWspCode value, saved only when subtasks exist, so the finally
    // block can restore it for enclosing tasks.
    BatchContext.VarValue vCurrentWsp = fSubTasks == null ? null : fBatchContext.getVariable("_CurrentWspCode");
    try {
      checkRestrictions();
      try {
        if (fWspType == null) {
          throw LogMgr.newException("No wspType declared");
        }
        IRepository vRepos = ((BatchWspContext) fBatchContext).getRepository();

        IWspTypeInst vWspType = WspTypeInst.create(fWspType, fWspOptions);

        // Variables are replaced throughout the nested parameter structure before the provider
        // sees it.
        fWspDefCreated = vRepos.getWspProvider().createWsp((Map<String, Object>) deepReplaceVarsInJson(fCreateParams, fBatchContext), vWspType);

        if (fVarCreatedWsp != null) {
          // The variable name may itself contain variables, so it is resolved before the created
          // code is stored under it.
          fBatchContext.setVariable(replaceVars(fVarCreatedWsp, fBatchContext), fWspDefCreated.getWspCode(), true);
        }
        if (fSubTasks != null) {
          // Subtasks find the new workspace through _CurrentWspCode, which holds its handler
          // rather than its code.
          fBatchContext.setVariable("_CurrentWspCode", vRepos.getWspHandler(fWspDefCreated.getWspCode(), true), false);
        }
      } catch (Exception e) {
        vEndStatus = IBatchTask.StatusTask.Failed;
        fErrorMsg = LogMgr.getMessage(e);
        if (sTraceBatchErrors.isEnabled()) {
          LogMgr.publishMessage(fErrorMsg);
        }
      }
      // Subtasks run only when creation succeeded; otherwise the task ends Failed without running
      // any of them.
      if (vEndStatus != IBatchTask.StatusTask.Failed) {
        if (fSubTasks != null) {
          vEndStatus = runSequence(vEndStatus);
        }
      }
    } finally {
      xSetStatus(vEndStatus);
      if (fSubTasks != null) {
        fBatchContext.setVariable("_CurrentWspCode", vCurrentWsp);
      }
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());

    // The wspCodeCreated attribute appears only after a successful creation.
    if (fWspDefCreated != null) {
      pXmlWriter.writeAttribute("wspCodeCreated", fWspDefCreated.getWspCode());
    }
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    // écrire le status des sous tâches
    for (int i = 0; fSubTasks != null && i < fSubTasks.size(); i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());

  }
}
