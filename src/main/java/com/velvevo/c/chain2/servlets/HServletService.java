/*
 * Serves requests whose path is a universe code, an anchor "u" or "p", then a service name. The
 * name is looked up on the universe directly, or on a prescription named by the next segment. Any
 * remaining path goes to the service dialog. Users are checked or defaulted to "invite" as in the
 * base class. The dialog result page is forwarded, and failures are logged and rethrown as
 * ServletException unless already servlet or IO exceptions.
 */
package com.velvevo.c.chain2.servlets;

import com.velvevo.i.co.pages.HPageDialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HUrl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HServletService extends HServletBase {
	
	protected void xService(HttpServletRequest pRequest, HttpServletResponse pResp) throws ServletException, IOException {
		try {
			// Sets the request encoding before any parameter is read, since the servlet API
			// ignores it afterwards.
			pRequest.setCharacterEncoding(fEncodingUrl);
			String vPath = HUrl.decodeURI(pRequest.getRequestURI(), fEncodingUrl);
			// remove context path et servlet path
			vPath = vPath.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length()+1);
			int vIdxBegin = 0;
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if (vIdxEnd < 0) { throw (HLogMgr.hNewException("Impossible de déterminer un code d'univers.")); }
			// => code univers
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			IWUnivers vUnivers = HUniversMgr.hGetUnivers(vUniversCode);
			IWPrescription vPrescription = null;
			IWService vService = null;
			IWUser vUser = null;
			if(fNeedAuth){
				vUser = xControlAuth(pRequest, pResp, vUnivers);
				if(vUser == null){
					return;
				}
			} else {
				vUser = vUnivers.hGetUser("invite");
			}
			vIdxBegin = vIdxEnd + 1;
			vIdxEnd = vPath.indexOf("/", vIdxBegin);
			// Starting one character early keeps the leading slash, so "univ/u/svc" yields the
			// anchor "/u".
			String vAncre = vPath.substring(vIdxBegin-1, vIdxEnd);
			vIdxBegin = vIdxEnd + 1;
			vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if("/u".equals(vAncre)){
				// With no slash after the name, the rest of the path is the name and the extra
				// path passed on is null.
				vService = vUnivers.hGetService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
			} else if( "/p".equals(vAncre)){
				// The prescription branch needs a slash after the ID; otherwise vIdxEnd is -1 and
				// substring throws, which is wrapped below.
				String vIdPrescr = vPath.substring(vIdxBegin, vIdxEnd);
				vPrescription = vUnivers.hGetContenuMgr().hGetPrescription(vIdPrescr);
				if(vPrescription == null){
					throw new Exception(new StringBuffer().append("Aucune prescription d'Id '").append(vIdPrescr).append("' n'existe.").toString());
				}
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				vService = vPrescription.hGetService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
			} else {
				throw new Exception(new StringBuffer().append("L'ancre '").append(vAncre).append("' du service définie par l'url '").append(pRequest.getRequestURI()).append("' est incorrecte.").toString());
			}
			if (vService == null) {
				throw HLogMgr.hNewException(new StringBuffer().append("Aucun service ne correspond à l'URL '").append(pRequest.getRequestURI()).append("' dans l'univers '").append(
						vUniversCode).append("'.").toString());
			}
			// The extra path keeps its leading slash. For example, "univ/p/12/svc/a/b" gives
			// prescription "12", service "svc" and extra "/a/b".
			IWSDialog vDialog = vUnivers.hGetContextExecHttpServlet().hGetConnecteur().hCreateDialogFromServlet(vService,  vUser , pRequest, vIdxEnd < 0 ? null : vPath.substring(vIdxEnd));
			IHDialog vDialogResult = vDialog.hExecuteRetourUser();
			HPageDialog.hForward(vDialogResult, pRequest, pResp);

		} catch (ServletException e) {
			HLogMgr.hPublishException(e);
			throw e;
		} catch (IOException e) {
			HLogMgr.hPublishException(e);
			throw e;
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
			throw new ServletException(e);
		}
	}
}
