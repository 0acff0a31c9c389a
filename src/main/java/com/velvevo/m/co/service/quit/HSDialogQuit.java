package com.velvevo.m.co.service.quit;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Dialogue du service de sortie ; il est aussi sa page résultat : la session http est invalidée,
 * puis le navigateur est renvoyé vers l'url de redirection du service (évaluée pour ce dialogue).
 */
public class HSDialogQuit extends HSDialog implements IHPageResultatServlet {

  public static final String CDACTION_QUIT = "Quit";

  public HSDialogQuit(WServiceQuit pService) {
    super(pService);
  }

  @Override
  public final Object hGetPageResultat() {
    // The dialog is its own result page, so hExecute below writes the whole response.
    return this;
  }

  /** On peut quitter sans être authentifié. */
  @Override
  public final boolean hNeedAuthentification() {
    return false;
  }

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_QUIT;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    return this;
  }

  @Override
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // getSession(false) keeps a quit from creating a session only to invalidate it. With no
    // session there is nothing to close.
    HttpSession vSession = pRequest.getSession(false);
    if (vSession != null) vSession.invalidate();
    // No-cache headers stop the browser from replaying a cached page after the session is closed.
    pResponse.addHeader("Cache-Control", "no-cache");
    pResponse.addHeader("Expires", "0");
    String vUrl = ((WServiceQuit) fService).hGetPageRedirection().getString(this, fService, null);
    // A null or empty url gives a bare 200 instead of a redirect to an empty location.
    if (vUrl != null && vUrl.length() > 0) pResponse.sendRedirect(vUrl);
    else pResponse.setStatus(HttpServletResponse.SC_OK);
  }
}
