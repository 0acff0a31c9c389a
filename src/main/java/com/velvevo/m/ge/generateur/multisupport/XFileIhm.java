package com.velvevo.m.ge.generateur.multisupport;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Un fichier de l'IHM multi support (urn relative à la racine de l'IHM, ex.
 * "site/_multisupport/index.html.wm") et ses déclinaisons par support : la déclinaison pour le
 * support de code "pc" porte ce code après un '~' à la fin du premier segment de son nom
 * ("index~pc.html.wm").
 */
public class XFileIhm {

  /** Urn du fichier déclaré (sans code de support). */
  protected String fUrn = null;

  /** Urns des déclinaisons, par code de support. */
  protected Map fDeclinaisons = new HashMap();

  public XFileIhm(String pUrn) {
    // The base urn must be set first: wAddDeclinaison compares against it. A variant urn given
    // here is also recorded as a variant.
    fUrn = xGetUrnBase(pUrn);
    wAddDeclinaison(pUrn);
  }

  public String hGetUrn() {
    return fUrn;
  }

  /**
   * Retient pUrn s'il est ce fichier ou l'une de ses déclinaisons.
   * @return false si pUrn est un autre fichier.
   */
  public boolean wAddDeclinaison(String pUrn) {
    if (!fUrn.equals(xGetUrnBase(pUrn))) return false;
    String vSupport = xGetCodeSupport(pUrn);
    // The base file itself records no variant. A second variant with the same code replaces the
    // first.
    if (vSupport != null) fDeclinaisons.put(vSupport, pUrn);
    return true;
  }

  /** Url du fichier pour le support du contexte de génération du dialogue : sa déclinaison s'il en a une. */
  public String wGetUrlInContext(IHDialog pDialog) {
    Object vContext = pDialog != null ? pDialog.hGetContext() : null;
    String vSupport = vContext instanceof HContextGenerator ? ((HContextGenerator) vContext).hGetSupport() : null;
    // This falls back to the base urn when there is no dialog, no generator context, no support,
    // or no variant for that support.
    String vUrn = vSupport != null ? (String) fDeclinaisons.get(vSupport) : null;
    return vUrn != null ? vUrn : fUrn;
  }

  /** Position du '~' du nom de pUrn (-1 sans code de support) ; le code va jusqu'au premier '.' qui le suit. */
  protected static int xGetPosSupport(String pUrn) {
    int vName = pUrn.lastIndexOf('/') + 1;
    int vPos = pUrn.indexOf('~', vName);
    int vDot = pUrn.indexOf('.', vName);
    // The '~' must follow at least one name character and come before the first '.'.
    // "a/index~pc.html" gives 7; "a/~pc.html" and "a/x.y~pc" give -1.
    return (vPos > vName && (vDot < 0 || vPos < vDot)) ? vPos : -1;
  }

  protected static String xGetCodeSupport(String pUrn) {
    int vPos = xGetPosSupport(pUrn);
    if (vPos < 0) return null;
    int vEnd = pUrn.indexOf('.', vPos);
    // "index~pc.html.wm" gives "pc". "index~.html" gives "", which is stored under the empty code.
    return vEnd < 0 ? pUrn.substring(vPos + 1) : pUrn.substring(vPos + 1, vEnd);
  }

  protected static String xGetUrnBase(String pUrn) {
    int vPos = xGetPosSupport(pUrn);
    if (vPos < 0) return pUrn;
    int vEnd = pUrn.indexOf('.', vPos);
    // "site/index~pc.html.wm" gives "site/index.html.wm", and "site/a~pc" gives "site/a".
    return vEnd < 0 ? pUrn.substring(0, vPos) : pUrn.substring(0, vPos).concat(pUrn.substring(vEnd));
  }
}
