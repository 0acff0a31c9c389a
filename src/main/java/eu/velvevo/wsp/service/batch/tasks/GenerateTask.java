package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.stream.bytes.IByteStream;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.core.utils.FsSrcNodeInUniverse;
import eu.velvevo.gen.GenStatic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class GenerateTask extends SequenceTask implements Cloneable,ThreadGen.ICallback {

  public static final String       ATT_DESTPATHROOT       = "destPathRoot";
  public static final String       ATT_VAR_FULLPATHGEN    = "varFullGenPath";
  public static final String       ATT_ONESTREAM          = "oneStream";
  public static final String       ATT_AUTOCLEANDEST      = "autoCleanDest";
  public static final String       ATT_FAILED_ON_ERROR    = "failedOnGenError";

  /**
   * Appended to the destination folder name to build the sibling file that receives the
   * one-stream; with a destination "web" the one-stream is first written to "web~tmp", then moved
   * onto "web" once the folder is removed.
   */
  protected static String          fOneStreamDestSuffix   = "~tmp";                              // Suffixe du dossier intermédiaire utilisé en mode oneStream

  protected String                 fWspCode;
  protected String                 fRootItemUri;
  protected String                 fDestPath;                                                    // relative to the destPathRoot of the task definition
  protected String                 fVarFullGenPath;                                              // full generation path : variable to override whith generator destination
  protected boolean                fOneStream;                                                   // oneStream or not
  protected boolean                fAutoClean;                                                   // autoClean or not
  protected boolean                fFailedOnGenError;                                            // task failed on generation error

  protected String                 fType                  = null;                                // if not null, generator type
  protected HashMap<String, String> fParams                = new HashMap<>();                    // list of params for dedicated generator
  protected boolean                fCoalesceIfPending     = false;
  protected GenerateTask           fParent                = null;

  protected volatile GenerateTask  fRedirectTask          = null;
  protected List<GenerateTask>     fSubGenList            = null;                                // list of sub-generation task (with fType != null)
  protected volatile int           fGenStatusDest         = 0;
  protected ISrcContent            fGenTraces;
  
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue("wspCode");
    fRootItemUri = pAtts.getValue("rootItemUri");
    fDestPath = pAtts.getValue("destPath");
    fOneStream = Options.isTrue(pAtts.getValue(ATT_ONESTREAM));
    if (pAtts.getValue(ATT_AUTOCLEANDEST) != null) {
      fAutoClean = Boolean.parseBoolean(pAtts.getValue(ATT_AUTOCLEANDEST));
    } else {
      // Unless autoCleanDest is set, cleaning follows oneStream.
      fAutoClean = fOneStream; // Par défaut, le auto-clean est actif si et seulement si il s'agit d'un gen oneStream
    }
    fVarFullGenPath = pAtts.getValue(ATT_VAR_FULLPATHGEN);
    fType = pAtts.getValue("type");
    String vCoalesce = pAtts.getValue("coalesceIfPending");
    fCoalesceIfPending = vCoalesce != null && Boolean.parseBoolean(vCoalesce);
    fFailedOnGenError = Options.isTrue(pAtts.getValue(ATT_FAILED_ON_ERROR));
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Local names are compared by reference, which relies on the parser handing out interned
    // strings.
    if (pLocalName == "param") {
      fParams.put(pAttributes.getValue("key"), pAttributes.getValue("value"));
    } else if (pLocalName == "type") { // Add sub-generation on the same root item
      // A nested type element declares another generation on the same root item and destination,
      // with its own type and options; failedOnGenError is inherited from the parent unless set
      // here.
      GenerateTask vSubGen = (GenerateTask) clone();
      vSubGen.fType = pAttributes.getValue("code");
      vSubGen.fOneStream = Options.isTrue(pAttributes.getValue(ATT_ONESTREAM));
      if (pAttributes.getValue(ATT_AUTOCLEANDEST) != null) {
        vSubGen.fAutoClean = Boolean.parseBoolean(pAttributes.getValue(ATT_AUTOCLEANDEST));
      } else {
        vSubGen.fAutoClean = vSubGen.fOneStream; // Par défaut, le auto-clean est actif si et seulement si il s'agit d'un gen oneStream
      }
      vSubGen.fVarFullGenPath = pAttributes.getValue(ATT_VAR_FULLPATHGEN);
      vSubGen.fParent = this;
      if (pAttributes.getValue(ATT_FAILED_ON_ERROR) != null) {
        vSubGen.fFailedOnGenError = Options.isTrue(pAttributes.getValue(ATT_FAILED_ON_ERROR));
      }
      if (fSubGenList == null) {
        fSubGenList = new ArrayList<>();
      }
      fSubGenList.add(vSubGen);
      // Nested elements of this type element are parsed by the sub-generation, so its params and
      // tasks belong to it.
      vSubGen.initSaxHandlerForChildren(getXMLReader());
    } else {
      IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
      if (vTask != null) {
        fSubTasks.add(vTask);
      }
    }
    return false;
  }

  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // The current _CurrentGenCtx is saved so nested generations restore their caller's context on
    // exit.
    BatchContext.VarValue vCurrentGen = fSubTasks != null ? fBatchContext.getVariable("_CurrentGenCtx") : null;
    try {
      if (fType != null) {
        checkRestrictions();
        // Initialisation du workspace et de l'item
        IWspHandler vWspHandler = ((BatchWspContext)fBatchContext).findWspHandler(replaceVars(fWspCode, fBatchContext));
        IHWorkspace vWsp = vWspHandler.getWspWaitMigr();
        if (vWspHandler.getStatus() != IWspHandler.EWspHandlerStatus.ok) {
          throw LogMgr.newException("Wsp not available : %s", vWspHandler.getStatus());
        }
        // On accepte le paramétrage par chemin pour la sélection de l'item
        String vRootItemUri = ((BatchWspContext)fBatchContext).findRootItemUri(replaceVars(fRootItemUri, fBatchContext));
        String vUri = SrcFeaturePaths.findUriByPath(vWsp.findNodeByUri(""), vRootItemUri, "", false);
        IItemDef vItem = vWsp.hGetItemDef(vUri);
        if (vItem == null) {
          throw new ScException("Root item " + replaceVars(fRootItemUri, fBatchContext) + " in Workspace " + vWsp.hGetCodeWorkspace() + " is unknown.");
        }
        IItemType vItemType = vItem.getItemType();
        // Initialisation du module de génération
        IModuleGen vModuleGen = (IModuleGen) vItemType.getModule("gen_" + fType);
        if (vModuleGen == null) {
          throw new ScException("Generator type '" + fType + "' for root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
        }
        // Initialisation de la destination
        String vTypeGen = fType; // Le dossier de destination utilise toujours le type de la génération considérée.
        String vUriSubInst = null;
        if (fParent != null) { // Précision d'une sous-instance de generation.
          vUriSubInst = xBuildUriSubInst(new StringBuilder()).toString();
        }
        ISrcNode vFolderDest = xCreateFolderDest(vTypeGen, vUriSubInst);
        // With autoClean, content already in the destination is removed before generating, so no
        // files from an earlier run remain.
        if (fAutoClean && vFolderDest.getContentStatus()==1) {
          vFolderDest.removeSrc();
        }
        // Build the generation context
        IContext vGenContext = vModuleGen.createContext(vItem, null, fBatchContext.getDialog());
        // Build the generator
        IGenStatic vGen = vModuleGen.popStaticGenerator(vWsp);
        vGen.setDestRoot(vFolderDest);
        if (fVarFullGenPath != null) {
          // The variable receives the real absolute folder, useful when destPath is empty and a
          // random temp folder was made.
          fBatchContext.setVariable(replaceVars(fVarFullGenPath, fBatchContext), ((File) vFolderDest).getAbsolutePath(), false);
        }
        // Each pass tries to lock the destination; the loop only repeats in coalesceIfPending
        // mode, when no equivalent task was found and the lock has been released in the meantime.
        while (true) {
          // Build & execute the generation & decodage thread
          ThreadGen vThreadGen = new ThreadGen();
          // initDestination returns false when another generation already holds this destination.
          if (vGen.initDestination()) {
            try {
              fGenStatusDest = 1;
              vGen.setProperty("callerDialog", fBatchContext);
              for (Map.Entry<String, String> vParam : fParams.entrySet()) {
                vGen.setProperty(vParam.getKey(), vParam.getValue());
              }
              vThreadGen.setCallback(this);
              vThreadGen.setProps(vModuleGen, vGen, vGenContext);
            } catch (Exception e) {
              LogMgr.addMessage(e, "Generation failed.", ILogMsg.LogType.FatalError);
              fErrorMsg = LogMgr.getMessage(e);
              vGen.addTrace(fErrorMsg);
              vGen.closeDestination(true);
              throw e;
            }
            // With sequence tasks a second callback runs them, after onProgressGen of this task has
            // set fGenStatusDest.
            if (fSubTasks != null) {
              vThreadGen.setCallback(new ThreadGen.ICallback() {
                @Override
                public void onProgressGen(ThreadGen pThreadGen, ThreadGen.ICallback.StepGen pStep) {
                  if (pStep != ThreadGen.ICallback.StepGen.afterCloseDest) { return; }
                  try {
                    // Sequence tasks are skipped when the destination status reached 4 or more.
                    if (fGenStatusDest >= 4) {
                      return;
                    }
                    // The sequence tasks see this generation's context through _CurrentGenCtx; the
                    // previous value is put back in the finally block.
                    fBatchContext.setVariable("_CurrentGenCtx", vGenContext, false);
                    IBatchTask.StatusTask vSubTasksStatus = IBatchTask.StatusTask.Finished;
                    runSequence(vSubTasksStatus);
                  } catch (Exception e) {
                    LogMgr.publishException(e);
                  }
                }
              });
            }
            vThreadGen.run();
            break;
          } else if (!fCoalesceIfPending) {
            throw new ScException("Generation already working in this folder destination.");
          }
          // Démarche alternative en mode "coalesceIfPending": si l'opération est "couverte" par un autre générateur, on se met en status redirect.
          // Si aucun générateur équivalent n'est trouvé et que la destination n'est plus verrouillée, on retente la génération.
          List<IBatchTask> vTasks = fBatchContext.getService().getTasksByClass(GenerateTask.class);
          for (IBatchTask vTask : vTasks) {
            if (vTask != this) {
              GenerateTask vSame = ((GenerateTask) vTask).lookForSameGen(this);
              if (vSame != null) {
                // Once redirected, getStatus and the rich status come from the other task, and
                // neither the sequence tasks nor the sub-generations of this task are run.
                fRedirectTask = vSame;
                // En mode redirection, le status de la task est celui de la tache principale. Les taches de la séquence ne sont pas jouées dans ce contexte.
                return;
              }
            }
          }
          if (DestLockMgr.get().isDestWriteLocked(vFolderDest)) {
            throw new ScException("This folder destination is locked and coalescing generators is unvailable.");
          }
        }
      }
      // Exécution de la liste des générateurs
      if (fSubTasks != null && fSubTasks.stream().filter(sub -> sub.getStatus()==IBatchTask.StatusTask.Failed).findFirst().isPresent()) {
        vEndStatus = IBatchTask.StatusTask.Failed;
      }
      // Sub-generations are skipped when the main generation ended with a status of 4 or more;
      // each one runs in this thread with the same batch context.
      if (fGenStatusDest < 4 && fSubGenList != null) {
        for (int i = 0; i < fSubGenList.size(); i++) {
          GenerateTask vSubGen = fSubGenList.get(i);
          vSubGen.setContext(fBatchContext);
          vSubGen.run();
          if (vEndStatus == IBatchTask.StatusTask.Finished && vSubGen.getStatus() == IBatchTask.StatusTask.Failed) {
            vEndStatus = IBatchTask.StatusTask.Failed;
          }
        }
      }
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
      // Returning here still runs the finally block, which sets the Failed status and restores the
      // context.
      return;
    } finally {
      // A Failed status already set by onProgressGen during generation is kept instead of being
      // overwritten with Finished.
      if (getStatus() != IBatchTask.StatusTask.Failed) { // Un status Failed déjà posé est conservé.
        xSetStatus(vEndStatus);
      }
      if (fSubTasks != null) { // Restauration du _CurrentGenCtx précédent
        fBatchContext.setVariable("_CurrentGenCtx", vCurrentGen);
      }
    }
  }

  /** Look for same gen into the context.<br>
   * This method is used in case of coalesceIfPending
   * @return null if no found */
  protected GenerateTask lookForSameGen(GenerateTask pGenerateTask) {
    // fType is read on the receiver, so this is reached only with a task that has a type; the
    // compared destPath must be non-null because a null destPath means a random temp folder, which
    // never matches.
    if (pGenerateTask.fRootItemUri.equals(fRootItemUri) &&
        pGenerateTask.fType.equals(fType) &&
        pGenerateTask.fDestPath != null && pGenerateTask.fDestPath.equals(fDestPath) &&
        pGenerateTask.fWspCode.equals(fWspCode)) { return this; }
    // A task with sequence sub-tasks is not searched further: its sub-generations run after those
    // tasks, so they cannot stand in for this one.
    if (fSubTasks != null) { return null; }
    if (fSubGenList != null) {
      for (GenerateTask vTask : fSubGenList) {
        GenerateTask vSame = vTask.lookForSameGen(pGenerateTask);
        if (vSame != null) { return vSame; }
      }
    }
    return null;
  }

  /** Construit l'Uri sous-instancee du generateur. */
  protected StringBuilder xBuildUriSubInst(StringBuilder pBuilder) {
    // Builds the folder name from the outermost typed ancestor down; for example parent "web" with
    // child "pdf" gives "web_pdf". A parent with no type adds nothing and no separator.
    if (fParent != null && fParent.fType != null) {
      fParent.xBuildUriSubInst(pBuilder);
      pBuilder.append("_");
    }
    if (fType != null) {
      pBuilder.append(fType);
    }
    return pBuilder;
  }

  @Override
  public IBatchTask.StatusTask getStatus() {
    if (fRedirectTask != null) {
      return fRedirectTask.getStatus(); }
    else {
      return super.getStatus();
    }

  }

  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    if (fRedirectTask != null) {
      fRedirectTask.xBuildRichStatus(pXmlWriter, fId);
    } else {
      xBuildRichStatus(pXmlWriter, fId);
    }
  }

  protected void xBuildRichStatus(IXmlWriter pXmlWriter, String pIdTask) throws Exception {
    if (fRedirectTask != null) {
      fRedirectTask.xBuildRichStatus(pXmlWriter, pIdTask);
      return;
    }
    // entête balise gen
    if (fParent == null) {
      pXmlWriter.writeStartTag(fTaskDef.getLocalName());
      pXmlWriter.writeAttribute("taskId", pIdTask);
      pXmlWriter.writeAttribute("wspCode", fWspCode);
      pXmlWriter.writeAttribute("rootItemUri", fRootItemUri);
      pXmlWriter.writeAttribute("destPath", fDestPath);
      if (fType != null) {
        pXmlWriter.writeAttribute("type", fType);
        pXmlWriter.writeAttribute("genStatus", GenStatic.getGenStatusDest(fGenStatusDest));
      }
      pXmlWriter.writeAttribute("status", getStatus().name());
    } else if (fType != null) {
      pXmlWriter.writeStartTag("type");
      pXmlWriter.writeAttribute("code", fType);
      pXmlWriter.writeAttribute("status", fStatus.name());
      pXmlWriter.writeAttribute("genStatus", GenStatic.getGenStatusDest(fGenStatusDest));
    }
    if (fSubGenList != null && fSubGenList.size() > 0) {
      // Status des sous-taches
      pXmlWriter.writeEndOpenTag();
      if (fSubTasks != null && !fSubTasks.isEmpty()) {
        for (int i = 0; i < fSubTasks.size(); i++) {
          ((IBatchTask) fSubTasks.get(i)).buildRichStatus(pXmlWriter);
        }
      }
      // Erreur de la tache
      xWriteError(pXmlWriter);
      // Récupération du status des sous-generations
      for (int i = 0; i < fSubGenList.size(); i++) {
        fSubGenList.get(i).buildRichStatus(pXmlWriter);
      }
      // Fermeture de la balise principale
      if (fParent == null) {
        pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      } else if (fType != null) {
        pXmlWriter.writeCloseTag("type");
      }
    } else if (fStatus == IBatchTask.StatusTask.Failed) { // Cas ou une génération s'est mal terminée, on l'indique ainsi que les traces associés
      pXmlWriter.writeEndOpenTag();
      if (fSubTasks != null && !fSubTasks.isEmpty()) {
        for (int i = 0; i < fSubTasks.size(); i++) {
          ((IBatchTask) fSubTasks.get(i)).buildRichStatus(pXmlWriter);
        }
      }
      xWriteError(pXmlWriter);
      // Récupération des traces
      if (fGenTraces != null) {
        int vLen = (int) fGenTraces.getContentSize();
        // Traces of 4 characters or fewer are skipped, which also keeps the reads of indexes 0 to
        // 4 below inside the buffer.
        if (vLen > 4) {
          pXmlWriter.writeOpenTag("genTraces");
          CharBuffer vBuff = SrcFeatureStreams.getAsCharBuffer(fGenTraces, "UTF-8", vLen);
          vLen = vBuff.length();
          // Only a leading XML declaration is stripped, so the traces can be embedded as a
          // fragment inside genTraces; the scan starts at 6, after "<?xml", and cuts just past the
          // first '>'. If no '>' is found the buffer is written unchanged.
          if (vBuff.get(0) == '<' && vBuff.get(1) == '?' && vBuff.get(2) == 'x' && vBuff.get(3) == 'm' && vBuff.get(4) == 'l') {
            for (int vEnd = 6; vEnd < vLen; vEnd++) {
              if (vBuff.get(vEnd) == '>') {
                vBuff = vBuff.subSequence(vEnd + 1, vLen);
                break;
              }
            }
          }
          pXmlWriter.writeXmlFragment(vBuff);
          pXmlWriter.writeCloseTag("genTraces");
        }
      }
      // Fermeture de la balise principale
      if (fParent == null) {
        pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      } else if (fType != null) {
        pXmlWriter.writeCloseTag("type");
      }
    } else if (fSubTasks != null && !fSubTasks.isEmpty()) {
      pXmlWriter.writeEndOpenTag();
      if (fSubTasks != null && !fSubTasks.isEmpty()) {
        for (int i = 0; i < fSubTasks.size(); i++) {
          ((IBatchTask) fSubTasks.get(i)).buildRichStatus(pXmlWriter);
        }
      }
      // Fermeture de la balise principale
      if (fParent == null) {
        pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      } else if (fType != null) {
        pXmlWriter.writeCloseTag("type");
      }
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

  /** Selection d'un dossier destiné à contenir le résultat de la génération. */
  protected ISrcNode xCreateFolderDest(String pGenType, String pUriSubInst) throws Exception {
    File vRoot;
    String vPathRoot = fTaskDef.getStaticProps(ATT_DESTPATHROOT);
    vRoot = vPathRoot.length() > 0 ? new File(vPathRoot).getCanonicalFile() : null;
    // On construit la racine temporaire si besoin
    // Le dossier de lancement de la tache est soit le dossier specifique de destination, soit un dossier temporaire aleatoire.
    String vDestPath = replaceVars(fDestPath, fBatchContext);
    File vDest;
    if (vDestPath == null || vDestPath.isEmpty()) {
      if (vRoot != null && !vRoot.exists()) {
        Files.createDirectories(Paths.get(vPathRoot));
      }
      // Without a destPath each run gets its own random temp folder, under destPathRoot when one
      // is declared, otherwise under the system temp folder.
      vDest = vRoot != null ? Files.createTempDirectory(vRoot.toPath(), "genTask").toFile() : Files.createTempDirectory("genTask").toFile();
    } else {
      vDest = vRoot != null ? new File(vRoot, vDestPath) : new File(vDestPath);
    }
    // On ajoute un dossier du type de generateur (ou de la sous-instance).
    if (pUriSubInst == null) {
      // The last folder level is the generator type, or for a sub-generation the chain of types
      // from xBuildUriSubInst, so several types under one destPath never share a folder.
      vDest = new File(vDest, pGenType);
    } else {
      vDest = new File(vDest, pUriSubInst);
    }
    vDest = vDest.getCanonicalFile();
    // Both paths are canonical, so ".." or links in destPath cannot point outside destPathRoot; an
    // empty root disables this check.
    if (vRoot != null && !vDest.toPath().startsWith(vRoot.toPath())) { throw LogMgr.newException("Destination folder is not in the destPathRoot declared in the task definition."); }
    // Renvoi du dossier.
    return FsSrcNodeInUniverse.newNodeFromCanonicalFile(BatchWspTaskUtil.Companion.getRepository(fBatchContext).getUniverse(), vDest, true);
  }

  /** La clonage permet de lancer un task sur un type de generation particulier. Le autres attributs restent les mêmes. */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // A shallow copy keeps workspace, item, destPath and params, but a sub-generation must own
    // neither the parent's sub-generations nor its sequence tasks, or they would be run twice.
    GenerateTask vSubTask = (GenerateTask) super.clone();
    vSubTask.fSubGenList = null;
    vSubTask.fSubTasks = null;
    vSubTask.fParams = new HashMap<>(fParams);
    return vSubTask;
  }

  @Override
  public void onProgressGen(ThreadGen pThreadGen, ThreadGen.ICallback.StepGen pStep) {
    if (pStep == ThreadGen.ICallback.StepGen.afterCloseDest) {
      try {
        IGenStatic vGen = pThreadGen.getGen();
        fGenStatusDest = vGen.getDestStatus();
        // Destination statuses above 3 mark a failed generation; this only fails the task when
        // failedOnGenError was set.
        if (fFailedOnGenError && fGenStatusDest > 3) {
          xSetStatus(IBatchTask.StatusTask.Failed);
          fGenTraces = vGen.getTraceSrc();
          // Enregistrement des traces
          if (fOneStream) {
            // In oneStream mode the trace source lives under the destination that is removed just
            // below, so the traces are copied to a temp file first to keep them readable for the
            // rich status.
            File vTmp = File.createTempFile("scGenTraces", ".xml");
            vTmp.deleteOnExit();
            try(FileOutputStream vOut = new FileOutputStream(vTmp)) {
              StreamUtils.write(fGenTraces.newInputStream(false), vOut);
            }
            fGenTraces = FsBasicFactory.newContentFromCanonicalFile(vTmp);
          }
        }
        if (fOneStream) {

          // Adaptation de la source selon le mode OneStream
          ISrcNode vFolderDest = pThreadGen.getGen().getDestRoot();
          String vDestContentName = vFolderDest.getContentName();
          // The temporary one-stream sits next to the destination folder rather than inside it,
          // because the destination folder is removed before the move.
          File vOneStreamFolderDestFile = new File(((File) vFolderDest).getParentFile(), vDestContentName + fOneStreamDestSuffix);
          ISrcNode vOneStreamFolderDest = FsSrcNodeInUniverse.newNodeFromCanonicalFile(BatchWspTaskUtil.Companion.getRepository(fBatchContext).getUniverse(), vOneStreamFolderDestFile, true);
          // Utilisation du builder de oneStream afin de créer le oneStream depuis la source dossier temporaire
          try (OutputStream vOut = vOneStreamFolderDest.newOutputStream(true)) {
            IByteStream vOneStr = pThreadGen.getGen().getDestOneStream(null);
            if (vOneStr == null) { throw new ScException("OneStream configuration issue in generator : destination.onestream.builder=" + pThreadGen.getGen().getProperty("destination.onestream.builder")); }
            vOneStr.writeIn(vOut);
          }
          // Suppression dossier temp et remplacement par le onestream
          vFolderDest.removeSrc();
          SrcFeatureCopyMove.move(vOneStreamFolderDest, vFolderDest, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
        }
      } catch (Exception e) {
        if (fFailedOnGenError) {
          xSetStatus(IBatchTask.StatusTask.Failed);
          fErrorMsg = LogMgr.getMessage(e);
        }
        // The exception is wrapped so it can cross the callback, which declares no checked
        // exception.
        throw TunneledException.wrap(e);
      }
    }
  }

}
