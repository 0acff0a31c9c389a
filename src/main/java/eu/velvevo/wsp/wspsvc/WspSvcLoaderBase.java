package eu.velvevo.wsp.wspsvc;

import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base des loaders des services de wsp. La sous-classe crée le service maître ({@link #fSvc}) sur
 * l'élément racine et lit ses éléments propres ; ce loader lit les éléments communs (import, code
 * du service de dépôt), puis, à la fin de l'élément racine, déclare le service dans l'univers sous
 * le code de l'élément (à défaut, celui du service) :
 * <pre>
 * &lt;service code="counter" type="eu.velvevo.wsp.wspsvc.counter.WspSvcCounterLoader"&gt;
 *   &lt;codeServiceRepository&gt;repos&lt;/codeServiceRepository&gt;
 * &lt;/service&gt;
 * </pre>
 * Voir {@link WspSvcBase.WspSvcInUniverse}.
 */
public abstract class WspSvcLoaderBase extends SvcWspBaseLoader {

  /** Service maître, créé par la sous-classe sur l'élément racine. */
  protected WspSvcBase fSvc = null;

  /** Code de l'élément racine. */
  protected String fDeclaredCode = null;

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Each root element clears what an earlier load left, so one loader instance can read several
    // service declarations in turn.
    if (fDepth == 0) {
      fSvc = null;
      fCurrentService = null;
      fDeclaredCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
    }
    super.startElement(pUri, pLocalName, pQName, pAttributes);
    // This runs after super.startElement, once the subclass has set fSvc. The universe wrapper is
    // built only once per root, on the first element seen with fSvc set.
    if (fCurrentService == null && fSvc != null) {
      // Les éléments communs (codeServiceRepository) s'appliquent à la déclaration dans l'univers.
      fCurrentService = new WspSvcBase.WspSvcInUniverse(fSvc);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (isRootElt() && fCurrentService != null) {
      try {
        // The root's code attribute wins over the service's own code. With code="counter", the
        // service is declared under "counter".
        String vCode = fDeclaredCode != null ? fDeclaredCode : fSvc.getSvcCode();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        throw new SAXException("Le service de wsp '" + fSvc.getSvcCode() + "' n'a pu être déclaré dans l'univers.", e);
      }
    }
    // The service is declared in the universe before the base class closes the root element.
    super.endElement(pUri, pLocalName, pQName);
  }
}
