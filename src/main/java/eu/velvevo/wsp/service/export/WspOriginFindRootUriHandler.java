package eu.velvevo.wsp.service.export;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.xml.parser.StopParseException;

import org.xml.sax.Attributes;

/**
 * Lit le fichier .wsporigin d'une archive de workspace (&lt;wspOrigin>&lt;root srcUri="..."/>...) et
 * retient l'uri de la première racine logique ; la lecture s'arrête alors (StopParseException).
 */
public class WspOriginFindRootUriHandler extends FragmentSaxHandlerBase {

  protected String fFirstRootUri = null;

  /** Uri de la première racine déclarée, null s'il n'y en a pas. */
  public String getFirstRootUri() {
    return fFirstRootUri;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "root") {
      // This is null when the first root has no srcUri attribute.
      fFirstRootUri = pAttributes.getValue("srcUri");
      // Ends the parse at the first root, so later roots are never read and fFirstRootUri keeps
      // the first one.
      throw new StopParseException();
    }
    // Other elements keep the parse going.
    return true;
  }
}
