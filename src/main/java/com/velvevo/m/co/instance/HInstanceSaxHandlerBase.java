/*
 * Rebuilds an instance document from SAX events and creates agent objects for elements inside the
 * "co" container. Elements under "co" are resolved to principal components, and elements under an
 * agent to associated components, each becoming an agent node. An agent may return a delegate
 * handler, which then receives the non-agent elements and text inside it instead of the DOM. A
 * counter of forwarded open elements, saved on stacks along with the delegate of an enclosing
 * agent, lets endElement tell a delegated close from the close of a node this builder created.
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.fw.utils.HLinkedList;
import com.velvevo.xsldom.xalan.stree.Child;
import com.velvevo.xsldom.xml.utils.DOMBuilder;

import eu.velvevo.fw.log.LogMgr;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implémentation minimaliste du lecteur sax, elle doit être personnalisée pour chaque implémentation
 */
public class HInstanceSaxHandlerBase extends DOMBuilder{
  
  /**
   * The "co" element while it is open; null before it starts and after it closes, so only elements
   * nested in it become agents.
   */
  private Element fContenu  = null;
  private HInstanceInMem fInst = null;
  /**
   * Receives the SAX events inside the current agent when that agent supplied a handler; null
   * means events go to the DOM.
   */
  private IHAgentSaxHandler fCurrentSaxHandlerDelegue = null;
  private HLinkedList fStackSaxHandlerDelegue = new HLinkedList();
  /**
   * Forwarded-element counts saved alongside the delegates in the other stack, so both are pushed
   * and popped together.
   */
  private HLinkedList fStackHierNodesDelegues = new HLinkedList();
  /**
   * Number of elements forwarded to the delegate that are still open; zero means the next close
   * belongs to a node created here.
   */
  private int fHierNodesDelegues = 0;

  public HInstanceSaxHandlerBase(HInstanceInMem pDoc) {
    super(pDoc);
    fInst = pDoc;
  }
  
  @Override
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    if(fCurrentSaxHandlerDelegue != null){
      fCurrentSaxHandlerDelegue.characters(pChars, pStart, pLength);
    }else{
      super.characters(pChars, pStart, pLength);
    }
  }

  @Override
  public void endElement(String pNs, String pLocalName, String pQName) throws SAXException {
    // Closing an agent element created by this builder ends the current delegate's document and
    // restores the delegate saved on the stack, or none if the stack is empty.
    if(fHierNodesDelegues == 0){
      if(m_currentNode instanceof IWAgent){
        if(fCurrentSaxHandlerDelegue != null) fCurrentSaxHandlerDelegue.endDocument();
        if(fStackSaxHandlerDelegue.size() > 0) {
          fCurrentSaxHandlerDelegue = (IHAgentSaxHandler)fStackSaxHandlerDelegue.removeLast();
          fHierNodesDelegues = ((Integer)fStackHierNodesDelegues.removeLast()).intValue();
        }else{
          fCurrentSaxHandlerDelegue = null;
        }
      }
      if(m_currentNode == fContenu) fContenu = null;
      ((Child)m_currentNode).setComplete(true);
      super.endElement(pNs, pLocalName, pQName);
    }else{
      if(fCurrentSaxHandlerDelegue != null){
        fCurrentSaxHandlerDelegue.endElement(pNs, pLocalName, pQName);
        fHierNodesDelegues--;
      }else{
        super.endElement(pNs, pLocalName, pQName);
      }
    }
  }

  @Override
  public void startElement(String pNs, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    Element vElem  = null;
  
    // The element stack size is the current depth: 0 for the root, 1 for its direct children such
    // as "etat" and "co".
    int vDepthTree = m_elemStack.size();
    
    if(vDepthTree == 0){
      vElem  = m_doc.createElement(pName);
    }else if(vDepthTree == 1){
      if(pName.equals("co")){ //$NON-NLS-1$
        vElem  = m_doc.createElement(pName);
        fContenu = vElem;
        // The instance's agent container is pointed at the loaded "co" node so agent lookups after
        // loading search this tree.
        fInst.fParentAllAgents = fContenu;
      }else{
        vElem  = m_doc.createElement(pName);
      }
    }else if(fContenu != null){
      vElem = xStartElementDomaineContenu( pNs,  pLocalName,  pName,  pAtts);
    }else{
      // en dehors des contenus pour être sur que l'arbre et bien complet
      vElem = m_doc.createElement(pName);
    }
    // A null element means the event went to the delegate; nothing is appended or pushed, so
    // m_currentNode stays on the enclosing agent.
    if(vElem != null){
      append(vElem);
      int vAttsLength = pAtts.getLength();
      for (int i = 0; i < vAttsLength; i++) {
        vElem.setAttribute(pAtts.getQName(i), pAtts.getValue(i));
      }
      m_elemStack.push(vElem);
      m_currentNode = vElem;
    }
  }

  /* Traite un élément situé dans les contenus de l'instance ; peut être surchargée pour personnaliser le chargement dans les contenus.
   */
  public Element xStartElementDomaineContenu(String pNs, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    Element vElem  = null;
    // A direct child of "co" is looked up as a principal component by its tag name.
    if(m_currentNode == fContenu){
      IWComposant vComp = null;
      try {
        vComp = fInst.fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fInst.hGetPrescription(), pQName);
      } catch (Exception e) {
        throw (SAXException)LogMgr.addMessage(new SAXException("Anomalie au chargement du composant "+pQName+" de la prescription "+fInst.hGetPrescription().toString()), LogMgr.getMessage(e)); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if(vComp != null){
        try{
          vElem = (Element)vComp.hNewAgent(fInst);
          // The enclosing delegate is not saved here; when this agent closes with an empty stack
          // the delegate becomes null.
          fCurrentSaxHandlerDelegue = ((IWAgent)vElem).wPersonalizeAgentSaxHandler(pAtts);
          if(fCurrentSaxHandlerDelegue != null){
            fHierNodesDelegues = 0;
            fCurrentSaxHandlerDelegue.startDocument();
          }
        }catch(Exception e){
          throw(SAXException)LogMgr.addMessage(new SAXException("Anomalie à l'initialisation d'un agent du composant "+vComp.toString()+" dans l'instance "+fInst.toString()), LogMgr.getMessage(e)); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      // An unknown tag under "co" is still kept as a plain element, and a trace is logged.
      if(vElem == null){
        vElem = m_doc.createElement(pQName);
        LogMgr.publishTrace("Un élément d'id " + pQName + " à la racine des contenus d'une instance de génération n'a pu être identifié dans l'instance "+fInst.toString()); //$NON-NLS-1$
      }
    }else{
      if(m_currentNode instanceof IWAgent){
        IWComposant vComp = ((IWAgent)m_currentNode).hGetComposant().hGetCompAssoc(pQName);
        if(vComp != null){
          try{
            vElem = (Element)vComp.hNewAgent(fInst);
            // The enclosing agent's delegate and count are saved so endElement can restore them
            // when this associated agent closes.
            fStackSaxHandlerDelegue.addLast(fCurrentSaxHandlerDelegue);
            fStackHierNodesDelegues.addLast(Integer.valueOf(fHierNodesDelegues));
            fCurrentSaxHandlerDelegue = ((IWAgent)vElem).wPersonalizeAgentSaxHandler(pAtts);
            if(fCurrentSaxHandlerDelegue != null){
              fHierNodesDelegues = 0;
              fCurrentSaxHandlerDelegue.startDocument();
            }
          }catch(Exception e){
            throw(SAXException)LogMgr.addMessage(new SAXException("Anomalie à l'initialisation d'un agent du composant associé "+vComp.toString()+" dans l'instance "+fInst.toString()), LogMgr.getMessage(e)); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        if(vElem == null){
          if(fCurrentSaxHandlerDelegue == null){
            vElem = m_doc.createElement(pQName);
          }else{
            // For example, in <X><a><b/></a></X> with X delegating, <a> raises the count to 1 and
            // <b/> to 2; their closes bring it back to 0 before X closes.
            fHierNodesDelegues++;
            fCurrentSaxHandlerDelegue.startElement(pNs, pLocalName, pQName, pAtts);
          }
        }
      }else{
        if(fCurrentSaxHandlerDelegue == null){
          vElem = m_doc.createElement(pQName);
        }else{
          fHierNodesDelegues++;
          fCurrentSaxHandlerDelegue.startElement(pNs, pLocalName, pQName, pAtts);
        }
      }
    }
    return vElem;
  }
}
