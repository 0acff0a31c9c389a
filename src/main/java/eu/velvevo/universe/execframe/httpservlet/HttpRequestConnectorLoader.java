package eu.velvevo.universe.execframe.httpservlet;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.ExecFrameSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader d'un {@link HttpRequestConnector}, dans l'executionFrame :
 * <pre>
 * &lt;requestConnector type="eu.velvevo.universe.execframe.httpservlet.HttpRequestConnectorLoader"&gt;
 *   &lt;reader [name="SvcWspSrcReader"] class="eu.velvevo.uimoz.services.SvcWspSrcReader"/&gt;
 *   &lt;sender [name="SvcPingSender"] class="eu.velvevo.uimoz.services.SvcPingSender"/&gt;
 * &lt;/requestConnector&gt;
 * </pre>
 * Sans attribut name, le reader ou le sender est nommé par le nom simple de sa classe.
 */
public class HttpRequestConnectorLoader extends ExecFrameSubLoaderBase {

  public static final String TAG_READER = "reader";
  public static final String TAG_SENDER = "sender";
  public static final String ATT_NAME = "name";
  public static final String ATT_CLASS = "class";

  protected HttpRequestConnector fConnector = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // The root element creates and registers the connector before any reader or sender child is
    // read.
    if (isRootElt()) {
      fConnector = new HttpRequestConnector();
      fConnector.setExecFrame((IExecFrameHttpServlet) fExecFrame);
      ((ExecFrameHttpServlet) fExecFrame).setHttpRequestConnector(fConnector);
    } else if (pLocalName == TAG_READER) {
      // A failed instantiation gives null: the declaration is skipped and loading goes on.
      Object vReader = xNewInstance(pAtts);
      if (vReader != null) fConnector.addReader(xGetName(pAtts, vReader), (IReaderHttpRequest) vReader);
    } else if (pLocalName == TAG_SENDER) {
      Object vSender = xNewInstance(pAtts);
      if (vSender != null) fConnector.addSender(xGetName(pAtts, vSender), (ISenderHttpResponse) vSender);
    } else {
      // Unknown elements are not handled by this loader.
      return false;
    }
    return true;
  }

  /** Instance de la classe déclarée ; un échec est publié et la déclaration ignorée. */
  protected Object xNewInstance(Attributes pAtts) {
    String vClass = pAtts.getValue(ATT_CLASS);
    try {
      // Needs an accessible no-argument constructor. Any failure, including a missing class
      // attribute, is caught below.
      return Class.forName(vClass).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec à l'instanciation de '%s' sur le connecteur de l'execFrame '%s'.", vClass, fExecFrame.getCode());
      return null;
    }
  }

  protected String xGetName(Attributes pAtts, Object pInstance) {
    String vName = pAtts.getValue(ATT_NAME);
    // Without a name, "eu.velvevo.uimoz.services.SvcPingSender" is registered as "SvcPingSender",
    // so two classes with the same simple name get the same name.
    return vName != null ? vName : pInstance.getClass().getSimpleName();
  }
}
