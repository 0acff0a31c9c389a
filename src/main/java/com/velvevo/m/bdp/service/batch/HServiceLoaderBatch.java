/*
 * Builds a WServiceBatch from a definition document read through SAX. The root element creates and
 * initialises the service and its thread pool. codeServiceRepository sets where the repository
 * service code comes from. Each taskDef registers a task type, and the taskProperty elements after
 * it add static properties to that type. Tags not handled here go to the base loader.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderBatch extends HServiceLoader {
   
   public static final String TAG_ROOT_ATT_POOLSIZE="poolSize";

   public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

   public static final String TAG_TASKDEF = "taskDef";
   
   public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";
   
   public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";
   
   public static final String TAG_TASKPROP = "taskProperty";
   
   public static final String TAG_TASKPROP_ATT_KEY = "key";
   
   /**
    * The last taskDef read; taskProperty elements attach to it, and any that appear before the
    * first taskDef are dropped.
    */
   protected WServiceBatch.TaskDef fCurrentTask = null;
   
   @Override
   protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean lStartInnerXml = true;
      if(isRootElt()){
         String lCode = pAttributes.getValue("code");
         if(lCode != null){
            try {
               fCurrentService = new WServiceBatch();
               fCurrentService.wInit(fUnivers, lCode);
               // Minus two stands for an absent poolSize attribute and makes wSetThreadPoolSize
               // take the application-wide executor; poolSize="4" instead gives a fixed pool of
               // four threads.
               int lPoolSize = -2;
               String lPoolSizeStr = pAttributes.getValue(TAG_ROOT_ATT_POOLSIZE);
               if(lPoolSizeStr != null) lPoolSize = Integer.parseInt(lPoolSizeStr);
               ((WServiceBatch)fCurrentService).wSetThreadPoolSize(lPoolSize);
            } catch (Exception ex ){
               // The failure is logged, not rethrown, so reading of the document goes on.
               LogMgr.publishException(ex, "Le chargement du service '"+lCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
            }
         } else {
            LogMgr.publishException("Le tag '"+ pLocalName +"' du document source ["+fCurrentDocSource+ "] n'a pas pas d'attribut '" + "code" + "'.");
         }
      }
      else if(TAG_CODESERVICE_REPOSITORY == pLocalName){
         ((WServiceBatch)fCurrentService).wSetCodeServiceRepository(xNewDonnee(pAttributes));
      }
      else if(TAG_TASKDEF == pLocalName){
         // Stored under its localName, so a later taskDef with the same name replaces this one in
         // the service's map.
         fCurrentTask = new WServiceBatch.TaskDef();
         fCurrentTask.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
         fCurrentTask.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
         ((WServiceBatch)fCurrentService).wAddTaskDef(fCurrentTask);
      }
      else if(TAG_TASKPROP == pLocalName){
         if(fCurrentTask != null) fCurrentTask.addStaticProps(pAttributes.getValue(TAG_TASKPROP_ATT_KEY), xNewDonnee(pAttributes));
      }
      else lStartInnerXml = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      return lStartInnerXml;
   }
   
}
