package com.velvevo.m.eventlog.stat;

/**
 * Objet métier désigné par la valeur d'un champ de log (un utilisateur, un contenu...), tel que le
 * rend un IFieldMgr. Son contenu est propre au gestionnaire qui le fournit.
 */
public interface IFieldObject {
}
