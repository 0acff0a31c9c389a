package com.velvevo.m.eventlog.stat.core;

import java.util.List;

/**
 * Type de résultat d'une définition de stat (axe ou donnée), qui crée les résultats de chaque Stat.
 */
public interface IResType {

	/** Code du type, nom de l'élément XML de ses résultats. */
	public String getCode();

	/** Ajoute un sous-type de résultat (ignoré par les types qui n'en contiennent pas). */
	public void addSubResType(IResType pResType);

	/** Sous-types de résultat, null si le type n'en contient pas. */
	public List getSubResTypes();

	/** Crée le résultat de ce type pour la stat pStat, sous le résultat pParent (null au premier niveau). */
	public IResult createResult(Stat pStat, IResult pParent);
}
