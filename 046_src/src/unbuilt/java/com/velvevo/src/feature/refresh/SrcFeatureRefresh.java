package com.velvevo.src.feature.refresh;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Classe en aide pour la gestion du rafraîchissement des sources
 */
public class SrcFeatureRefresh {

    /**
     * Returns false when the source has no refresh aspect; otherwise returns whatever that
     * aspect's refresh reports.
     */
    public static boolean refresh(ISrcAspectable pSrc) throws Exception {
        IRefreshAspect vAspect = (IRefreshAspect) pSrc.getAspect(IRefreshAspect.TYPE);
        if (vAspect != null)
            return vAspect.refresh();
        return false;
    }

    /**
     * Détermine si une source a été mis à jour en comparant sa date de dernière modification à partir de
     * <tt>pLastModif</tt>.
     * <p>
     * La vérification de la modification de la source nécessite de rafraîchir la source au préalable.
     * Si la date de dernière modification est inconnue <tt>pLastModif == -1</tt>, la source n'est pas rafraîchie et on
     * retourne systématiquement false.
     * <p>
     * Il est préconisé d'utiliser {@link #isUpdatedOrUnknown(ISrcNode, long)} si la gestion d'une source avec date de
     * dernière modification inconnue doit être gérée.
     */
    public static boolean isUpdated(ISrcNode pSrc, long pLastModif) throws Exception {
        // -1 marks an unknown date. Returning here skips the refresh entirely.
        if (pLastModif == -1)
            return false;
        refresh(pSrc);
        long vNewLastModif = pSrc.getLastModifWithChildren();
        // A current date that is still unknown after the refresh also counts as not updated.
        if (vNewLastModif == -1)
            return false;
        // Any difference counts, not only a later date: with 1000 stored and 900 read back, this
        // returns true.
        return (vNewLastModif != pLastModif);
    }

    /**
     * Détermine si une source a été mis à jour en comparant sa date de dernière modification à partir
     * de
     * <tt>pLastModif</tt>.
     * <p>
     * La vérification de la modification de la source nécessite de rafraîchir la source au préalable.
     * Si la date de dernière modification est inconnue <tt>pLastModif == -1</tt>, la source n'est pas rafraîchie et on
     * retourne systématiquement true.
     */
    public static boolean isUpdatedOrUnknown(ISrcNode pSrc, long pLastModif) throws Exception {
        if (pLastModif == -1)
            return true;
        refresh(pSrc);
        long vNewLastModif = pSrc.getLastModifWithChildren();
        // Same as isUpdated, except an unknown date on either side counts as updated.
        if (vNewLastModif == -1)
            return true;
        return (vNewLastModif != pLastModif);
    }

}
