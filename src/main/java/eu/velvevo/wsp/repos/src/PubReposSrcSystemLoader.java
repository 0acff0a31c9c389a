/*
 * Builds a PubReposSrcServer from its XML definition. The root element creates the server under
 * the loader's owner, and the text inside codeServiceRepos sets its repository service code.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class PubReposSrcSystemLoader extends SrcSystemLoaderBase {

  public static final String TAG_CDSERVICEREPOS = "codeServiceRepos";

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CDSERVICEREPOS) {
      ((PubReposSrcServer) fCurrentSystem).fCdServiceRepos = getCharacters();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new PubReposSrcServer();
      ((PubReposSrcServer) fCurrentSystem).setOwner(fOwner);
    } else if (pLocalName == TAG_CDSERVICEREPOS) {
      // Text is buffered until the end tag stores it; unrecognised elements return false so the
      // base loader can handle them.
      saveCharacters();
    } else return false;
    return true;
  }
}
