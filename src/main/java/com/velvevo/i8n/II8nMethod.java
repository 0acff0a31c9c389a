package com.velvevo.i8n;

import java.io.IOException;

/**
 * <p>
 * Interface d'une méthode de localisation. Cette méthode appartient à un format donné.
 * </p>
 */
public interface II8nMethod {

  /**
   * @return Le code identifiant la méthode.
   */
  public String getCode();
  
  public StringBuilder decodeText(StringBuilder pBuffer, String pMessage) throws IOException ;

  /**
   * Returns a command, which need not be the source command it was given.
   */
  public II8nCommand visitCommand(II8nCommand pCommandSource)  throws IOException;
  
  public StringBuilder encodeResult(StringBuilder pBuffer, String pMessage) throws IOException;
  
}
