package webeq3.util;

/**
 * Stand-in for WebEQ's output handler (WebEQ 3, served by no registry): collects the scanner's
 * messages into a buffer.
 */
public class OutputHandler {

  protected StringBuffer fBuffer;

  public OutputHandler(StringBuffer pBuffer) {
    fBuffer = pBuffer;
  }

  public void println(String pMessage) {
    fBuffer.append(pMessage).append('\n');
  }

  public void close() {
  }
}
