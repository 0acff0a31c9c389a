/*
 * Reacts to an authConnector element by creating a basic-auth connector, installing it on the exec
 * frame and applying the optional realm attribute; other elements return false so another loader
 * can handle them.
 */
package eu.velvevo.universe.execframe.httpservlet.auth;

import eu.velvevo.universe.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.universe.execframe.httpservlet.ExecFrameHttpServlet;

import org.xml.sax.Attributes;

public class AuthConnectorBasicLoader extends ExecFrameSubLoaderBase {

  protected AuthConnectorBasic fAuth = null;

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (pLocalName == "authConnector") {
      fAuth = new AuthConnectorBasic();
      ((ExecFrameHttpServlet) fExecFrame).setAuthConnector(fAuth);
      String wRealm = pAtts.getValue("realm");
      // Without the attribute the connector keeps its default realm.
      if (wRealm != null)
        fAuth.setRealm(wRealm);
      return true;
    } else {
      return false;
    }
  }

}
