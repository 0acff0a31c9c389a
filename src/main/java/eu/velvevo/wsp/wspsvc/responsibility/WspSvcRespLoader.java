package eu.velvevo.wsp.wspsvc.responsibility;

import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader du service des responsabilités des wsp :
 * <pre>
 * &lt;service code="responsibilities" type="eu.velvevo.wsp.wspsvc.responsibility.WspSvcRespLoader"&gt;
 *   &lt;resp code="author"&gt;&lt;required regexpSgn="..."/&gt;&lt;/resp&gt;
 *   &lt;respActions&gt;
 *     &lt;trigger event="triggerOnUpdate"/&gt;
 *     &lt;restrictType code="/~system/page.ss.xml"/&gt;
 *     &lt;restrictIfEmpty resp="author"/&gt;
 *     &lt;restrictCurrentUserRole role="..."/&gt;
 *     &lt;restrictCurrentUserPerm perm="..."/&gt;
 *     &lt;action class="eu.velvevo.wsp.wspsvc.responsibility.RespActionUpdateResp" resp="author" addCurrentAccount="true"/&gt;
 *   &lt;/respActions&gt;
 * &lt;/service&gt;
 * </pre>
 * resp : une responsabilité, et ses règles de validité (required : au moins un compte la tient, sur les
 * items dont la signature du type suit regexpSgn s'il est donné). respActions : une règle de mise à
 * jour, ses déclencheurs, ses restrictions et ses actions ; chaque action est créée par son
 * constructeur sans argument puis lit son élément ({@link IRespAction#initFromXml}).
 */
public class WspSvcRespLoader extends WspSvcLoaderBase {

  public static final String TAG_RESP = "resp";
  public static final String TAG_REQUIRED = "required";
  public static final String TAG_RESPACTIONS = "respActions";
  public static final String TAG_TRIGGER = "trigger";
  public static final String TAG_RESTRICTTYPE = "restrictType";
  public static final String TAG_RESTRICTIFEMPTY = "restrictIfEmpty";
  public static final String TAG_RESTRICTROLE = "restrictCurrentUserRole";
  public static final String TAG_RESTRICTPERM = "restrictCurrentUserPerm";
  public static final String TAG_ACTION = "action";

  protected WspResp fCurrentResp = null;

  protected WspRespActionsSet fCurrentActions = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fSvc = new WspSvcResp(pAttributes.getValue(TAG_ROOT_ATT_CODE));
    } else if (pLocalName == TAG_RESP) {
      fCurrentResp = new WspResp(pAttributes.getValue("code"));
      // The resp is added to the service at its start tag. The required rules read afterwards go
      // to this same object.
      xSvc().addResp(fCurrentResp);
    } else if (pLocalName == TAG_REQUIRED && fCurrentResp != null) {
      String vRegexpSgn = pAttributes.getValue("regexpSgn");
      // The regexp is compiled once, at load, and an invalid pattern fails the load. When
      // regexpSgn is absent, null is passed.
      fCurrentResp.addValidRule(new RespValidRequired(fCurrentResp.respCode(), vRegexpSgn != null ? Pattern.compile(vRegexpSgn) : null));
    } else if (pLocalName == TAG_RESPACTIONS) {
      fCurrentActions = new WspRespActionsSet();
      // Each respActions element is its own rule set, added to the service at once.
      xSvc().addRespAction(fCurrentActions);
    } else if (fCurrentActions != null && pLocalName == TAG_TRIGGER) {
      fCurrentActions.addTriggerOnEvent(pAttributes.getValue("event"));
    } else if (fCurrentActions != null && pLocalName == TAG_RESTRICTTYPE) {
      fCurrentActions.addRestrictType(pAttributes.getValue("code"));
    } else if (fCurrentActions != null && pLocalName == TAG_RESTRICTIFEMPTY) {
      fCurrentActions.addRestrictIfEmpty(pAttributes.getValue("resp"));
    } else if (fCurrentActions != null && pLocalName == TAG_RESTRICTROLE) {
      fCurrentActions.addRestrictCurrentUserRole(pAttributes.getValue("role"));
    } else if (fCurrentActions != null && pLocalName == TAG_RESTRICTPERM) {
      fCurrentActions.addRestrictCurrentUserPerm(pAttributes.getValue("perm"));
    } else if (fCurrentActions != null && pLocalName == TAG_ACTION) {
      String vClassName = pAttributes.getValue("class");
      if (vClassName == null) throw new SAXException("Responsibility action class missing: attribute 'class' of element '" + pQName + "'.");
      // This needs a no-arg constructor. A class that does not implement IRespAction fails with
      // ClassCastException.
      IRespAction vAction = (IRespAction) Class.forName(vClassName, true, WspSvcRespLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
      vAction.initFromXml(pUri, pLocalName, pQName, pAttributes);
      fCurrentActions.addAction(vAction);
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    // Only the final else delegates; every other branch has handled the element.
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // Closing resp or respActions ends its scope. Other end tags, the root's included, go to the
    // base loader.
    if (pLocalName == TAG_RESP) fCurrentResp = null;
    else if (pLocalName == TAG_RESPACTIONS) fCurrentActions = null;
    else super.xEndElement(pUri, pLocalName, pQName);
  }

  protected WspSvcResp xSvc() {
    // This loader only ever sets fSvc to a WspSvcResp, so the cast holds.
    return (WspSvcResp) fSvc;
  }
}
