/*
 * Runs a generator on a workspace item and writes its output to a destination folder, either for
 * the one generator type given by the type attribute or for several types declared as nested type
 * elements. In the second case initTask returns this, and each type element yields a clone with
 * fParent set and its own fType, stored in fSubGenList; the parent keeps fType null and only runs
 * those subtasks in order. run resolves the workspace, root item, generator module and instance
 * definition, builds and checks the destination folder, and handles a write-locked destination by
 * failing or, with coalesceIfPending, by redirecting to another task doing the same generation.
 * Once redirected, getStatus and buildRichStatus report the other task's state.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.module.genpresc.ThreadGen;
import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.m.bdp.univers.support.HInstanceDefBase;
import com.velvevo.m.bdp.univers.support.WInstancesMgrBdp;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GenerateTask extends TaskBase implements Cloneable {

  /**
   * Name of the static property giving the root folder that every destination must stay inside.
   */
  public static final String PROP_DESTPATHROOT = "destPathRoot";

  protected String fWspCode;

  protected String fRootItemUri;

  protected String fDestPath;

  protected String fType = null; // Null si les types sont déclarés en sous-éléments

  /**
   * When true, a locked destination is handled by joining another task with the same generation
   * instead of failing.
   */
  protected boolean fCoalesceIfPending = false;
  
  /**
   * Set only on clones made from nested type elements; it drives the sub-instance URI and the
   * choice of status element.
   */
  protected GenerateTask fParent = null;

  /**
   * Set when this task coalesces with another; volatile so that a status reader on another thread
   * sees it once set.
   */
  protected volatile GenerateTask fRedirectTask = null;
  
  /**
   * Clones built from nested type elements, run in document order; null when there are none.
   */
  protected List<GenerateTask> fSubGenList = null;

  /**
   * Generation driver of the last run; its run method is called directly rather than started as a
   * thread.
   */
  protected volatile ThreadGen fThreadGen = null;

  protected String fErrorMessage = null;

  protected Exception fException = null;

  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAttributes) {
    fTaskDef = pTaskDef;
    fDialog = pDialog;
    fWspCode = pAttributes.getValue("wspCode");
    fRootItemUri = pAttributes.getValue("rootItemUri");
    fDestPath = pAttributes.getValue("destPath");
    fType = pAttributes.getValue("type");
    String tVal = pAttributes.getValue("coalesceIfPending");
    fCoalesceIfPending = (tVal != null) && Boolean.parseBoolean(tVal); 
    // Nested type elements are parsed only when there is no type attribute; with one, nested
    // content is ignored.
    return fType == null ? this : null;
  }

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (pLocalName == "type") {
      // The clone copies every field of this task (workspace, root item, destination path,
      // coalesce flag, dialog), and clone resets its subtask list so the child does not share this
      // one.
      GenerateTask subTask = (GenerateTask) clone();
      subTask.fType = pAtts.getValue("code");
      subTask.fParent = this;
      if(fSubGenList == null) {
        fSubGenList = new ArrayList<>();
      }
      fSubGenList.add(subTask);
      subTask.initSaxHandlerForChildren(getXMLReader());
    }
    return false;
  }

  @Override
  public boolean isSynchPrefered() {
    return false;
  }

  @Override
  public void run() {
    xSetStatus(ITask.StatusTask.Pending);
    ITask.StatusTask returnStatus = ITask.StatusTask.Finished;
    try {
      // A parent of nested types has fType null and goes straight to its subtasks.
      if (fType != null) {
        WServiceBatch service = ((WServiceBatch) fDialog.hGetService());
        IHWorkspace wsp = service.getRepository(fDialog).getWsp(fWspCode, true);
        if (wsp == null) {
          throw new Exception("Workspace '" + fWspCode + "' unknown.");
        }
        // rootItemUri is resolved as a path from the workspace's root node to an item URI before
        // the item definition is looked up.
        IHItemDef rootItemDef = wsp.hGetItemDef(SrcFeaturePaths.findUriByPath(wsp.findNodeByUri(""), fRootItemUri, "", false), null);
        if (rootItemDef == null) {
          throw new Exception("Root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
        }
        // Looks up, on the root item's type, the module registered under the code fType; the cast
        // requires it to be a generator prescription.
        IHModuleGenPresc presc = (IHModuleGenPresc) wsp.hGetItemType(rootItemDef.getUriSs()).hGetModule(fType);
        if (presc == null) {
          throw new Exception("Generator type '" + fType + "' for root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
        }
        
        String typeInst = fType;
        String uriSubInst = null;
        // Example: a nested type "web" under a parent with no type gives uriSubInst "web"; a
        // top-level task with a type attribute keeps null.
        if(fParent != null) {
          uriSubInst = xBuildUriSubInst(new StringBuilder()).toString();
        }
        HInstanceDefBase initRootDef = null;
        // Item-instance generators get an instance definition with data in the item; the others
        // get one without data, named by the type code.
        if(presc.hIsItemInstance()) {
          initRootDef = ((WInstancesMgrBdp) service.hGetUnivers().hGetInstancesMgr()).hCreateInstanceDefDataInItem(wsp, rootItemDef, uriSubInst, true);          
        }
        else {
          initRootDef = ((WInstancesMgrBdp) service.hGetUnivers().hGetInstancesMgr()).hCreateInstanceDefNoData(wsp, rootItemDef, typeInst, uriSubInst, true);        
        }
        
        //Récupérer le dossier de destination
        ISrcNode destRoot = xCreateFolderDest(typeInst,uriSubInst);
        // regarde s'il est verrouillé                
        if (DestLockMgr.get().isDestWriteLocked(destRoot)) {
          if (!fCoalesceIfPending) {
            throw new Exception("Generation already working in this folder destination.");
          }
          else { 
            // regarde s'il y a une autre tache de generation identique
            List<ITask> tasks = service.getTasksByClass(GenerateTask.class);
            for (ITask task : tasks) {
              if(task != this) { // on passe pour trouver une autre avec les mêmes
                GenerateTask otherGenTask = ((GenerateTask)task).lookForSameGen(this);
                if(otherGenTask != null) {
                  // The return still passes through finally, which sets this task's own status to
                  // Finished, while getStatus now reports the other task's; subtasks are not run.
                  fRedirectTask = otherGenTask;
                  return;
                }
              }
            }
            // si pas trouvé et toujours verrouillé
            if (DestLockMgr.get().isDestWriteLocked(destRoot)) {
              // Reached when no matching task was found and the destination is still locked at the
              // second check.
              throw new Exception("This folder destination is locked and coalescing generators is unvailable.");
            }
          }
        }
        // associer le dossier de destination comme la destination du generateur
        IGenerator zeGenerator = presc.popGenerator();
        zeGenerator.setDestRoot(destRoot);
        try {
          // initialiser la destination
          if (zeGenerator.initDestination()) {          
            zeGenerator.setProperty("callerDialog", fDialog);
            ThreadGen threadGen = new ThreadGen();
            threadGen.setProps(presc, initRootDef.hGetInstance(), zeGenerator, fDialog.hGetUser(), null, null, null);
            fThreadGen = threadGen;
            // run is called in this thread, so the generation is complete before any subtask
            // starts.
            threadGen.run();
          }
        }
        catch (Exception e) {          
          // The trace is added and the destination closed before rethrowing; the fixed message set
          // here is kept by the outer catch instead of the exception's own.
          zeGenerator.addTrace(ILogMsg.LogType.FatalError, LogMgr.getMessage(e));
          // fermer la destination
          zeGenerator.closeDestination(true);
          fErrorMessage = "Generation failed.";
          throw e;
        }
      }
      // parcourir les éventuelles sous taches
      if(fSubGenList != null) {
        for (int i = 0; i < fSubGenList.size(); i++) {
          GenerateTask subTask = fSubGenList.get(i);          
          subTask.run();
          // A failed subtask makes this task Failed, but the remaining subtasks still run.
          if (returnStatus == ITask.StatusTask.Finished && subTask.getStatus() == ITask.StatusTask.Failed) {
            returnStatus = ITask.StatusTask.Failed;
          }
        }
      }
    }
    catch (Exception e) {
      fException = e;
      if(fErrorMessage == null) {
        fErrorMessage = e.getMessage();
      }
      LogMgr.publishException(e);
      returnStatus = ITask.StatusTask.Failed;
    }
    finally {
      xSetStatus(returnStatus);
    }
  }
  
  /**
   * Returns this task or its first matching descendant, searched depth first, when root item,
   * type, destination and workspace all equal the given task's; otherwise null. A parent with
   * fType null never matches, since the type comparison is false.
   */
  protected GenerateTask lookForSameGen(GenerateTask otherTask) {
    if(otherTask.fRootItemUri.equals(fRootItemUri) && otherTask.fType.equals(fType) && otherTask.fDestPath.equals(fDestPath) && otherTask.fWspCode.equals(fWspCode)) {
      return this;
    }
    else {
      if(fSubGenList != null) {
        for (GenerateTask subGen : fSubGenList) {
          GenerateTask found = subGen.lookForSameGen(otherTask);
          if(found != null) {
            return found;
          }
        }        
      }
    }
    return null;
  }
  
  /**
   * Joins the type codes of all typed ancestors and this task with "_". Example: grandparent "a",
   * parent "b", this "c" gives "a" then "_b" then "_c", that is "a_b_c".
   */
  protected StringBuilder xBuildUriSubInst(StringBuilder sb) {
    if(fParent != null && fParent.fType != null) {
      fParent.xBuildUriSubInst(sb);
      sb.append("_");
    }
    if(fType != null) {
      sb.append(fType);
    }
    return sb;
  }

  @Override
  public ITask.StatusTask getStatus() {
    // Follows the redirection, and through it any further redirection of the other task.
    return fRedirectTask != null ? fRedirectTask.getStatus() : super.getStatus();
  }

  @Override
  public void buildRichStatus(IXmlWriter pWriter) throws Exception {
    if(fRedirectTask != null) {
      // A redirected task reports the other task's tree but under its own task id.
      fRedirectTask.xBuildRichStatus(pWriter, fId);
    }
    else {
      xBuildRichStatus(pWriter, fId);
    }
  }
  
  protected void xBuildRichStatus(IXmlWriter pWriter, String taskId) throws Exception {    
    if(fRedirectTask != null) {
      fRedirectTask.xBuildRichStatus(pWriter, taskId);
      return;
    }
    // A top-level task writes an element named after the task definition; a nested one writes a
    // type element, and a nested task without a type writes no start tag.
    if (fParent == null) {
      pWriter.writeStartTag(fTaskDef.getLocalName());
      pWriter.writeAttribute("taskId", taskId);
      pWriter.writeAttribute("wspCode", fWspCode);
      pWriter.writeAttribute("rootItemUri", fRootItemUri);
      if (fType != null) {
        pWriter.writeAttribute("type", fType);
      }
      pWriter.writeAttribute("status", getStatus().name());
    } else {
      if (fType != null) {
        pWriter.writeStartTag("type");
        pWriter.writeAttribute("code", fType);
        // A nested type reports its own stored status, not the redirected one.
        pWriter.writeAttribute("status", fStatus.name());
      }
    }
  
     // With subtasks the element is always opened, followed by this task's error and each
     // subtask's status; without subtasks it is opened only on Failed.
     if(fSubGenList != null && fSubGenList.size() > 0) {
      pWriter.writeEndOpenTag();
      xWriteError(pWriter);
      for (int i = 0; i < fSubGenList.size(); i++) {
        // buildRichStatus is called on each subtask, so a redirected subtask reports the task it
        // joined.
        fSubGenList.get(i).buildRichStatus(pWriter);
      }
      if (fParent == null) {
        pWriter.writeCloseTag(fTaskDef.getLocalName());
      } else {
        if (fType != null) {
          pWriter.writeCloseTag("type");
        }
      }
    }
    else {
      if (fStatus == ITask.StatusTask.Failed) {
        pWriter.writeEndOpenTag();
        xWriteError(pWriter);
        if (fParent == null) {
          pWriter.writeCloseTag(fTaskDef.getLocalName());
        } else {
          if (fType != null) {
            pWriter.writeCloseTag("type");
          }
        }
      } else {
        pWriter.writeEndEmptyTag();
      }
    }
  }

  protected void xWriteError(IXmlWriter pWriter) throws Exception {
    if (fErrorMessage != null || fException != null) {
      pWriter.writeStartTag("error");
      if (fErrorMessage != null) {
        pWriter.writeAttribute("message", fErrorMessage);
      }
      if (fException == null) {
        pWriter.writeEndEmptyTag();
      } else {
        pWriter.writeEndOpenTag();
        pWriter.writeText(fException.toString());
        pWriter.writeCloseTag("error");
      }
    }
  }



  protected ISrcNode xCreateFolderDest(String typeGenerator, String uriSubInst) throws Exception {
    // The destination root comes from the task definition's static property; an empty value means
    // no root and no containment check.
    String destRoot = fTaskDef.getStaticProps(PROP_DESTPATHROOT).getString(fDialog, fDialog.hGetService(), null);
    File targetDirRoot = destRoot.length() > 0 ? new File(destRoot).getCanonicalFile() : null;
    File targetDir = targetDirRoot != null ? new File(targetDirRoot, fDestPath) : new File(fDestPath);

    File targetFile;
    // The leaf folder is the sub-instance URI for nested types, else the type code. Example: root
    // "/data", destPath "out/site", type "web" gives "/data/out/site/web".
    if(uriSubInst == null) {
      targetFile = new File(targetDir, typeGenerator);
    }
    else {
      targetFile = new File(targetDir, uriSubInst);
    }
    
    // Canonicalizing resolves ".." and links first, so a destPath such as "../x" cannot leave the
    // root in the check below.
    File destDir = targetFile.getCanonicalFile();
    // comparaison par éléments de chemin, pas par préfixe de chaîne
    if(targetDirRoot != null && !destDir.toPath().startsWith(targetDirRoot.toPath())) {
      throw LogMgr.newException("Destination folder is not in the destPathRoot declared in the task definition.");
    }
    
    // The folder is created on demand if it does not exist.
    return FsMiniFactory.newNodeFromCanonicalFile(destDir, true/*tryMkdirOnDemand*/);
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // A shallow copy: every field is copied, then the subtask list is reset so each clone starts
    // with none.
    GenerateTask clone = (GenerateTask) super.clone();
    clone.fSubGenList = null;
    return clone;
  }

}
