package com.velvevo.m.bdp.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public interface ITask extends Runnable {

   /**
    * ResultBatch treats Finished and Failed as done. Any other status answers 202 with the task
    * id.
    */
   public static enum StatusTask { NotStarted, Pending, Finished, Failed }
   
   /**
    * Initialise la tâche à partir de l'élément XML source de la tâche
    * et retourne éventuellement un handler SAX qui lira les éléments fils.
    * 
    * @param pTaskDef la définition de la tâche
    * @param pDialog le dialogue
    * @param pAtts les attributs 
    * 
    * @return un handler SAX éventuel pour les éléments fils, ou null.
    * 
    * @throws Exception si une erreur se produit.
    */
   public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAtts) throws Exception ;
   
   public void setId(String pTaskId);

   public String getId();
   
   public StatusTask getStatus();
   
   public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;

   /**
    * When true, the task runs in the caller's thread and is never registered, so setId is not
    * called.
    */
   public boolean isSynchPrefered();
   
   /**
    * Zero or less means not ended. freeMemory only purges tasks whose positive end time is older
    * than the clear timeout.
    */
   public long getEndTime();
}
