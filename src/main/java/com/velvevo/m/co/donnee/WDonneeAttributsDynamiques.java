/*
 * Resolves an attribute of the current agent at render time, chosen by the key held in fContent.
 * The key selects the "apprenant" or "tuteur" actor's last name, first name, email or account, a
 * named instance state, or a URL of the agent or its main agent. getString does the lookup and
 * writeValue writes its result, so both need the dialog to be an IWADialog and the context an
 * IWAgent. The value is never a resource reference and reports level 3. When components are
 * serializable, it is replaced by an XDonneeRenvoi.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IUser;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.Writer;

public class WDonneeAttributsDynamiques extends WDonnee implements Cloneable {

  /**
   * Each key is compared for equality with fContent, except INSTANCE_ETAT, which is a prefix
   * followed by a state name.
   */
  public static final String INSTANCE_APPRENANTS_NOM = "instance/apprenants/nom";
  public static final String INSTANCE_APPRENANTS_PRENOM = "instance/apprenants/prenom";
  public static final String INSTANCE_APPRENANTS_EMAIL = "instance/apprenants/email";
  public static final String INSTANCE_APPRENANTS_COMPTE = "instance/apprenants/compte";
  public static final String INSTANCE_TUTEURS_NOM = "instance/tuteurs/nom";
  public static final String INSTANCE_TUTEURS_PRENOM = "instance/tuteurs/prenom";
  public static final String INSTANCE_TUTEURS_EMAIL = "instance/tuteurs/email";
  public static final String INSTANCE_TUTEURS_COMPTE = "instance/tuteurs/compte";
  public static final String INSTANCE_ETAT = "instance/etat/";
  public static final String AGENT_URLABSOLUE = "agent/urlabsolue";
  public static final String AGENTPRINCIPAL_URLABSOLUE = "agentprincipal/urlabsolue";
  public static final String AGENTPRINCIPAL_URLRELATIVE = "agentprincipal/urlrelative";

  @Override
  public final int getLevel() throws Exception {
    return 3;
  }

  @Override
  public final String getString(IHDialog pDialog, Object pContext, Object pContexteDefaut) throws Exception {
    // This empty string is returned for unknown keys and for actor keys whose actor is absent.
    String valeur = "";
    // These casts throw ClassCastException for any other dialog or context type.
    IWADialog dialogAgent = (IWADialog) pDialog;
    IWAgent agnt = (IWAgent) pContext;
    IUser acteur;
    if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_APPRENANTS_NOM)) {
      // The actor holding the "apprenant" role on the agent's instance; when it is null, the value
      // stays empty.
      acteur = agnt.hGetInstance().hGetActeurByRole("apprenant");
      if (acteur != null)
        valeur = acteur.getLastName();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_APPRENANTS_PRENOM)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("apprenant");
      if (acteur != null)
        valeur = acteur.getFirstName();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_APPRENANTS_EMAIL)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("apprenant");
      if (acteur != null)
        valeur = acteur.getEmail();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_APPRENANTS_COMPTE)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("apprenant");
      if (acteur != null)
        valeur = acteur.getAccount();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_TUTEURS_NOM)) {
      // The same four fields, taken from the actor holding the "tuteur" role.
      acteur = agnt.hGetInstance().hGetActeurByRole("tuteur");
      if (acteur != null)
        valeur = acteur.getLastName();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_TUTEURS_PRENOM)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("tuteur");
      if (acteur != null)
        valeur = acteur.getFirstName();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_TUTEURS_EMAIL)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("tuteur");
      if (acteur != null)
        valeur = acteur.getEmail();
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.INSTANCE_TUTEURS_COMPTE)) {
      acteur = agnt.hGetInstance().hGetActeurByRole("tuteur");
      if (acteur != null)
        valeur = acteur.getAccount();
    } else if (this.fContent.startsWith(WDonneeAttributsDynamiques.INSTANCE_ETAT)) {
      // Example: the key instance/etat/score asks the instance for the state named score.
      valeur = agnt.hGetInstance().hGetEtat(this.fContent.substring(WDonneeAttributsDynamiques.INSTANCE_ETAT.length()));
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.AGENT_URLABSOLUE)) {
      // This agent's absolute URL, built by the servlet execution context for the current dialog.
      valeur = dialogAgent.hGetUnivers().hGetContextExecHttpServlet().hBuildUrlAbsAgent(agnt, dialogAgent);
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.AGENTPRINCIPAL_URLABSOLUE)) {
      // The main agent from hGetAgentPrinc; the next branch builds its URL with
      // hBuildUrlInDomainAgent instead of the absolute form.
      valeur = dialogAgent.hGetUnivers().hGetContextExecHttpServlet().hBuildUrlAbsAgent(agnt.hGetAgentPrinc(), dialogAgent);
    } else if (this.fContent.equals(WDonneeAttributsDynamiques.AGENTPRINCIPAL_URLRELATIVE)) {
      valeur = dialogAgent.hGetUnivers().hGetContextExecHttpServlet().hBuildUrlInDomainAgent(agnt.hGetAgentPrinc(), dialogAgent);
    }
    return valeur;
  }

  @Override
  public final String getUrlRes(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final boolean isResRef(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return false;
  }

  @Override
  public final void writeValue(Writer out, IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    // The value is recomputed through getString on every write.
    out.write(this.getString(pElement, pContext, pContexteDefaut));
  }

  @Override
  public final IAgentData wSetComposant(IWComposant composant, XPathContext pContext) throws Exception {
    // With serializable components, this object is replaced by an XDonneeRenvoi built on it;
    // otherwise it is kept.
    if (composant.hGetUnivers().hGetContenuMgr().hIsComposantsSerializable(composant)) {
      return new XDonneeRenvoi(composant, this);
    }
    return this;
  }

  @Override
  protected final void xInitDonneeFc(IHComposantType pComposant) throws Exception {
    // Registers this data with the component through wGetRefDonnee, under the same serializable
    // test as wSetComposant.
    if (pComposant.hGetUnivers().hGetContenuMgr().hIsComposantsSerializable(pComposant)) {
      pComposant.wGetRefDonnee(this);
    }
  }

}
