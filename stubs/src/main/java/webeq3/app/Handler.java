package webeq3.app;

import java.awt.Frame;
import java.io.File;

import webeq3.license.Key;

/**
 * Stand-in for WebEQ's application handler (WebEQ 3, a commercial MathML renderer served by no
 * registry): it starts only with a licence key (the key file of the user's home folder), and the
 * stand-in's Key accepts none, so creating it always fails with the licence refusal, before any
 * frame is needed.
 */
public class Handler {

  public static final String KEY_FILE = System.getProperty("user.home") + File.separator + ".webeqrc-35";

  protected Frame fFrame = null;

  public Handler() throws Exception {
    Key vKey = new Key();
    if (!vKey.isValid(vKey.loadKeyString(KEY_FILE))) throw new Exception("WebEQ : licence refusée.");
  }

  public void setParameters(Frame pFrame, Object pParameters) {
    fFrame = pFrame;
  }
}
