package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.wsp.lifecycle.ILcAction;
import eu.velvevo.wsp.lifecycle.LcTransition;
import eu.velvevo.wsp.lifecycle.LifeCycle;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader du service de cycle de vie des wsp :
 * <pre>
 * &lt;service code="lifeCycle" type="eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleLoader" defaultState="draft"&gt;
 *   &lt;transition code="validate" from="draft review" to="validated" perm="..."&gt;
 *     &lt;action class="eu.velvevo.wsp.lifecycle.actions.CallTransitionAction" transition="publish"/&gt;
 *   &lt;/transition&gt;
 * &lt;/service&gt;
 * </pre>
 * from : états de départ séparés par des espaces (tous si absent) ; to : état cible (inchangé si
 * absent) ; perm : code de la permission demandée. Chaque action est créée par son constructeur sans
 * argument puis lit son élément ({@link ILcAction#initFromXml}).
 */
public class WspSvcLifeCycleLoader extends WspSvcLoaderBase {

  public static final String TAG_TRANSITION = "transition";

  public static final String TAG_ACTION = "action";

  protected LcTransition fCurrentTransition = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // No default code is used here: the code attribute is passed exactly as given.
      WspSvcLifeCycle vSvc = new WspSvcLifeCycle(pAttributes.getValue(TAG_ROOT_ATT_CODE));
      vSvc.getLifeCycle().setDefaultState(pAttributes.getValue("defaultState"));
      fSvc = vSvc;
      return true;
    } else if (pLocalName == TAG_TRANSITION) {
      LifeCycle vLc = ((WspSvcLifeCycle) fSvc).getLifeCycle();
      String vFrom = pAttributes.getValue("from");
      // from is trimmed and split on whitespace, so "draft review" gives [draft, review]. An
      // absent from gives null.
      fCurrentTransition = new LcTransition(vLc, pAttributes.getValue("code"), vFrom != null ? vFrom.trim().split("\\s+") : null, pAttributes.getValue("to"),
          pAttributes.getValue("perm"));
      // The transition is added to the life cycle before its action children are read.
      vLc.addTransition(fCurrentTransition);
      return true;
    } else if (pLocalName == TAG_ACTION && fCurrentTransition != null) {
      String vClassName = pAttributes.getValue("class");
      if (vClassName == null) throw new SAXException("Life cycle action class missing: attribute 'class' of element '" + pQName + "'.");
      // This needs a no-arg constructor. A class that does not implement ILcAction fails with
      // ClassCastException.
      ILcAction vAction = (ILcAction) Class.forName(vClassName, true, WspSvcLifeCycleLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
      vAction.initFromXml(this, null, pAttributes, fCurrentTransition);
      fCurrentTransition.addAction(vAction);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // Closing a transition ends its scope, so later action elements go to the base loader.
    if (pLocalName == TAG_TRANSITION) fCurrentTransition = null;
    else super.xEndElement(pUri, pLocalName, pQName);
  }
}
