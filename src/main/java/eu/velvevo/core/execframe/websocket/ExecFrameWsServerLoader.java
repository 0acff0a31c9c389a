/*
 * Declares or updates a websocket execution frame from an executionFrame element of the universe
 * configuration, so that ServletWs can later find it by code. An existing ExecFrameWsServer with
 * that code is reused, otherwise a new one is created and added to the universe. Its domaineUrl,
 * webappPath and servletPath attributes then set the frame's URL parts.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.universe.UniverseSubLoaderBase;
import eu.velvevo.universe.execframe.IExecFrame;

import org.xml.sax.Attributes;

/**
 * Loader d'un environnement d'exécution websocket ({@link ExecFrameWsServer}) :
 * <pre>
 * &lt;executionFrame code="Ws" type="eu.velvevo.core.execframe.websocket.ExecFrameWsServerLoader"
 *                 domaineUrl="ws://localhost:8080" webappPath="" servletPath="/ws"/&gt;
 * </pre>
 */
public class ExecFrameWsServerLoader extends UniverseSubLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returning false leaves any other element to other loaders.
    if (pLocalName != "executionFrame") return false;
    String vCode = pAttributes.getValue("code");
    // On réutilise l'execFrame existant s'il est déjà déclaré dans l'univers.
    IExecFrame vExisting = fUniverse.getExecFrame(vCode);
    ExecFrameWsServer vExecFrame;
    // A frame with this code that is not an ExecFrameWsServer is not reused, and a new websocket
    // frame is added under the same code.
    if (vExisting instanceof ExecFrameWsServer) {
      vExecFrame = (ExecFrameWsServer) vExisting;
    } else {
      vExecFrame = new ExecFrameWsServer(fUniverse, vCode);
      fUniverse.wAddContextExec(vExecFrame);
    }
    // Only attributes that are present overwrite, so a second declaration of the same code keeps
    // values set by an earlier one.
    String vDomainUrl = pAttributes.getValue("domaineUrl"); if (vDomainUrl != null) vExecFrame.setDomainUrl(vDomainUrl);
    String vWebAppPath = pAttributes.getValue("webappPath"); if (vWebAppPath != null) vExecFrame.setWebAppPath(vWebAppPath);
    String vServletPath = pAttributes.getValue("servletPath"); if (vServletPath != null) vExecFrame.setServletPath(vServletPath);
    return true;
  }
}
