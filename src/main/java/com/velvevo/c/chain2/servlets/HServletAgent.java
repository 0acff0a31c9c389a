/*
 * Serves an HTTP request whose path holds a universe code, an instance ID and then agent
 * references separated by "/@", and runs a dialog on the last agent. Each segment is resolved in
 * turn. The universe gives the instance, the instance gives the root agent, and each agent gives
 * the next one. When fNeedAuth is set, the user comes from the base class's Basic check; otherwise
 * it is "invite". The intermediate agents go to the dialog as its hierarchy, the result page is
 * forwarded, and the instance is then saved.
 */
package com.velvevo.c.chain2.servlets;

import com.velvevo.i.co.pages.HPageDialog;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HUrl;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HServletAgent extends HServletBase {
	
	
	protected void xService(HttpServletRequest pRequest, HttpServletResponse pResp) throws ServletException, IOException {
		try {
			String vPath = HUrl.decodeURI(pRequest.getRequestURI(), fEncodingUrl);
			// The +1 drops the slash after the servlet path, e.g. context "/app", servlet "/agent"
			// and URI "/app/agent/u1/i1/a" leave "u1/i1/a".
			vPath = vPath.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length()+1);
			int vIdxBegin = 0;
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if (vIdxEnd < 0) { throw (HLogMgr.hNewException("Impossible de déterminer un code d'univers.")); }
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			IWUnivers vUnivers = HUniversMgr.hGetUnivers(vUniversCode);
			IWUser vUser = null;
			if(fNeedAuth){
				vUser = xControlAuth(pRequest, pResp, vUnivers);
				if(vUser == null){
					// xControlAuth has already set status 401 and the WWW-Authenticate header, so
					// nothing more may be written to the response.
					return;
				}
			} else {
				vUser = vUnivers.hGetUser("invite");
			}
			vIdxBegin = vIdxEnd + 1;
			vIdxEnd = vPath.indexOf("/", vIdxBegin);
			// If no slash follows the instance ID, vIdxEnd is -1 and substring throws, which the
			// generic catch wraps in a ServletException.
			String vInstanceID = vPath.substring(vIdxBegin, vIdxEnd);
			IWInstFormation vInstance = null;
			if (vInstanceID != null) {
				vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById(vInstanceID);
			}
			if (vInstance == null) {
				throw HLogMgr.hNewException(new StringBuffer().append("Aucune instance d'ID '").append(vInstanceID).append(
						"' dans l'univers '").append(vUniversCode).append("'.").toString());
			}
			ArrayList vHier = new ArrayList();
			IWAgent vAgent = vInstance.hGetAgentRoot();
			vIdxBegin = vIdxEnd + 1;
			// Lookups are chained, each relative to the previous agent. For "u/i/a/@b/@c" the
			// references are "a", then "@b", then "@c", because only the slash is skipped after
			// each "/@".
			vIdxEnd = vPath.indexOf("/@", vIdxBegin);
			while (vIdxEnd >= 0) {
				vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin, vIdxEnd));
				if (vAgent == null) {
					throw HLogMgr.hNewException(new StringBuffer().append("L'agent '").append(vPath.substring(vIdxBegin, vIdxEnd)).append(
							"' est introuvable;").toString());
				}
				vHier.add(vAgent);
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/@", vIdxBegin);
			}
			// The final agent is the dialog target and, unlike the intermediates, is not added to
			// vHier.
			vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin));
			
			IWADialog vDialog = vUnivers.hGetContextExecHttpServlet().hGetConnecteur().hCreateDialogFromServlet(vAgent,  vUser, pRequest);
			vDialog.hSetHier(vHier);
			IHDialog vDialogResult = vDialog.hExecuteRetourUser();
			try {
				HPageDialog.hForward(vDialogResult, pRequest, pResp);
			} finally {
				// Saving runs in finally, so instance changes made by the dialog are kept even
				// when forwarding the page fails.
				vInstance.wSaveIfNecessary();
			}

		} catch (ServletException e) {
			HLogMgr.hPublishException(e);
			throw e;
		} catch (IOException e) {
			HLogMgr.hPublishException(e);
			throw e;
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
			// Checked types other than ServletException and IOException are wrapped to fit the
			// method signature, after being logged.
			throw new ServletException(e);
		}
	}
}
