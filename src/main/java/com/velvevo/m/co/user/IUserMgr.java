package com.velvevo.m.co.user;

/**
 * Interface du gestionnaire d'utilisateur.<br>
 * L'interface concerne toutes les classes qui sont responsables du chargement et du management des objets qui implémentent l'interface
 * {@link IUser}.<br>
 */
public interface IUserMgr {

    /**
     * Récupère un utilisateur par un account.<br>
     * Retourne <code>null</code> s'il n'y a aucun utilisateur avec
     * l'account spécifie.
     * @param account le code de compte de l'utilisateur.
     * @return The user
     * @throws Exception If problem accessing
     */
    public IUser getUser(String account) throws Exception;

    /**
     * Retourne l'utilisateur anonyme si présent.<br>
     * Retourne <code>null</code> s'il n'y a pas d'utilisateur anonyme.
     * @return Un IUser anonyme ou <code>null</code> s'il n'y a pas d'utilisateur anonyme par défaut.
     * @throws Exception
     */
    public IUser getAnonymousUser() throws Exception;

    /**
     * Retourne ce gestionnaire vu sous l'interface pClass (ex : IUsersBrowser), ou <code>null</code>
     * s'il ne la fournit pas.
     */
    public default Object getAdapted(Class<?> pClass) {
        // Only this object itself can be returned: it comes back when it already implements
        // pClass, and any other interface gives null unless an implementation overrides this. A
        // null pClass throws NullPointerException.
        return pClass.isInstance(this) ? this : null;
    }

}
