package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XBoolean;
import org.apache.xpath.objects.XObject;

/**
 * Fonction retournant true si l'exécution en cours n'a pas existé.
 * Si elle existe dans un fils alors la fonction doit, techniquement, retourner false.
 * Mais comme sémantiquement on souhaite tester si on peut vraiment se rendre sur le fils, 
 * la fonction retourne true si le fils s'est vu déjà exécuter pour tout cas où cela 
 * serait exécuter une nouvelle fois. 
 * Si elle existe dans un père alors la fonction doit, techniquement, retourner true.
 * Mais comme sémantiquement c'est un cycle et donc qu'il n'y a pas d'autre moyen d'arriver 
 * sur le père, la fonction retourne false.
 * Exemple : si le dialog testé s'exécute de A vers B vers C et que D testé la "fonction". 
 * Alors serait true que si D s'exécute si il est un fils de B. Dans tous les autres cas 
 * cela serait false.
 */
public class ZXPathCheckNoCycleAgent extends ZXPath {

  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // No arguments: the dialog and agents all come from the execution context.
    if (argNum != 0)
      throw new WrongNumberArgsException("0");
  }

  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression,
   *      int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    throw new WrongNumberArgsException("0");
  }

  /**
   * Execute the function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(xctxt);
    // The context dialog must be an IWADialog; any other dialog type raises ClassCastException.
    IWAgent agent = ((IWADialog)dialog).hGetAgent();
    IWAgent agentLastExec = wGetAgentFromCtx(xctxt);
    // The top stack entry (size - 1) is never compared. The walk goes from the most recent
    // remaining entry downward.
    for (int i = dialog.hExecStackSize() - 2; i >= 0; i--) { 
      Object refAgent = dialog.hExecStackGet(i);
      // Si agent est présent dans sous arborescence des pères de agentExec
      if (refAgent == agent) return XBoolean.S_TRUE;
      // Si agent est présent dans sous arborescence d'un fils
      if (refAgent == agentLastExec) return XBoolean.S_FALSE;
    }
    // Neither was found, or the stack holds fewer than two entries: true.
    return XBoolean.S_TRUE;
  }
  
  /**
   * Indique si la fonction permet de prendre le dialog par défaut.
   * Si la fonction renvoi true, alors si la fonction n'est pas appelé avec un premier paramètre permettant
   * d'identifier un agent, alors le dialog par défaut sera utilisé à la place 
   */
  protected boolean wIsUseDefaultDialog() {
  	return true;
  }
}
