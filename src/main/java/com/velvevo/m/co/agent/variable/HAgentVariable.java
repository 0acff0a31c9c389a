package com.velvevo.m.co.agent.variable;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.sortie.HDialogSortie;
import com.velvevo.m.co.composant.variable.WComposantVariable;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataVolatileString;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceVariable;

import eu.velvevo.fw.log.LogMgr;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Agent d'une variable : sa valeur est celle que lui donne le service de gestion de son composant
 * (service de la prescription de l'instance, à défaut de l'univers), qui prend d'abord la valeur
 * portée par l'agent dans son instance (attribut "valeur"), puis celle de la prescription, puis la
 * valeur par défaut de la variable. Son dialogue l'affiche (voir {@link HDialogSortie}).
 */
public class HAgentVariable extends HAgent implements IWAgentComputor {

  private static final long serialVersionUID = 2316052950384311542L;

  /** Attribut de l'élément de l'agent qui porte la valeur propre à l'instance. */
  public static final String ATT_VALEUR = "valeur";

  public HAgentVariable(WComposantVariable pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  /** Valeur de la variable propre à l'instance, null si l'agent n'en porte pas. */
  public String hGetValeurInstance() {
    // An absent attribute gives null, so callers can tell "no instance value" apart from an empty
    // one.
    Attr vAtt = getAttributeNode(ATT_VALEUR);
    return vAtt != null ? vAtt.getValue() : null;
  }

  /** La valeur de la variable, par son service de gestion. */
  @Override
  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception {
    // The service code is itself an expression evaluated with the argument. The argument is not
    // passed on to the service.
    String vCode = ((WComposantVariable) fComposant).hGetCodeServiceGestion().getString(pDialog, this, pArgument);
    IWService vService = fInstance.hGetPrescription().hGetService(vCode);
    // A prescription service takes precedence over a universe service with the same code.
    if (vService == null) vService = fComposant.hGetUnivers().hGetService(vCode);
    // A missing service and a service of the wrong kind fail the same way, because instanceof is
    // false for null.
    if (!(vService instanceof IWServiceVariable)) throw LogMgr.newException("Le service de gestion '%s' de la variable %s n'existe pas ou ne gère pas de variables.", vCode, this);
    return ((IWServiceVariable) vService).hGetValeurVariable(this, pDialog);
  }

  @Override
  public Node computeAsNode(IHDialog pDialog, Object pArgument) throws Exception {
    // The node is built from the string value, so it depends on the same service lookup.
    return computeAsData(pDialog, pArgument).getNode();
  }

  @Override
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception {
    return new DataVolatileString(computeAsString(pDialog, pArgument));
  }

  @Override
  protected Class xGetClassDialog() {
    return HDialogSortie.class;
  }
}
