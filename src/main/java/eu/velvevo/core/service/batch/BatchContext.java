package eu.velvevo.core.service.batch;

import eu.velvevo.core.universe.IUniverse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contexte d'exécution d'un batch : le dialogue qui l'a lancé et les variables que ses tâches
 * posent et lisent ({nom} dans leurs attributs, voir TaskBase.replaceVars).
 */
public abstract class BatchContext {

  /** Valeur d'une variable. */
  public static class VarValue {

    protected Object fValue;

    protected boolean fPublic;

    public VarValue(Object pValue, boolean pPublic) {
      fValue = pValue;
      fPublic = pPublic;
    }

    public Object getValue() {
      return fValue;
    }

    public String getValueAsString() {
      return fValue != null ? fValue.toString() : null;
    }

    /** Vrai pour une variable résultat du batch (un code créé...), faux pour une variable de travail. */
    public boolean isPublic() {
      return fPublic;
    }
  }

  protected SvcBatchDialog fDialog;

  /**
   * Insertion order is kept. Setting an existing name again replaces its value but keeps its first
   * position. Every access locks this context, because tasks may run on pool threads.
   */
  protected Map<String, VarValue> fVariables = new LinkedHashMap<String, VarValue>();

  /** Rattache le contexte au dialogue qui lance le batch. */
  public BatchContext initContext(SvcBatchDialog pDialog) {
    fDialog = pDialog;
    return this;
  }

  public SvcBatchDialog getDialog() {
    return fDialog;
  }

  public SvcBatch getService() {
    // initContext must be called first. This throws a ClassCastException if the dialog's service
    // is not an SvcBatch.
    return (SvcBatch) fDialog.getService();
  }

  public IUniverse getUniverse() {
    return fDialog.getUniverse();
  }

  /** Variable de ce nom, null si elle n'est pas posée. */
  public synchronized VarValue getVariable(String pName) {
    return fVariables.get(pName);
  }

  /** Les variables posées, dans l'ordre où elles l'ont été (copie). */
  public synchronized Map<String, VarValue> getVariables() {
    // This is a shallow copy: it can be iterated without the lock, but the VarValue objects are
    // shared.
    return new LinkedHashMap<String, VarValue>(fVariables);
  }

  public synchronized void setVariable(String pName, Object pValue, boolean pPublic) {
    fVariables.put(pName, new VarValue(pValue, pPublic));
  }

  /** Pose (ou rétablit) une variable ; null la retire. */
  public synchronized void setVariable(String pName, VarValue pValue) {
    if (pValue == null) fVariables.remove(pName);
    else fVariables.put(pName, pValue);
  }
}
