package webeq3.util;

/**
 * Stand-in for WebEQ's error handler (WebEQ 3, served by no registry): collects the scanner's
 * errors into a buffer.
 */
public class ErrorHandler extends OutputHandler {

  public ErrorHandler(StringBuffer pBuffer) {
    super(pBuffer);
  }
}
