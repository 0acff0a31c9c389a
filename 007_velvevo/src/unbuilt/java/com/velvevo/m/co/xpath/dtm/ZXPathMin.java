package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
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

public class ZXPathMin extends ZXPath {

	public static HTrace sTrace=HTraceMgr.hRegister(ZXPathMin.class.getName());
	protected List fListParam =new ArrayList(3); // liste de tous les arguments

	@Override
	public boolean canTraverseOutsideSubtree() {
		for (int i=0; i < fListParam.size(); i++) if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) return true;
		return false;
	}

	@Override
	public void checkNumberArgs(int numArgs) throws WrongNumberArgsException {
		// Any count of one or more is accepted. setArg keeps every argument.
		if (numArgs == 0) throw new WrongNumberArgsException("1 or more");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		for (int i=0; i < fListParam.size(); i++) {
			((Expression)fListParam.get(i)).fixupVariables(vars, globalsSize);
		}
	}
	@Override // on ajoute l'agent en argument à la liste. De ce fait, on peut passer plusieurs agents en argument de m:min().
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		// argNum is ignored. Arguments are kept in call order.
		fListParam.add(arg);
	}
	/**
		 * Pour chaque argument :
		 *     - on récupère sa valeur (ou le résultat de l'agent / du service),
		 *     - on la convertit en nombre en utilisant hGetStringToNumber,
		 *     - on retient la plus petite des valeurs rencontrées.
	 */
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		IHDialog dialog = null;
		// Start at positive infinity so that any finite value replaces it on the first comparison.
		double min = Double.POSITIVE_INFINITY;
		double tmpVal;
		if (fListParam!=null){
			for (int i=0; i < fListParam.size(); i++) {
				XObject xobj = ((Expression)fListParam.get(i)).execute(xctxt);
				tmpVal=Double.POSITIVE_INFINITY;
				if (xobj != null){
					if (xobj.getType() == XObject.CLASS_NODESET){
						// Every node in a node set is a candidate. Each string value is converted
						// separately, so nodes "3" and "7" give 3.
						final DTMIterator iter = xobj.asIterator(xctxt, xctxt.getCurrentNode());
						int nsiId;
						for (nsiId = iter.nextNode(); nsiId >= 0; nsiId = iter.nextNode()){
							tmpVal = hGetStringToNumber(xctxt.getDTM(nsiId).getStringValue(nsiId).toString());
							if (tmpVal<min) min=tmpVal;
						}
					} else if (xobj.getType()==XObject.CLASS_UNKNOWN){
						Object ag = xobj.object();
						// An XAgent wrapper is unwrapped before the type tests, so wrapped and
						// bare agents behave the same.
						if (ag instanceof XAgent) ag = ((XAgent) ag).fAgent;
						if (ag instanceof IWAgentAvecResultat ){
							// The dialog is fetched at most once per call and reused for every
							// later agent or service argument.
							if (dialog==null) dialog = wGetDialogFromCtx(xctxt);
							tmpVal = hGetStringToNumber(((IWAgentAvecResultat)ag).hGetResultat(dialog, null).hGetValue());
						} else if (ag instanceof IWServiceAvecResultat ){
							if (dialog==null) dialog = wGetDialogFromCtx(xctxt);
							tmpVal = hGetStringToNumber(((IWServiceAvecResultat)ag).hGetResultat(dialog, null).hGetValue());
						} else tmpVal = hGetStringToNumber(ag.toString());
					} else {
						// Strings are converted by hGetStringToNumber; other results are cast to
						// XNumber. A failed cast is swallowed and tmpVal keeps its reset value.
						try{
							if (xobj.getType() == XObject.CLASS_STRING) tmpVal = hGetStringToNumber(xobj.str());
							else tmpVal = ((XNumber) xobj).num();
						} catch (Exception e) {
							// rien
						}
					}
				}
				if (tmpVal<min) min=tmpVal;
			}
		}
		// NaN never passes the < test, so it never becomes the min. A min that stays infinite
		// gives NUMBER_NAN, whether it is the starting value or a -Infinity input.
		if (!Double.isInfinite(min)){
			if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Min result : "+min);
			return new XNumber(min);
		}
		if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Min result : NaN");
		return NUMBER_NAN;
	}

	@Override
	protected boolean wIsUseDefaultDialog(){
		return true;
	}
	private static final long serialVersionUID = -1616933059674858633L;
}
