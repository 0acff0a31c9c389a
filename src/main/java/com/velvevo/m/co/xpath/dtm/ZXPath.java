/*
 * Abstract base of the custom XPath functions: subclasses implement xExecute and override the
 * wIsUseDefault* flags. execute wraps xExecute, maps a null result to XOBJECT_NULL and turns any
 * exception into a logged TransformerException. At compile time, fixupVariables stores the stack
 * indices of the global vDialog and vAgent or vService parameters, which the wGet*FromCtx methods
 * read at run time. The wGetRef* helpers turn an argument value into a domain object, and their
 * Default variants fall back to those globals. hInstallFunction and XFuncLoader register a
 * subclass in Xalan's function table.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.QName;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FuncLoader;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNull;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

public abstract class ZXPath extends Function{
  private static final long serialVersionUID = -1097989806212570434L;

  // Noms des variables
  public static final QName QNAME_VDIALOG = QName.getQNameFromString("vDialog");
  public static final QName QNAME_VAGENT = QName.getQNameFromString("vAgent");
  /**
   * vAgent and vService share the fIdxDefaultAgentService slot, so wGetAgentFromCtx and
   * wGetServiceFromCtx read the same global; the subclass flags decide which name is searched for.
   */
  public static final QName QNAME_VSERVICE = QName.getQNameFromString("vService");
  public static final QName QNAME_VARGUMENTS = QName.getQNameFromString("vArguments");

  // Gestion de Nombre
  public final static XNumber NUMBER_NAN = new XNumber(Double.NaN);
  /**
   * A shared XNull is returned instead of a Java null, both by execute and by functions that find
   * nothing.
   */
  public final static XNull XOBJECT_NULL = new XNull();

  // Index des variables "globales" par defaut
  private int fIdxDefaultDialog = 0;
  /**
   * Both indices start at 0 and keep that value when fixupVariables does not run or finds no
   * matching name; the lookups then read global variable 0.
   */
  private int fIdxDefaultAgentService = 0;

  // Inject methods to get Factory Function
  // --------------------------------------

  public static synchronized void hInstallFunction(String name, Expression func){
    // The table counts as full when its last slot is used. It is then copied into an array 30
    // slots longer before installFunction is called, so 100 slots become 130.
    if (FunctionTable.m_functions[FunctionTable.m_functions.length-1]!=null){
      FuncLoader[] aFuncLoader = new FuncLoader[FunctionTable.m_functions.length+30];
      System.arraycopy(FunctionTable.m_functions, 0, aFuncLoader, 0, FunctionTable.m_functions.length);
      FunctionTable.m_functions = aFuncLoader;
    }
    // The entry that installFunction created is replaced with an XFuncLoader built from the full
    // class name. The method is synchronized because it may swap the shared static array.
    int funcIndex = FunctionTable.installFunction(name, func);
    FunctionTable.m_functions[funcIndex] = new XFuncLoader(func.getClass().getName(), funcIndex);
  }

  /**
   * Each getFunction call creates a fresh instance, so per-call state such as the variable indices
   * lives in that instance.
   */
  public static class XFuncLoader extends FuncLoader{
    public XFuncLoader(String $classname, int $funcID){
      super($classname, $funcID);
    }
    /**
     * Create a Function class from it's name.
     * 
     * @return the Function object.
     * 
     * @throws TransformerException
     */
    public Function getFunction()
        throws TransformerException{
      try{
        Class c;
        // A name without a dot is taken as a Xalan built-in class in org.apache.xpath.functions.
        // Names registered by hInstallFunction come from getClass().getName() and include the
        // package, so they take the other branch.
        if (getName().indexOf(".") < 0){
          c = Class.forName("org.apache.xpath.functions." + getName());
        } else {
          c = Class.forName(getName());
        }
        return (Function)c.newInstance();
      } catch (ClassNotFoundException cnfe) {
        throw new TransformerException(cnfe);
      } catch (IllegalAccessException iae) {
        throw new TransformerException(iae);
      } catch (InstantiationException ie) {
        throw new TransformerException(ie);
      }
    }

  }
  

  // Conversions
  // -----------------

  public static final double hGetStringToNumber(String $s){
    // A null input gives 0 and unparsable text gives NaN; surrounding blanks are trimmed first.
    // For example, " 12.5 " gives 12.5 and "abc" gives NaN.
    double score = Double.NaN;
    if (null == $s) score = 0;
    else{
      try {
        score = Double.valueOf($s.trim()).doubleValue();
      } catch (NumberFormatException nfe) {}
    }
    return score;
  }

  
  public XObject execute(XPathContext xctxt) throws TransformerException{
    try {
      XObject res = xExecute(xctxt);
      return (res == null ? XOBJECT_NULL : res);
    }catch (Exception e) {
      XObject dialog = null;
      // Logs when the function does not use the default dialog, or when it does and vDialog is
      // set. The assignment happens only in the second case, so otherwise the message shows a null
      // dialog.
      if (!wIsUseDefaultDialog() || (dialog = xctxt.getVarStack().getGlobalVariable(xctxt, fIdxDefaultDialog)) != null){
        HLogMgr.hAddMessage(e, "Echec au calcul d'une fonction XPath dans le dialogue "+dialog); 
      }
      // The exception is rethrown whether or not it was logged, with the class name and the text
      // HLogMgr builds from the cause.
      throw new TransformerException("Echec \u00e0 l'ex\u00e9cution d'une fonction XPath (dtm): "+getClass().getName()+"\n"+(HLogMgr.hGetMessage(e).hGetString()));
    }
  }

  public abstract XObject xExecute(XPathContext xctxt) throws Exception;
  
  // Acces au context global
  // ----------------------------------------
  
  public IWAgent wGetAgent(XPathContext xctxt, XObject xo) throws Exception{
    // Accepts only an object-typed value holding an XAgent or an IWAgent; unlike wGetRefAgent, it
    // never resolves a reference string.
    if (xo == null) return null;
    if (xo.getType() == XObject.CLASS_UNKNOWN){
      Object o = xo.object();
      if (o instanceof XAgent) {
        return ((XAgent)o).fAgent;
      }else if (o instanceof IWAgent){
        return (IWAgent)o;
      }
    }
    return null;
  }
  public IWAgent wGetRefAgent(XPathContext xctxt, XObject xo) throws Exception{
    if (xo == null) return null;
    switch (xo.getType()) {
    // A reference string is resolved by the context agent taken from vAgent, so the lookup throws
    // when that global is missing.
    case XObject.CLASS_STRING:{
      String s = xo.str();
      return wGetAgentFromCtx(xctxt).hGetAgentParRef(s);
    }
    case XObject.CLASS_UNKNOWN:{
      Object o = xo.object();
      if (o instanceof XAgent) {
        return ((XAgent)o).fAgent;
      }else if (o instanceof IWAgent){
        return (IWAgent)o;
      }else if (o instanceof IWADialog){
        return ((IWADialog)o).hGetAgent();
      }else if (o instanceof String){
        return wGetAgentFromCtx(xctxt).hGetAgentParRef((String)o);
      }
    }
    // An object matching none of the branches above falls through to this empty default and ends
    // with null.
    default:{ }
    }
    return null;
  }
  public IWAgent wGetRefAgentDefault(XPathContext xctxt, XObject xo) throws Exception{
    IWAgent agent = wGetRefAgent(xctxt, xo);
    // Falls back to the vAgent global when the argument resolves to nothing, including a null
    // argument; that fallback throws when vAgent is missing.
    if (agent == null) agent = wGetAgentFromCtx(xctxt);
    return agent;
  }
  public IHDialog wGetDialog(XPathContext xctxt, XObject xo) throws Exception{
    // Returns a dialog only when the value holds one directly; strings are not resolved here,
    // unlike in wGetRefDialog.
    if (xo == null) return null;
    if (xo.getType() == XObject.CLASS_UNKNOWN){
      Object o = xo.object();
      if (o != null && o instanceof IHDialog) {
        return (IHDialog)o;
      }
    }
    return null;
  }
  public IHDialog wGetRefDialog(XPathContext xctxt, XObject xo) throws Exception{
    if (xo == null) return null;
    switch (xo.getType()) {
    case XObject.CLASS_UNKNOWN:{
      Object o = xo.object();
      if (o != null && o instanceof IHDialog){
        return (IHDialog)o;
      }
      return null;
    }
    case XObject.CLASS_STRING:{
      String s = xo.str();
      // A string is resolved with hGoTo on the vDialog dialog, so vDialog must be set.
      return wGetDialogFromCtx(xctxt).hGoTo(s);
    }
    default:{ }
    }
    return null;
  }
  public IHDialog wGetRefDialogDefault(XPathContext xctxt, XObject xo) throws Exception{
    IHDialog dialog = wGetRefDialog(xctxt, xo);
    if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
    return dialog;
  }
  public IWAgentLinker wGetRefAgentAvecLiens(XPathContext xctxt, XObject xo) throws Exception{
    IWAgent agent = wGetRefAgent(xctxt, xo);
    // Climbs the parent chain with hGetAgentPere until an agent implements IWAgentLinker. The
    // resolved agent itself counts if it qualifies, and null is returned when the chain ends
    // first; the next two methods climb the same way.
    while (agent != null && !(agent instanceof IWAgentLinker)){
      agent = agent.hGetAgentPere();
    }
    return (IWAgentLinker)agent;
  }
  public IWAgentComputor wGetRefAgentAvecResultat(XPathContext xctxt, XObject xo) throws Exception{
    IWAgent agent = wGetRefAgent(xctxt, xo);
    while (agent != null && !(agent instanceof IWAgentComputor)){
      agent = agent.hGetAgentPere();
    }
    return (IWAgentComputor)agent;
  }
  
  /**
   * wGetRefAgent puis remontée des agents pères jusqu'à un IWAgentComputeNode, null s'il n'y en a pas.
   */
  public IWAgentComputeNode wGetRefAgentComputeNode(XPathContext xctxt, XObject xo) throws Exception{
    IWAgent agent = wGetRefAgent(xctxt, xo);
    while (agent != null && !(agent instanceof IWAgentComputeNode)){
      agent = agent.hGetAgentPere();
    }
    return (IWAgentComputeNode)agent;
  }
  
  public IWService wGetService(XPathContext xctxt, XObject xo) throws Exception{
    if (xo == null) return null;
    if (xo.getType() == XObject.CLASS_UNKNOWN){
      Object o = xo.object();
      if (o instanceof IWService) {
        return (IWService)o;
      }
    }
    return null;
  }
  public IWService wGetRefService(XPathContext xctxt, XObject xo) throws Exception{
    if (xo == null) return null;
    switch (xo.getType()) {
    case XObject.CLASS_STRING:{
      String s = xo.str();
      // A string is resolved with hGoTo from the vDialog dialog, and only a service dialog yields
      // a service.
      IHDialog dialog = wGetDialogFromCtx(xctxt).hGoTo(s);
      if(dialog != null && dialog instanceof IWSDialog){
        return ((IWSDialog)dialog).hGetService();
      }
    }
    // A string that does not lead to a service dialog falls through into this case with the same
    // value, then into the empty default.
    case XObject.CLASS_UNKNOWN:{
      Object o = xo.object();
      if (o instanceof IWService) {
        return (IWService)o;
      }else if (o instanceof IWSDialog){
        return ((IWSDialog)o).hGetService();
      }else if (o instanceof String){
        IHDialog dialog = wGetDialogFromCtx(xctxt).hGoTo((String)o);
        if(dialog != null && dialog instanceof IWSDialog){
          return ((IWSDialog)dialog).hGetService();
        }
      }
    }
    default:{ }
    }
    return null;
  }
  public IWService wGetRefServiceDefault(XPathContext xctxt, XObject xo) throws Exception{
    IWService service = wGetRefService(xctxt, xo);
    if (service == null) service = wGetServiceFromCtx(xctxt);
    return service;
  }
  public int wGetAsNode(XPathContext xctxt, XObject xo) throws Exception{
    // The wGetAs* helpers read a null argument as the current context node, NaN or the empty
    // string, respectively.
    return (xo == null ? xctxt.getContextNode() : xo.asNode(xctxt));
  }
  public double wGetAsNumber(XPathContext xctxt, XObject xo) throws Exception{
    return (xo == null ? NUMBER_NAN.num() : xo.num());
  }
  public String wGetAsString(XPathContext xctxt, XObject xo) throws Exception{
    return (xo == null ? "" : xo.str());
  }
  public IHDialog wGetDialogFromCtx(XPathContext xctxt) throws Exception{
    XObject xo = null;
    if ((xo = xctxt.getVarStack().getGlobalVariable(xctxt, fIdxDefaultDialog)) == null){
      throw HLogMgr.hNewException("Cette fonction XPath doit \u00eatre utilis\u00e9e dans un contexte de niveau 'dynamique' disposant d'un param\u00e8tre 'vDialog'.");
    }
    return (IHDialog)xo.object();
  }
  public IWAgent wGetAgentFromCtx(XPathContext xctxt) throws Exception{
    XObject xo = null;
    if ((xo = xctxt.getVarStack().getGlobalVariable(xctxt, fIdxDefaultAgentService)) == null){
      throw HLogMgr.hNewException("Cette fonction XPath doit \u00eatre utilis\u00e9e dans un contexte de niveau 'dynamique' disposant d'un param\u00e8tre 'vAgent'.");
    }
    // Expects vAgent wrapped in an XAgent, whereas the service read from the same slot is cast
    // directly to IWService.
    return ((XAgent)xo.object()).fAgent;
  }
  public IWService wGetServiceFromCtx(XPathContext xctxt) throws Exception{
    XObject xo = null;
    if ((xo = xctxt.getVarStack().getGlobalVariable(xctxt, fIdxDefaultAgentService)) == null){
      throw HLogMgr.hNewException("Cette fonction XPath doit \u00eatre utilis\u00e9e dans un contexte disposant d'un param\u00e8tre 'vService'.");
    }
    return (IWService)xo.object();
  }

  // Gestion des parametres par defaut "vDialog" et "vAgent", ou "vService".
  // Un index pour chaque argument renseigne dans la liste des variables.
  // ----------------------------------------
  public void fixupVariables(Vector vars, int globalsSize){
    boolean useDef1 = wIsUseDefaultDialog();
    boolean useDef2 = wIsUseDefaultAgent();
    boolean useDef3 = wIsUseDefaultService();
    // Counts the names still to find: one for vDialog and one shared by vAgent and vService. For
    // example, a function using both dialog and agent needs 2.
    int NbrAFaire = (useDef1?1:0) + ((useDef2 || useDef3)?1:0);
    if (NbrAFaire > 0){
      // Recherche des param dialog
      for (int i = globalsSize - 1; (i >= 0) && (NbrAFaire > 0); i--) {
        // Scans the global names from the last one down and stops once all are found, so a name
        // declared several times resolves to its highest index.
        QName argName = (QName) vars.elementAt(i);
        if (useDef1 && argName.equals(QNAME_VDIALOG)) {
          fIdxDefaultDialog = i;
          NbrAFaire--;
        }
        if (useDef2 && argName.equals(QNAME_VAGENT)) {
          fIdxDefaultAgentService = i;
          NbrAFaire--;
        }
        if (useDef3 && argName.equals(QNAME_VSERVICE)) {
          fIdxDefaultAgentService = i;
          NbrAFaire--;
        }
      }
    }
  }  

  // ----------------------------------------
  protected boolean wIsUseDefaultDialog(){ return false; }
  /**
   * All three flags are off here; subclasses return true to have fixupVariables record the
   * matching global.
   */
  protected boolean wIsUseDefaultAgent(){ return false; }
  protected boolean wIsUseDefaultService(){ return false; }
  
}
