package com.velvevo.m.ge.agent.param;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataVolatileString;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.composant.param.WComposantParamEntry;

import org.w3c.dom.Node;

/**
 * Base class for a parameter whose value is stored in the "val" attribute of the agent. When that
 * attribute is absent, the component's default value is used instead.
 */
public abstract class HAgentParamEntry extends HAgent implements IHAgentParamEntry {

  /**
   * Attribut "val" contenant la valeur du champ si personnalisée
   */
  public static final String ATT_VAL = "val";

  public HAgentParamEntry(IWComposant aComposant, IWInstFormation aInst) {
    super(aComposant, aInst);
  }

  
  /**
   * The calculation reference is ignored, so every compute method returns the same parameter
   * value.
   */
  @Override
  public IComputedData computeAsData(IHDialog aDialog, Object aRefCalcul) throws Exception {
    return new DataVolatileString(hGetParamValue(aDialog));
  }

  @Override
  public String computeAsString(IHDialog aDialog, Object aRefCalcul) throws Exception {
    return hGetParamValue(aDialog);
  }

  @Override
  public Node computeAsNode(IHDialog aDialog, Object aRefCalcul) throws Exception {
    // The value is parsed as a node, so a value that is not a valid node string can make this call
    // fail.
    return HDonneeUtils.hGetNodeFromString(hGetParamValue(aDialog));
  }
  
  /**
   * retourne la valeur de la chaine sous forme de texte
   * 
   * @param aDialog
   * @return
   * @throws Exception
   */
  public String hGetParamValue(IHDialog aDialog) throws Exception {
    // An attribute that is present but empty still counts as a customised value. Only an absent
    // attribute falls back to the default.
    Node nbAtt = getAttributeNode(ATT_VAL);
    if (nbAtt == null) { // Par defaut
      return hGetParamDefaultValue(aDialog);
    } else
      return nbAtt.getNodeValue();
  }

  /**
   * retourne la valeur par défaut du paramètre.
   */
  public String hGetParamDefaultValue(IHDialog aDialog) throws Exception {
    // The component must be a WComposantParamEntry, otherwise this cast throws. The same rule
    // applies to hGetParamError.
    return ((WComposantParamEntry) fComposant).hGetValDefault().getString(aDialog, this, null);
  }

  /**
   * retourne l'erreur liée à la saisie du champ.
   */
  public String hGetParamError(IHDialog aDialog) throws Exception {
    return ((WComposantParamEntry) fComposant).hGetError().getString(aDialog, this, null);
  }

  /**
   * positionne la valeur du paramètre (null = pas personnalisé)
   * 
   * @param aVal
   * @throws Exception
   */
  @Override
  public void hSetValue(String aVal) throws Exception {
    // Passing null has the same effect as hRemoveValue.
    if (aVal != null)
      setAttribute(ATT_VAL, aVal);
    else
      removeAttribute(ATT_VAL);
    // Listeners are notified after every change, including the removal of a value that was already
    // absent.
    wAgentUpdated(this);
  }

  /**
   * supprime la valeur (retour à la valeur par défaut)
   * 
   * @throws Exception
   */
  @Override
  public void hRemoveValue() throws Exception {
    removeAttribute(ATT_VAL);
    wAgentUpdated(this);
  }

  /**
   * retourne true si la variable est personnalisée
   * 
   * @return
   * @throws Exception
   */
  public boolean hIsPersonnalized() throws Exception {
    Node nbAtt = getAttributeNode(ATT_VAL);
    return nbAtt != null;
  }

}
