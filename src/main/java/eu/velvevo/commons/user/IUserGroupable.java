package eu.velvevo.commons.user;

/**
 * Utilisateur qui peut être membre de groupes, obtenu par IUser.getAdapted(IUserGroupable.class).
 */
public interface IUserGroupable {
}
