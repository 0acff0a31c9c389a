package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HLinkedList;
import com.velvevo.xsldom.xalan.stree.Child;
import com.velvevo.xsldom.xml.utils.DOMBuilder;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sax Handler qui permet de déserialiser le contenu d'une instance. 
 * @see DOMBuilder
 */
public class HInstanceSaxHandlerBase extends DOMBuilder{
   
   /**
    * Non-null only between the start and end of the "co" element; deeper elements count as agent
    * content only while it is set.
    */
   private Element fContenu = null;  // le noeud correspondant au noeud qui devrait contenir TOUS les agents
   private HInstanceInMem fInst = null;
   // permet de déléguer les sous-balises
   private IHAgentSaxHandler fCurrentSaxHandlerDelegue = null;
   /**
    * Holds the outer delegate while an associated agent's own delegate is active; it is restored
    * when that agent ends.
    */
   private HLinkedList fStackSaxHandlerDelegue = new HLinkedList();
   /**
    * Number of open elements forwarded to the current delegate. At zero, the next end tag is taken
    * as closing the element that owns the delegate.
    */
   private int fHierNodesDelegues = 0;
   
   public HInstanceSaxHandlerBase(HInstanceInMem pInst) { 
      super(pInst);
      fInst=pInst;
   }
   
   /**
    * While a delegate is active, all text goes to it, including text directly inside the agent
    * element.
    */
   public void characters(char ch[], int start, int length) throws SAXException {
      // Si le sax en cours est délégué, je lui donne les caractères
      if (fCurrentSaxHandlerDelegue != null){
         fCurrentSaxHandlerDelegue.characters(ch, start, length);            
      } else super.characters(ch, start, length);
   }
   
   public void endElement(String uri, String localName, String qName) throws SAXException {
      // si le nombre de noeud délégué est à 0
      if (fHierNodesDelegues == 0){
         // The delegate is ended first, then the outer delegate from the stack becomes current
         // again.
         if (fCurrentSaxHandlerDelegue != null) fCurrentSaxHandlerDelegue.endDocument();
         
         if (fStackSaxHandlerDelegue.size()>0) fCurrentSaxHandlerDelegue = (IHAgentSaxHandler)fStackSaxHandlerDelegue.removeLast();         
         else fCurrentSaxHandlerDelegue = null;
         
         if (m_currentNode == fContenu) {
            fContenu=null;
         }
         super.endElement(uri, localName, qName);            
         ((Child)m_currentNode).setComplete(true);
      } else{
         // si un délégué est en train de gérer le noeud, je lui donne la main.
         if (fCurrentSaxHandlerDelegue != null){
            // super.endElement is not called here: delegated start tags created no node and pushed
            // nothing onto m_elemStack.
            fCurrentSaxHandlerDelegue.endElement(uri, localName, qName);            
            fHierNodesDelegues--;
         } else super.endElement(uri, localName, qName);
      }
   }
   
   public void startElement(String uri, String localName, String qName,
         Attributes attributes) throws SAXException {
      Element newElem=null;
      // Depth decides the handling: 0 is the root, 1 is a direct child where "co" is recognised,
      // and deeper levels are agent content.
      int nbSizeElemStack=m_elemStack.size();
      if (nbSizeElemStack == 0){
         // Noeud Instance, pas de traitement spécifique
         newElem = m_doc.createElement(qName);
      }else{ // si on est sur une racine réelle : co ou etat
         if (nbSizeElemStack ==1){
            // Si on rencontre la balise contenu, je construis cette balise et la mémorise comme parent des agents
            if (qName.equals("co")){
               newElem = m_doc.createElement(qName);
               fContenu = newElem;
               // The loaded "co" element becomes the parent used by hGetAgentPrinc to look up and
               // append agents.
               fInst.fParentAllAgents = fContenu;
            } else {
               // Cas normal si l'enfant n'est pas le contenu
               newElem = m_doc.createElement(qName);
            }
         } else{
            // on est dans le domaine du contenu ?
            if (fContenu != null){
               newElem = xStartElementDomaineContenu(uri, localName, qName, attributes);
            } else {
               // Dans tous les autres cas, élément simple
               newElem = m_doc.createElement(qName);
            }
         }
      }
      // A null element means the start tag went to a delegate, which also receives its attributes.
      if (newElem != null) {
         append(newElem);
         int nAttributes = attributes.getLength();         
         for (int i = 0; i < nAttributes; i++)
            newElem.setAttribute(attributes.getQName(i), attributes.getValue(i));
         m_elemStack.push(newElem); 
         m_currentNode=newElem; 
      }

   }
   
   public Element xStartElementDomaineContenu(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      Element newElem = null;
      if (m_currentNode == fContenu) {// balises enfants du noeud = balises de composants principaux
         IWComposant lComposant = null;
         try {
            lComposant = fInst.fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fInst.hGetPrescription(), fContenu.getNodeName());
         } catch (Exception ex) {
            throw (SAXException)HLogMgr.hAddMessage(new SAXException("Anomalie au chargement du composant "+qName+" de la prescription "+fInst.hGetPrescription().toString()), HLogMgr.hGetMessage(ex)); 
         }
         if (lComposant != null){
            try{
               newElem = (Element)lComposant.hNewAgent(fInst);
               fCurrentSaxHandlerDelegue = ((IWAgent)newElem).wPersonalizeAgentSaxHandler(attributes);
               if (fCurrentSaxHandlerDelegue != null){
                  // The new delegate counts depth from its own agent element.
                  fHierNodesDelegues = 0; 
                  fCurrentSaxHandlerDelegue.startDocument();
               }               
            } catch (Exception ex) {
               throw (SAXException)HLogMgr.hAddMessage(new SAXException("Anomalie à l'initialisation d'un agent du composant "+lComposant.toString()+" dans l'instance "+fInst.toString()), HLogMgr.hGetMessage(ex));
            }
         }
         // An unidentified element is still kept as a plain element, so its content is not lost.
         if (newElem == null){
            newElem = m_doc.createElement(qName);
            HLogMgr.hPublishTrace("Un élément d'id "+qName+" à la racine des contenus d'une instance de génération n'a pu être identifié dans l'instance "+fInst.toString());
         }
      } else {// balises enfants de l'agent = balises de composants associés ou de balises dans le texte simple
         if (m_currentNode instanceof IWAgent) {
            IWComposant lComp = ((IWAgent) m_currentNode).hGetComposant().hGetCompAssoc(qName);
            if (lComp != null) {
               try{
                  newElem = (Element)lComp.hNewAgent(fInst);
                  // The current delegate is saved, even when null, so that endElement restores it
                  // in order.
                  fStackSaxHandlerDelegue.addLast(fCurrentSaxHandlerDelegue);
                  fCurrentSaxHandlerDelegue = ((IWAgent)newElem).wPersonalizeAgentSaxHandler(attributes);
                  if (fCurrentSaxHandlerDelegue != null){
                     fHierNodesDelegues = 0; 
                     fCurrentSaxHandlerDelegue.startDocument();
                  }
               } catch (Exception ex) {
                  throw (SAXException)HLogMgr.hAddMessage(new SAXException("Anomalie à l'initialisation d'un agent du composant associé "+lComp.toString()+" dans l'instance "+fInst.toString()), HLogMgr.hGetMessage(ex));
               }
            }
            if (newElem == null) {
               if (fCurrentSaxHandlerDelegue == null) {
                  newElem = m_doc.createElement(qName);
               } else {
                  fHierNodesDelegues++;
                  fCurrentSaxHandlerDelegue.startElement(uri, localName, qName, attributes);
               }
            }
         }else{
            if (fCurrentSaxHandlerDelegue == null) {
               newElem = m_doc.createElement(qName);
            } else {
               fHierNodesDelegues++;
               fCurrentSaxHandlerDelegue.startElement(uri, localName, qName, attributes);
            }
         }
      }
      return newElem;
   }
}
