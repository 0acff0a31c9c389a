package com.velvevo.m.co.service.varprescription;

import com.velvevo.m.co.agent.variable.HAgentVariable;
import com.velvevo.m.co.composant.variable.WComposantVariable;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeVolatile;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWServiceVariable;
import com.velvevo.m.co.service.WService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/*************************************************************************************************
 * Service gérant les variables paramétrant une prescription. On le stocke dans les ressources de
 * le prescription (wGetUrlPublication()+"variables.obj").
 * 
 * Ce service est utilisé pour la configuration d'un univers/prescription donné : Il expose les
 * paramètres contient les valeurs des variable de la prescription "surchargées" ou non. Il est
 * toujours associé à une prescription.
 */
public class WServiceVarPrescription extends WService implements IWServiceVariable {
  
  /** Liste des valeurs des variables - HashMap<String urn, IHDonnee valeur> */ 
  protected transient HashMap fVars = new HashMap();

  private static final long serialVersionUID = 7455849903445517668L;

  /**
   * A stored value, keyed by the variable's component path, overrides the variable's own default.
   */
  public final String hGetValeurPrescription(WComposantVariable pVariable, IHDialog pDialog) throws Exception {
    Object _valeur = null;
    String _urn = pVariable.hGetComposantPath();
    _valeur = fVars.get(_urn);
    String _agentResult = null;
    if (_valeur == null) {
      _agentResult = pVariable.hGetValeurDefaut().hGetValue(pDialog, this, null);
    } else {
      _agentResult = (_valeur instanceof IData) ? ((IData) _valeur).hGetValue(pDialog, this, null) : ((IHDonnee) _valeur).hGetValue(pDialog, this, null);
    }
    return _agentResult;
  }

  
  /*
   * Gestion des variables (ajout/getter)
   */

  public final String hGetValeurVariable(HAgentVariable pAgentVariable, IHDialog pDialog) throws Exception {
    // A value held by the agent instance takes precedence over both the stored value and the
    // default.
    String _agentResult = pAgentVariable.hGetValeurInstance();
    if (_agentResult == null) {
      Object _valeur = null;
      String _urn = pAgentVariable.hGetComposant().hGetComposantPath();
      _valeur = fVars.get(_urn);
      if (_valeur == null) {
        _agentResult = ((WComposantVariable) pAgentVariable.hGetComposant()).hGetValeurDefaut().hGetValue(pDialog, this, null);
      } else {
        _agentResult = (_valeur instanceof IData) ? ((IData) _valeur).hGetValue(pDialog, this, null) : ((IHDonnee) _valeur).hGetValue(pDialog, this, null);
      }
    }
    return _agentResult;
  }

  /** Valeurs des variables de la prescription, par urn (IData ou IHDonnee). */
  public final HashMap hGetVars() {
    return fVars;
  }

  /**
   * Renvoi une nouvelle instance de receveur
   */
  public final IWSDialog hNewDialog() {
    return new HSDialogVarPrescription(this);
  }

  /**
   * On associe une donnée à une variable (IHDonnee hValeurDefaut de la variable)
   */
  public final synchronized void hSetValeurVariable(IHDialog pDialog, String pUrnVariable, IData pValeur) throws Exception {
    // Every change rewrites the whole map to storage. Both setters share this object's monitor, so
    // puts and saves do not interleave.
    fVars.put(pUrnVariable, pValeur);
    xSave();
  }

  /**
   * On associe une donnée à une variable (IHDonnee hValeurDefaut de la variable)
   */
  public final synchronized void hSetValeurVariable(IHDialog pDialog, String pUrnVariable, String pValeur) throws Exception {
    // The string is wrapped as a fixed data value before storage.
    fVars.put(pUrnVariable, new HDonneeVolatile(pValeur));
    xSave();
  }

  private final void xLoad() throws Exception {
    // Replaces the whole map with the stored one. The file is the publication URL followed by
    // "variables.obj".
    try (ObjectInputStream vIn = new ObjectInputStream(SrcFeaturePaths.findNodeByPath(hGetUnivers().hGetEspaceFormations(), wGetUrlPublication().concat("variables.obj"), false).newInputStream(false))) {
      fVars = (HashMap) vIn.readObject();
    }
  }

  private final void xSave() throws Exception {
    try (ObjectOutputStream vOut = new ObjectOutputStream(SrcFeaturePaths.findNodeByPath(hGetUnivers().hGetEspaceFormations(), wGetUrlPublication().concat("variables.obj"), false).newOutputStream(false))) {
      vOut.writeObject(fVars);
    }
  }

  /**
   * The variables map is transient and is not serialized with the service. It is re-read from
   * "variables.obj" instead.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    try {
      xLoad();
    } catch (Exception _ex) {
      HLogMgr.hPublishException(_ex, "Impossible de relire la liste des variables de ce service.");
      // If reading fails, the service is still deserialized, but with no overridden variables.
      fVars = new HashMap();
    }
  }

  public final void wInit(IWPrescription pPrescription, String pCode) throws Exception {
    super.wInit(pPrescription, pCode);
    // Saves the still-empty map right after binding, so that "variables.obj" exists for later
    // loads.
    xSave();
  }
  
  /**
   * Always throws. This service can only be bound to a prescription.
   */
  public final void wInit(IWUnivers pUnivers, String pCode) throws Exception {
    throw new Exception("Les service '" + pCode + "' de type '" + this.getClass().getName() +"' ne peut pas être associé à un univers, mais uniquement à une prescription.");
  }
  
  
}
