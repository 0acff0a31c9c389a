package eu.velvevo.wsp.item.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.ISubItem;
import eu.velvevo.wsp.item.ISubItemSrc;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Noeud d'un item désignant un de ses sous-items : il se comporte comme le noeud de l'item et
 * donne en plus l'aspect {@link ISubItemSrc}.
 */
public class SrcNodeSubItem extends SrcNodeWrapper implements ISubItemSrc{

	protected final String fSubItemId;

	public SrcNodeSubItem(ISrcNode pItemNode, String pSubItemId){
		super(pItemNode);
		fSubItemId = pSubItemId;
	}

	@Override
	protected Object getAspectForThis(ISrcAspectDef pAspectDef) throws Exception{
		// Only this aspect type is answered by the wrapper itself; every other type goes to the
		// wrapped node.
		if(pAspectDef == ISubItemSrc.TYPE) return this;
		return super.getAspectForThis(pAspectDef);
	}

	/**
	 * Les noeuds atteints depuis ce noeud sont ceux de l'item, sans sous-item.
	 */
	@Override
	protected ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode){
		// Returned unwrapped, so the nodes reached from here carry no sub-item id.
		return pSubSrcNode;
	}

	@Override
	public String getSubItemId(){
		return fSubItemId;
	}

	/**
	 * Le sous-item de cet id dans l'item du noeud ; null si le noeud n'est pas un item ou si
	 * l'item n'a pas ce sous-item.
	 */
	@Override
	public ISubItem getSubItem(){
		try{
			// The item aspect is read from the wrapped node, because this wrapper answers only
			// ISubItemSrc itself.
			IItem vItem = getSubSrcNode().getAspect(IWspSrc.ITEM_ASPECT_TYPE);
			return vItem != null ? vItem.getSubItemById(fSubItemId) : null;
		}catch(Exception e){
			// Tunneled because getSubItem declares no checked exception.
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public String toString(){
		return getSrcUri() + '#' + fSubItemId;
	}
}
