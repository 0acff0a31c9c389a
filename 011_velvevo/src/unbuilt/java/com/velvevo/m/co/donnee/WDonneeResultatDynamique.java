/*
 * Data whose content is a query string naming an agent, a dialogue or a service, and which returns
 * that target's result. The string is parsed into fParams on first use. Each read then looks for
 * the target in the order agent, dialogue, service and asks it for its result. The arguments entry
 * of the query string, when present, replaces the caller's arguments. A target that cannot be
 * found or cannot produce a result gives IComputedData.NULL, except an agent requested outside an
 * agent definition, which throws.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Cette donnée retourne le résultat d'un agent ou d'un service via les paramètres qu'elle reçois :
 * ...?agent=idagent&arguments=idArgument
 * ...?service=idService&arguments=idArgument
 * ...?dialogue=idDialogue&arguments=idArgument
 */

 public class WDonneeResultatDynamique extends WDonnee implements Cloneable {
	 public static final String PARAM_AGENT = "agent";
	 public static final String PARAM_SERVICE = "service";
	 public static final String PARAM_DIALOGUE = "dialogue";
	 public static final String PARAM_ARGUMENTS = "arguments";
	 /**
	  * Parsed form of the content, created lazily. It is transient, so after deserialization it is
	  * null and gets rebuilt on the next read.
	  */
	 protected transient HParamsQueryString fParams = null;
	 

	 /**
	  * Avec pAsDom, le calcul est encapsulé dans un HDonneeCalculate ; sinon le résultat de l'agent ou du service visé est retourné.
	  */
	 @Override
	 public IComputedData compute(IHDialog pDialog, Object pDefinition, Object pArguments, boolean pAsDom) throws Exception {
		 // When a DOM is asked for, it returns a HDonneeCalculate that wraps this data and the
		 // call context, and the target is not resolved at this point.
		 if (pAsDom) return new HDonneeCalculate(pDialog, this, pDefinition, pArguments, pAsDom);
		 else return xGetDonneeResultat(pDialog, pDefinition, pArguments);
	 }

	 @Override
	 public int getLevel() throws Exception {
		// Level 3, unlike the level 1 returned by the fixed data classes, which are their own
		// result.
		return 3;
	 }

     public final String getString(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 // Each read resolves the target again, so the text follows the target's current result.
		 return xGetDonneeResultat(pDialog, pDefinition, pArguments).getString();
	 }

     public final boolean isResRef(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		  return false;
	 }

     public final String getUrlRes(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
		 throw new Exception("Cette donnée n'est pas une ressource statique.");
	 }
     
     public final void writeValue(Writer pWriter, IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
    	 xGetDonneeResultat(pDialog, pDefinition, pArguments).writeValue(pWriter);
     }

     
     public final IAgentData wSetComposant(IWComposant pComposant, Element pAgentDef, IHSource pAgentPath) throws Exception {
     		return this;
     }     
     
     protected final void xInitDonneeFc(IHComposantType ct) throws Exception {}
              
     
     protected final IComputedData xGetDonneeResultat(IHDialog pDialog, Object pDefinition, Object pArguments) throws Exception {
    	 // Example: with content agent=a1&arguments=x, agent a1 is looked up from the agent
    	 // definition and computed with x. With content service=s1 and no arguments entry,
    	 // dialogue s1 is reached from pDialog and its service receives pArguments.
    	 if (fParams == null) fParams = new HParamsQueryString(fContent);
         Object lArguments = fParams.hGetValue(PARAM_ARGUMENTS);
         if (lArguments == null) lArguments = pArguments;
         String lIdAgent = fParams.hGetValue(PARAM_AGENT);
         // When several keys are present, the agent key wins over the dialogue and service keys.
         if (lIdAgent != null) {
        	 // On reçoit l'id d'un agent. On le cherche dans le contexte d'agent
        	 if (pDefinition instanceof IWAgent) {
        		 IWAgent lAgent = ((IWAgent) pDefinition).hGetAgentParRef(lIdAgent);
        		 if (lAgent != null && lAgent instanceof IWAgentComputor) {
        			 return ((IWAgentComputor)lAgent).computeAsData(pDialog, lArguments);
        		 } else {
        			 // An agent that is missing or cannot compute gives the empty result rather
        			 // than an error.
        			 return IComputedData.NULL;
        		 }
        	 } else {
        		 // An agent can only be reached through an agent definition, so in a service
        		 // context this is an error rather than an empty result.
        		 throw HLogMgr.hNewException("Impossible d'accéder à un agent dans le contexte de service.");
        	 }
         } else {
             String lIdDialogue = fParams.hGetValue(PARAM_DIALOGUE);
             if (lIdDialogue != null) {
            	 // On reçoit l'id d'un agent ou d'un service. On va le chercher dans le dialogue
            	 IHDialog lDialog = pDialog.hGoTo(lIdDialogue);
            	 // The dialogue found may belong to an agent or to a service. Each is asked for
            	 // its result only if it can produce one, and otherwise the code falls through to
            	 // the empty result.
            	 if (lDialog != null) {
					if (lDialog instanceof IWADialog) {
						 IWAgent lAgent = ((IWADialog)lDialog).hGetAgent();
						 if (lAgent != null && lAgent instanceof IWAgentComputor) {
							 return ((IWAgentComputor)lAgent).computeAsData(lDialog, lArguments);
						 }
					} else if (lDialog instanceof IWSDialog) {
						 IWService lService = ((IWSDialog)lDialog).hGetService(); 
						 if (lService != null && lService instanceof IWServiceAvecResultat) return ((IWServiceAvecResultat)lService).hGetResultat(lDialog, lArguments);
					}
            	 }
    			return IComputedData.NULL;    				
         	} else {
                String lIdService = fParams.hGetValue(PARAM_SERVICE);
	        	 if (lIdService != null){
	            	 // On reçoit l'id d'un service. On le chercher dans le dialogue et on l'invoque
	            	 IHDialog lDialog = pDialog.hGoTo(lIdService);
               	 // The instanceof test also covers a null dialogue, which leads to the empty
               	 // result.
               	 if (lDialog instanceof IWSDialog) {
    					 IWService lService = ((IWSDialog)lDialog).hGetService(); 
						 if (lService != null && lService instanceof IWServiceAvecResultat) return ((IWServiceAvecResultat)lService).hGetResultat(lDialog, lArguments);
    				} 
    				return IComputedData.NULL;    				
	        	 } else {
	        		 // Content with none of the three keys gives the empty result.
	        		 return IComputedData.NULL;
	        	 }
         	}
        }	 
	 }
}
