/*
 * Base for the chain servlets: holds the URL encoding, whether HTTP Basic authentication is
 * required, and the realm header, with the last two read from init parameters. Subclasses call
 * xControlAuth only when fNeedAuth is set and stop handling the request when it returns null.
 */
package com.velvevo.c.chain2.servlets;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public abstract class HServletBase extends EServletModelXml {
	
	/**
	 * Used by subclasses to decode the request URI.
	 */
	protected String fEncodingUrl = "utf-8";
	protected boolean fNeedAuth = false;
	/**
	 * This is the whole WWW-Authenticate value sent with a 401, and the "realm" init parameter
	 * replaces it entirely.
	 */
	protected String fRealm = "Basic realm=\"SCENARI\"";
	
	/**
	 * Retourne un IWUser si l'authentification est valide.
	 * Sinon retourne null et la réponse est initialisée (401) ;
	 * la méthode appelante ne doit alors rien mettre dans la rep.
	 */
	public IWUser xControlAuth(HttpServletRequest pRequest, HttpServletResponse pResponse, IWUnivers pUnivers) throws Exception {
		String vAuthString = pRequest.getHeader("Authorization");
		if (vAuthString != null) {
			// The first token is the scheme and the second the credentials. A missing token throws
			// inside the try, is swallowed, and leaves vNamePass null, which leads to a 401.
			StringTokenizer vSt = new StringTokenizer(vAuthString, " ");
			String vScheme = "";
			String vNamePass = null;
			try {
				vScheme = vSt.nextToken();
				vNamePass = vSt.nextToken();
				// Only Basic credentials are Base64-decoded, using the platform default charset.
				// Tokens with another scheme are still split on ':' as they are.
				if(vScheme.equalsIgnoreCase("BASIC")){
					vNamePass = new String(Base64.getMimeDecoder().decode(vNamePass));
				}
			} catch (Exception e) {}
			if(vNamePass != null){
				int vOffs = vNamePass.indexOf(':') ;
				// vOffs > 0 requires a non-empty account. The password is everything after the
				// first colon, so "bob:a:b" gives account "bob" and password "a:b".
				if (vOffs > 0) {
					String vAccount  = vNamePass.substring(0,vOffs);
					String vPassword = vNamePass.substring(vOffs+1);
					try {
						IWUser vUser = pUnivers.hGetUser(vAccount);
						if (vUser != null && vUser.hValidPassword(vPassword)) {
							return vUser;
						}
					} catch (Exception e) {
						// A lookup or password-check error counts as a failed login and falls
						// through to the 401.
						HLogMgr.hPublishException(e);
					}
				}
			}
		}
		pResponse.setStatus(401);
		pResponse.setHeader("WWW-Authenticate", fRealm);
		return null;	
	}
	
	public void init(ServletConfig pConfig) throws ServletException {
		super.init(pConfig);
		String vVal = pConfig.getInitParameter("needAuth");
		// Only "true", in any case, enables authentication; any other value keeps the default
		// false.
		if(vVal != null && vVal.equalsIgnoreCase("true")){
			fNeedAuth = true;
		}
		vVal = pConfig.getInitParameter("realm");
		if(vVal != null){
			fRealm = vVal;
		}
	}
}
