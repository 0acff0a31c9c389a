package com.velvevo.m.bdp.item;

/**
 * Requête sur les items d'un workspace ou d'un référentiel. Une requête est créée par le référentiel
 * (hCreateReqItem) à partir de l'une des interfaces qui en dérivent, renseignée par son hSetValues,
 * puis passée aux méthodes hListItems / hListItemDefs / hCountItems.
 */
public interface IHReqItem {
}
