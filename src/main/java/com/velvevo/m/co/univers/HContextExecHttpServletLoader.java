/*
 * Reads the root executionFrame element of a universe file and merges its attributes into the
 * universe's http-servlet execution context. When the universe has no context yet, a new one is
 * created. Each attribute that is present overwrites one setting, and absent attributes leave
 * earlier values untouched, so several such declarations add up.
 */
package com.velvevo.m.co.univers;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du contexte d'execution http-servlet de l'ancienne génération, déclaré dans l'univers
 * par <code>&lt;executionFrame type="com.velvevo.m.co.univers.HContextExecHttpServletLoader"
 * urlDomaine=".." urlWebApp=".." urlServletAgent=".." urlServletService=".." urlPublications=".."
 * urlIhm=".." urlJsp=".." urlServletAcceuilUnivers=".." connecteur="classe"/&gt;</code>.
 * <br>Chaque attribut présent fixe l'url de même nom ; connecteur est la classe du
 * IWConnecteurHttpServlet.
 */
public class HContextExecHttpServletLoader extends UniverseSubLoaderBase {

  public static final String TAG_ATT_CONNECTEUR = "connecteur";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is read here; child elements get false.
    if (!isRootElt()) return false;
    HContextExecHttpServlet vContext = fUniverse.hGetContextExecHttpServlet();
    if (vContext == null) vContext = new HContextExecHttpServlet();
    String vValue;
    if ((vValue = pAttributes.getValue("urlDomaine")) != null) vContext.hSetUrlDomaine(vValue);
    if ((vValue = pAttributes.getValue("urlWebApp")) != null) vContext.hSetUrlWebApp(vValue);
    if ((vValue = pAttributes.getValue("urlServletAgent")) != null) vContext.hSetUrlServletAgent(vValue);
    if ((vValue = pAttributes.getValue("urlServletService")) != null) vContext.hSetUrlServletService(vValue);
    if ((vValue = pAttributes.getValue("urlServletAcceuilUnivers")) != null) vContext.hSetUrlServletAcceuilUnivers(vValue);
    // Only urlPublications is passed through replaceSystemProps before being set; the other urls
    // are stored exactly as written.
    if ((vValue = pAttributes.getValue("urlPublications")) != null) vContext.hSetUrlPublications(replaceSystemProps(vValue));
    if ((vValue = pAttributes.getValue("urlIhm")) != null) vContext.hSetUrlIhm(vValue);
    if ((vValue = pAttributes.getValue("urlJsp")) != null) vContext.hSetUrlJsp(vValue);
    if ((vValue = pAttributes.getValue(TAG_ATT_CONNECTEUR)) != null) vContext.hSetConnecteurByClassName(vValue);
    // The context is set back even when it already belonged to the universe, so that a context
    // created above gets attached.
    fUniverse.wSetContextExecHttpServlet(vContext);
    return true;
  }
}
