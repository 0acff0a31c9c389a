/*
 * Writes an instance to a compact XML form and reads it back into an existing instance. hSerialize
 * emits "in", an empty "etat" tag carrying the state attributes, then a flat list of "agent"
 * elements that are identified by a path attribute instead of by nesting; child agents are written
 * before their parent. The handler sends each "agent" element to the agent found by that path,
 * either passing its events to the agent's own SAX handler or rebuilding plain elements and text
 * under the agent's root element. Attributes of "etat" go back into the instance through hSetEtat.
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax Handler qui permet de déserialiser le contenu d'une instance. 
 */
public class HInstanceSaxHandlerMini extends DefaultHandler{
   
   /**
    * The path attribute carries hGetAgentPath on writing and is the key passed to hGetAgentParRef
    * on reading.
    */
   public static String TAG_AGENT = "agent";
   public static String TAG_AGENT_ATT_PATH = "path";
   
   /**
    * A principal agent gets its own agent element only if it has non-agent children or more than
    * one attribute, while nested agents need a single attribute; e.g. a principal agent with one
    * attribute and only agent children yields no element of its own.
    */
   public static void hSerialize(IWInstFormation pInst, IHXmlWriter pSink) throws Exception{
      Element lElemIn = ((Document)pInst).getDocumentElement();
      Element lRootElemEtat = HDomSearch.hFindFirst(lElemIn, "etat");
      Element lRootElemCon = HDomSearch.hFindFirst(lElemIn, "co");
      pSink.hWriteOpenTag("in");
      // L'état
      if (lRootElemEtat != null){
         NamedNodeMap lAtts = lRootElemEtat.getAttributes();
         int lNb = lAtts.getLength();
         // An "etat" element without attributes is not written at all.
         if (lNb >0){
            pSink.hWriteStartTag("etat");
            Node lAtt;
            for (int i=0;i<lNb;i++){
               lAtt = lAtts.item(i);
               pSink.hWriteAttribut(lAtt.getNodeName(), lAtt.getNodeValue());
            }
            pSink.hWriteEndEmptyTag();
         }
      }
      if (lRootElemCon != null){
         Node lAgent = lRootElemCon.getFirstChild();
         while(lAgent!=null){
            // Non-agent nodes directly under "co" are skipped.
            if (lAgent instanceof IWAgent){
               NamedNodeMap lAtts = ((Element)lAgent).getAttributes();
               // Runs first, so descendant agents are emitted before this agent's tag opens; the
               // result says whether non-agent content exists.
               boolean lHasChild = xTreatAgentsChild(lAgent, pSink);
               if (lHasChild || lAtts.getLength()>1){
                  pSink.hWriteStartTag(TAG_AGENT);
                  pSink.hWriteAttribut(TAG_AGENT_ATT_PATH, ((IWAgent)lAgent).hGetAgentPath());
                  Node lAtt;
                  for (int i=0;i<lAtts.getLength();i++){
                     lAtt = lAtts.item(i);
                     // A stored path attribute is skipped because path was already written from
                     // hGetAgentPath.
                     if (!lAtt.getNodeName().equals(TAG_AGENT_ATT_PATH)) pSink.hWriteAttribut(lAtt.getNodeName(), lAtt.getNodeValue());
                  }
                  if (!lHasChild) pSink.hWriteEndEmptyTag();
                  else { // afin de ne pas ecrire dans le residuel, on ne reecrit que les vrais enfants propres à l'agent
                     Node lChild = lAgent.getFirstChild();
                     while (lChild!=null){
                        if (!(lChild instanceof IWAgent)) xWriteNode(lChild, pSink);
                        lChild = lChild.getNextSibling();
                     }
                     pSink.hWriteCloseTag(TAG_AGENT);
                  }
               }
            }
            lAgent = lAgent.getNextSibling();
         }
      }
      pSink.hWriteCloseTag("in");
   }

   private IWInstFormation fInst = null;
   // permet de déléguer les sous-balises
   private IHAgentSaxHandler fCurrentSaxHandlerDelegue = null;
   /**
    * Set to 1 on an agent tag; without a delegate, each copied nested element raises it and each
    * end tag lowers it, and 0 means outside any agent.
    */
   private int fHierInAgent = 0;
   /**
    * Starts at the agent's root element and moves down and up with the start and end tags it
    * copies.
    */
   private Element fCurrentElement = null;

   /**
    * Walks depth-first, writing each agent descendant before its parent, and returns true only if
    * pNode has a direct child that is not an agent, text included.
    */
   private static boolean xTreatAgentsChild(Node pNode, IHXmlWriter pSink) throws Exception{
      Node lChildNode=pNode.getFirstChild();
      boolean lHasChild = false;
      while (lChildNode!=null){
         if (lChildNode instanceof IWAgent){
            NamedNodeMap lAtts = ((Element)lChildNode).getAttributes();
            boolean lAgentHasChild = xTreatAgentsChild(lChildNode, pSink);
            if (lAgentHasChild || lAtts.getLength()>0){
               pSink.hWriteStartTag(TAG_AGENT);
               pSink.hWriteAttribut(TAG_AGENT_ATT_PATH, ((IWAgent)lChildNode).hGetAgentPath());
               Node lAtt;
               for (int i=0;i<lAtts.getLength();i++){
                  lAtt = lAtts.item(i);
                  if (!lAtt.getNodeName().equals(TAG_AGENT_ATT_PATH)) pSink.hWriteAttribut(lAtt.getNodeName(), lAtt.getNodeValue());
               }
               if (!lAgentHasChild) pSink.hWriteEndEmptyTag();
               else {// afin de ne pas ecrire dans le residuel, on ne reecrit que les vrais enfants propres à l'agent
                  Node lSubNode = lChildNode.getFirstChild();
                  while (lSubNode!=null){
                     if (!(lSubNode instanceof IWAgent)) xWriteNode(lSubNode, pSink);
                     lSubNode = lSubNode.getNextSibling();
                  }
                  pSink.hWriteCloseTag(TAG_AGENT);
               }
            }
         }else{
            // si on passe par la c'est qu'il y a de vrais enfants qui ne sont pas des agents
            lHasChild = true;
         }
         lChildNode = lChildNode.getNextSibling();
      }
      return lHasChild;
   }
   
   /**
    * Elements are written with attributes and children, text and CDATA both through hWriteText,
    * and any other node type is only reported to the log.
    */
   private static void xWriteNode(Node pNode, IHXmlWriter pSink) throws Exception{
      NamedNodeMap lAtts;
      Node lAtt;
      switch (pNode.getNodeType()){
         case Node.ELEMENT_NODE:
            lAtts = pNode.getAttributes();
            pSink.hWriteStartTag(pNode.getNodeName());
            if (lAtts.getLength() > 0){
               for (int i=0;i<lAtts.getLength();i++){
                  lAtt = lAtts.item(i);
                  pSink.hWriteAttribut(lAtt.getNodeName(), lAtt.getNodeValue());
               }
            } 
            Node lChildNode=pNode.getFirstChild();
            if (lChildNode!=null){
               // The start tag is closed only when children follow; a childless element is written
               // as an empty tag.
               pSink.hWriteEndOpenTag();
               while (lChildNode!=null){
                  xWriteNode(lChildNode, pSink);
                  lChildNode = lChildNode.getNextSibling();
               }
               pSink.hWriteCloseTag(pNode.getNodeName());
            }else {
               pSink.hWriteEndEmptyTag();               
            }
            break;         
         case Node.CDATA_SECTION_NODE:
         case Node.TEXT_NODE:
            pSink.hWriteText(pNode.getNodeValue());
            break;
         default:
            // Les autres types de noeuds ne sont pas écrits, on le signale
            HLogMgr.hPublishException("Alerte : le type de noeud '"+ pNode.getNodeType()+ "' n'est pas géré dans la sérialisation de l'instance.");
      }
   }
   
   public HInstanceSaxHandlerMini(IWInstFormation pInst) { 
      fInst=pInst;
   }
   
   /**
    * Outside an agent, or when the agent has neither a delegate nor a current element, characters
    * are dropped.
    */
   public void characters(char ch[], int start, int length) throws SAXException {
      // Si le sax en cours est délégué, je lui donne les caractères
      if (fHierInAgent > 0){
         if (fCurrentSaxHandlerDelegue != null){
            fCurrentSaxHandlerDelegue.characters(ch, start, length);            
         } else if (fCurrentElement != null){
            Text lNode = fCurrentElement.getOwnerDocument().createTextNode(new String(ch,start,length));
            fCurrentElement.appendChild(lNode);
         }
      }
   }
   
   public void endElement(String uri, String localName, String qName) throws SAXException {
      if (fHierInAgent > 0){
         // si un délégué est en train de gérer le noeud, je lui donne la main.
         if (fCurrentSaxHandlerDelegue != null){
            fCurrentSaxHandlerDelegue.endElement(uri, localName, qName);            
         } else if (fCurrentElement != null){
            // When the agent element itself closes, this moves to the root's parent, which is not
            // used again because the depth drops to 0 and the next agent tag resets
            // fCurrentElement.
            fCurrentElement = (Element) fCurrentElement.getParentNode();
         }
         fHierInAgent--;
      }      
   }
   
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      
      if (fHierInAgent > 0){
         if (fCurrentSaxHandlerDelegue != null){
            fCurrentSaxHandlerDelegue.startElement(uri, localName, qName, attributes);            
         } else if (fCurrentElement != null){
            // The element and its attributes are created from local names, not qualified names.
            Element lNode = fCurrentElement.getOwnerDocument().createElement(localName);
            fCurrentElement.appendChild(lNode);
            fCurrentElement = lNode;
            fHierInAgent ++;
            int lNb = attributes.getLength();
            for (int i=0;i<lNb;i++){
               fCurrentElement.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
            }
         }
      } else {
         // Outside an agent, elements other than "agent" and "etat", including the "in" root, are
         // ignored.
         if (TAG_AGENT.equals(localName)){
            fHierInAgent = 1;
            String lPath = attributes.getValue(TAG_AGENT_ATT_PATH);
            IWAgent lAgent = null;
            // With no path or an unresolved path, fCurrentElement stays null, so no element is
            // rebuilt from that agent's content.
            fCurrentElement=null;
            if (lPath != null){
               try {
                  lAgent = fInst.hGetAgentParRef(lPath);
               } catch (Exception ex) {
                  // A failing lookup is handled the same way as an unknown path.
                  lAgent = null;
               }
               if (lAgent != null){
                  fCurrentElement = lAgent.hGetElementRoot();
                  fCurrentSaxHandlerDelegue = lAgent.wPersonalizeAgentSaxHandler(attributes);
                  // Without a delegate, the tag's attributes other than path are copied onto the
                  // agent's root element; a delegate instead receives them through
                  // wPersonalizeAgentSaxHandler.
                  if (fCurrentSaxHandlerDelegue == null){
                     int lNb = attributes.getLength();
                     if (lNb > 1){ // d'autres attributs que le path sont présents
                        for (int i=0;i<lNb;i++){
                           if (!attributes.getLocalName(i).equals(TAG_AGENT_ATT_PATH)) fCurrentElement.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
                        }
                     }
                  }
               }
            }
         } else {
            // Each attribute goes through hSetEtat and overwrites any value already stored for
            // that code.
            if ("etat".equals(localName)) {
               int lNb = attributes.getLength();
               for (int i = 0; i < lNb; i++)
                  fInst.hSetEtat(attributes.getLocalName(i), attributes.getValue(i));
            }
         }
      }
   }
   
}
