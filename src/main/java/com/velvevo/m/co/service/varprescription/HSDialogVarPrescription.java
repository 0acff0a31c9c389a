/*
 * Handles requests on the prescription variables service. Afficher, the default, runs the parent
 * dialog and shows the variable list page. Editer resolves the variable named by fParam1 and hands
 * off to a new dialog of the editing service that the variable declares, looked up first in the
 * prescription and then in the universe. Enreg splits fParam1 into a variable urn and a value, and
 * stores the value through the service.
 */
package com.velvevo.m.co.service.varprescription;

import com.velvevo.m.co.composant.variable.WComposantVariable;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

public class HSDialogVarPrescription extends HSDialog {

  public static final String CDACTION_AFFICHER = "Afficher";

  public static final String CDACTION_EDITER = "Editer";

  public static final String CDACTION_ENREG = "Enreg";

  /**
   * Public and mutable, so changing it changes the result page of every dialog of this class.
   */
  public static String sPageList = "/serv/varprescriptionlist.jsp";

  public HSDialogVarPrescription(WServiceVarPrescription pService) {
    super(pService);

  }

  @Override
  public final Object hGetPageResultat() {
    return sPageList;
  }

  // Programmation du service

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_AFFICHER;
  }

  @Override
  protected final IHDialog xExecute() throws Exception {
    IHDialog _dialog = this;
    if (hGetCdAction().equals(CDACTION_EDITER)) {
      WComposantVariable _variable = null;
      String _codeService;
      try {
        // fParam1 must be the reference of a Variable component in the service's prescription; a
        // failed lookup, or a component of another type, is rethrown with a message naming the
        // urn.
        _variable = (WComposantVariable) fService.hGetUnivers().hGetContenuMgr().hGetComposantParRef(fService.hGetPrescription(), fParam1);
        _codeService = _variable.hGetCodeServiceEdition().hGetValue(this, fService, null);
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "L'urn d'accès à la variable '" + fParam1 + "' dans la prescription " + fService.hGetPrescription() + " est incorrecte ou ne pointe pas sur un composant de type 'Variable'.");
      }
      try {
        // A service defined in the prescription takes precedence over a universe service with the
        // same code.
        IWService _service = fService.hGetPrescription().hGetService(_codeService);
        if (_service == null) {
          _service = hGetUnivers().hGetService(_codeService);
        }
        // Any failure here, including a null service from both lookups, is reported as a missing
        // editing service, and the original exception is dropped.
        _dialog = _service.hNewDialog(this);
        _dialog.hSetParam(fParam1);
      } catch (Exception e) {
        throw HLogMgr.hNewException("Le service d'édition '" + _codeService + "' de la variable '" + fParam1 + "' n'existe pas.");
      }
    }  else if (hGetCdAction().equals(CDACTION_ENREG)) {
      String _urnVariable = null;
      String _valeurNew = null;
      // The comma must come after at least one character: "a/b,42" is accepted, while ",42" (index
      // 0) and "a/b" (index -1) are rejected.
      int i = fParam1.indexOf(',');
      if (i <= 0) {
        throw HLogMgr.hNewException("Aucune urn de variable dans le paraml '" + fParam1 + "' n'est définie (format : 'urnvariable,valeurvariable').");
      }
      // Only the first comma splits the string, so "a/b,1,2" stores the value "1,2" under the urn
      // "a/b".
      _urnVariable = fParam1.substring(0, i);
      _valeurNew = fParam1.substring(i + 1);
      ((WServiceVarPrescription)hGetService()).hSetValeurVariable(this, _urnVariable, _valeurNew);
    }
    // The parent dialog runs only when no editing service took over; otherwise the editing
    // service's dialog is returned in its place.
    if (_dialog == this) {
      return super.xExecute();
    }
    return _dialog;
  }


}
