/*
 * Builds a ModuleGenKdo from the attributes of the root element of a module declaration: code,
 * title, publication uri and optional signature regex. A missing uri or an invalid regex records a
 * compile problem on the item type and creates no module. Nested elements are accepted and
 * ignored.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Chargeur du module de génération KDO : &lt;module type="eu.velvevo.wsp.module.gen.ModuleGenKdoLoader"
 * code="gen_web" title="..." pubUri="/~system/..." sgn="..."/&gt; ; pubUri : uri dans le wsp de la
 * racine de la publication ; sgn (facultatif) : expression régulière des signatures des items servis.
 */
public class ModuleGenKdoLoader extends HModuleLoader {

  public static final String ATT_TITLE = "title";
  public static final String ATT_PUBURI = "pubUri";
  public static final String ATT_SGN = "sgn";

  protected ModuleGenKdo fModule;

  @Override
  public IHModule getLoadedObject() {
    // Null when the root element was rejected, since fModule is only set once validation passes.
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue(TAG_MODULE_ATT_CODE);
      String vPubUri = pAttributes.getValue(ATT_PUBURI);
      // An empty pubUri counts as missing.
      if (vPubUri == null || vPubUri.isEmpty()) {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.gen.pubUri", "Le module '" + vCodeModule + "' ne donne pas l'uri de sa publication (attribut '" + ATT_PUBURI + "').", null));
        return true;
      }
      Pattern vSgn = null;
      String vSgnRegexp = pAttributes.getValue(ATT_SGN);
      // Without a sgn value the pattern stays null, so isMatchSgn returns 100 for every signature.
      if (vSgnRegexp != null && !vSgnRegexp.isEmpty()) {
        try {
          // Pattern.compile throws on bad syntax, e.g. "a(" with an unclosed group.
          vSgn = Pattern.compile(vSgnRegexp);
        } catch (Exception e) {
          fItemType.wAddCompilProblem(new HProblem("Error", "system.module.gen.sgn.regexp", "L'expression régulière '" + vSgnRegexp + "' du module '" + vCodeModule + "' n'est pas valide.", e.getMessage()));
          return true;
        }
      }
      // Title may be null; getGeneratorTitle then falls back to the module code.
      fModule = new ModuleGenKdo(fItemType, vCodeModule, pAttributes.getValue(ATT_TITLE), vPubUri, vSgn);
    }
    return true;
  }
}
