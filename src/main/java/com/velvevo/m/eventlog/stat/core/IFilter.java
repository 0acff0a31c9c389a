package com.velvevo.m.eventlog.stat.core;

/**
 * Filtre des entrées de log retenues par une stat. Les filtres booléens contiennent des sous-filtres.
 */
public interface IFilter {

	/** Vrai si l'entrée passe le filtre. */
	public boolean eval(StatEntry pEntry) throws Exception;

	/** Ajoute un sous-filtre (sans effet pour un filtre feuille). */
	public void addFilter(IFilter pFilter);

	/** Filtre englobant, null à la racine. */
	public IFilter getParentFilter();
}
