package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Un serveur qui regroupe plusieurs sources (ISrcServer) en une seule source.
 * Les sources sont montées par overlay :
 * les sources ajoutées en dernier masquent les plus anciennes.
 */
public class SrcServerMultiSources implements ISrcServer {

    /**
     * Une entrée qui représente une source (ISrcServer) monté à partir d'un préfixe.
     */
    public static class SourceEntry {
        protected String fUri = null; // le préfixe de montage

        protected ISrcServer fSource = null; // la source montée à partir du préfixe

        public SourceEntry(String pUri, ISrcServer pSource) {
            fUri = pUri;
            fSource = pSource;
        }

        @Override
        public String toString() {
            return "<serverMultiSourceEntry uri='" + fUri + "'>" + fSource + "</serverMultiSourceEntry>";
        }
    }

    /**
     * Un contenu de dossier construit à partir de deux contenus de dossier.
     */
    public static class FolderBiSrcContent extends SrcContentFolderBase implements IAccessRightsAspect {
        protected ISrcContent fBase = null;

        protected ISrcContent fOverlay = null;

        public FolderBiSrcContent(ISrcContent pBase, ISrcContent pOvelay) {
            fBase = pBase;
            fOverlay = pOvelay;
        }

        @Override
        public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
            // The content and rights aspects come from the merged folder. Other aspects are looked
            // up in the base first, then the overlay.
            if (ISrcContent.TYPE == pDefinition) return this;
            if (IAccessRightsAspect.TYPE == pDefinition) return this;
            if (pDefinition.isBijection()) return null;
            Object vResult = fBase.getAspect(pDefinition);
            if (vResult == null) vResult = fOverlay.getAspect(pDefinition);
            return vResult;
        }

        public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
            // Base names come first. An overlay name is added only if the base does not list it,
            // so a name present in both sources appears once. Entries already in pListToAppend are
            // not checked.
            List vListBase = fBase.listChildrenNames(null, pStatusChilds);
            List vListOverlay = fOverlay.listChildrenNames(null, pStatusChilds);
            List vRes;
            if (pListToAppend != null) {
                vRes = pListToAppend;
                vRes.addAll(vListBase);
            } else vRes = new ArrayList(vListBase);
            int vOverlaySize = vListOverlay.size();
            for (int i = 0; i < vOverlaySize; i++) {
                String vName = (String) vListOverlay.get(i);
                if (vListBase.indexOf(vName) < 0) vRes.add(vName);
            }
            return vRes;
        }

        @Override
        public long getLastModif() throws Exception {
            // The later of the two dates wins, so -1 from one side is hidden whenever the other
            // side has a date.
            return Math.max(fBase.getLastModif(), fOverlay.getLastModif());
        }

        @Override
        public long getLastModifWithChildren() throws Exception {
            return Math.max(fBase.getLastModifWithChildren(), fOverlay.getLastModifWithChildren());
        }

        public int getRights() throws Exception {
            return 643;
        }

        @Override
        public String getContentType() throws Exception {
            // The content type comes from the base alone. In findContentByUri the base is the
            // older source.
            return fBase.getContentType();
        }

    }

    /**
     * Un contenu de dossier nécessaire pour monter le préfixe d'une source plus récente (overlay).
     */
    public static class FolderAncestorOverlay extends SrcContentFolderBase implements IAccessRightsAspect {
        protected String fChildName = null;

        public FolderAncestorOverlay(String pChildName) {
            fChildName = pChildName;
        }

        @Override
        public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
            if (ISrcContent.TYPE == pDefinition) return this;
            if (IAccessRightsAspect.TYPE == pDefinition) return this;
            return null;
        }

        public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
            if (pListToAppend != null) {
                // Only the next segment of a deeper mount prefix is listed, so that mount stays
                // reachable from here.
                pListToAppend.add(fChildName);
                return pListToAppend;
            } else return Collections.singletonList(fChildName);
        }

        @Override
        public long getLastModif() throws Exception {
            // The date is unknown. isUpdatedOrUnknown treats this as updated.
            return -1;
        }

        @Override
        public long getLastModifWithChildren() throws Exception {
            return -1;
        }

        public int getRights() throws Exception {
            return 643;
        }
    }

    /** La liste des montages */
    protected List<SourceEntry> fOverlays = new ArrayList();

    /**
     * Expose la source maîtresse (sans préfixe) sur ce serveur.
     * @see com.velvevo.src.aspect.ISrcAspectable#getAspect(com.velvevo.src.aspect.ISrcAspectDef)
     */
    public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
        if (pDefinition == ISrcServer.TYPE) return this;
        // Sources are scanned newest first. The first root source (empty prefix) that has the
        // aspect wins.
        for (int i = fOverlays.size() - 1; i >= 0; i--) {
            SourceEntry vEntry = fOverlays.get(i);
            if (vEntry.fUri.length() == 0) {
                Object vAspect = vEntry.fSource.getAspect(pDefinition);
                if (vAspect != null) return vAspect;
            }
        }
        return null;
    }

    /**
     * Ajoute une nouvelle source.
     * Cette source est montée sur le préfixe <tt>pUri</tt> et par dessus les autres sources.
     */
    public void addOverlay(String pUri, ISrcServer pSrcServer) {
        // A null prefix mounts the source at the root.
        if (pUri == null) pUri = "";
        fOverlays.add(new SourceEntry(pUri, pSrcServer));
    }

    /**
     * On retourne un objet content qui agrège les objets contents des sources.
     * Un fichier trouvé dans une source n'est retourné que si aucune source plus récente n'y expose un dossier.
     * @see com.velvevo.src.ISrcServer#findContentByUri(java.lang.String)
     */
    public ISrcContent findContentByUri(String pUri) throws Exception {
        // The assert runs only when assertions are enabled; otherwise a null URI gets NULL.
        assert pUri != null;
        if (pUri == null) return ISrcContent.NULL;
        ISrcContent vFolderSource = null;
        ISrcContent vFolderSourceNull = null;
        // Newest to oldest, so a newer folder is known before an older file at the same URI is
        // reached.
        for (int i = fOverlays.size() - 1; i >= 0; i--) {
            SourceEntry vEntry = fOverlays.get(i);
            if (SrcFeatureUris.isAncestor(vEntry.fUri, pUri)) {
                // The mount prefix is cut off by length only: prefix "lib" and URI "lib/x" give
                // "/x".
                ISrcContent vRes = vEntry.fSource.findContentByUri(pUri.substring(vEntry.fUri.length()));
                if (vRes != null) {
                    int vStatus = vRes.getContentStatus();
                    if (vStatus == 2) {
                        // dossier : fusionné avec les dossiers des sources plus récentes
                        if (vFolderSource == null) vFolderSource = vRes;
                        else vFolderSource = new FolderBiSrcContent(vRes, vFolderSource);
                    } else if (vStatus == 1) {
                        // fichier : masqué par un dossier d'une source plus récente
                        if (vFolderSource == null) return vRes;
                    } else vFolderSourceNull = vRes;
                }
            } else if (SrcFeatureUris.isAncestor(pUri, vEntry.fUri)) {
                // A source mounted below pUri adds a folder that lists its next segment: for pUri
                // "a" and mount "a/b/c", the segment is "b".
                int vStartName = pUri.length() + 1;
                int vIdxSlash = vEntry.fUri.indexOf('/', vStartName);
                if (vIdxSlash < 0) vIdxSlash = vEntry.fUri.length();
                FolderAncestorOverlay vFolderAnc = new FolderAncestorOverlay(vEntry.fUri.substring(vStartName,
                        vIdxSlash));
                if (vFolderSource == null) vFolderSource = vFolderAnc;
                else vFolderSource = new FolderBiSrcContent(vFolderAnc, vFolderSource);
            }
        }
        // Order of preference: the merged folder, then the fallback content, then NULL. This
        // method never returns null.
        return vFolderSource != null ? vFolderSource : vFolderSourceNull != null ? vFolderSourceNull : ISrcContent.NULL;
    }

}
