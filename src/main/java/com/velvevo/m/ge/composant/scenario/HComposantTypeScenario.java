/*
 * Keeps the nodes and the forward and backward transitions of a scenario component type, as the
 * scenario loader adds them while reading the type. Each component built from this type later
 * copies these lists. Nodes are found by key with a linear scan, and each node is given its list
 * index when it is added. The concrete component class is resolved by name on first request and
 * cached in a static field.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypeScenario extends HComposantType{

	protected ArrayList fNoeudList = new ArrayList();
	protected ArrayList fTransitionsSuivList = new ArrayList();
	protected ArrayList fTransitionsPrecList = new ArrayList();

	private static final long serialVersionUID = -4720184919207990097L;
	
	/**
	 * Returns the first node in insertion order whose key equals cle, or null when none matches; a
	 * null cle matches nothing.
	 */
	public XNoeud hGetNoeud(String cle) {
		for (int i = 0; i < fNoeudList.size(); i++) {
			if (((XNoeud) fNoeudList.get(i)).hGetCle().equals(cle))
				return (XNoeud) fNoeudList.get(i);
		}
		return null;
	}

	/**
	 * Returns the live list rather than a copy, so callers see nodes added afterwards.
	 */
	public List hGetNoeuds() {
		return fNoeudList;
	}

	public List hGetTransitionsPrec() {
		return fTransitionsPrecList;
	}

	public List hGetTransitionsSuiv() {
		return fTransitionsSuivList;
	}

	void xAddNoeud(XNoeud noeud) {
		// A duplicate key is only logged: the node is still appended, so both nodes stay in the
		// list.
		if (hGetNoeud(noeud.hGetCle()) != null) {
			HLogMgr.hPublishException("Deux noeuds avec le même code '" + noeud.hGetCle() + "' ont été déclarés dans le composant type '" + this + ". Seule le dernier noeud a été préservé.");
		}
		// The position is the index the node is about to take, so the third node added gets 2;
		// next and previous navigation steps from this index.
		noeud.fPositionNoeud = fNoeudList.size();
		fNoeudList.add(noeud);
	}

	void xAddTransitionPrec(XTransition transition) {
		fTransitionsPrecList.add(transition);
	}

	void xAddTransitionSuiv(XTransition transition) {
		fTransitionsSuivList.add(transition);
	}
	
	static Class wComposantScenarioClass; 
	@Override
	protected Class xGetClassComposant() {
		if(wComposantScenarioClass == null){
			wComposantScenarioClass = classForName("com.velvevo.m.ge.composant.scenario.WComposantScenario");
		}
		return wComposantScenarioClass;
	}
	/**
	 * A missing class is turned into NoClassDefFoundError, so it surfaces as an Error rather than
	 * a checked exception.
	 */
	static Class classForName(String name){
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
