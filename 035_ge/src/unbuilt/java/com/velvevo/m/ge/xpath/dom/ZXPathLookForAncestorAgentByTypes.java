package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ZXPathLookForAncestorAgentByTypes extends ZXPath {

	protected Expression fArgDialog = null;

	protected List fArgCodeTypes = new ArrayList(3);

	private static final long serialVersionUID = 6690260729182035988L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    if(fArgDialog.canTraverseOutsideSubtree()) return true;
    for(int i=0; i<fArgCodeTypes.size(); i++) {
      if(((Expression)fArgCodeTypes.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum < 2) {
			throw new WrongNumberArgsException(" >= 2");
		}
	}

	/**
	 * Argument 0 is the dialog; every later argument is a type code, kept in call order.
	 */
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) {
			fArgDialog = arg;
		} else {
			fArgCodeTypes.add(arg);
		}
	}

	private void xAddAgent(NodeSet ns, IWAgent agent, String[] argCpnts) {
		IWAgent agentCour = agent;
		// Walks from the given agent up through each parent until the root, so the starting agent
		// itself is tested too; a null starting agent is not allowed.
		do{
			for(int i = 0; i < argCpnts.length; i++){
				String agCpntCode = agentCour.hGetComposant().hGetComposantType().hGetCode();
				String prefx = argCpnts[i];
				// A type code matches when it equals the prefix or continues with '_' right after
				// it, so "ab" matches "ab" and "ab_x" but not "abc". One agent is added once per
				// matching prefix.
				if(agCpntCode.startsWith(prefx) && (agCpntCode.length() == prefx.length() || agCpntCode.charAt(prefx.length()) == '_')) ns.addElement((Node) agentCour);
			}	
			agentCour = agentCour.hGetAgentPere();
		}while(agentCour != null);
	}

  public XObject xExecute(XPathContext context) throws Exception {
    // Récupération du dialogue contenant le context de façon robuste.
    Object dialog = fArgDialog.execute(context);
    dialog = wGetDialog(context, dialog);
    // Any other dialog value, including null, gives XOBJECT_NULL instead of an empty node set.
    if (dialog != null && (dialog instanceof IWADialog)) {
      // Récupération sous forme de String des codes.
      String[] argCpnts = new String[fArgCodeTypes.size()];
      for (int i = 0; i < fArgCodeTypes.size(); i++) {
        argCpnts[i] = ((Expression) fArgCodeTypes.get(i)).execute(context).str();
      }
      // Construction du NodeSet.
      NodeSet retour = new NodeSet();
      /* 
       * On remonte d'abord la pile d'exécution, car elle permet de descendre jusqu'à l'agent d'appel
       * d'une fonction, alors que cela n'est pas le cas du parcours de la hiérarchie de publication.
       * Lors d'un appel de fonction, l'agent d'appel se trouvant tout en haut de la pile d'exécution.
       */
      for (int i=((IHDialog)dialog).hExecStackSize()-1; i>=0; i--) {
        Object cur = ((IHDialog)dialog).hExecStackGet(i);
        if (cur != null && (cur instanceof IWAgent)) {
          xAddAgent(retour, (IWAgent) cur, argCpnts);
        }
      }
      // Remontée le long de la hiérarchie de publication.
      xAddAgent(retour, ((IWADialog)dialog).hGetAgent(), argCpnts);
      // Puis on passe par les hiers.
      List hiers = ((IWADialog)dialog).hGetHier();
      // Hiers are also visited from last to first.
      for(int i=hiers.size()-1; i>=0; i--) xAddAgent(retour, (IWAgent) hiers.get(i), argCpnts);
      return new XNodeSet(retour);
    }
    // WARNING : Une erreur serait plus appropriée.
    return XOBJECT_NULL;
  }

}
