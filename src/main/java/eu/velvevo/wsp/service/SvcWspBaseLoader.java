package eu.velvevo.wsp.service;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base des loaders des services de wsp : la sous-classe crée le service sur l'élément racine ; ce
 * loader lit le code du service de dépôt :
 * <pre>
 * &lt;service code="wspsrc" type="..."&gt;
 *   &lt;codeServiceRepository&gt;repos&lt;/codeServiceRepository&gt;
 * &lt;/service&gt;
 * </pre>
 */
public abstract class SvcWspBaseLoader extends SvcLoaderBase {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  /** Texte de l'élément codeServiceRepository en cours de lecture, null hors de cet élément. */
  protected StringBuilder fCodeServiceRepos = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_CODESERVICE_REPOSITORY) {
      // A non-null buffer marks that the parser is inside codeServiceRepository. Text is then
      // captured here instead of being passed to the base loader.
      fCodeServiceRepos = new StringBuilder();
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fCodeServiceRepos != null) fCodeServiceRepos.append(pCh, pStart, pLength);
    else super.characters(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CODESERVICE_REPOSITORY && fCodeServiceRepos != null) {
      // Surrounding whitespace is dropped. A blank element keeps the current code, "repos" by
      // default.
      String vCode = fCodeServiceRepos.toString().trim();
      fCodeServiceRepos = null;
      // Le service peut ne pas avoir été créé (échec signalé sur l'élément racine).
      if (vCode.length() > 0 && fCurrentService instanceof SvcWspBase) ((SvcWspBase) fCurrentService).setCodeServiceRepos(vCode);
    } else {
      super.xEndElement(pUri, pLocalName, pQName);
    }
  }

}
