package eu.velvevo.wsp.item.impl;

import eu.velvevo.wsp.item.ISubItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sous-item d'un item (lu des éléments "subItem" de sa sérialisation) : un id, un modèle, un titre
 * et ses propres sous-items.
 */
public class SubItem implements ISubItem{

	protected final String fSid;
	protected String fModel;
	protected String fTitle;
	protected ArrayList<ISubItem> fSubItems;

	public SubItem(String pSid, String pModel, String pTitle){
		fSid = pSid;
		fModel = pModel;
		fTitle = pTitle;
	}

	@Override
	public String getSid(){
		return fSid;
	}

	@Override
	public String getTitle(){
		return fTitle;
	}

	@Override
	public String getModel(){
		return fModel;
	}

	public void setTitle(String pTitle){
		fTitle = pTitle;
	}

	public void setModel(String pModel){
		fModel = pModel;
	}

	/**
	 * null tant qu'aucun sous-item n'a été ajouté.
	 */
	@Override
	public List<ISubItem> getSubItems(){
		// Callers must test for null, not for an empty list. The list itself is returned, so
		// changes made through it change this sub-item.
		return fSubItems;
	}

	public void addSubItem(ISubItem pSubItem){
		// Created on first add, so a sub-item without children keeps a null list.
		if(fSubItems == null){
			fSubItems = new ArrayList<>();
		}
		fSubItems.add(pSubItem);
	}

	@Override
	public String toString(){
		return fSid;
	}
}
