/*
 * Writes an instance DOM to XML and reads it back through SAX. hSerialize writes an "in" root
 * holding one "etat" element with the state attributes, then one flat "agent" element per agent
 * under "co" that has content. Each agent is identified either by its path or by a source URI, a
 * suffix and a relative path. When parsing, startElement resolves the agent at depth zero. From
 * there fHierInAgent counts nesting depth; nested tags are either passed to the agent's
 * personalised handler or rebuilt under the agent's root element.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.instance.IHAgentSaxHandler;
import com.velvevo.m.co.instance.IWInstFormation;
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

public class HInstanceSaxHandlerWsp extends DefaultHandler{
   
   public static String TAG_AGENT = "agent";
   public static String TAG_AGENT_ATT_PATH ="_path";
   public static String TAG_AGENT_ATT_SRC ="_src";
   public static String TAG_AGENT_ATT_SUFFIX ="_suffix";
   
   private IWInstFormation fInst = null; 
   /**
    * Handler returned by the current agent's wPersonalizeAgentSaxHandler; when set, it receives
    * every nested event instead of the DOM rebuild.
    */
   private IHAgentSaxHandler fCurrentSaxHandlerDelegue = null;
   /**
    * Element depth inside the current agent element, where 0 means outside any agent, so the
    * agent's own end tag brings it back to 0.
    */
   private int fHierInAgent = 0;
   /**
    * Element that receives rebuilt children; null when the agent was not resolved, so its content
    * is skipped.
    */
   private Element fCurrentElement = null;
   
   public HInstanceSaxHandlerWsp(IWInstFormation fInst){
      this.fInst = fInst;
   }
   
   public static void hSerialize(IWInstFormation pInst, IHXmlWriter fWriter) throws Exception{
      Document domInst = (Document)pInst;
      Element docElt = domInst.getDocumentElement();
      
      // L'etat  
      Element etat = HDomSearch.hFindFirst(docElt, "etat");
      fWriter.hWriteOpenTag("in");
      // An etat element with no attributes, or none at all, writes nothing.
      if(etat != null){
         NamedNodeMap atts = etat.getAttributes();
         int larg = atts.getLength();
         if(larg > 0){
            fWriter.hWriteStartTag("etat");
            for(int i = 0; i < larg; i++){
               Node att = atts.item(i);
               fWriter.hWriteAttribut(att.getNodeName(), att.getNodeValue());
            }
            fWriter.hWriteEndEmptyTag();
         }
      }
      // Les composants
      Element co = HDomSearch.hFindFirst(docElt, "co");
      if(co != null){
         for(Node compo = co.getFirstChild(); compo != null; compo = compo.getNextSibling()){
            if(compo instanceof IWAgent){
               xSerializeAgent(compo,fWriter);
            }
         }
      }
      fWriter.hWriteCloseTag("in");
   }
   
   /**
    * Sub-agents are written first, each as its own sibling agent element rather than nested. An
    * agent counts as serialisable when it has at least one non-agent child, and it is skipped
    * entirely when it has neither such a child nor attributes.
    */
   private static void xSerializeAgent(Node pAgent, IHXmlWriter fWriter) throws Exception{
      // on verifie que l'agent est sérialisable
      boolean serialisable = false;
      Node subNode = pAgent.getFirstChild();
      while(subNode != null){
         if(subNode instanceof IWAgent){
            xSerializeAgent(subNode, fWriter);
         }
         else{
               serialisable = true;
         }
         subNode = subNode.getNextSibling();
      }
      if(!serialisable && !pAgent.hasAttributes()){
         return;
      }
      fWriter.hWriteStartTag(TAG_AGENT);
      String path = ((IWAgent)pAgent).hGetAgentPath();
      // identifiants
      if(path.startsWith("@@")){
         fWriter.hWriteAttribut(TAG_AGENT_ATT_PATH, path);

      }
      else{
         String uri = ((IWAgent)pAgent).hGetComposant().hGetDocSource().hGetUri();
         String id = ((IWAgent)pAgent).hGetComposant().hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(uri, (IWAgent)pAgent);
         int lng = id.length();
         String pref = ((IWAgent)pAgent).hGetAgentPrinc().hGetCode();
         // The principal agent code must equal the source id or extend it after an underscore. For
         // example, id "abc" with code "abc_2" gives length 3, the character at 3 is '_', and the
         // suffix written is "_2"; a code "abcd" falls back to the full path.
         if(pref.startsWith(id) && (lng == pref.length() ||pref.charAt(lng) == '_')){
            // Keeps the URI from its second '/' on; for example, "/x/y/z" gives index 2 and
            // "/y/z". The reader restores the first segment from the root agent's URI.
            int debUri = uri.indexOf('/',1);
            fWriter.hWriteAttribut(TAG_AGENT_ATT_SRC, uri.substring(debUri));
            if(pref.length() > lng){
               fWriter.hWriteAttribut(TAG_AGENT_ATT_SUFFIX, pref.substring(lng));
            }
            // The leading path segment is dropped, so "p/q/r" becomes "q/r". A path without '/' or
            // starting with '/' writes no _path, and the reader then uses the principal agent
            // itself.
            debUri = path.indexOf('/');
            if(debUri > 0){
               path = path.substring(debUri+1);
               fWriter.hWriteAttribut(TAG_AGENT_ATT_PATH, path);
            }
            
         }
         else{
            fWriter.hWriteAttribut(TAG_AGENT_ATT_PATH, path);
         }
      }
      // les attributes
      NamedNodeMap attributes = ((Element)pAgent).getAttributes();
      for(int i = 0; i < attributes.getLength(); i++){
         Node att = attributes.item(i);
         // Names starting with '_' are reserved for the identifiers above, so such attributes are
         // logged and left out.
         if(!att.getNodeName().startsWith("_")){
            fWriter.hWriteAttribut(att.getNodeName(),att.getNodeValue());
         }
         else{
            HLogMgr.hPublishException("Un attribut d'un agent commence par un '_' (" + att.getNodeName() + ") : il ne peut être sérialisé.");
         }
      }
      if(!serialisable){
         fWriter.hWriteEndEmptyTag();
      }
      else{
         // les elements
         subNode = pAgent.getFirstChild();
         while(subNode != null){
            if( !(subNode instanceof IWAgent)){
               xWriteNode(subNode,fWriter);
            }
            subNode = subNode.getNextSibling();
         }
         fWriter.hWriteCloseTag(TAG_AGENT);
      }
   }
   
   /**
    * Element nodes are rewritten with their attributes and recursed into, CDATA is written as
    * plain text, and any other node type, such as comments, is logged and dropped.
    */
   private static void xWriteNode(Node pNode, IHXmlWriter fWriter) throws Exception{
      switch(pNode.getNodeType()){
         case Node.ELEMENT_NODE : 
            NamedNodeMap attributes = pNode.getAttributes();
            fWriter.hWriteStartTag(pNode.getNodeName());
            if(attributes.getLength() > 0){
               for(int i = 0; i < attributes.getLength(); i++){
                  Node att = attributes.item(i);
                  fWriter.hWriteAttribut(att.getNodeName(), att.getNodeValue());
               }
            }
            Node subNode = pNode.getFirstChild();
            
            if(subNode == null){
               fWriter.hWriteEndEmptyTag();
            }
            else{
               fWriter.hWriteEndOpenTag();
               while(subNode != null){
                  xWriteNode(subNode,fWriter);
                  subNode = subNode.getNextSibling();
               }
               fWriter.hWriteCloseTag(pNode.getNodeName());
            }
         break;
         case Node.CDATA_SECTION_NODE:
         case Node.TEXT_NODE : fWriter.hWriteText(pNode.getNodeValue());
         break;
         default: HLogMgr.hPublishException("Alerte : le type de noeud '"+pNode.getNodeType()+"' n'est pas géré dans la sérialisation de l'instance.");
      }
   }
   
   public void characters(char ch[], int start, int length) throws SAXException {
      // Text outside agents, such as whitespace between etat and agent tags, is ignored.
      if(fHierInAgent > 0){
         if(fCurrentSaxHandlerDelegue != null){
            fCurrentSaxHandlerDelegue.characters(ch, start, length);
         }
         else if(fCurrentElement != null){
            Text tex =  fCurrentElement.getOwnerDocument().createTextNode(new String(ch, start, length));
            fCurrentElement.appendChild(tex);
         }
      }
   }
   
   public void endElement(String uri, String localName, String qName) throws SAXException {
      if(fHierInAgent > 0){
         if(fCurrentSaxHandlerDelegue != null){
            fCurrentSaxHandlerDelegue.endElement(uri, localName, qName);
         }
         else if(fCurrentElement != null){
            // On retourne au parent
            fCurrentElement = (Element)fCurrentElement.getParentNode();
         }
         // The depth is decremented even when the content is being skipped, which keeps start and
         // end tags balanced.
         fHierInAgent--;
      }
   }
  
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if(fHierInAgent > 0){
         if(fCurrentSaxHandlerDelegue != null){
            // une balise interne a un element de personnalisation
            fCurrentSaxHandlerDelegue.startElement(uri, localName, qName, attributes);
         }
         else if(fCurrentElement != null){
            // balise interne a un agent
            Element elt =  fCurrentElement.getOwnerDocument().createElement(localName);
            fCurrentElement.appendChild(elt);
            fCurrentElement = elt;
            int length = attributes.getLength();
            for(int i = 0; i < length; i++){
               // Attributes are set by local name, so the parser must be namespace-aware for these
               // names to be filled.
               fCurrentElement.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
            }
            
         }
         fHierInAgent ++;
      }
      else if(TAG_AGENT.equals(localName)){
         IWAgent agent = null;
         // Each agent element resets the delegate and the target element, so nothing carries over
         // from the previous agent.
         fHierInAgent = 1;
         
         String src = attributes.getValue(TAG_AGENT_ATT_SRC);
         String path = attributes.getValue(TAG_AGENT_ATT_PATH);
         fCurrentElement = null;
         fCurrentSaxHandlerDelegue = null;
         
         if(src != null){
            try{
               IWAgent local = fInst.hGetAgentRoot();
               String sourceRoot = local.hGetComposant().hGetDocSource().hGetUri();
               int data = sourceRoot.indexOf('/',1);
               // The inverse of the _src written in xSerializeAgent: root URI "/a/b" gives index
               // 2, prefix "/a", and with _src "/y/z" the result is "/a/y/z".
               String uriSrc = sourceRoot.substring(0,data).concat(src);
               String id = fInst.hGetPrescription().hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(uriSrc, local);
               String suffix = attributes.getValue(TAG_AGENT_ATT_SUFFIX);
               if(suffix != null) id = id.concat(suffix);
               agent = fInst.hGetAgentPrinc(id);
               if(agent != null && path != null) agent = agent.hGetAgentParRef(path);
            }catch(Exception e){agent = null;}

         }
         else if(path != null){
            try{
               agent = fInst.hGetAgentParRef(path);
            }catch(Exception e){agent = null;}
            
         }
         if(agent != null){
            fCurrentElement = agent.hGetElementRoot();
            fCurrentSaxHandlerDelegue = agent.wPersonalizeAgentSaxHandler(attributes);
            // Ajout des attributes
            if(fCurrentSaxHandlerDelegue == null){
               int length = attributes.getLength();
               // With a single attribute, expected to be the identifying one, nothing is copied;
               // when a delegate exists, attributes are left to it.
               if(length > 1){
                  for(int i =0; i < length ; i++){
                     String nomAtt = attributes.getLocalName(i);
                     if(!nomAtt.startsWith("_")){
                        fCurrentElement.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
                     }
                  }
               }
               
               
            }
         }
      }
      else if(!"in".equals(localName)){
         if("etat".equals(localName)){
            for(int i = 0; i < attributes.getLength(); i++){
               fInst.hSetEtat(attributes.getLocalName(i), attributes.getValue(i));
            }
         }
      }
   }   
}
