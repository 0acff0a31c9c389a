package eu.velvevo.universe.execframe.httpservlet;

import eu.velvevo.universe.execframe.IExecFrame;

/**
 * DEFAULT_CODE is the code ExecFrameHttpServlet takes when it is built with a null code.
 */
public interface IExecFrameHttpServlet extends IExecFrame  {
  /** Code à utiliser lorsque l'on exploite l'execFrame par défaut */
  public static final String DEFAULT_CODE = "UiMoz";
  
  /** Retour le <b>connecteur génèrant les requetes</b>  du contexte. */
  public IHttpRequestConnector getHttpRequestConnector();
  
  /** Retour le <b>connecteur pour l'authentification</b>  du contexte. */
  public IAuthConnector getAuthConnector();

}
