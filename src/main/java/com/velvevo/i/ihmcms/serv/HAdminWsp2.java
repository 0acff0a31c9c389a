/*
 * Answers the workspace admin dialog as a UTF-8 XML document, choosing the output from the
 * dialog's action code. xService opens the one XML writer, hands it to writeInfoWsp,
 * writeCheckUpdates, writeDownloads or writeStatusAllItemsLoaded, and closes it in its finally
 * block, so the helpers write into a document they must neither open nor close. writeFeatures
 * formats the change lists that writeCheckUpdates collects. XListPagesSaxHandler is a SAX handler
 * that turns each referenced page it meets into a parampage element on a writer it is given.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.service.adminwsp2.HSDialogAdminWsp2;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.impl.UpdtRes;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Servlet pour les actions d'administration des ateliers
 */
public class HAdminWsp2 extends HServletBase {

    /**
     * Écrit un élément parampage pour chaque page référencée, résolue à partir de la page spécifiée en paramètre
     *
     */
    protected static class XListPagesSaxHandler extends DefaultHandler {

        /*
         * fParentDialogPage, page de dialogue à partir de laquelle résoudre les pages référencées
         */
        HDialogParamPage fParentDialogPage = null;
        /*
         * fWriter, écriture du l'XML
         */
        IHXmlWriter fWriter = null;

        /**
         * Stores the page that refs are resolved against and the writer that output goes to. Both
         * are used only when a page element arrives, and a null here would make each such lookup
         * fail inside the logged catch below rather than throw out of parsing.
         */
        public XListPagesSaxHandler(final HDialogParamPage pParentDialogPage, final IHXmlWriter pWriter) {
            fParentDialogPage = pParentDialogPage;
            fWriter = pWriter;
        }

        public void startElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes)
                throws SAXException {
            // Matches on the local name, which SAX parsers fill in only when namespace processing
            // is on. Every other element is ignored, but its children still reach this method, so
            // page elements nested at any depth are handled.
            if (pLocalName.equals("page")) {
                // A failure while resolving or writing one page is logged and swallowed, so
                // parsing carries on with the next element.
                try {
                    // Résolution de la dialogue de pages en cours d'analyse
                    final String vRef = pAttributes.getValue("ref");
                    // A ref that resolves to no page yields null and writes nothing for that
                    // element.
                    final HDialogParamPage vPage = (HDialogParamPage) fParentDialogPage.hGoTo(vRef);
                    if (vPage != null) {
                        fWriter.hWriteStartTag("parampage");
                        fWriter.hWriteAttribut("uriagt", vPage.hGetUrlInInstance());
                        fWriter.hWriteAttribut("title", vPage.hGetAgent().hGetIntitule(vPage));
                        // childs is written only as "true" and only when the sub-page string is
                        // non-empty. Otherwise the attribute is left out rather than set to
                        // "false".
                        final String vChilds = vPage.hGetSubPages();
                        if (vChilds != null && vChilds.length() > 0)
                            fWriter.hWriteAttribut("childs", "true");
                        fWriter.hWriteEndEmptyTag();
                    }
                } catch (final Exception e) {
                    HLogMgr.hPublishException(e);
                }
            }
        }

    }

    /**
     * The action code selects a single response element; an unknown code writes no element and
     * only sets the status. Any exception sets 500 and logs the dialog's own message exception,
     * not the caught one. The writer is closed in every case.
     */
    public void xService(final HttpServletRequest pReq, final HttpServletResponse pResp, final IHDialog pDialog) throws Exception {
        final HSDialogAdminWsp2 vDialog = (HSDialogAdminWsp2) pDialog;
        // The content type is set before the writer is obtained from the response, so it takes
        // effect on the output.
        hSetContentType(pResp, "text/xml; charset=UTF-8");
        final IHXmlWriter vWriter = hGetXmlWriterUTF8(pResp, true);
        try {
            final String vCdAction = vDialog.hGetCdAction();
            if ("List".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Liste des ateliers
                // -------------------------------------------------------------
                final HRepositoryFs2 vRepos = vDialog.hGetRepository();
                // Only a user with the admin-list right on an existing repository gets
                // admin="true" and, when known, defaultPath. Everyone else gets a bare wspList
                // open tag.
                if (vRepos != null && vRepos.hCheckRightAdminListWsp(pDialog.hGetUser())) {
                    vWriter.hWriteStartTag("wspList");
                    vWriter.hWriteAttribut("admin", "true");
                    // getFilePath may give null, in which case defaultPath is simply omitted.
                    final String vPath = SrcFeatureAlternateUrl.getFilePath(vRepos.wGetDefaultFolderWsp());
                    if (vPath != null)
                        vWriter.hWriteAttribut("defaultPath", vPath);
                    vWriter.hWriteEndOpenTag();
                } else
                    vWriter.hWriteOpenTag("wspList");

                // Workspaces come from one of two sources. With no provider, the repository's
                // public list is filtered by the "Read" right. With a provider, its definitions
                // are filtered by PERM_CONTENT_READ. A null repository leaves wspList empty.
                if (vRepos != null && vRepos.getWspProvider() == null) {
                    // Dépôt à liste d'ateliers (wspList) : ses ateliers sont ceux de son domaine.
                    for (final HRepositoryFs2.WspHandler vWsp : vRepos.wListPublicWsp()) {
                        if (vWsp.checkRight(pDialog.hGetUser(), "Read")) {
                            vWriter.hWriteStartTag("wsp");
                            vWriter.hWriteAttribut("code", vWsp.fCode);
                            vWriter.hWriteEndEmptyTag();
                        }
                    }
                } else if (vRepos != null) {
                    for (final IWspDefinition vWsp : vRepos.getWspProvider()) {
                        if (vWsp.controlAccess(pDialog.hGetUser(), IWspDefinition.PERM_CONTENT_READ)) {
                            vWriter.hWriteStartTag("wsp");
                            vWriter.hWriteAttribut("code", vWsp.getWspCode());
                            vWriter.hWriteEndEmptyTag();
                        }
                    }
                }
                // Closed on every path through the List branch, so the element stays balanced even
                // when no wsp child is written.
                vWriter.hWriteCloseTag("wspList");

            } else if ("InfoWsp".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Info sur un atelier
                // -------------------------------------------------------------
                writeInfoWsp(vDialog, vWriter);

            } else if ("CheckUpdates".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Vérification des mises à jour
                // -------------------------------------------------------------
                writeCheckUpdates(vDialog, vWriter);

            } else if ("DownloadUpdates".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Liste des téléchargements de mise à jour
                // -------------------------------------------------------------
                writeDownloads(vDialog.hGetListDownloadUpdates(), vWriter);

            } else if ("InstallUpdates".equals(vCdAction)) {
                // InstallUpdates answers with the same infoWsp element as InfoWsp and writes
                // nothing of its own.
                writeInfoWsp(vDialog, vWriter);
            } else if ("ActivateModeLoadAllItems".equals(vCdAction) || "DectivateModeLoadAllItems".equals(vCdAction)
                        || "StatusLoadedAllItems".equals(vCdAction)) {
                // -----------------------------------------------------------------
                // Etat de chargement de tous les items du wsp
                // -----------------------------------------------------------------
                writeStatusAllItemsLoaded(vDialog, vWriter);

            } else if ("ListUsers".equals(vCdAction) || "SaveListUsers".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Listage des utilisateurs
                // -------------------------------------------------------------
                final HRepositoryFs2 vRepos = vDialog.hGetRepository();
                // ListUsers and SaveListUsers produce the same output. It is noaccess when the
                // workspace has no actor manager, and otherwise the repository's access list for
                // it.
                final HRepositoryFs2.WspHandler vWsp = vRepos.wGetWspHandler(pDialog.hGetParam());
                if (vWsp.fActorMgr == null)
                    vWriter.hWriteEmptyTag("noaccess");
                else
                    vRepos.wWriteWspListAccess(vWriter, vWsp.fActorMgr);
            } else if ("GetSpacePath".equals(vCdAction)) {
                // -------------------------------------------------------------
                // Obtient le path physique d'un espace
                // -------------------------------------------------------------
                final String vUri = vDialog.hGetParam();
                // The parameter is read as a workspace code, then a slash, then a path. For
                // "w1/a/b" the code is "w1" and the URI looked up inside that workspace is "/a/b",
                // which keeps its leading slash.
                final int vIdx = vUri.indexOf('/');
                final String vCdWsp = vUri.substring(0, vIdx);
                final HWorkspaceFs vWsp = (HWorkspaceFs) vDialog.hGetRepository().hGetWorkspace(vCdWsp, true);
                final String vPath = SrcFeatureAlternateUrl.getFilePath(vWsp.findContentByUri(vUri.substring(vIdx)));
                vWriter.hWriteStartTag("spacePath");
                vWriter.hWriteAttribut("path", vPath);
                vWriter.hWriteEndEmptyTag();
            } else {
                // For any other action the body stays empty. The status is 500 when the dialog
                // holds a message exception, which is then logged, and 200 otherwise.
                if (vDialog.hGetMessageException() != null) {
                    pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    HLogMgr.hPublishMessage(vDialog.hGetMessageException());
                } else
                    pResp.setStatus(HttpServletResponse.SC_OK);

            }
        } catch (final Exception e) {
            // The caught exception itself is not logged here; writeCheckUpdates logs its own
            // before rethrowing.
            pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            HLogMgr.hPublishMessage(vDialog.hGetMessageException());
        } finally {
            // Always closing here is what lets the helpers leave closing to this method.
            vWriter.hClose();
        }
    }

    /**
     * Maps the updater's scan result to the results attribute: noUpdates, noUpdatesAccessFailed or
     * updatesAvailable. Any other scan value writes nothing at all. Errors are logged and
     * rethrown, so xService answers 500.
     */
    protected void writeCheckUpdates(final HSDialogAdminWsp2 pDialog, final IHXmlWriter pWriter) throws Exception {
        try {
            final HRepositoryFs2.WspHandler.WspTypeUpdater vUpdater = pDialog.hGetUpdater();
            final int vResultScan = vUpdater.getResultScan();
            // Aucune mise à jour
            if (vResultScan == HRepositoryFs2.WspHandler.WspTypeUpdater.SCANRESULT_NO_UPDATES) {
                pWriter.hWriteStartTag("checkUpdates");
                pWriter.hWriteAttribut("wsp", pDialog.hGetParam());
                pWriter.hWriteAttribut("results", "noUpdates");
                pWriter.hWriteEndEmptyTag();
            } else if (vResultScan == HRepositoryFs2.WspHandler.WspTypeUpdater.SCANRESULT_NO_UPDATES_ACCESS_FAILED) {
                pWriter.hWriteStartTag("checkUpdates");
                pWriter.hWriteAttribut("wsp", pDialog.hGetParam());
                pWriter.hWriteAttribut("results", "noUpdatesAccessFailed");
                pWriter.hWriteEndEmptyTag();
            } else if (vResultScan == HRepositoryFs2.WspHandler.WspTypeUpdater.SCANRESULT_UPDATES_AVAILABLE) {

                // Des mises à jours sont possible
                pWriter.hWriteStartTag("checkUpdates");
                pWriter.hWriteAttribut("wsp", pDialog.hGetParam());
                pWriter.hWriteAttribut("results", "updatesAvailable");
                // An end-open tag is used here, unlike the two empty tags above, because the
                // update details follow as children.
                pWriter.hWriteEndOpenTag();

                // Le type d'atelier
                final IUpdtRes vWspTypeRes = vUpdater.getNewWspTypeRes();
                // newWspType appears only when a newer workspace type resource exists. Its
                // features are those described since the current type version.
                if (vWspTypeRes != null) {
                    pWriter.hWriteStartTag("newWspType");
                    pWriter.hWriteAttribut("keyRes", vWspTypeRes.getKey());
                    pWriter.hWriteAttribut("title", vWspTypeRes.getTitleRes());
                    pWriter.hWriteAttribut("currentVersion", vUpdater.getWspTypeCurrentVersion().toString());
                    pWriter.hWriteAttribut("newVersion", vWspTypeRes.getVersion().toString());
                    pWriter.hWriteEndOpenTag();

                    writeFeatures(vWspTypeRes.listDescriptionSince(vUpdater.getWspTypeCurrentVersion()), pWriter);
                    pWriter.hWriteCloseTag("newWspType");
                }
                // Les espaces systèmes
                final List vList = vUpdater.listSpaceUpdates();
                // Each pending system-space update becomes one newSystemSpace element, carrying
                // its space, resource key, both versions and its own feature list.
                for (int i = 0; i < vList.size(); i++) {
                    final HRepositoryFs2.Update vUpdate = (HRepositoryFs2.Update) vList.get(i);
                    pWriter.hWriteStartTag("newSystemSpace");
                    pWriter.hWriteAttribut("space", vUpdate.getSystemSpace().fSpace);
                    pWriter.hWriteAttribut("keyRes", vUpdate.getNewRes().getKey());
                    pWriter.hWriteAttribut("title", vUpdate.getTitleRes());
                    pWriter.hWriteAttribut("currentVersion", vUpdate.getOldVersion().toString());
                    pWriter.hWriteAttribut("newVersion", vUpdate.getNewRes().getVersion().toString());
                    pWriter.hWriteEndOpenTag();
                    writeFeatures(vUpdate.listDescriptionUpdate(), pWriter);
                    pWriter.hWriteCloseTag("newSystemSpace");
                }

                // On finalise
                pWriter.hWriteCloseTag("checkUpdates");
            }
        } catch (final Exception e) {
            // Logging before rethrowing keeps the real cause on record, since xService logs only
            // the dialog's message exception.
            HLogMgr.hPublishException(e);
            throw e;
        }
    }

    /**
     * Writes one infoWsp element whose status is noRepository, noWsp, noAccess, failed, init,
     * downloadRes, ok or unknown. Every Throwable is logged and not rethrown, so this method never
     * makes xService answer 500.
     */
    protected void writeInfoWsp(final HSDialogAdminWsp2 pDialog, final IHXmlWriter pWriter) throws Exception {
        try {
            final HRepositoryFs2 vRepos = pDialog.hGetRepository();
            // With no repository there is no handler to look up, so vWsp is null and the
            // noRepository branch below is taken.
            final HRepositoryFs2.WspHandler vWsp = vRepos != null ? vRepos.wGetWspHandler(pDialog.hGetParam()) : null;
            final IUser vUser = pDialog.hGetUser();
            // Il n'y a pas d'atelier de ce code
            if (vRepos == null || vWsp == null) {
                pWriter.hWriteStartTag("infoWsp");
                pWriter.hWriteAttribut("code", pDialog.hGetParam());
                pWriter.hWriteAttribut("status", vRepos == null ? "noRepository" : "noWsp");
                pWriter.hWriteEndEmptyTag();
                // Il n'y a pas de droit de lecture
            } else {
                // All five rights are read once up front. Read decides access, and the others only
                // add "false" flags or path attributes below.
                final boolean vRightRead = vWsp.checkRight(vUser, "Read");
                final boolean vRightWrite = vWsp.checkRight(vUser, "Write");
                final boolean vAdminWsp = vWsp.checkRight(vUser, "AdminWsp");
                final boolean vAdminUsers = vWsp.checkRight(vUser, "AdminUsers");
                final boolean vUpdateWspType = vWsp.checkRight(vUser, "UpdateWspType");
                if (!vRightRead) {
                    pWriter.hWriteStartTag("infoWsp");
                    pWriter.hWriteAttribut("code", pDialog.hGetParam());
                    pWriter.hWriteAttribut("status", "noAccess");
                    pWriter.hWriteEndEmptyTag();
                    // L'atelier va s'initialiser
                } else {
                    // On ouvre en thread séparé
                    int vStatus = vWsp.getStatus();
                    // Status 0 means the workspace is not opened yet. A background thread starts
                    // opening it and the reply says init (1) at once, without waiting. Later
                    // requests see the status the handler then reports: -1 failed, 2 downloadRes,
                    // 3 ok.
                    if (vStatus == 0) {
                        new Thread() {
                            // The handler is copied into a field of the thread, so the thread
                            // works on this workspace after the request has returned.
                            HRepositoryFs2.WspHandler fWsp = vWsp;
                            @Override
                            public void run() {
                                fWsp.getWsp();
                            }
                        }.start();
                        vStatus = 1;
                    }
                    // Il y a une erreur
                    if (vStatus == -1) {
                        // Failed workspaces still report the rights flags, so the client can tell
                        // what the user could do once the workspace is fixed.
                        pWriter.hWriteStartTag("infoWsp");
                        pWriter.hWriteAttribut("code", vWsp.fCode);
                        pWriter.hWriteAttribut("status", "failed");
                        // Only AdminWsp holders see the content and generation paths; others get
                        // adminWsp="false" instead. Each of the other rights is written only when
                        // it is missing.
                        if (vAdminWsp) {
                            pWriter.hWriteAttribut("content", vWsp.fPathContent);
                            pWriter.hWriteAttribut("gen", vWsp.fPathGeneration);
                        } else {
                            pWriter.hWriteAttribut("adminWsp", "false");
                        }
                        if (!vRightWrite)
                            pWriter.hWriteAttribut("writeWsp", "false");
                        if (!vAdminUsers)
                            pWriter.hWriteAttribut("adminUsers", "false");
                        if (!vUpdateWspType)
                            pWriter.hWriteAttribut("updateWspType", "false");
                        if (vWsp.fWspType == null) {
                            // With no workspace type, a content status of -1 gives the "not found"
                            // message and any other value gives the "malformed" message. The
                            // element then ends empty.
                            if (vWsp.fWspTypeSrc.getContentStatus() == -1)
                                pWriter.hWriteAttribut("error",
                                        "Les spécifications de l'atelier n'ont pu être chargées : le fichier " + vWsp.fWspTypeSrc.hGetUri()
                                                + " est introuvable.");
                            else
                                pWriter.hWriteAttribut("error",
                                        "Les spécifications de l'atelier n'ont pu être chargées : le fichier " + vWsp.fWspTypeSrc.hGetUri()
                                                + " est mal formé."); // Format non valide
                            pWriter.hWriteEndEmptyTag();
                        } else {
                            // A type that loaded but has a recorded load exception still writes
                            // its XML and downloads, with the exception message as error.
                            if (vWsp.fExceptionOnLoad != null)
                                pWriter.hWriteAttribut("error", vWsp.fExceptionOnLoad.getMessage());
                            pWriter.hWriteEndOpenTag();
                            vWsp.fWspType.writeXml(pWriter);
                            writeDownloads(vWsp.getListDownloads(), pWriter);
                            pWriter.hWriteCloseTag("infoWsp");
                        }
                        // L'atelier est OK
                    } else {
                        pWriter.hWriteStartTag("infoWsp");
                        pWriter.hWriteAttribut("code", vWsp.fCode);
                        if (vAdminWsp) {
                            pWriter.hWriteAttribut("content", vWsp.fPathContent);
                            pWriter.hWriteAttribut("gen", vWsp.fPathGeneration);
                        } else
                            pWriter.hWriteAttribut("adminWsp", "false");
                        if (!vRightWrite)
                            pWriter.hWriteAttribut("writeWsp", "false");
                        if (!vAdminUsers)
                            pWriter.hWriteAttribut("adminUsers", "false");
                        if (!vUpdateWspType)
                            pWriter.hWriteAttribut("updateWspType", "false");

                        // During init the element ends empty, with no type XML or downloads.
                        if (vStatus == 1) {
                            pWriter.hWriteAttribut("status", "init");
                            pWriter.hWriteEndEmptyTag();
                        } else {
                            if (vStatus == 2)
                                pWriter.hWriteAttribut("status", "downloadRes");
                            else if (vStatus == 3) {
                                pWriter.hWriteAttribut("status", "ok");
                                // Gestion status chargement de tous les items du wsp
                                // ---------------------------------------------------------------
                                final int vAllItemsLoaded = vWsp.getWsp().hGetStatusItemLoaded();
                                if(vAllItemsLoaded == 1)
                                    pWriter.hWriteAttribut("statusLoadedAllItems", "no");
                                else if (vAllItemsLoaded == 2)
                                    pWriter.hWriteAttribut("statusLoadedAllItems", "working");
                                else
                                    pWriter.hWriteAttribut("statusLoadedAllItems", "ok");
                                // ---------------------------------------------------------------
                            } else
                                pWriter.hWriteAttribut("status", "unknown");
                            pWriter.hWriteEndOpenTag();
                            // Type XML and downloads are written only when the type is present;
                            // the close tag follows either way.
                            if (vWsp.fWspType != null) {
                                vWsp.fWspType.writeXml(pWriter);
                                writeDownloads(vWsp.getListDownloads(), pWriter);
                            }
                            pWriter.hWriteCloseTag("infoWsp");
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            HLogMgr.hPublishException(e);
        }
    }

    /**
     * A null list writes nothing, and entries that are not installers are skipped. Percentages are
     * written only for phases 1 and 2. realeased is the lowest total among them; with totals 42
     * and 80 it is 42.
     */
    protected void writeDownloads(final List pListDownloads, final IHXmlWriter pWriter) throws Exception {
        if (pListDownloads != null) {
            pWriter.hWriteOpenTag("downloads");
            // Starting at Integer.MAX_VALUE lets the check below write realeased only when at
            // least one installer in phase 1 or 2 gives a total of 100 or less.
            int vMinPercent = Integer.MAX_VALUE;
            for (int i = 0; i < pListDownloads.size(); i++) {
                final Object vObj = pListDownloads.get(i);
                if (vObj instanceof IUpdtResInstaller) {
                    final IUpdtResInstaller vInstaller = (IUpdtResInstaller) vObj;
                    pWriter.hWriteStartTag("download");
                    pWriter.hWriteAttribut("key", vInstaller.getRes().getKey());
                    pWriter.hWriteAttribut("title", vInstaller.getRes().getTitleRes());
                    final short vPhase = vInstaller.getCurrentPhase();
                    if (vPhase == 1 || vPhase == 2) {
                        // Fractions are scaled and rounded to whole percents. A phase fraction of
                        // 0.337 becomes 33.7 and then 34.
                        final int vPercentPhase = Math.round(vInstaller.evalRealeasedPhase() * 100f);
                        final int vPercent = Math.round(vInstaller.evalRealeased() * 100f);
                        vMinPercent = Math.min(vMinPercent, vPercent);
                        pWriter.hWriteAttribut("percentPhase", HCharSeqUtil.hGetIntToString(vPercentPhase));
                        pWriter.hWriteAttribut("percentTotal", HCharSeqUtil.hGetIntToString(vPercent));
                    }
                    // The phase is written for every installer, including those for which no
                    // percentages were written.
                    pWriter.hWriteAttribut("phase", HCharSeqUtil.hGetIntToString(vPhase));
                    pWriter.hWriteEndEmptyTag();
                }
            }
            if (vMinPercent <= 100) {
                pWriter.hWriteStartTag("realeased");
                pWriter.hWriteAttribut("percent", HCharSeqUtil.hGetIntToString(vMinPercent));
                pWriter.hWriteEndEmptyTag();
            }
            pWriter.hWriteCloseTag("downloads");
        }
    }

    /**
     * A null list writes nothing. Each entry is cast to Feature, and bugs get their own element
     * with resolvedSince. Empty since or resolvedSince values are left out, while desc is always
     * written.
     */
    protected void writeFeatures(final List pListFeatures, final IHXmlWriter pWriter) throws Exception {
        if (pListFeatures == null)
            return;
        for (int i = 0; i < pListFeatures.size(); i++) {
            final UpdtRes.Feature vFeature = (UpdtRes.Feature) pListFeatures.get(i);
            if (vFeature instanceof UpdtRes.Bug) {
                pWriter.hWriteStartTag("bug");
                final String vSince = vFeature.getSince();
                if (vSince != null && vSince.length() > 0)
                    pWriter.hWriteAttribut("since", vSince);
                final String vResolved = ((UpdtRes.Bug) vFeature).getResolvedSince();
                if (vResolved != null && vResolved.length() > 0)
                    pWriter.hWriteAttribut("resolvedSince", vResolved);
                pWriter.hWriteAttribut("desc", vFeature.getText());
                pWriter.hWriteEndEmptyTag();
            } else {
                pWriter.hWriteStartTag("feature");
                final String vSince = vFeature.getSince();
                if (vSince != null && vSince.length() > 0)
                    pWriter.hWriteAttribut("since", vSince);
                pWriter.hWriteAttribut("desc", vFeature.getText());
                pWriter.hWriteEndEmptyTag();
            }
        }
    }

    /**
     * Only reports the item-loading status and changes nothing, so the Activate, Dectivate and
     * Status action codes all get the same reply. 1, 2 and 3 map to no, working and ok; any other
     * value leaves the element without a status.
     */
    protected void writeStatusAllItemsLoaded(final HSDialogAdminWsp2 pDialog, final IHXmlWriter pWriter) throws Exception {
        pWriter.hWriteStartTag("allItemsLoaded");
        final HRepositoryFs2.WspHandler vWsp = pDialog.hGetWspHanler();
        // The start tag is already written when this lookup runs. If it throws, the exception
        // reaches xService, which sets 500 and closes the writer.
        final int vStatus = vWsp.getWsp().hGetStatusItemLoaded();
        if(vStatus == 1)
            pWriter.hWriteAttribut("status", "no");
        else if (vStatus == 2)
            pWriter.hWriteAttribut("status", "working");
        else if (vStatus == 3)
            pWriter.hWriteAttribut("status", "ok");

        pWriter.hWriteEndEmptyTag();
    }
}
