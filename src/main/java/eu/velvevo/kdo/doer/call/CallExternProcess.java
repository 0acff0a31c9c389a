package eu.velvevo.kdo.doer.call;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.material.IMaterial;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appel, depuis un doer, d'un programme externe : les variables "${clé}" de sa ligne de commande sont
 * résolues par resolveVar pour la matière en cours ; les sous-classes y ajoutent leurs variables.
 */
public abstract class CallExternProcess {

  /**
   * Matches "${key}" with a non-empty key containing no "}"; "${}" is left in the argument
   * unchanged.
   */
  protected static final Pattern sVarPattern = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Valeur de la variable pKey : "srcUri" l'uri de la source de la matière, "destUri" l'uri de la
   * page en cours, sinon la propriété pKey du générateur ; null si elle n'est pas définie.
   */
  public String resolveVar(String pKey, IMaterial pMaterial, DoCtx pCtx) {
    switch (pKey) {
      case "srcUri":
        return pMaterial.getSrcNode().getSrcUri();
      case "destUri":
        return pCtx.getGenerator().getCurrentDestUri();
      default:
        Object vProp = pCtx.getGenerator().getProperty(pKey);
        // Non-string properties are turned into text with toString.
        return vProp != null ? vProp.toString() : null;
    }
  }

  /** pArg, chaque "${clé}" remplacée par sa valeur ; une variable non définie est une erreur. */
  public String resolveArg(String pArg, IMaterial pMaterial, DoCtx pCtx) throws Exception {
    Matcher vMatcher = sVarPattern.matcher(pArg);
    StringBuilder vSb = new StringBuilder(pArg.length());
    while (vMatcher.find()) {
      String vValue = resolveVar(vMatcher.group(1), pMaterial, pCtx);
      // Resolution stops at the first undefined variable; no partly resolved argument is returned.
      if (vValue == null) throw new ScException("Undefined variable '" + vMatcher.group(1) + "' in: " + pArg);
      // quoteReplacement keeps "$" and "\" in values literal; otherwise appendReplacement would
      // read them as group references.
      vMatcher.appendReplacement(vSb, Matcher.quoteReplacement(vValue));
    }
    return vMatcher.appendTail(vSb).toString();
  }

  /**
   * Exécute la commande pCommand, ses arguments résolus, sa sortie standard (et d'erreur) copiée
   * dans pOut s'il n'est pas null.
   * @return le code de sortie du programme.
   */
  public int call(List<String> pCommand, IMaterial pMaterial, DoCtx pCtx, OutputStream pOut) throws Exception {
    // Each argument is resolved separately and no shell splits it, so a value containing spaces
    // stays one argument.
    List<String> vCommand = new ArrayList<String>(pCommand.size());
    for (String vArg : pCommand) vCommand.add(resolveArg(vArg, pMaterial, pCtx));
    // Merging stderr into stdout leaves one stream to drain, so a full stderr pipe cannot block
    // the program.
    Process vProcess = new ProcessBuilder(vCommand).redirectErrorStream(true).start();
    try (InputStream vIn = vProcess.getInputStream()) {
      // The output is drained even without pOut; otherwise a full pipe would block the program and
      // waitFor would never return.
      if (pOut != null) vIn.transferTo(pOut);
      else vIn.transferTo(OutputStream.nullOutputStream());
    }
    // Called after the output reached its end, so it waits only for the program to exit.
    return vProcess.waitFor();
  }
}
