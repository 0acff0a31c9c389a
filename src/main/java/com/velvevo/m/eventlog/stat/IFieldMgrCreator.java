package com.velvevo.m.eventlog.stat;

/**
 * Service capable de fournir un gestionnaire de champ aux stats.
 */
public interface IFieldMgrCreator {

	/**
	 * Crée le gestionnaire de champ de code pCode, paramétré par pOptions (attribut "options" de
	 * la déclaration, éventuellement null).
	 */
	public IFieldMgr createFieldMgr(String pCode, String pOptions);
}
