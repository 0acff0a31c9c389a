package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.agent.IWAgentComputeNode;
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

/**
 * Base of the dtm XPath extension functions. Subclasses implement xExecute and override the
 * wIsUseDefault* methods so that fixupVariables finds the vDialog, vAgent or vService global they
 * rely on.
 */
public abstract class ZXPath  extends Function {
 
	/** Référence sur la variable dialog global */
	public static final QName QNAME_VDIALOG   = QName.getQNameFromString("vDialog"); //$NON-NLS-1$
	/** Référence sur la variable agent global */
	public static final QName QNAME_VAGENT    = QName.getQNameFromString("vAgent"); //$NON-NLS-1$
	/** Référence sur la variable service global */
	public static final QName QNAME_VSERVICE  = QName.getQNameFromString("vService");//$NON-NLS-1$
	/** Référence sur la variable arguments global */
	public static final QName QNAME_VARGUMENTS= QName.getQNameFromString("vArguments"); //$NON-NLS-1$
	/** Objet XNumber correspondent à Nan */
	public static final XNumber NUMBER_NAN = new XNumber(Double.NaN);
	/** Valeur pour XObject null */
	public static final XNull XOBJECT_NULL = new XNull();
		
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // PARTIE INSTALLATION ET EXECUTION DES FONCTIONS

	/**
   * Installation dans la table des fonctions xpath d'une fonction et spécification de l'expression de la fonction.<br/>
   */
	public static synchronized void hInstallFunction(String pFuncName, Expression pFuncExpr) {
		// Agrandissement de la table des fonctions (si le dernier slot est occupé)
		if(FunctionTable.m_functions[FunctionTable.m_functions.length -1] != null) {
			// The table grows by 30 slots whenever its last slot is taken, so installFunction
			// always finds room. For example, length 100 with slot 99 filled becomes 130. The
			// method is synchronized because the table is static and shared.
			FuncLoader[] newFunctions = new FuncLoader[FunctionTable.m_functions.length + 30];
			System.arraycopy(FunctionTable.m_functions, 0, newFunctions, 0, FunctionTable.m_functions.length);
		  FunctionTable.m_functions = newFunctions;
		}
		// Ajout de la fonction dans la table
		int slotFunc = FunctionTable.installFunction(pFuncName, pFuncExpr);
		// Overwrites the loader in the returned slot with one holding the expression's fully
		// qualified class name. getFunction then instantiates that class instead of looking in
		// org.apache.xpath.functions.
		FunctionTable.m_functions[slotFunc] = new XFuncLoader(pFuncExpr.getClass().getName(), slotFunc);
	}
	/**
	 * Conversion d'un string en nombre réel
	 */
	public final static double hGetStringToNumber(final String pValue) {
		// A null string gives 0.0, while unparsable text gives NaN. Surrounding whitespace is
		// trimmed, so " 3.5 " gives 3.5 and "abc" gives NaN.
		double res = Double.NaN;
		if (null == pValue) {
			return 0.0;
		} else {
			try {
				return Double.valueOf(pValue.trim()).doubleValue();
			} catch (NumberFormatException unused) {/*NOP*/}
		}
		return res;
	}	

  /**
   * Recherche du slot où la variable globale a été affectée
   */
	public void fixupVariables(Vector pGlobalsSize, int pCvSize) {
		boolean searchDialog=wIsUseDefaultDialog();
		boolean searchAgent=wIsUseDefaultAgent();
		boolean searchService=wIsUseDefaultService();
		// Agent and service count as one search because both store into fIdxDefaultAgentService.
		// If a subclass wants both, whichever of vAgent or vService is met first fills the shared
		// index.
		int nbRefSearch=(searchDialog?1:0)+(searchAgent || searchService?1:0);
		if(nbRefSearch>0) {
			int maxI=pCvSize-1;
			// Scans from the last global down to 0, so the last declared match wins. The loop
			// stops once every wanted name is found. Names not found leave their index at 0.
			for(int i=maxI;i>=0 && nbRefSearch>0;i--) {
			  // The Vector holds the QNames of the globals, despite the parameter name.
			  QName nom = (QName)pGlobalsSize.elementAt(i);
			  if(searchDialog && nom.equals(QNAME_VDIALOG)) {
					fIdxDefaultDialog=i;
					nbRefSearch--;
				}
			  if(searchAgent && nom.equals(QNAME_VAGENT)) {
					fIdxDefaultAgentService=i;
					nbRefSearch--;
				}
			  if(searchService && nom.equals(QNAME_VSERVICE)) {
					fIdxDefaultAgentService=i;
					nbRefSearch--;
				}
			}			
		}
	}
	  
  /**
   * Classe correspondant à la définition d'une fonction java appelable dans une expression xpath
   */
	public static class XFuncLoader extends org.apache.xpath.compiler.FuncLoader {
		/**
		 * @param funcName Le nom de la fonction à exécuter (si ce nom n'est pas suffixé d'un nom de package,
		 *    l'implémentation d'exécution est recherché dans le package 'org.apache.xpath.functions'
		 * @param funcID Index de la fonction dans la table de fonctions de XPath
		 */
		public XFuncLoader(String funcName, int funcID) {
			super(funcName, funcID);
		}
    /**
     * Cette méthode recherche la classe Function à instancier et l'instancie et médiatise l'execution 
     * de la fonction Xpath.
     */
		public Function getFunction() throws javax.xml.transform.TransformerException {
			Function func;
			try {
        Class<?> FuncClass;
				// A name without a dot is looked up in org.apache.xpath.functions. The class needs
				// an accessible no-argument constructor, and a new instance is made on every call.
				if (getName().indexOf(".") < 0) {				//$NON-NLS-1$
          FuncClass = Class.forName((new StringBuffer("org.apache.xpath.functions.").append(getName()).toString()));	//$NON-NLS-1$
				} else {          
          FuncClass = Class.forName(getName());
				}
        func = (Function)FuncClass.newInstance();
			} catch (ClassNotFoundException cnfe) {
				throw new javax.xml.transform.TransformerException(cnfe);
			} catch (IllegalAccessException iae) {
				throw new javax.xml.transform.TransformerException(iae);
			} catch (InstantiationException ie) {
				throw new javax.xml.transform.TransformerException(ie);
			}
			return func;
		}
	}
	
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // PARTIE EVALUATION
	
	/**
	 * Comportement Xpath
	 * @see org.apache.xpath.functions.Function#execute(XPathContext)
	 */
	public XObject execute(XPathContext xctxt) throws TransformerException {
		XObject res=null;
		try {
			res = xExecute(xctxt); 
			// A null result is turned into the shared XNull, so callers never get null.
			if (res==null) res=XOBJECT_NULL;
			return res;
		} catch (Exception e) {
			XObject objVDial = null;
			// The failure is logged when the function does not use the default dialog (objVDial
			// stays null in the message), or when vDialog is found. It is not logged when vDialog
			// is expected but absent.
			if (!wIsUseDefaultDialog() || (objVDial = xctxt.getVarStack().getGlobalVariable(xctxt, fIdxDefaultDialog)) != null) {
	      HLogMgr.hAddMessage(e, "Echec au calcul d'une fonction XPath dans le dialogue "+objVDial); //$NON-NLS-1$
			}
      // Only the class name and the message text of e are carried into the TransformerException.
      // The exception itself is not attached as its cause.
      throw new TransformerException(new StringBuffer("Echec à l'exécution d'une fonction XPath (dtm): ").append(getClass().getName()).append("\n").append(HLogMgr.hGetMessage(e).hGetString()).toString()); //$NON-NLS-1$
		} 
	}
	
    /**
   * Implémentation de la fonction (on enrobe le calcul de l'implémentation afin d'ajouter le message
   * d'erreur général sur toutes les fonctions.
   * @param pContext Le contexte XPath de l'appel de la fonction
   * @return Le résultat de la fonction (null est converti en XNull)
   */
	public abstract XObject xExecute(XPathContext pContext) throws Exception;

	
	// Fonctions utilitaires de recherche d'agents dialogue
	/**
	 * Cherche sur le XObject un XAgent ou un IWAgent
	 */
	public IWAgent wGetAgent(final XPathContext xctxt, final XObject value) throws Exception {
    if (value == null) return null;
    // Only wrapped Java objects are accepted. Strings and node-sets give null, and an XAgent
    // wrapper is unwrapped.
    if( XObject.CLASS_UNKNOWN == value.getType()) {
	    final Object v=value.object();
	    if(v instanceof XAgent) {
	      return ((XAgent)v).fAgent;
	    } else if(v instanceof IWAgent) {
	    	return (IWAgent) v;
	    }
    }
		return null;
	}

	/**
	 * Cherche sur le XObject un XAgent, un IWAgent, un IWADialog ou une référence d'agent
	 */
	public IWAgent wGetRefAgent(final XPathContext xctxt, final XObject value) throws Exception {
    if (value == null) return null;
	  switch (value.getType()) {
		case XObject.CLASS_UNKNOWN:
	    final Object v=value.object();
	    if(v instanceof XAgent) {
	      return ((XAgent)v).fAgent;
	    } else if(v instanceof IWAgent) {
	    	return (IWAgent) v;
	    } else if(v instanceof IWADialog) {
	    	return ((IWADialog)v).hGetAgent();
	    } else if(v instanceof String) {
	    	return wGetAgentFromCtx(xctxt).hGetAgentParRef((String)v);
	    }
		break;
		case XObject.CLASS_STRING:
    	return wGetAgentFromCtx(xctxt).hGetAgentParRef(value.str());
		}
		return null;
	}
	
	/**
	 * Cherche sur le XObject un XAgent ou un IWAgent;<br/>
   * Prend l'agent courant si rien trouvé.
	 */
	public IWAgent wGetRefAgentDefault(final XPathContext xctxt, final XObject value) throws Exception {
		IWAgent agent=wGetRefAgent(xctxt, value);
		if(agent==null) {
			agent=wGetAgentFromCtx(xctxt);
		}
		return agent;
	}

	/**
	 * wGetRefAgent puis remontée des agents pères jusqu'à un IWAgentAvecLiens
	 */
	public IWAgentAvecLiens wGetRefAgentAvecLiens(final XPathContext xctxt, final XObject value) throws Exception {
		IWAgent agent=wGetRefAgent(xctxt, value);
		// Walks up the parent agents until one has the wanted interface. The result is null if the
		// chain ends first or nothing was resolved. The same walk is used in the two methods
		// below.
		while(agent!=null && !(agent instanceof IWAgentAvecLiens)) {
			agent=agent.hGetAgentPere();
		}
		return (IWAgentAvecLiens) agent;
	}

	/**
	 * wGetRefAgent puis remontée des agents pères jusqu'à un IWAgentAvecResultat
	 */
	public IWAgentAvecResultat wGetRefAgentAvecResultat(final XPathContext xctxt, final XObject value) throws Exception {
		IWAgent agent=wGetRefAgent(xctxt, value);
		while(agent!=null && !(agent instanceof IWAgentAvecResultat)) {
			agent=agent.hGetAgentPere();
		}
		return (IWAgentAvecResultat) agent;
	}

	/**
	 * wGetRefAgent puis remontée des agents pères jusqu'à un IWAgentComputeNode
	 */
	public IWAgentComputeNode wGetRefAgentComputeNode(final XPathContext xctxt, final XObject value) throws Exception {
		IWAgent agent=wGetRefAgent(xctxt, value);
		while(agent!=null && !(agent instanceof IWAgentComputeNode)) {
			agent=agent.hGetAgentPere();
		}
		return (IWAgentComputeNode) agent;
	}

	/**
	 * Cherche sur le XObject un IHDialog
	 */
	public IHDialog wGetDialog(final XPathContext xctxt, final XObject value) throws Exception {
    if (value == null) return null;
    if( XObject.CLASS_UNKNOWN == value.getType()) {
	    final Object v=value.object();
	    // Only a wrapped IHDialog is accepted. A string path is not resolved here, unlike in
	    // wGetRefDialog.
	    if(v!=null && v instanceof IHDialog) {
	    	return (IHDialog) v;
	    }
    }
		return null;
	}
	
	/**
	 * Cherche sur le XObject un IHDialog ou un chemin de dialogue
	 */
	public IHDialog wGetRefDialog(final XPathContext xctxt, final XObject value) throws Exception {
		if (value == null) return null;
	  switch (value.getType()) {
		  case XObject.CLASS_UNKNOWN:
		    final Object v=value.object();
		    if(v!=null && v instanceof IHDialog) {
		    	return (IHDialog) v;
		    }
		    break;
		  case XObject.CLASS_STRING:
			  final String path=value.str();
		    // The path is resolved from the vDialog context dialog through hGoTo.
		    return wGetDialogFromCtx(xctxt).hGoTo(path);
		}
		return null;
	}	
	/**
	 * Cherche sur le XObject un IHDialog ou un chemin de dialogue et prend le dialog contextuel si rien trouvé
	 */
	public IHDialog wGetRefDialogDefault(final XPathContext xctxt, final XObject value) throws Exception {
		IHDialog dialog=wGetRefDialog(xctxt, value);
		if(dialog==null) {
			dialog=wGetDialogFromCtx(xctxt);
		}
		return dialog;
	}	

	// Fonctions utilitaires de recherche de services 
	/**
	 * Cherche sur le XObject un IWService
	 */
	public IWService wGetService(final XPathContext xctxt, final XObject value) throws Exception {
    if (value == null) return null;
    if( XObject.CLASS_UNKNOWN == value.getType()) {
	    final Object v=value.object();
	    if(v instanceof IWService) {
	      return (IWService) v;
	    }
    }
		return null;
	}
	
	/**
	 * Cherche sur le XObject un IWService, un IWSDialog ou un chemin de dialogue
	 */
	public IWService wGetRefService(final XPathContext xctxt, final XObject value) throws Exception {
		if (value == null) return null;
	  switch (value.getType()) {
		  case XObject.CLASS_STRING:
			  final String path=value.str();
			  final IHDialog dialog = wGetDialogFromCtx(xctxt).hGoTo(path);
			  if(dialog !=null && dialog instanceof IWSDialog) {
			  	return ((IWSDialog)dialog).hGetService();
			  }
		  // There is no break above. When the path does not lead to an IWSDialog, evaluation
		  // continues with the object checks below on value.object().
		  case XObject.CLASS_UNKNOWN:
		    final Object v=value.object();
		    if(v instanceof IWService) {
		    	return (IWService) v;
		    } else if(v instanceof IWSDialog) {
		    	return ((IWSDialog)v).hGetService();
		    } else if(v instanceof String) {
		    	final IHDialog dial = wGetDialogFromCtx(xctxt).hGoTo((String)v);
				  if(dial !=null && dial instanceof IWSDialog) {
				  	return ((IWSDialog)dial).hGetService();
				  }
		    }
		}
		return null;
	}	
	
	/**
	 * Cherche sur le XObject un service et prend le service contextuel si rien trouvé
	 */
	public IWService wGetRefServiceDefault(final XPathContext xctxt, final XObject value) throws Exception {
		IWService service=wGetRefService(xctxt, value);
		if(service==null) {
			service=wGetServiceFromCtx(xctxt);
		}
		return service;
	}	
	
	/** 
	 * Si null prend le noeud contextuel sinon le noeud du XObject 
	 */
	public int wGetAsNode(final XPathContext xctxt, final XObject value) throws Exception {
		if (value==null) {
			return xctxt.getContextNode();
		}
		return value.asNode(xctxt);
	}

	/** Convertit en nombre null prend NAN */
	public double wGetAsNumber(final XPathContext xctxt, final XObject value) throws Exception {
		if (value==null) {
			return NUMBER_NAN.num();
		}
		return value.num();
	}
 
	/** Convertit en string si null renvoie un string vide */
	public String wGetAsString(final XPathContext xctxt, final XObject value) throws Exception {
		if (value==null) {
			return "";	//$NON-NLS-1$
		}
		return value.str();
	}
 
	public IHDialog wGetDialogFromCtx(final XPathContext pCtx) throws Exception {
		// The index is only set by fixupVariables when wIsUseDefaultDialog returns true; otherwise
		// slot 0 is read. Throws if the variable is absent.
		final XObject ret = pCtx.getVarStack().getGlobalVariable(pCtx, fIdxDefaultDialog);
		if( ret == null ) {
			throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d"+"'"+"un paramètre 'vDialog'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return (IHDialog)ret.object();
	}
 
	public IWAgent wGetAgentFromCtx(final XPathContext pCtx) throws Exception {
		final XObject ret = pCtx.getVarStack().getGlobalVariable(pCtx, fIdxDefaultAgentService);
		if( ret == null ) {
			throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d"+"'"+"un paramètre 'vAgent'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The vAgent global must wrap an XAgent; any other object makes the cast fail.
		return ((XAgent)ret.object()).fAgent;
	}
 
	public IWService wGetServiceFromCtx(final XPathContext pCtx) throws Exception {
		// Reads the same slot as wGetAgentFromCtx, because vAgent and vService share
		// fIdxDefaultAgentService.
		final XObject ret = pCtx.getVarStack().getGlobalVariable(pCtx, fIdxDefaultAgentService);
		if( ret == null ) {
			throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d"+"'"+"un paramètre 'vService'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return (com.velvevo.m.co.service.IWService)ret.object();
	}

	// Méthode génériques pour la recherche des valeurs par défaut (si non renseignées dans la fonction)
	protected boolean wIsUseDefaultDialog() {
		return false;
	}
	protected boolean wIsUseDefaultAgent() {
		return false;
	}
	protected boolean wIsUseDefaultService() {
		return false;
	}

	private static final long serialVersionUID = -1097989806212570434L;
	
	
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTS 
  
	/** Index de la variable dialog dans la stack (calculé en fixup */
	private int fIdxDefaultDialog=0;
	/** Index de la variable agent dans la stack (calculé en fixup */
	private int fIdxDefaultAgentService=0;

}
