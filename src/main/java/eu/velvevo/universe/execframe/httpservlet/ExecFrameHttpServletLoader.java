/*
 * SAX handler that sets up an HTTP servlet execution frame of a universe from configuration. An
 * executionFrame element picks the frame, reusing the universe's frame with that code or creating
 * and registering a new one, then applies its optional URL attributes. requestConnector and
 * authConnector elements are each handed to a sub-loader bound to the current frame, so
 * executionFrame must come before them.
 */
package eu.velvevo.universe.execframe.httpservlet;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.UniverseSubLoaderBase;
import eu.velvevo.universe.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.universe.execframe.IExecFrame;

import org.xml.sax.Attributes;

/** Loader d'un exection frame du type ExecFrameHttpServlet. */
public class ExecFrameHttpServletLoader extends UniverseSubLoaderBase {
  
  /** Tag déclarant le connecteur d'authentification. */
  public static final String TAG_AUTHCONNECTOR = "authConnector";
  /**
   * Tag declaring the request connector.
   */
  public static final String TAG_REQUESTCONNECTOR = "requestConnector";
  
  /** Le contexte d'execution initialisé par le loader. */
  protected ExecFrameHttpServlet fExecFrame = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == "executionFrame") {
      String contextCode = pAttributes.getValue("code");
      // On réutilise l'execFrame existant s'il est déjà déclaré dans l'univers.
      IExecFrame execFrame = fUniverse.getExecFrame(contextCode);
      // A frame under this code that is not an ExecFrameHttpServlet is not reused; a new one is
      // created and added instead.
      if(execFrame != null && execFrame instanceof ExecFrameHttpServlet) {
        fExecFrame = (ExecFrameHttpServlet)execFrame;
      } else {
        // A missing code attribute gives null here, which the constructor replaces with
        // DEFAULT_CODE.
        fExecFrame = new ExecFrameHttpServlet(fUniverse, contextCode);
        fUniverse.wAddContextExec(fExecFrame);
      }
      try {
        // Attributs optionnels.
        String urlRoot = pAttributes.getValue("domaineUrl"); if(urlRoot != null) fExecFrame.setDomainUrl(urlRoot);
        String webAppPath = pAttributes.getValue("webappPath"); if(webAppPath != null) fExecFrame.setWebAppPath(webAppPath);
        String servletAgentPath = pAttributes.getValue("servletAgentPath"); if(servletAgentPath != null) fExecFrame.setServletAgentPath(servletAgentPath);
        String servletServicePath = pAttributes.getValue("servletServicePath"); if(servletServicePath != null) fExecFrame.setServletServicePath(servletServicePath);
      } catch (Exception e) {
        // Adds a message to the exception before rethrowing it.
        throw (Exception)LogMgr.addMessage(e,"ExecFrameHttpServlet init failed.");
      }
    } else if(pLocalName == TAG_REQUESTCONNECTOR) {
      // The type attribute names an ExecFrameSubLoaderBase subclass instantiated through its
      // no-arg constructor; a missing type or a load error (logged) stops the loading here.
      String type = pAttributes.getValue("type");
      ExecFrameSubLoaderBase subloader = null;
      if(type != null) {
        try {
          subloader = (ExecFrameSubLoaderBase) Class.forName(type).newInstance();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      if(subloader == null) throw LogMgr.newException("Connector '%s' of %s can't be loaded.", type, pLocalName);
      // The frame is set before the sub-loader takes over this element, so it configures the
      // current frame.
      subloader.setExecFrame(fExecFrame);
      subloader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
    } else if(pLocalName == TAG_AUTHCONNECTOR) {
      String type = pAttributes.getValue("type");
      ExecFrameSubLoaderBase subloader = null;
      if(type != null) {
        try {
          subloader = (ExecFrameSubLoaderBase) Class.forName(type).newInstance();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      // Same handling as for the request connector.
      if(subloader == null) throw LogMgr.newException("Connector '%s' of %s can't be loaded.", type, pLocalName);
      subloader.setExecFrame(fExecFrame);
      subloader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
    } else {
      // Returning false tells the caller this element was not handled here.
      return false;
    }
    return true;
  }
}
