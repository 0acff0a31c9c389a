package eu.velvevo.core.service.batch;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.fw.mem.MemoryMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Service de batch : il lit un document xml de tâches (l'élément racine désigne une définition de
 * tâche par son nom local), crée le contexte du batch et exécute la tâche, dans le thread de
 * l'appelant ou en tâche de fond. Une tâche de fond reste enregistrée sous un id aléatoire jusqu'à
 * sa fermeture, ou jusqu'à sa purge une fois finie depuis plus de {@link #sClearTaskTimeout}.
 */
public abstract class SvcBatch extends SvcBase implements IMemoryOwner {

  /** Temps de vie des tâches après leur fin : 2 mn par défaut. */
  public static long sClearTaskTimeout = 1000 * 60 * 2;

  /** Définition d'une tâche : le nom local de son élément, sa classe, la permission qu'elle demande. */
  public static class TaskDef {

    protected String fLocalName = null;

    protected String fClassName = null;

    protected Class<?> fClassTask = null;

    protected String fPerm = null;

    public String getLocalName() {
      return fLocalName;
    }

    public void setLocalName(String pLocalName) {
      fLocalName = pLocalName;
    }

    public String getClassName() {
      return fClassName;
    }

    public void setClassName(String pClassName) {
      fClassName = pClassName;
      fClassTask = null;
    }

    /** Permission que l'utilisateur doit avoir dans l'univers pour lancer la tâche, null si aucune. */
    public String getPerm() {
      return fPerm;
    }

    public void setPerm(String pPerm) {
      fPerm = pPerm;
    }

    /** Propriétés fixes de la définition (éléments taskProperty de la config du service), par clé. */
    protected Map<String, String> fStaticProps = null;

    /** Valeur de la propriété fixe pKey, null si la définition ne la donne pas. */
    public String getStaticProps(String pKey) {
      return fStaticProps != null ? fStaticProps.get(pKey) : null;
    }

    /** Pose la propriété fixe pKey ; une même clé donnée deux fois garde la dernière valeur. */
    public void addStaticProps(String pKey, String pValue) {
      if (fStaticProps == null) fStaticProps = new HashMap<String, String>();
      fStaticProps.put(pKey, pValue);
    }

    /** Nouvelle tâche de cette définition ; la classe est chargée au premier appel. */
    public IBatchTask newTask() throws Exception {
      // The loaded class is cached until setClassName clears it.
      if (fClassTask == null) fClassTask = ClassLoading.forName(fClassName);
      // The class needs a no-arg constructor. A class that is not an IBatchTask fails on the cast.
      return (IBatchTask) fClassTask.getDeclaredConstructor().newInstance();
    }
  }

  /** Ids des tâches : 64 bits aléatoires en hexadécimal. */
  protected static Random sRandom = new SecureRandom();

  protected int fThreadPoolSize = 0;

  protected ExecutorService fExecutor = null;

  protected long fClearTaskTimeout = sClearTaskTimeout;

  protected Map<String, TaskDef> fTasksDef = new HashMap<String, TaskDef>();

  /**
   * Guarded by synchronized (fTasksInUse), because dialogs, freeMemory and stopSvc reach it from
   * different threads.
   */
  protected Map<String, IBatchTask> fTasksInUse = new HashMap<String, IBatchTask>();

  /** Contexte neuf pour un batch de ce service. */
  public abstract BatchContext createBatchContext();

  @Override
  public SvcBatchDialog newDialog() {
    return new SvcBatchDialog(this);
  }

  public void wAddTaskDef(TaskDef pTaskDef) {
    fTasksDef.put(pTaskDef.getLocalName(), pTaskDef);
  }

  /** Taille du pool des tâches de fond ; 0 ou moins : pool sans limite. */
  public void wSetThreadPoolSize(int pPoolSize) {
    fThreadPoolSize = pPoolSize;
  }

  /**
   * Lit le document de tâches (un InputStream ou un Reader) : la tâche de son élément racine, avec
   * ses sous-tâches. Le reader ne retourne au pool qu'après un parsing abouti : interrompu (tâche
   * inconnue, attribut refusé), il garde l'état de l'élément en cours (ses attributs), que le
   * parsing suivant trouverait encore.
   */
  public IBatchTask parseTask(SvcBatchDialog pDialog, Object pTaskStream) throws Exception {
    TaskSaxHandler vHandler = new TaskSaxHandler(pDialog);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    vHandler.initSaxHandlerForRoot(vReader);
    // Anything that is not an InputStream is cast to Reader, so another type throws a
    // ClassCastException.
    InputSource vSource = pTaskStream instanceof InputStream ? new InputSource((InputStream) pTaskStream) : new InputSource((Reader) pTaskStream);
    vReader.parse(vSource);
    PoolXmlReader.singleton().freeXmlReader(vReader);
    return vHandler.fTask;
  }

  /**
   * Lit le document de tâches puis exécute la tâche dans un contexte neuf : dans ce thread si
   * pFrcSync ou si elle le préfère (elle n'est alors pas enregistrée), sinon en tâche de fond, pour
   * l'utilisateur du dialogue, sous un id neuf.
   */
  public IBatchTask createAndExecuteTask(SvcBatchDialog pDialog, Object pTaskStream, boolean pFrcSync) throws Exception {
    IBatchTask vTask = parseTask(pDialog, pTaskStream);
    if (vTask == null) return null;
    // The context is set before either path runs, so a synchronous task has it too.
    vTask.setContext(createBatchContext().initContext(pDialog));
    if (pFrcSync || vTask.isSynchPrefered()) {
      vTask.run();
      return vTask;
    }
    synchronized (fTasksInUse) {
      // The id is drawn and stored under the lock, so two callers cannot take the same one.
      // Long.toHexString has no leading zeros: 255 gives "ff", -1 gives "ffffffffffffffff".
      String vTaskId = Long.toHexString(sRandom.nextLong());
      while (fTasksInUse.containsKey(vTaskId)) vTaskId = Long.toHexString(sRandom.nextLong());
      vTask.setId(vTaskId);
      // The task is registered before execute, so GetStatus can find it as soon as its id is
      // returned.
      fTasksInUse.put(vTaskId, vTask);
    }
    // The user is read in the calling thread and handed with the task to the pool thread.
    IUser vUser = pDialog.getContextUser();
    xExecutor().execute(getUniverse().wrapThreadSession(vTask, vUser));
    return vTask;
  }

  /**
   * Crée la tâche de l'élément (null si aucune définition ne porte ce nom local) ; ses éléments fils
   * sont lus par son handler, sur le reader de pSaxHandler.
   */
  public IBatchTask startTask(FragmentSaxHandlerBase pSaxHandler, SvcBatchDialog pDialog, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    TaskDef vTaskDef = fTasksDef.get(pLocalName);
    // Null lets the caller decide: the root handler throws, while SequenceTask skips the element.
    if (vTaskDef == null) return null;
    IBatchTask vTask = vTaskDef.newTask();
    FragmentSaxHandlerBase vHandler = vTask.initTask(vTaskDef, pDialog, pAtts);
    // Child elements are read by the task's own handler, on the same reader as its parent.
    if (vHandler != null) vHandler.initSaxHandlerForChildren(pSaxHandler.getXMLReader());
    return vTask;
  }

  public IBatchTask getTask(String pTaskId) {
    synchronized (fTasksInUse) {
      return fTasksInUse.get(pTaskId);
    }
  }

  /** Tâches enregistrées de cette classe (ou d'une sous-classe). */
  public List<IBatchTask> getTasksByClass(Class<?> pTaskClass) {
    List<IBatchTask> vList = new ArrayList<IBatchTask>();
    synchronized (fTasksInUse) {
      for (IBatchTask vTask : fTasksInUse.values()) {
        if (pTaskClass.isInstance(vTask)) vList.add(vTask);
      }
    }
    return vList;
  }

  /** Retire la tâche du registre (une tâche en cours n'est pas arrêtée) ; null si l'id est inconnu. */
  public IBatchTask closeTask(String pTaskId) {
    synchronized (fTasksInUse) {
      return fTasksInUse.remove(pTaskId);
    }
  }

  @Override
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    MemoryMgr.registerMemoryOwner(this);
  }

  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    // The service is unregistered first, so freeMemory no longer runs against a registry being
    // cleared.
    MemoryMgr.unregisterMemoryOwner(this);
    synchronized (fTasksInUse) {
      fTasksInUse.clear();
    }
    ExecutorService vExecutor;
    // The executor is swapped under the lock xExecutor takes, so a later task gets a new pool
    // instead of the one being shut down.
    synchronized (this) {
      vExecutor = fExecutor;
      fExecutor = null;
    }
    // shutdown lets already submitted tasks finish and does not interrupt them.
    if (vExecutor != null) vExecutor.shutdown();
  }

  /** Purge les tâches finies depuis plus de fClearTaskTimeout (500 par tâche retirée). */
  @Override
  public long freeMemory(int pPriority) throws Exception {
    long vFreed = 0;
    // Example: with now at 1,000,000 and a timeout of 120,000, the limit is 880,000. A task that
    // ended at 870,000 is removed; one that ended at 900,000 is kept. An end time of 0 (not
    // finished) is always kept.
    long vLimit = System.currentTimeMillis() - fClearTaskTimeout;
    synchronized (fTasksInUse) {
      Iterator<IBatchTask> vIt = fTasksInUse.values().iterator();
      while (vIt.hasNext()) {
        long vEnd = vIt.next().getEndTime();
        if (vEnd > 0 && vEnd < vLimit) {
          vIt.remove();
          // This is a fixed figure per task, not a measured size.
          vFreed += 500;
        }
      }
    }
    return vFreed;
  }

  protected synchronized ExecutorService xExecutor() {
    // A pool size of 0 or less gives a cached pool that creates threads as needed.
    if (fExecutor == null) fExecutor = fThreadPoolSize > 0 ? Executors.newFixedThreadPool(fThreadPoolSize) : Executors.newCachedThreadPool();
    return fExecutor;
  }

  /** Handler de l'élément racine du document de tâches : une tâche connue, sinon une erreur. */
  protected class TaskSaxHandler extends FragmentSaxHandlerBase {

    protected SvcBatchDialog fDialog;

    protected IBatchTask fTask = null;

    public TaskSaxHandler(SvcBatchDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      fTask = startTask(this, fDialog, pUri, pLocalName, pQName, pAtts);
      // This is thrown during parse, so parseTask does not return the reader to the pool.
      if (fTask == null) throw LogMgr.newException("Tâche inconnue du service '%s' : %s.", fCode, pLocalName);
      return true;
    }
  }
}
