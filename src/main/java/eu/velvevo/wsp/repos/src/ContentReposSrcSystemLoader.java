/*
 * Builds a ContentReposSrcServer from its XML definition. The root element creates the server and
 * gives it the loader's owner, and the text of a codeServiceRepos element becomes the server's
 * repository service code.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class ContentReposSrcSystemLoader extends SrcSystemLoaderBase {

  public static final String TAG_CDSERVICEREPOS = "codeServiceRepos";

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CDSERVICEREPOS) {
      ((ContentReposSrcServer) fCurrentSystem).fCdServiceRepos = getCharacters();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new ContentReposSrcServer();
      ((ContentReposSrcServer) fCurrentSystem).setOwner(fOwner);
    } else if (pLocalName == TAG_CDSERVICEREPOS) {
      // Text buffering starts here so the matching end element can read it with getCharacters; any
      // other element is declined with false.
      saveCharacters();
    } else return false;
    return true;
  }
}
