package com.velvevo.m.eventlog.stat;

/**
 * Gestionnaire d'un champ des logs d'événements : traduit les valeurs brutes du champ (par exemple
 * un code en libellé) pour les filtres, les bases et les axes des stats.
 */
public interface IFieldMgr {

	/** Code sous lequel le gestionnaire est déclaré dans le StatBuilder. */
	public String getCodeFieldMgr();

	/** Libellé du champ géré. */
	public String getTitleField();

	/** Traduit la valeur brute du champ dans la valeur retenue par la stat. */
	public String translateValue(String pValue);

	/** Valeur numérique associée à la valeur brute du champ. */
	public double translateToDouble(String pValue) throws Exception;

	/** Objet désigné par la valeur brute du champ, null si aucun. */
	public IFieldObject getFieldObject(String pValue);
}
