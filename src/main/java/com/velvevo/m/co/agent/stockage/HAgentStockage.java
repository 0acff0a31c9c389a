/*
 * Storage agent whose result is the value of its component's expression. It can also record
 * name/value pairs as elements under itself: hSavePaire maps a dotted name to a nested element
 * path, creates missing levels and stores the value in a single CDATA section.
 */
package com.velvevo.m.co.agent.stockage;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.valeur.WComposantValeur;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeVolatile;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HAgentStockage extends HAgent implements IWAgentAvecResultat
{
	public HAgentStockage(IWComposant pComposant, IWInstFormation pInstFormation)
	{
		super(pComposant, pInstFormation);
	}

	public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pCallerData) throws Exception
	{
		return new HDonneeVolatile(hGetResultatString(pDialog, pCallerData));
	}
	
	public String hGetResultatString(IHDialog pDialog, Object pCallerData){
		String ret = "";
		// Any failure, errors included, is logged and yields an empty string instead of
		// propagating.
		try {
			ret = ((WComposantValeur)fComposant).hGetExpression().hGetValue(pDialog, this, pCallerData);
		} catch (Throwable vT){
			HLogMgr.hPublishException( vT, "Echec au calcul de l'agent "+this);
		}
		return ret;
	}
	
	/**
	 * @param pName
	 *            chemin pointé, ex: param1.unit.quantite avec la valeur 3 devient
	 *            <param1><unit><quantite><![CDATA[3]]></quantite></unit></param1>
	 * @param pValue
	 */
	public void hSavePaire(String pName, String pValue) throws Exception
	{
		Element ctx = this;
		int start = 0;
		// Each step consumes one segment before a dot. For "a.b.c", segment "a" sets start to 2
		// and segment "b" sets it to 4. The loop then ends, and "c" is handled below as the leaf.
		for (int iSegment = pName.indexOf('.'); iSegment >= 0; iSegment = pName.indexOf('.', start)){
			String currNom = pName.substring(start, iSegment);
			// An existing child of that name is reused, so saving "a.x" and then "a.y" puts both
			// under the same a element.
			Element currChild = HDomSearch.hFindFirst(ctx, currNom);
			if (currChild==null){
				currChild = getOwnerDocument().createElement(currNom);
				ctx.appendChild(currChild);
			}
			ctx = currChild; //node suivante
			start = iSegment+1;
		}
		String currNom = pName.substring(start);
		Element currChild = HDomSearch.hFindFirst(ctx, currNom);
		if (currChild==null){
			currChild = getOwnerDocument().createElement(currNom);
			ctx.appendChild(currChild);
		}
		//Modif du CDATA si besoin, ou création de cdata
		Node vcdata = currChild.getFirstChild();
		if (vcdata==null){
			currChild.appendChild(getOwnerDocument().createCDATASection(pValue));
		} else {
			// Every child after the first is removed, leaving the leaf with one node to hold the
			// value.
			while(vcdata.getNextSibling()!=null){
				currChild.removeChild(vcdata.getNextSibling());
			}
			// A first child that is not CDATA is replaced rather than edited, so the value always
			// ends up in a CDATA section.
			if (vcdata.getNodeType()!=Node.CDATA_SECTION_NODE){
				currChild.removeChild(vcdata);
				currChild.appendChild(getOwnerDocument().createCDATASection(pValue));
			} else {
				vcdata.setNodeValue(pValue);
			}
		}
	}

	protected Class xGetClassDialog()
	{
		return HDialogStockage.class;
	}

}
