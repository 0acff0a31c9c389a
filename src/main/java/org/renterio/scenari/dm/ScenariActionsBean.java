/*
 * Builds "scenari:" links whose payload is a JSON object of parameters for a client-side
 * extension, based on the document currently shown in the navigation context. Parameters are
 * layered: extension id and version bounds from runtime properties, then server URL, auth driver
 * and session user, then workspace or frame fields, then an action with its own parameters. Link
 * getters that use the current document read it at call time, so one must be set.
 */
package org.renterio.scenari.dm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.platform.ui.web.api.NavigationContext;
import org.renterio.ecm.platform.ui.web.util.BaseURL;
import org.renterio.runtime.api.Framework;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.service.ScenariStorageService;
import org.richfaces.json.JSONObject;

/**
 * Conversation scope keeps one instance per conversation; the injected navigation context is
 * transient, so it is left out of serialized state.
 */
@Scope(ScopeType.CONVERSATION)
@Name("scenariActions")
public class ScenariActionsBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @In(create = true)
    protected transient NavigationContext navigationContext;

    public String getExtensionUrl() {
        return Framework.getRuntime().getProperty("scenari.extension.url");
    }

    public String getExtensionId() {
        return Framework.getRuntime().getProperty("scenari.extension.id");
    }

    public String getExtensionMinVersion() {
        return Framework.getRuntime().getProperty("scenari.extension.minVersion");
    }

    public String getExtensionMaxVersion() {
        return Framework.getRuntime().getProperty("scenari.extension.maxVersion");
    }

    public String getWorkspaceLink() throws Exception {
        return getScenariWspLink(null, null);
    }

    /**
     * refUri is "id:" plus the document id, e.g. "id:abc" for id abc, sent with the openNode
     * action.
     */
    public String getNodeLink() throws Exception {
        final Map<String, Object> params = new HashMap<>();
        DocumentModel doc = navigationContext.getCurrentDocument();
        params.put("refUri", "id:" + doc.getId());
        return getScenariWspLink("openNode", params);
    }

    /**
     * Uses the frame-targeted link rather than the workspace link, passing the current document's
     * path as parentPath.
     */
    public String getWorkspaceCreationLink() throws Exception {
        final Map<String, Object> params = new HashMap<>();
        DocumentModel doc = navigationContext.getCurrentDocument();
        params.put("parentPath", doc.getPathAsString());
        return getScenariRenterioLink("createWspInIframe", params);
    }

    /**
     * Resolves the storage node for the document, then the workspace owning it; when none is found
     * the link still carries server params but no wspCode or wspTitle.
     */
    public String getScenariWspLink(String action, Map<String, Object> actionParams) throws Exception {
        DocumentModel doc = navigationContext.getCurrentDocument();

        ScenariStorageService vStorageSvc = (ScenariStorageService) Framework
                .getService(ScenariStorageService.class);
        ScenariWorkspace workspace = vStorageSvc.getNodeOwnerWorkspace(doc.getCoreSession(),
                vStorageSvc.getNode(doc));

        final Map<String, Object> params = getServerParams(doc);
        if (workspace != null) {
            params.put("wspCode", workspace.getScenariWspCode());
            params.put("wspTitle", workspace.getTitle());
        }
        // Action params are merged only when an action is given, and after the base keys, so an
        // action param named e.g. "user" replaces the server value.
        if (action != null) {
            params.put("action", action);
            if (actionParams != null) {
                params.putAll(actionParams);
            }
        }
        return "scenari:" + new JSONObject(params).toString();
    }

    public String getScenariRenterioLink(String action, Map<String, Object> actionParams) throws Exception {
        DocumentModel doc = navigationContext.getCurrentDocument();

        final Map<String, Object> params = getServerParams(doc);
        // Set before action params are merged, so a caller's "target" entry would replace scFrame.
        params.put("target", "scFrame");

        if (action != null) {
            params.put("action", action);
            if (actionParams != null) {
                params.putAll(actionParams);
            }
        }
        return "scenari:" + new JSONObject(params).toString();
    }

    /**
     * Carries only extension id and version bounds, with no server or user data, so it needs no
     * current document.
     */
    public String getCheckInstallationLink() throws Exception {
        final Map<String, Object> params = getBaseParams();
        params.put("action", "checkInstallation");
        return "scenari:" + new JSONObject(params).toString();
    }

    /**
     * Unset (null) properties are left out of the map rather than stored as null values.
     */
    public Map<String, Object> getBaseParams() throws Exception {
        final Map<String, Object> params = new HashMap<>();
        String extensionId = getExtensionId();
        if (extensionId != null) {
            params.put("extensionId", extensionId);
        }
        String minVersion = getExtensionMinVersion();
        if (minVersion != null) {
            params.put("minVersion", minVersion);
        }
        String maxVersion = getExtensionMaxVersion();
        if (maxVersion != null) {
            params.put("maxVersion", maxVersion);
        }
        return params;
    }

    public Map<String, Object> getServerParams(DocumentModel doc) throws Exception {
        // The user name comes from the principal of the document's own core session.
        String user = doc.getCoreSession().getPrincipal().getName();

        final Map<String, Object> params = getBaseParams();
        params.put("serverUrl", BaseURL.getBaseURL());
        params.put("serverAuthDriver", "NoAuthDriver");
        params.put("user", user);
        return params;
    }

}
