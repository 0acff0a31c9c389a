/*
 * Computes the arithmetic mean of numbers taken from any number of XPath arguments. setArg appends
 * each argument expression to fListParam in the order it is given, and canTraverseOutsideSubtree
 * and fixupVariables pass through to every entry. xExecute evaluates each argument and turns it
 * into one or more numbers: node string values, agent or service results, and strings all go
 * through hGetStringToNumber, while other results are cast to XNumber. It sums these values and
 * counts them, then divides the sum by the count. When nothing was counted it returns NUMBER_NAN.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

public class ZXPathMoyenne extends ZXPath {

	public static HTrace sTrace=HTraceMgr.hRegister(ZXPathMoyenne.class.getName(),"Trace la fonction XPath qui calcule une moyenne.");
	/**
	 * Argument expressions in call order; 3 is only the initial capacity, and any number of
	 * entries can be added.
	 */
	protected List fListParam =new ArrayList(3);

	@Override
	public boolean canTraverseOutsideSubtree() {
		// Returns true as soon as one argument can traverse outside the subtree; an empty list
		// gives false.
		for (int i=0; i < fListParam.size(); i++) if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) return true;
		return false;
	}

	@Override
	public void checkNumberArgs(int numArgs) throws WrongNumberArgsException {
		// Zero arguments are rejected, and there is no upper bound.
		if (numArgs == 0) throw new WrongNumberArgsException("1 or more");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		for (int i=0; i < fListParam.size(); i++) {
			((Expression)fListParam.get(i)).fixupVariables(vars, globalsSize);
		}
	}

	@Override
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		// argNum is ignored; every call appends, so arguments are kept in the order setArg is
		// called.
		fListParam.add(arg);
	}
	/**
	 * Pour chaque argument :<br>
	 *     - on récupère sa valeur (ou le résultat de l'agent / du service),<br>
	 *     - on la convertit en nombre en utilisant hGetStringToNumber,<br>
	 *     - on ajoute ce nombre à une variable qui fera la somme,<br>
	 *     - on incrémente un compteur.<br>
	 * On divise ensuite la valeur de la somme par le nombre de valeurs additionnées et on retourne le résultat.
	 */
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		double somme = 0;
		// Looked up at most once per evaluation, and only when an agent or service argument is
		// met, then reused for later ones.
		IHDialog dialog = null;
		int compte = 0;
		if (fListParam!=null){
			for (int i=0; i < fListParam.size(); i++) {
				XObject xobj = ((Expression)fListParam.get(i)).execute(xctxt);
				if (xobj != null){
					if (xobj.getType() == XObject.CLASS_NODESET){
						// Each node adds one value and one count; an empty node-set adds nothing
						// and leaves the count unchanged.
						final DTMIterator iter = xobj.asIterator(xctxt, xctxt.getCurrentNode());
						int nsiId;
						for (nsiId = iter.nextNode(); nsiId >= 0; nsiId = iter.nextNode()){
							somme = somme + hGetStringToNumber(xctxt.getDTM(nsiId).getStringValue(nsiId).toString());
							compte++;
						}
					} else if (xobj.getType()==XObject.CLASS_UNKNOWN){
						Object ag = xobj.object();
						// An XAgent wrapper is replaced by its fAgent before the type checks, so
						// wrapped agents and services are still recognised.
						if (ag instanceof XAgent) ag = ((XAgent) ag).fAgent;
						if (ag instanceof IWAgentAvecResultat ){
							if (dialog==null) dialog = wGetDialogFromCtx(xctxt);
							somme += hGetStringToNumber(((IWAgentAvecResultat)ag).hGetResultat(dialog, null).hGetValue());
							compte++;
						} else if (ag instanceof IWServiceAvecResultat ){
							if (dialog==null) dialog = wGetDialogFromCtx(xctxt);
							somme += hGetStringToNumber(((IWServiceAvecResultat)ag).hGetResultat(dialog, null).hGetValue());
							compte++;
						} else{
							 // Any other object is converted from its toString text and counted.
							 somme += hGetStringToNumber(ag.toString());
							 compte++;
						}
					} else{
						// compte++ runs only after the addition succeeds; if the cast to XNumber
						// throws, the argument is skipped entirely instead of being counted as
						// zero.
						try{
							if (xobj.getType() == XObject.CLASS_STRING) somme += hGetStringToNumber(xobj.str());
							else somme += ((XNumber) xobj).num();
							compte++;
						} catch (Exception e) {
							// rien
						}
					}
				}
			}
		}
		// Example: a node-set with values 2 and 4 plus a number argument 6 gives somme 12 and
		// compte 3, so the result is 4.0.
		if (compte>0){
			somme = (somme)/compte;
			if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result on "+compte+" items : "+somme);
			return new XNumber(somme);
		}
		// Reached when every argument was null, an empty node-set or a failed cast.
		if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result : NaN. CurrentNode="+xctxt.getCurrentNode());
		return NUMBER_NAN;
	}

	@Override
	protected boolean wIsUseDefaultDialog(){
		return true;
	}

	private static final long serialVersionUID = -2419213220452851627L;
}
