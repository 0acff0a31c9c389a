package webeq3.wizard;

import webeq3.app.Handler;
import webeq3.license.Key;

/**
 * Stand-in for WebEQ's scanner (WebEQ 3, a commercial MathML renderer served by no registry).
 * Rendering needs a licence and this stand-in accepts none: process always refuses the key, so
 * the licence check stays in force and no image is made.
 */
public class Scanner {

  protected Handler fHandler;

  public Scanner(Handler pHandler) {
    fHandler = pHandler;
  }

  public void process(ScannerOptions pOptions) throws Exception {
    if (!new Key().isValid(pOptions.fKeyString)) {
      String vMsg = "WebEQ : licence refusée" + (pOptions.fKeyString == null ? " (aucune clé)." : ".");
      if (pOptions.fErr != null) pOptions.fErr.println(vMsg);
      throw new Exception(vMsg);
    }
  }
}
