package com.velvevo.m.co.user;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Actor manager in memory.<br>
 * Roles and the accounts of each role are kept in sorted lists.
 */
public class HActorMgrInMem implements IHActorMgr {

	/**
	 * Kept sorted in natural String order so binarySearch works. Position i here always pairs with
	 * position i in fRolesUsers.
	 */
	ArrayList fRoles = new ArrayList();

	/**
	 * Entry i is the account list of role i, kept sorted and without duplicates. Both lists must
	 * be changed together at the same index.
	 */
	ArrayList fRolesUsers = new ArrayList();

	/**
	 * Récupère la liste des roles.
	 * 
	 * @return liste des roles sous forme de chaines.
	 */
	public List hGetRoles() {
		// Returns the internal list itself, so a caller that adds to it or reorders it breaks
		// every binary search in this class.
		return fRoles;
	}

	/**
	 * Récupère la liste complètes des acteurs de code.
	 * 
	 * @return liste des acteurs de code.
	 */
	public Iterator hGetUsers() {
		// Each per-role list is sorted, which is what the sorted union expects. A single role's
		// own list is returned as is.
		switch (fRoles.size()) {
		case 0:
			return CollectionUtil.emptyIterator();
		case 1:
			return ((List) fRolesUsers.get(0)).iterator();
		case 2:
			return CollectionUtil.newUnionSortedIterator(((List) fRolesUsers.get(0)).iterator(), ((List) fRolesUsers.get(1)).iterator(), null);
		default:
			List iterators = new ArrayList(fRoles.size());
			for (int i = 0; i < fRoles.size(); i++) {
				List users = ((List) fRolesUsers.get(i));
				if (users.size() > 0) {
					iterators.add(users.iterator());
				}
			}
			return CollectionUtil.newUnionSortedIterator(iterators, null);
		}

	}

	/**
	 * Récupère la liste des acteurs ayant un role donné.
	 * 
	 * @param role
	 *          le role demandant.
	 * @return liste des acteurs de ce role.
	 */
	public Iterator hGetUsersByRole(String role) {
		if (role == null)
			return CollectionUtil.emptyIterator();
		int index = Collections.binarySearch(fRoles, role);
		if (index >= 0) {
			List users = (List) fRolesUsers.get(index);
			return users.iterator();
		} else {
			return CollectionUtil.emptyIterator();
		}
	}

	/**
	 * Récupère la liste des acteurs ayant une liste de roles.
	 * 
	 * @param roles
	 *          La liste des roles demandant.
	 * @return les acteurs ayant au moins un de ces roles.
	 */
	public Iterator hGetUsersByRoles(String[] roles) {
		if (roles == null)
			return CollectionUtil.emptyIterator();
		int len = roles.length;
		switch (len) {
		case 0:
			return CollectionUtil.emptyIterator();
		case 1:
			return hGetUsersByRole(roles[0]);
		case 2:
			// A role that is not found gives a negative index and is simply left out.
			int index1 = Collections.binarySearch(fRoles, roles[0]);
			int index2 = Collections.binarySearch(fRoles, roles[1]);
			if (index1 >= 0 && index2 >= 0) {
				return CollectionUtil.newUnionSortedIterator(((List) fRolesUsers.get(index1)).iterator(), ((List) fRolesUsers.get(index2)).iterator(), null);
			} else if (index1 >= 0) {
				return ((List) fRolesUsers.get(index1)).iterator();
			} else if (index2 >= 0) {
				return ((List) fRolesUsers.get(index2)).iterator();
			}
			return CollectionUtil.emptyIterator();
		default:
			int[] indexes = new int[len];
			for (int i = 0; i < len; i++) {
				indexes[i] = Collections.binarySearch(fRoles, roles[i]);
			}
			List iterators = new ArrayList(len);
			for (int i = 0; i < len; i++) {
				int index = indexes[i];
				if (index >= 0) {
					List users = (List) fRolesUsers.get(index);
					if (users.size() > 0) {
						iterators.add(users.iterator());
					}
				}
			}
			return CollectionUtil.newUnionSortedIterator(iterators, null);
		}
	}

	/**
	 * Récupère la liste des roles d'un acteur de code.
	 * 
	 * @param actorAccount
	 * @return liste des roles d'un acteur de code sous forme de chaines de caractères.
	 */
	public List hGetRolesByUser(String actorAccount) {
		if (actorAccount == null)
			return Collections.EMPTY_LIST;
		// Every role is scanned, so the result follows role order and is therefore sorted.
		List list = new ArrayList(fRoles.size());
		for (int i = 0; i < fRoles.size(); i++) {
			List users = (List) fRolesUsers.get(i);
			if (Collections.binarySearch(users, actorAccount) >= 0) {
				list.add(fRoles.get(i));
			}
		}
		return list;
	}

	/**
	 * Retourne si un acteur de code a un role donné.
	 * 
	 * @param actorAccount
	 *          code de l'acteur.
	 * @param role
	 *          chaine du role.
	 * @return <code>true</code> si l'acteur appartient à ce role, <code>false</code> si la vérification échoue.
	 */
	public boolean hIsUserRole(String actorAccount, String role) {
		if (role == null || actorAccount == null)
			return false;
		int index = Collections.binarySearch(fRoles, role);
		if (index >= 0) {
			List users = (List) fRolesUsers.get(index);
			return Collections.binarySearch(users, actorAccount) >= 0;
		} else {
			return false;
		}
	}

	/**
	 * Ajout un acteur à un role. Si le role cible n'existe pas il est créé.
	 * 
	 * @param actorAccount
	 *          code de l'acteur à ajouter.
	 * @param role
	 *          cible.
	 * @return <code>true</code> si l'ajout à été effectué, <code>false</code> si l'acteur était déjà dans le role.
	 */
	public boolean wAddActor(String actorAccount, String role) {
		if (role == null || actorAccount == null)
			return false;
		List users = xGetOrCreateRole(role);
		int index = Collections.binarySearch(users, actorAccount);
		if (index < 0) {
			// When the account is missing, binarySearch returns -(insertion point) - 1. For
			// example, -3 means insert at 2, which keeps the list sorted with no duplicate.
			users.add(-index - 1, actorAccount);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ajout un role. Si le role existe déjà rien ne se passe.
	 * 
	 * @param role
	 * @return <code>true</code> si l'ajout à été effectué, <code>false</code> si le role était déjà présent.
	 */
	public boolean wAddRole(String role) {
		if (role == null)
			return false;
		int index = Collections.binarySearch(fRoles, role);
		if (index < 0) {
			// Using the same insertion point in both lists keeps each role aligned with its
			// account list.
			fRoles.add(-index - 1, role);
			fRolesUsers.add(-index - 1, new ArrayList());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The role must be non-null. The returned list is live, so callers add accounts straight into
	 * the role.
	 */
	protected List xGetOrCreateRole(String role) {
		int index = Collections.binarySearch(fRoles, role);
		if (index < 0) {
			fRoles.add(-index - 1, role);
			List users = new ArrayList();
			fRolesUsers.add(-index - 1, users);
			return users;
		} else {
			return (List) fRolesUsers.get(index);
		}
	}

}
