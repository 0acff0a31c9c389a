/*
 * Runs batch tasks described by small XML documents and keeps the asynchronous ones reachable by
 * id. createAndExecuteTask parses the document with a pooled reader, and TaskSaxHandler passes the
 * root element to startTask. startTask finds the TaskDef registered under that element name,
 * instantiates its class and lets the task read the rest. The task then either runs on the calling
 * thread, or gets a random hex id, is stored in fTasksInUse and goes to the executor. Lookups and
 * removal use that map under its lock, and freeMemory drops tasks that ended longer ago than the
 * clear timeout.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.m.bdp.module.genpresc.ThreadGen;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.fw.mem.MemoryMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.InputStream;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WServiceBatch extends WService implements IMemoryOwner {
  
  
    /**
     * Temps de vie des tâches après leur finalisation
     * Par défaut = 2mn
     */
    public static long sClearTaskTimeout = 1000*60*2;
    
   public static class TaskDef {
      protected String fLocalName = null;
      protected String fClassName = null;
      /**
       * Loaded from fClassName on the first getClassTask call and reused afterwards.
       */
      protected Class<ITask> fClassTask = null;
      protected Map<String, IServiceData> fStaticProps = null;
      
      public TaskDef(){
         
      }
      
      public Class<ITask> getClassTask() throws Exception {
         if(fClassTask== null){
            fClassTask = (Class<ITask>) Class.forName(fClassName);
         }
         return fClassTask;
      }
      public void setClassTask(Class pClasseTask) {
         fClassTask = pClasseTask;
      }
      public String getClassName() {
         return fClassName;
      }
      public void setClassName(String pClasseName) {
         fClassName = pClasseName;
      }
      public String getLocalName() {
         return fLocalName;
      }
      public void setLocalName(String pLocalName) {
         fLocalName = pLocalName;
      }

      public Map getStaticProps() {
         return fStaticProps;
      }
      
      public IServiceData getStaticProps(String pKey) {
         if(fStaticProps == null) return null;
         return fStaticProps.get(pKey);
      }
      
      public void addStaticProps(String pKey, IServiceData pValue) {
         if(fStaticProps==null) fStaticProps = new HashMap<String, IServiceData>();
         fStaticProps.put(pKey, pValue);
      }
   }
   
   protected  static Random sRandom = new SecureRandom();
   
   /**
    * Chosen by wSetThreadPoolSize while loading; it must be set before any asynchronous task is
    * started.
    */
   protected Executor fExecutor = null;
   
   protected IServiceData fCodeServiceRepos = IServiceData.NULL;
   protected IRepository fRepos = null;
   
   /**
    * Temps de vie des tâches après leur finalisation
    * Par défaut = valeur de la variable statique de classe
    */
   protected long fClearTaskTimeout;
   
   /**
    * Keyed by the element name that opens a task document.
    */
   protected Map<String, TaskDef>  fTasksDef = new HashMap<String, TaskDef> ();

   /**
    * Holds asynchronous tasks by id; every access in this class synchronises on the map itself.
    */
   protected Map<String, ITask> fTasksInUse = new HashMap<String, ITask>();

   public WServiceBatch(){
     this.fClearTaskTimeout = sClearTaskTimeout;
     // Paired with the unregistration in wRemoveService, so the memory manager can call freeMemory
     // while the service lives.
     MemoryMgr.registerMemoryOwner(this);
   }
   
   public final IWSDialog hNewDialog(){
      return new HSDialogBatch(this);
   }
   
   public ITask createAndExecuteTask(HSDialogBatch pHDialog, Object pTaskStream, boolean pFrcSync) throws Exception {
      TaskSaxHandler lTaskSaxHandler = new TaskSaxHandler(pHDialog);
      // The reader is borrowed from a pool and given back in the finally block, even when parsing
      // fails.
      XMLReader lXMLReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try{
         lTaskSaxHandler.initSaxHandlerForRoot(lXMLReader);
         InputSource lInpuSource;
         // Any stream that is not an InputStream is treated as a Reader, such as the StringReader
         // from InitParamsBatch.
         if(pTaskStream instanceof InputStream){
            lInpuSource = new InputSource((InputStream)pTaskStream);
         }
         else{
            lInpuSource = new InputSource((Reader)pTaskStream);
         }
         lXMLReader.parse(lInpuSource);
      }
      finally {
         HPoolXmlReader.hGet().hFreeXmlReader(lXMLReader);
      }
      ITask lTask = lTaskSaxHandler.fTask;
      if(lTask != null){
         // Tasks run here get no id and are not stored, so they cannot be looked up or closed
         // afterwards.
         if(pFrcSync || lTask.isSynchPrefered()){
            lTask.run();
         } else {
            synchronized(fTasksInUse){
               // Draws again until the id is unused; nextLong 255 gives "ff", while a negative
               // value gives 16 hex digits.
               String lTaskId = Long.toHexString(sRandom.nextLong());
               while(fTasksInUse.containsKey(lTaskId)) lTaskId = Long.toHexString(sRandom.nextLong());
               lTask.setId(lTaskId);
               fTasksInUse.put(lTaskId, lTask);
            }
            // Submitted outside the lock, once the task is already in the map, so a status request
            // can find it at once.
            fExecutor.execute(lTask);
         }
      }
      return lTask;
   }
   
   public ITask getTask(String pTaskId) {
      synchronized(fTasksInUse){
         return fTasksInUse.get(pTaskId);
      }
   }
   
   public List<ITask> getTasksByClass(Class pTaskClass) {
     List<ITask> list = new ArrayList<ITask>();
     synchronized(fTasksInUse){
       for (ITask task : fTasksInUse.values()) {
         // isAssignableFrom also picks up tasks of subclasses; the returned list is a copy taken
         // under the lock.
         if(pTaskClass.isAssignableFrom(task.getClass())){
           list.add(task);
         }
       }
     }
     return list;
   }
   
   public ITask closeTask(String pTaskId) throws Exception {
      synchronized(fTasksInUse){
         // Only removes and returns the entry, or null for an unknown id; nothing here stops the
         // task itself.
         return fTasksInUse.remove(pTaskId);
      }
   }
   
   /**
    * Resolves the repository once, through the service whose code fCodeServiceRepos yields for
    * this dialog, then caches it; the method lock keeps concurrent first calls from resolving it
    * twice.
    */
   public synchronized IRepository getRepository(IHDialog pHDialog) throws Exception {
      if(fRepos== null) {
         String lCdType = null;
         try {
            lCdType = fCodeServiceRepos.getString(pHDialog, this, null);
            IRepositoryHandler lSRepos = (IRepositoryHandler) hGetUnivers().hGetService(lCdType);
            fRepos = lSRepos.getRepository();
         } catch (Exception ex){
            throw (Exception) LogMgr.addMessage(ex, "Getting repository in '%1$s' service via '%2$s' service failed.", lCdType, hGetCode());
         }
         if(fRepos == null){
            throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", lCdType, hGetCode());
         }
      }
      return fRepos;
   }

   public ITask startTask(FragmentSaxHandlerBase pSaxHandler, HSDialogBatch pHDialog, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      
      TaskDef lTaskDef = fTasksDef.get(pLocalName);
      if(lTaskDef != null){
         // A fresh instance per document; initTask may return a handler that takes over the child
         // elements on the same reader.
         ITask lTask = lTaskDef.getClassTask().newInstance();
         FragmentSaxHandlerBase lTmpHandler = lTask.initTask(lTaskDef, pHDialog, pAtts);
         if(lTmpHandler != null) lTmpHandler.initSaxHandlerForChildren(pSaxHandler.getXMLReader());
         return lTask;
      } 
      return null;
   }
   
   /*service builder*/
   public void wSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception{
      fCodeServiceRepos = pCodeServiceRepos;
   }
 
   public void wAddTaskDef(TaskDef pTaskDef) throws Exception{
      fTasksDef.put(pTaskDef.getLocalName(), pTaskDef);
   }

   public void wSetThreadPoolSize(int pPoolSize) {
      // For example -2 takes the application-wide executor, 0 or -1 an unbounded cached pool, and
      // 8 a fixed pool of eight threads.
      if(pPoolSize == -2) // pool general de l'application
         fExecutor = ThreadGen.getExecutorService();
      else if(pPoolSize <= 0)
         fExecutor = Executors.newCachedThreadPool();
      else 
         fExecutor = Executors.newFixedThreadPool(pPoolSize);
   }

   @Override
   public void wRemoveService() throws Exception{
      super.wRemoveService();
      synchronized(fTasksInUse){
         fTasksInUse.clear();
      }
      MemoryMgr.unregisterMemoryOwner(this);
   }
   
   public long freeMemory(int pLevel) throws Exception{
      long lFreeMemory = 0;
      synchronized(fTasksInUse){
         // With the default 120000 ms and a clock of 1000000, the cutoff is 880000: a task ending
         // at 870000 is dropped, one ending at 890000 stays, and an end time of zero or below is
         // never removed.
         long now = System.currentTimeMillis() - fClearTaskTimeout;
         Iterator<Map.Entry<String, ITask>> iTask = fTasksInUse.entrySet().iterator();
         while(iTask.hasNext()){
            ITask task = iTask.next().getValue();
            long endTime = task.getEndTime();
            if(endTime > 0 && endTime < now){
              iTask.remove();
              // A flat estimate of the memory reclaimed per removed task.
              lFreeMemory += 500;
            }
         }
      }
      return lFreeMemory;
   }
   
   public class TaskSaxHandler extends FragmentSaxHandlerBase{
      
      HSDialogBatch fDialog;
      ITask fTask = null;
      
      public TaskSaxHandler(HSDialogBatch pDialog){
         fDialog = pDialog;
      }
      
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
         // Every element this handler sees must name a registered task; otherwise parsing stops
         // with an exception.
         fTask = startTask(this, fDialog, pUri, pLocalName, pQName, pAtts);
         if(fTask != null)
           return false;
         else 
           throw new Exception("Task unknown : " + pLocalName);
      }
   }
}
