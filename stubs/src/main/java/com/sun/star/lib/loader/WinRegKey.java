/*
 * Stand-in for the Windows registry reader of the LibreOffice SDK loader classes
 * (com.sun.star.lib.loader.WinRegKey), which no Maven registry serves. Only the members that the
 * callers use: it reads a string value through the Windows "reg query" command, and fails with an
 * exception where there is no Windows registry.
 */
package com.sun.star.lib.loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class WinRegKey {

  protected final String fRootKeyName;
  protected final String fSubKeyName;

  /**
   * @param pRootKeyName root key, e.g. HKEY_CURRENT_USER or HKCU.
   * @param pSubKeyName path of the key under the root, with backslashes.
   */
  public WinRegKey(String pRootKeyName, String pSubKeyName) {
    fRootKeyName = pRootKeyName;
    fSubKeyName = pSubKeyName;
  }

  /**
   * @param pValueName name of the value, "" for the default value of the key.
   * @return the string value.
   * @throws Exception if there is no Windows registry, or no such key or value.
   */
  public String getStringValue(String pValueName) throws Exception {
    if (!System.getProperty("os.name", "").startsWith("Windows")) {
      // A plain Exception here, where the SDK class throws WinRegKeyException.
      throw new Exception("No Windows registry on this system to read " + fRootKeyName + "\\" + fSubKeyName);
    }
    String vKey = fRootKeyName + "\\" + fSubKeyName;
    ProcessBuilder vPb = pValueName.length() == 0 ? new ProcessBuilder("reg", "query", vKey, "/ve") : new ProcessBuilder("reg", "query", vKey, "/v", pValueName);
    Process vProc = vPb.redirectErrorStream(true).start();
    String vValue = null;
    try (BufferedReader vReader = new BufferedReader(new InputStreamReader(vProc.getInputStream(), Charset.defaultCharset()))) {
      for (String vLine; (vLine = vReader.readLine()) != null;) {
        // Value lines read: "    <name>    REG_SZ    <data>".
        int vType = vLine.indexOf("REG_");
        if (vValue == null && vType > 0 && vLine.startsWith("    ")) {
          int vData = vLine.indexOf("    ", vType);
          vValue = vData < 0 ? "" : vLine.substring(vData + 4);
        }
      }
    }
    if (vProc.waitFor() != 0 || vValue == null) {
      throw new Exception("Registry value '" + pValueName + "' not found in " + vKey);
    }
    return vValue;
  }
}
