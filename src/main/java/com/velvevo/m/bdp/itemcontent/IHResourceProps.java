package com.velvevo.m.bdp.itemcontent;

/**
 * Propriétés d'une ressource d'un item : sa définition (uri, taille, date...), sans son contenu.
 */
public interface IHResourceProps extends IHResourceDef {
}
