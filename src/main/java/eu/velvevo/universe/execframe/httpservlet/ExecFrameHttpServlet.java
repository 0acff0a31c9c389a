package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.universe.execframe.ExecFrameBase;

import java.util.List;

/**
 * Environnement d'execution pour tourrer dans une webapp en servlet.
 */
public class ExecFrameHttpServlet extends ExecFrameBase implements IExecFrameHttpServlet {

  /** Schema + domain. */
  protected String fDomainUrl = null;
  
  /** 
   * Url du contexte de la webapp sur le domaine.
   * <br>Sera suivi du servletPath de la servlet par laquelle on accede aux agents.
   */
  protected String fWebAppPath = null;
  
  /** Url attachée au fWebApp path par laquelle on joint la servlet repondant aux scripts des agents. */
  protected String fServletAgentPath = null;
  /** Url attachée au fWebApp path par laquelle on joint la servlet d'accès aux services. */
  protected String fServletServicePath = null;
  
  /**
   * Both connectors stay null until a subloader sets them; injectParams needs the request
   * connector to be set.
   */
  protected IHttpRequestConnector fHttpRequestConnector = null;
  protected IAuthConnector fAuthConnector = null;
  
  /** 
   * Construit un nouveau contexte.
   * 
   * @param pUniverse l'univers propriétaire
   * @param pCode code du contexte dans l'univers. Si non renseigné, prend la valeur par défaut UiMoz.
   */
  public ExecFrameHttpServlet(IWUnivers pUniverse, String pCode) {
    // A null code falls back to DEFAULT_CODE, so getCode never returns null for this class.
    super(pUniverse, pCode != null ? pCode : IExecFrameHttpServlet.DEFAULT_CODE);
  }
  
  @Override
  public String buildUrlService(IWService pService) throws Exception {
    // The pooled builder is released and turned into the result by getStringAndFreeStringBuilder.
    StringBuilder buffer = PoolBuffers.popStringBuilder();
    buffer.append(fDomainUrl);
    buffer.append(fWebAppPath);
    buffer.append(fServletServicePath);
    buffer.append('/').append(pService.hGetUnivers().hGetCode()).append(pService.hGetUrn());
    return PoolBuffers.getStringAndFreeStringBuilder(buffer);
  }

  @Override
  public String buildUrlAgent(IWAgent pAgent, IWADialog pDialog) throws Exception {
    // The pooled builder is released and turned into the result by getStringAndFreeStringBuilder.
    StringBuilder buffer = PoolBuffers.popStringBuilder();
    List<IWAgent> hier = pDialog.hGetHier();

    buffer.append(fDomainUrl);
    buffer.append(fWebAppPath);
    buffer.append(fServletAgentPath);
    // Unlike buildUrlService, the universe code comes from this frame.
    buffer.append('/').append(fUniverse.hGetCode()).append('/').append(pAgent.hGetInstance().hGetID());
    // One segment per agent of the dialog hierarchy, in order, then the target agent: universe
    // "u", instance "i", hierarchy "a","b", agent "c" give ".../u/i/a/b/c".
    for(int i = 0; i < hier.size(); i++) {
      buffer.append('/').append(hier.get(i).hGetAgentPath());
    }
    buffer.append('/').append(pAgent.hGetAgentPath());
    return PoolBuffers.getStringAndFreeStringBuilder(buffer);
  }
  
  @Override
  public IHttpRequestConnector getHttpRequestConnector() {
    return fHttpRequestConnector;
  }

  @Override
  public IAuthConnector getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return fHttpRequestConnector.injectParams();
  }


  public String getDomainUrl() {
    return fDomainUrl;
  }

  public String getServletAgentPath() {
    return fServletAgentPath;
  }
  
  public String getServletServicePath() {
    return fServletServicePath;
  }
  
  public String getWebAppPath() {
    return fWebAppPath;
  }

  public void setAuthConnector(IAuthConnector pAuthConnector) {
    this.fAuthConnector = pAuthConnector;
  }
  
  public void setHttpRequestConnector(IHttpRequestConnector pHttpRequestConnector) {
    this.fHttpRequestConnector = pHttpRequestConnector;
  }

  public void setDomainUrl(String pDomainUrl) {
    this.fDomainUrl = pDomainUrl;
  }

  public void setServletAgentPath(String pServletAgentPath) {
    this.fServletAgentPath = pServletAgentPath;
  }

  public void setServletServicePath(String pServletServicePath) {
    this.fServletServicePath = pServletServicePath;
  }

  public void setWebAppPath(String pWebAppPath) {
    this.fWebAppPath = pWebAppPath;
  }


}
