/*
 * Exports one workspace item through an export service and sends it to a remote target, then
 * optionally polls a second endpoint while the reply keeps a "still working" status. initFromXml
 * reads the attributes and the wsp, sendProps and wait child elements, storing service codes,
 * export settings and the target and wait parameters as XON text. execAction then resolves the
 * workspace, parses those texts into fresh maps and substitutes transition parameters into them.
 * It runs the export dialog and, if configured, loops on SendRequest. Errors are wrapped and then
 * either rethrown or logged and swallowed, depending on continueIfFailed.
 */
package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;
import eu.velvevo.wsp.lifecycle.context.ContextLcTransition;
import eu.velvevo.wsp.service.export.SvcExportDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class SendToAction extends LcActionBase {
    /**
     * Milliseconds slept before each poll request; it is static and mutable, so a change applies
     * to every instance.
     */
    public static int sPingWaitInterval             = 1000;

    public static final String ATT_SVC_EXPORT_CODE   = "svcExport";
    public static final String ATT_SVC_REMOTE_CODE   = "svcRemoteContent";
    public static final String ATT_SVC_CONTINUEIFAILED   = "continueIfFailed";
    public static final String ATT_SVC_SCOPE         = "scope";
    public static final String ATT_SVC_FORMAT        = "format";
    public static final String ATT_SVC_MODE          = "mode";
    public static final String ATT_SVC_LINK          = "link";
    public static final String ATT_SVC_INCLUDEWSPMETA   = "includeWspMeta";
    public static final String ATT_SVC_INCLUDEWSPORIGIN = "includeWspOrigin";
    public static final String ATT_ADDTRREGEXP  = "addTransitionParamsRegexp";
    public static final String ATT_WSP_CURRENTWSPBYDEFAULT = "currentWspByDefault";
    public static final String TAG_WSP               = "wsp";
    public static final String TAG_SENDPROPS         = "sendProps";
    public static final String TAG_WAIT              = "wait";
    public static final String ATT_WAIT_RESP_CODE               = "waitResp";

    /**
     * Defaults below are replaced in initFromXml only when the matching attribute is present. The
     * string settings may hold placeholders that are resolved against transition parameters on
     * each execution.
     */
    protected boolean fContinueIfFailed = false;
    protected String  fScope            = "net";
    protected String  fFormat           = "jar";
    protected String  fMode             = "wspTree";
    protected String  fLink             = "absolute";
    /**
     * Kept as text rather than boolean so placeholder substitution happens before the value is
     * tested with Options.isFalse.
     */
    protected String  fIncludeWspMeta = "true";
    protected String  fIncludeWspOrigin = "true";
    protected String  fSvcExportCode    = "export";
    protected String  fSvcRemoteCode    = "remoteContent";
    /**
     * The workspace is chosen by fWspCode first, then by fWspProvider (used only when no code is
     * set), and otherwise is the current one.
     */
    protected String  fWspCode          = null;
    protected boolean fCurrentWspByDefault = false;
    protected ILcWspProvider fWspProvider = null;

    protected Pattern fAddTransitionParamsRegexp;
    protected Pattern fAddTransitionParamsWaitRegexp;

    /**
     * Stored as XON text, so each execution parses its own map that substitution and added
     * addQSParams entries can change without touching the configuration.
     */
    protected String fParamsTarget;
    protected String fParamsWaitTarget;
    /**
     * Holds the map built while the sendProps element is being read; it is serialized into
     * fParamsTarget and cleared at the element's end.
     */
    private Map<String, Object> fParamsTargetXon;
    /**
     * Status that marks a reply as pending: it both triggers polling and keeps the poll loop
     * running.
     */
    private int fWaitRespSTatus = 202;
    private Map<String, Object> fParamsWaitTargetXon;

    @Override
    public boolean execAction(IDialog pDialog) {
        // Root item of the transition. It is replaced below by the node with the same URI in the
        // chosen workspace.
        IWspSrc vRootSrcNode  = (IWspSrc) pDialog.getVar("itemSrcNode");
        try {
            IHWorkspace vCurrentWsp = (IHWorkspace) vRootSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
            IHWorkspace vWsp = null;
            // With currentWspByDefault, a code or provider that finds nothing falls back to the
            // current workspace instead of failing.
            if(fWspCode != null) { // there is a wsp code defined
                vWsp = vCurrentWsp.hGetRepository().getWsp(fWspCode, false);
                if(fCurrentWspByDefault && vWsp == null) { // in case vWsp is not found and currentWspByDefault is true, we take the current wsp as the wsp
                    vWsp = vCurrentWsp;
                }
            }
            else if(fWspProvider != null) {
                vWsp = fWspProvider.getWsp(vRootSrcNode);
                if(fCurrentWspByDefault && vWsp == null ) { // in case vWsp is not found and currentWspByDefault is true, we take the current wsp as the wsp
                    vWsp = vCurrentWsp;
                }
            }
            else {
                vWsp = vCurrentWsp; // by default, it is the current wsp
            }

            // Reached when the named workspace or the provider yields null and currentWspByDefault
            // is false.
            if(vWsp == null) {
                throw(LogMgr.newException("Unknown wsp '%s' in transition", fWspCode));
            }
            // The item must exist in the target workspace under the same source URI; a content
            // status of -1 is treated like a missing node.
            vRootSrcNode = vWsp.findNodeByUri(vRootSrcNode.getSrcUri());
            if(vRootSrcNode == null || vRootSrcNode.getContentStatus() == -1) {
                throw(LogMgr.newException("Unknown item '%s' in wsp '%s' in transition", ( vRootSrcNode != null ? vRootSrcNode.getSrcUri() : null), vWsp.hGetCodeWorkspace()));
            }
            // Get transition params
            ContextLcTransition vCtx = (ContextLcTransition)pDialog.getContext().getAdapted(ContextLcTransition.class);
            @SuppressWarnings("unchecked")
            Map<String, Object> vTransitionParams = vCtx != null ?(Map<String, Object>) vCtx.getTransitionParams() : null;

            SvcExportDialog vExportDialog = (SvcExportDialog) pDialog.getUniverse().getService(fSvcExportCode).newDialog(pDialog);
            vExportDialog.setCdAction("SendTo");
            // The export dialog's main parameter is the workspace code, itself open to placeholder
            // substitution.
            vExportDialog.setParam(SystemPropsParser.replaceProps(vWsp.hGetCodeWorkspace(), vTransitionParams));
            vExportDialog.setParamScope(SystemPropsParser.replaceProps(fScope, vTransitionParams));
            vExportDialog.setParamMode(SystemPropsParser.replaceProps(fMode, vTransitionParams));
            vExportDialog.setParamLink(SystemPropsParser.replaceProps(fLink,  vTransitionParams));
            vExportDialog.setParamFormat(SystemPropsParser.replaceProps(fFormat, vTransitionParams));
            // Because isFalse is negated, the flag stays on unless the substituted text reads as
            // false.
            vExportDialog.setParamIncludeWspMeta(!Options.isFalse(SystemPropsParser.replaceProps(fIncludeWspMeta, vTransitionParams)));
            vExportDialog.setParamIncludeWspOrigin(!Options.isFalse(SystemPropsParser.replaceProps(fIncludeWspOrigin, vTransitionParams)));
            // Only the single resolved item URI is exported.
            List<String> vSrcs = new ArrayList<>(1);
            vExportDialog.setParamRefUris(vSrcs);
            vSrcs.add(vRootSrcNode.getSrcUri());
            @SuppressWarnings("unchecked")
            Map<String, Object> vSendParams =  (fParamsTarget != null ?(Map<String, Object>)new XonParser().parseValue(fParamsTarget) : null);
            // The return value is ignored, so substitution is applied to the parsed map itself.
            SystemPropsParser.replaceProps(vSendParams, vTransitionParams);
            // Copies every transition parameter whose whole key matches the regexp into
            // addQSParams as a string. For example, with regexp "ext_.*" and params {ext_id: 42,
            // mode: x}, only ext_id is added, as "42", because matches() needs the full key to
            // match. Keys already in addQSParams are overwritten. A null value makes toString
            // throw, and the outer catch handles that.
            if(fAddTransitionParamsRegexp != null && vTransitionParams != null) {
                if(vSendParams == null) {
                    vSendParams = new HashMap<>();
                }
                if(!vSendParams.containsKey("addQSParams")) {
                    vSendParams.put("addQSParams", new HashMap<String, String>()); // Must be a map <String, String>
                }
                Map<String, String> vAddQSParams = (Map<String, String>)vSendParams.get("addQSParams");
                for(Entry<String, Object> vEntry: vTransitionParams.entrySet()) {
                    Matcher vMatch = fAddTransitionParamsRegexp.matcher(vEntry.getKey());
                    if(vMatch.matches()) {
                        vAddQSParams.put(vEntry.getKey(), vEntry.getValue().toString());
                    }
                }
            }
            vExportDialog.setParamTarget(vSendParams);
            vExportDialog.executeDialog();
            // This first result decides whether polling happens and, if not, is checked directly
            // for an error status.
            HttpRespSimpleStatus vDialogResult = (HttpRespSimpleStatus) vExportDialog.getDialogResult(null, null);

            // Polling runs only when a wait element was configured and the export reply carries
            // the pending status (202 unless set by waitResp).
            if(fParamsWaitTarget != null && vDialogResult.getStatus() == fWaitRespSTatus) {
                ISvcRemoteContent vSvcRemoteContent =  (ISvcRemoteContent) pDialog.getUniverse().getService(fSvcRemoteCode);
                SendRequest vReq = new SendRequest(vSvcRemoteContent);
                @SuppressWarnings("unchecked")
                Map<String, Object> vWaitParams =  (Map<String, Object>)new XonParser().parseValue(fParamsWaitTarget);
                SystemPropsParser.replaceProps(vWaitParams, vTransitionParams);
                if(fAddTransitionParamsWaitRegexp != null && vTransitionParams != null) {
                    if(!vWaitParams.containsKey("addQSParams")) {
                        vWaitParams.put("addQSParams", new HashMap<String, String>()); // Must be a map <String, String>
                    }
                    Map<String, String> vAddQSParams = (Map<String, String>)vWaitParams.get("addQSParams");
                    for(Entry<String, Object> vEntry: vTransitionParams.entrySet()) {
                        Matcher vMatch = fAddTransitionParamsWaitRegexp.matcher(vEntry.getKey());
                        if(vMatch.matches()) {
                            vAddQSParams.put(vEntry.getKey(), vEntry.getValue().toString());
                        }
                    }
                }
                // Each round sleeps before sending, so polling continues until the status changes.
                // Trace with default settings and replies 202, 202, 200: sleep, send, get 202;
                // sleep, send, get 200; stop. That is two requests after about two seconds.
                while(vDialogResult != null && vDialogResult.getStatus() == fWaitRespSTatus) {
                    Thread.sleep(sPingWaitInterval);
                    vDialogResult = vReq.sendRequest(vWaitParams, pDialog);
                }
            }
            // Any 4xx or 5xx status, from the export or the last poll, becomes an exception that
            // the catch below wraps.
            if(vDialogResult.getStatus() >= 400) {
                throw LogMgr.newException("Send request in error : %s", vDialogResult.getStatus());
            }
            return true;
        } catch (Exception e) {
            // The message names the URI of the node held at failure time, which may already be the
            // node found in the target workspace.
            RuntimeException vE = LogMgr.wrapMessage(e, "Fail to send for refUri : %s", vRootSrcNode != null ? vRootSrcNode.getSrcUri() : null);
            if(fContinueIfFailed){
                LogMgr.publishException(vE);
                // Inside this branch the flag is true, so the action reports success after
                // publishing the error.
                return fContinueIfFailed;
            } else {
                throw vE;
            }
        }
    }


    @Override
    public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
        // Absent or non-true text leaves continueIfFailed false, so failures are rethrown.
        fContinueIfFailed = Options.isTrue(pAttributes.getValue(ATT_SVC_CONTINUEIFAILED));
        if(pAttributes.getValue(ATT_SVC_EXPORT_CODE) != null) {
            fSvcExportCode = pAttributes.getValue(ATT_SVC_EXPORT_CODE);
        }
        if(pAttributes.getValue(ATT_SVC_REMOTE_CODE) != null) {
            fSvcRemoteCode = pAttributes.getValue(ATT_SVC_REMOTE_CODE);
        }
        if(pAttributes.getValue(ATT_SVC_SCOPE) != null) {
            fScope = pAttributes.getValue(ATT_SVC_SCOPE);
        }
        if(pAttributes.getValue(ATT_SVC_FORMAT) != null) {
            fFormat = pAttributes.getValue(ATT_SVC_FORMAT);
        }
        if(pAttributes.getValue(ATT_SVC_MODE) != null) {
            fMode = pAttributes.getValue(ATT_SVC_MODE);
        }
        if(pAttributes.getValue(ATT_SVC_LINK) != null) {
            fLink = pAttributes.getValue(ATT_SVC_LINK);
        }
        if(pAttributes.getValue(ATT_SVC_INCLUDEWSPMETA) != null) {
            fIncludeWspMeta = pAttributes.getValue(ATT_SVC_INCLUDEWSPMETA);
        }
        if(pAttributes.getValue(ATT_SVC_INCLUDEWSPORIGIN) != null) {
            fIncludeWspOrigin = pAttributes.getValue(ATT_SVC_INCLUDEWSPORIGIN);
        }
        // An anonymous handler reads the child elements from the same XML reader and writes its
        // results straight into this action's fields.
        new FragmentSaxHandlerBase(pParentHandler.getContext()) {
            @Override
            protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
                if(pLocalName == TAG_WSP) {
                    // A code attribute takes precedence. The class attribute is read only when
                    // code is absent, and that class must have a no-argument constructor.
                    fWspCode = pAttrs.getValue("code");
                    fCurrentWspByDefault = Options.isTrue(pAttrs.getValue(ATT_WSP_CURRENTWSPBYDEFAULT));
                    if(fWspCode == null) { // try with class if the code is not defined
                        String vClass = pAttrs.getValue("class");
                        if(vClass != null) {
                            ILcWspProvider vObj = (ILcWspProvider) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
                            @SuppressWarnings("unchecked")
                            IObjectLoader<ILcWspProvider> vLoader = (IObjectLoader<ILcWspProvider>)new BeanLoader().setRootObject(vObj, null);
                            vLoader.setContext(getContext());
                            vLoader.initSaxHandlerForChildren(fXMLReader);
                            fWspProvider = (ILcWspProvider) vLoader.getLoadedObject();
                        }
                    }
                }
                else if(pLocalName == TAG_SENDPROPS) {
                    // Compiled once at configuration time, so an invalid pattern fails here rather
                    // than during a transition.
                    String vRegExp = pAttrs.getValue(ATT_ADDTRREGEXP);
                    if(vRegExp != null) {
                        fAddTransitionParamsRegexp = Pattern.compile(vRegExp);
                    }
                    // The sendProps children are collected into a map, which is read as XON text
                    // when the element closes.
                    XonParser.XonSaxHandler vXon = new XonParser.XonSaxHandler().startObject(null);
                    vXon.initSaxHandlerForChildren(fXMLReader);
                    fParamsTargetXon = (Map<String, Object>) vXon.getLoadedObject();
                }
                else if(pLocalName == TAG_WAIT) {
                    if(pAttrs.getValue(ATT_WAIT_RESP_CODE) != null) {
                        // A non-numeric waitResp value throws NumberFormatException while loading
                        // the configuration.
                        fWaitRespSTatus = Integer.parseInt(pAttrs.getValue(ATT_WAIT_RESP_CODE));
                    }
                    String vRegExp = pAttrs.getValue(ATT_ADDTRREGEXP);
                    if(vRegExp != null) {
                        fAddTransitionParamsWaitRegexp = Pattern.compile(vRegExp);
                    }
                    XonParser.XonSaxHandler vXon = new XonParser.XonSaxHandler().startObject(null);
                    vXon.initSaxHandlerForChildren(fXMLReader);
                    fParamsWaitTargetXon = (Map<String, Object>) vXon.getLoadedObject();
                }
                return false;
            }

            @Override
            protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
                if(pLocalName == TAG_SENDPROPS) {
                    // The pooled builder is released by getStringAndFreeStringBuilder, which also
                    // returns the serialized XON text.
                    StringBuilder vSb = PoolBuffers.popStringBuilder();
                    XonSerializer vXonSerializer = new XonSerializer(vSb);
                    vXonSerializer.valObject(fParamsTargetXon);
                    fParamsTarget = PoolBuffers.getStringAndFreeStringBuilder(vSb);
                    fParamsTargetXon = null;
                }
                else if(pLocalName == TAG_WAIT) {
                    StringBuilder vSb = PoolBuffers.popStringBuilder();
                    XonSerializer vXonSerializer = new XonSerializer(vSb);
                    vXonSerializer.valObject(fParamsWaitTargetXon);
                    fParamsWaitTarget = PoolBuffers.getStringAndFreeStringBuilder(vSb);
                    // The temporary map is dropped; only the text form is used by execAction.
                    fParamsWaitTargetXon = null;
                }

                super.xEndElement(pNamespaceURI, pLocalName, pQName);
            }
        }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
    }
}
