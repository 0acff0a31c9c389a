package com.velvevo.m.co.domain;

/**
 * Gestionnaire organisé en domaines : chaque utilisateur travaille dans le domaine que désigne sa clé
 * (voir HRepositoryFsAsp, le référentiel de workspaces par domaines). Ses implémentations le
 * déclarent ; aucun appelant n'en demande de membre.
 */
public interface IDomainMgr {
}
