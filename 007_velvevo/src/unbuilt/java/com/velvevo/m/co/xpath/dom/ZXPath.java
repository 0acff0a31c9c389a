package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xml.utils.QName;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.Function;
import com.velvevo.xsldom.xpath.objects.XNull;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 *  Classe héritée de Function.java
 *  <br/><br/>
 *  Contient plusieurs méthodes hGetSomething transformant des objets en d'autres objets,
 *  ainsi que des méthodes wGetSomething permettant de récupérer différents types d'objets à l'aide d'une méthode xExecute.
 *  <br/><br/>
 *  Utiliser la méthode xExecute à la place de la méthode execute originale.
 *  Cette méthode ajoute la capture des erreurs en utilisant hAddMessage.
 */
public abstract class ZXPath extends Function {
  /**
   * Names of the context variables read by the wGet*FromCtx methods and by execute; the calling
   * context must bind them for the dynamic functions to work.
   */
  public static final QName QNAME_VDIALOG=QName.getQNameFromString("vDialog");
  public static final QName QNAME_VAGENT=QName.getQNameFromString("vAgent");
  public static final QName QNAME_VSERVICE=QName.getQNameFromString("vService");
  public static final QName QNAME_VARGUMENTS=QName.getQNameFromString("vArguments");
  public static final QName QNAME_VCOMP=QName.getQNameFromString("vComp");


  /**
   * Shared results: NaN for a missing numeric argument, and the XPath null that execute returns in
   * place of a Java null.
   */
  public static final XNumber NUMBER_NAN=new XNumber(Double.NaN);
  public static final XNull XOBJECT_NULL=new XNull();

  private static final long serialVersionUID = -1097989806212570434L;


  /**
   * Subclasses implement xExecute, not this method. A null result becomes XOBJECT_NULL, so the
   * XPath engine never receives null. Any exception is turned into a TransformerException that
   * carries the message text.
   */
  public XObject execute(XPathContext ctx) throws TransformerException {
    try {
      XObject ret=xExecute(ctx);
            if(ret==null) return(XOBJECT_NULL);
            else return ret;
    } catch(Exception e) {
      // vDialog is absent outside a dynamic context. The error is then only rethrown and not
      // logged against a dialog.
      XObject oDialogue=ctx.getVariable(ZXPath.QNAME_VDIALOG);
      if(oDialogue!=null)          HLogMgr.hAddMessage(e,"Echec au calcul d'une fonction XPath dans le dialogue "+oDialogue);
      throw new TransformerException("Echec à l'execution d'une fonction XPath (dom) : "+this.getClass().getName()+"\n"+HLogMgr.hGetMessage(e).hGetString());
    }
    
  }

  /**
   * Tente de transformer une node en nombre.
   * @param pNode la node principale
   * @return un nombre.
   */
  public static final double hGetNodeToNumber(Node pNode){
    // Node types that hGetNodeToString does not handle give null, which becomes 0 here, not NaN.
    return(hGetStringToNumber(ZXPath.hGetNodeToString(pNode)));
  }
  /**
   * Tente de transformer une node en String.
   * @param pNode la node principale
   * @return le String correspondant.
   */
  public static final String hGetNodeToString(Node pNode){
    String str = null;
      // Element, document and fragment nodes give the concatenated text of all their descendants.
      // Attribute, CDATA and text nodes give their own value. Any other type (comment, processing
      // instruction, ...) gives null.
      switch(pNode.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE: {
              // The buffer is borrowed from a pool and must be given back after use.
              StringBuffer buf = HPoolBuffer.get().hGetStringBuffer();
        for(Node child=pNode.getFirstChild();null!=child;child=child.getNextSibling()) {
          xGetNodeToString(child,buf);
        }
        // The text is copied out before the buffer returns to the pool, because the pool may hand
        // the same buffer to another caller.
        str= buf.length()>0?buf.substring(0):"";
        HPoolBuffer.get().hFreeStringBuffer(buf);
      }
      break;

      case Node.ATTRIBUTE_NODE:
      case Node.CDATA_SECTION_NODE:
    case Node.TEXT_NODE: {str = pNode.getNodeValue(); break; }
      
      default:
        break;
      }
        return str;
  }
  
  /**
   * Tente de transformer un String en nombre.
   * @param pString le String principal
   * @return un nombre (0 si le String est null, NaN s'il n'est pas un nombre).
   */
  public static final double hGetStringToNumber(String pString){
        // Surrounding blanks are ignored: " 12.5 " gives 12.5, "abc" gives NaN, and null gives 0.
        double ret=Double.NaN;
    if(null==pString) ret=0;
    else{
            try{ret=Double.valueOf(pString.trim());}catch(NumberFormatException e){}
    }
    return ret;
  }
  

  
  /**
   * Transforme un objet en agent si cela est possible.
   * @param pCtx le contexte d'execution.
   * @param pObject l'objet à transformer.
   * @return un objet.
   * @throws Exception .
   */
  public IWAgent wGetAgent(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    // Unlike wGetRefAgent, a string is never resolved as a reference here. For a node-set, only
    // its first node is considered.
    switch (pObject.getType()) {
      case XObject.CLASS_NODESET : {
        Node node = pObject.nodeset().nextNode();
        if (node != null && node instanceof IWAgent) {
          return (IWAgent) node;
        } else
          return null;
      }
      case XObject.CLASS_STRING : return(null);
      // Type 0 is a wrapped Java object. When it is not an agent, control falls through to default
      // and returns null.
      case 0 : { // objet java
        Object obj = pObject.object(); 
        if (obj instanceof IWAgent) return (IWAgent) obj;
      }
      default:
        return(null);
    }
  }

  /**
   * Transforme un objet en agent si cela est possible.
   * @param pCtx le contexte d'execution.
   * @param pObject l'objet à transformer.
   * @return un agent s'il a pu être trouvé ou null.
   * @throws Exception .
   */
  public IWAgent wGetRefAgent(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    //On verifie les cas ou l'ont peut trouver le destinateur
    switch (pObject.getType()) {
      case XObject.CLASS_NODESET : {
        Node node = pObject.nodeset().nextNode();
        if (node != null && node instanceof IWAgent) {
          return (IWAgent) node;
        } else
          return null;
      }
      case XObject.CLASS_STRING : {
        String nom = pObject.str();
        return wGetAgentFromCtx(pCtx).hGetAgentParRef(nom);
      }
      case 0 : { // objet java
        Object obj = pObject.object(); 
        if (obj instanceof IWAgent) return (IWAgent) obj;
        else if (obj instanceof IWADialog) return ((IWADialog) obj).hGetAgent();
        else if (obj instanceof String){
        return wGetAgentFromCtx(pCtx).hGetAgentParRef((String)obj);
        }else return(null); 
      }
      default:
        return(null);
    }
  }
  /**
   * Falls back to the context agent when the argument does not resolve. Throws if vAgent is
   * missing.
   */
  public IWAgent wGetRefAgentDefault(XPathContext pCtx, XObject pObject) throws Exception {
    IWAgent a=wGetRefAgent(pCtx, pObject);
    if(a==null) a=wGetAgentFromCtx(pCtx);
    return a;
  }
  public IWAgentAvecLiens wGetRefAgentAvecLiens(XPathContext pCtx, XObject pObject) throws Exception {
    IWAgent a=wGetRefAgent(pCtx, pObject);
    // The resolved agent itself is tested first, then each parent in turn. Returns null when no
    // agent up the chain implements the interface.
    while(a!=null && !(a instanceof IWAgentAvecLiens)){
      a=a.hGetAgentPere();
    }
    return (IWAgentAvecLiens)a;
  }
  public IWAgentAvecResultat wGetRefAgentAvecResultat(XPathContext pCtx, XObject pObject) throws Exception {
    IWAgent a=wGetRefAgent(pCtx, pObject);
    while(a!=null && !(a instanceof IWAgentAvecResultat)){
      a=a.hGetAgentPere();
    }
    return (IWAgentAvecResultat)a;
  }
  public IWAgentComputeNode wGetRefAgentComputeNode(XPathContext pCtx, XObject pObject) throws Exception {
    IWAgent a=wGetRefAgent(pCtx, pObject);
    while(a!=null && !(a instanceof IWAgentComputeNode)){
      a=a.hGetAgentPere();
    }
    return (IWAgentComputeNode)a;
  }

  
  
  
  public IHDialog wGetDialog(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    //On verifie les cas ou l'ont peut trouver le dialog
    if (pObject.getType() == 0) { 
      Object obj = pObject.object(); 
      if ((obj != null) && (obj instanceof IHDialog)) return (IHDialog)obj;
    }
    return null;
  }
  public IHDialog wGetRefDialog(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    //On verifie les cas ou l'ont peut trouver le dialog
    switch (pObject.getType()) {
      case 0 : { // objet java
        Object obj = pObject.object(); 
        if ((obj != null) && (obj instanceof IHDialog)) return (IHDialog)obj;
        else return(null);
      }
      case XObject.CLASS_STRING : {
        String chemin = pObject.str();
        // A string is a path resolved by hGoTo from the context dialog. Requires vDialog.
        return  wGetDialogFromCtx(pCtx).hGoTo(chemin);
      }
      default:
      break;
    }
    return(null);
  }
  public IHDialog wGetRefDialogDefault(XPathContext pCtx, XObject pObject) throws Exception {
    IHDialog d=wGetRefDialog(pCtx, pObject);
    if(d==null) d=wGetDialogFromCtx(pCtx);
    return(d);
  }
  
  
  
  
  
    
  public IWService wGetService(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    //On verifie les cas ou l'ont peut trouver le dialog
    if (pObject.getType() == 0) { 
      Object obj = pObject.object(); 
      if (obj instanceof IWService) return (IWService)obj;
    }
    return null;
  }
  public IWService wGetRefService(XPathContext pCtx, XObject pObject) throws Exception {
    if(pObject==null) return(null);
    //On verifie les cas ou l'ont peut trouver le service
    IHDialog d=null;
    // A string is a dialog path from the context dialog. A service is returned only when the
    // target dialog is an IWSDialog.
    switch (pObject.getType()) {
      case XObject.CLASS_STRING : {
        String chemin = pObject.str();
        d=wGetDialogFromCtx(pCtx).hGoTo(chemin);
        if (d != null && d instanceof IWSDialog ) return ((IWSDialog) d).hGetService();
      }
      case 0 : { // objet java
        Object obj = pObject.object(); 
        if( obj instanceof IWService) return (IWService) obj;
        else if (obj instanceof IWSDialog) return ((IWSDialog) obj).hGetService();
        else if (obj instanceof String){
          d=wGetDialogFromCtx(pCtx).hGoTo((String)obj);
          if (d != null && d instanceof IWSDialog ) return ((IWSDialog) d).hGetService();
        }
      }
      default:
        return(null);
    }
  }
  public IWService wGetRefServiceDefault(XPathContext pCtx, XObject pObject) throws Exception {
    IWService s=wGetRefService(pCtx, pObject);
    if(s==null) s=wGetServiceFromCtx(pCtx);
    return(s);
  }
  
  
  
  

  public Node wGetAsNode(XPathContext pCtx, XObject pObject) throws Exception {
    // A missing argument means the current context node. Otherwise the first node of the set is
    // used.
    if(pObject==null) return(pCtx.getContextNode());
    return pObject.nodeset().nextNode();
  }
  public double wGetAsNumber(XPathContext pCtx, XObject pObject) throws Exception {
    // A missing argument gives NaN, not 0.
    if(pObject==null) return(ZXPath.NUMBER_NAN.num());
    return pObject.num(); 
  }
  public String wGetAsString(XPathContext pCtx, XObject pObject) throws Exception {
    // A missing argument gives the empty string.
    if(pObject==null) return("");
    return pObject.str();
  }
  
  
  
  
  
  /**
   * Throws when vDialog is not bound. The bound object is cast without a check, so any other type
   * fails with ClassCastException.
   */
  public IHDialog wGetDialogFromCtx(XPathContext pCtx) throws Exception {
    XObject dialog=pCtx.getVariable(ZXPath.QNAME_VDIALOG);
    if (dialog == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vDialog'.");
    return (IHDialog) dialog.object();
  }
  
  /**
   * Throws when vAgent is not bound. The value is cast without a check.
   */
  public IWAgent wGetAgentFromCtx(XPathContext pCtx) throws Exception {
    XObject agent=pCtx.getVariable(ZXPath.QNAME_VAGENT);
    if (agent == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vAgent'.");
    return (IWAgent) agent.object() ;
  }
  
  public IWService wGetServiceFromCtx(XPathContext pCtx) throws Exception {
    XObject service=pCtx.getVariable(ZXPath.QNAME_VSERVICE);
    if (service == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vService'.");
    return (IWService) service.object() ;
  }
  
  
  
  
  /**
   * Execute l'expression XPath.
   * A implémenter à la place de execute, qui l'appelle et capture les erreurs.
   * @param ctx Le contexte XPath.
   * @return un objet XPath. 
   * @throws Exception les différentes erreurs exécution possibles.
   */
  public abstract XObject xExecute(XPathContext ctx) throws Exception;
  

  /**
   * Permet de transformer une node en string.
   * @param pNode Le noeud dont il faut extraire les Strings.
   * @param pBuffer Le buffer géré par l'appelant.
   * @return toujours null.
   */
  private static final String xGetNodeToString(Node pNode, StringBuffer pBuffer) {
    // Recursive helper that appends text into the caller's buffer. It always returns null; only
    // the buffer matters.
    String s=null;
    switch(pNode.getNodeType()) {
    case Node.ELEMENT_NODE:
    case Node.DOCUMENT_NODE:
    case Node.DOCUMENT_FRAGMENT_NODE:
      for (Node child = pNode.getFirstChild(); null != child; child = child.getNextSibling())
        xGetNodeToString(child,pBuffer);
      break;
    

    case Node.ATTRIBUTE_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.TEXT_NODE:
      pBuffer.append(pNode.getNodeValue());
      break;
      
    default:
      break;
    }
    return(s);
  }
  

}
