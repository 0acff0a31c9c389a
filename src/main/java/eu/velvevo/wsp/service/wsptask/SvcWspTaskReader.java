package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit les paramètres du dialogue des tâches : refUri (la tâche, ou le noeud dont on liste les
 * tâches), account (le compte des tâches cherchées) et, pour UpdateTask, title, deadline et
 * completedDt (dates en ms). Un paramètre absent laisse la valeur du dialogue inchangée.
 */
public class SvcWspTaskReader extends ReaderParamsBase {

  public static final SvcWspTaskReader SINGLETON = new SvcWspTaskReader();

  public final static String PARAM_REFURI = "refUri";
  public final static String PARAM_ACCOUNT = "account";
  public final static String PARAM_TITLE = "title";
  public final static String PARAM_DEADLINE = "deadline";
  public final static String PARAM_COMPLETEDDT = "completedDt";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;
    // Only parameters present in the request are set, so a value already in the dialog stays when
    // its parameter is absent.
    String vValue = pRequest.getParameter(PARAM_REFURI);
    if (vValue != null) vDialog.setParamRefUri(vValue);
    vValue = pRequest.getParameter(PARAM_ACCOUNT);
    if (vValue != null) vDialog.setParamAccount(vValue);
    vValue = pRequest.getParameter(PARAM_TITLE);
    if (vValue != null) vDialog.setParamTitle(vValue);
    vValue = pRequest.getParameter(PARAM_DEADLINE);
    // Dates are epoch milliseconds given as decimal text. A non-numeric value makes Long.valueOf
    // throw NumberFormatException out of this method, and the parameters after it are not read.
    if (vValue != null) vDialog.setParamDeadline(Long.valueOf(vValue));
    vValue = pRequest.getParameter(PARAM_COMPLETEDDT);
    if (vValue != null) vDialog.setParamCompletedDt(Long.valueOf(vValue));
  }
}
