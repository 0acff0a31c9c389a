package com.velvevo.m.bdp.item;

/**
 * Requête de parcours du réseau d'un item (ses pointeurs), passée à IHWorkspace.hGetItemDefVersNet.
 * Le référentiel la crée par hCreateReqItemNet à partir de l'une des interfaces qui en dérivent.
 */
public interface IHReqItNet {
}
