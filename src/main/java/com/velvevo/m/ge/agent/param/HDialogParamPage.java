/*
 * Dialog for a parameter page whose default action is "Show" and whose result is always the
 * parampage.jsp path. Show and Reset do nothing and keep this dialog as the next one. Save parses
 * the request parameter into code/value pairs and pushes each value to the instance agent with
 * that reference when it is a parameter entry, which then notifies its own update. Any other
 * action falls through to the parent's handling. The sub-page and content getters evaluate the
 * component's data with this dialog and its agent.
 */
package com.velvevo.m.ge.agent.param;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.composant.param.WComposantParamPage;

import eu.velvevo.universe.execframe.IExecFrame;

public class HDialogParamPage extends HADialog {

  public static final String CDACTION_SHOW = "Show";

  public static final String CDACTION_SAVE = "Save";

  public static final String CDACTION_RESET = "Reset";

  public static String sPageResultat = "/comp/parampage.jsp";

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_SHOW;
  }

  public String hGetSubPages() throws Exception {
    return ((WComposantParamPage) fAgent.hGetComposant()).hGetSubPages().getString(this, fAgent, null);
  }

  public String hGetContent() throws Exception {
    return ((WComposantParamPage) fAgent.hGetComposant()).hGetContent().getString(this, fAgent, null);
  }

  @Override
  public Object getDialogResult(IExecFrame aExecFrame) {
    return sPageResultat;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    IHDialog nuDialog = this;
    String cdAction = hGetCdAction();
    if (cdAction.equals(CDACTION_SHOW)) {
    } else if (cdAction.equals(CDACTION_SAVE)) {
      // Paramètre : suites "code<TAB>valeur<TAB>" ; une tabulation doublée dans la valeur est un échappement
      String param = hGetParam();
      int pos = 0;
      int deb2 = param.indexOf('\t');
      // A tab at index 0 (empty first code, or an empty parameter with no tab at all) stops
      // parsing before any pair is read.
      while (deb2 > 0) {
        String cod = param.substring(pos, deb2);
        String val = null;
        int fin2;
        boolean continu;
        // A code ending in a newline, as in "a\n\tb\tv\t", has no value: it is trimmed to "a", the
        // value stays null and the next code starts right after this tab.
        if (cod.endsWith("\n")) {// Pas de valeur
          cod = cod.trim();
          fin2 = deb2;
        } else {
          fin2 = param.indexOf('\t', deb2 + 1);
          if (fin2 > 0) {
            val = param.substring(deb2 + 1, fin2);
            // A tab right after the closing tab escapes a tab: in "a\tx\t\ty\t" the value becomes
            // "x" plus "\ty", giving "x\ty", and fin2 moves to the tab after "y".
            do {
              continu = false;
              if (fin2 < param.length() - 1 && param.charAt(fin2 + 1) == '\t') {
                continu = true;
                int fin3 = param.indexOf('\t', fin2 + 2);
                if (fin3 >= 0) {
                  val = val.concat(param.substring(fin2 + 1, fin3));
                  fin2 = fin3;
                } else {
                  // A doubled tab with no later tab takes the rest of the string into the value
                  // and ends the scan.
                  val = val.concat(param.substring(fin2 + 1));
                  continu = false;
                  fin2 = param.length();
                }
              }
            } while (continu);

          } else {
            // A value with no closing tab runs to the end of the parameter.
            val = param.substring(deb2 + 1);
            fin2 = param.length();
          }
        }
        IWAgent agent = hGetInstance().hGetAgentParRef(cod);
        // Codes that match no agent, or an agent that is not a parameter entry, are skipped
        // without an error.
        if (agent != null && agent instanceof IHAgentParamEntry) {
          // A null value resets the entry to its default, and any string, including an empty one,
          // becomes the custom value.
          if (val == null)
            ((IHAgentParamEntry) agent).hRemoveValue();
          else
            ((IHAgentParamEntry) agent).hSetValue(val);
        }

        // Scanning resumes just after the value's closing tab, so the next code begins at that
        // position.
        pos = fin2 + 1;
        deb2 = param.indexOf('\t', pos);
      }
    } else if (cdAction.equals(CDACTION_RESET)) {

    } else {
      nuDialog = super.xExecute();
    }
    return nuDialog;
  }

}
