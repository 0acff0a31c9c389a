package webeq3.app;

import java.awt.Frame;

/**
 * Stand-in for WebEQ's application handler (WebEQ 3, served by no registry): holds the frame the
 * renderer draws with.
 */
public class Handler {

  protected Frame fFrame = null;

  public void setParameters(Frame pFrame, Object pParameters) {
    fFrame = pFrame;
  }
}
