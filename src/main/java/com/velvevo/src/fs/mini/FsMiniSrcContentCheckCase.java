/*
 * Adds a case check to content status. When the check is on, an existing file or folder whose
 * canonical path does not end with the requested URI, letter for letter, reports -2 instead of 1
 * or 2. The check is on by default only when the os.name property starts with windows, ignoring
 * case. The static flag switches it for every instance.
 */
package com.velvevo.src.fs.mini;

import java.io.File;

public class FsMiniSrcContentCheckCase extends FsMiniSrcContent {

  public static final boolean DEFAULT_CHECK_CASE = System.getProperty( "os.name")
      .regionMatches(true,0,"windows",0,7);

  public static boolean sCheckCase = DEFAULT_CHECK_CASE;

  protected String fUri = null;

  /**
   * Walks the URI and the canonical path backwards together, and a slash in the URI is accepted
   * against any path character. Example: C:\Data\a.txt against /data/a.txt matches until d meets
   * D, and returns false.
   */
  static public boolean checkCase(String pCanonicalPath, String pUri) throws Exception {
    int pUriIndex,pCanonicalIndex = pCanonicalPath.length() - 1;
    char vCanonicalChar = pCanonicalPath.charAt(pCanonicalIndex);
    if (vCanonicalChar == File.pathSeparatorChar){
     --pCanonicalIndex;
     vCanonicalChar = pCanonicalPath.charAt(pCanonicalIndex);
    }
    char vUriChar;
    for (pUriIndex = pUri.length() - 1; pUriIndex >= 0; --pUriIndex) {
      vUriChar = pUri.charAt(pUriIndex);
      if (vUriChar != '/'
          && vUriChar != vCanonicalChar)
        return false;
      vCanonicalChar =  pCanonicalPath.charAt(--pCanonicalIndex);
    }
    return true;
  }

  protected FsMiniSrcContentCheckCase(String pPathName) {
    super(pPathName);
  }

  protected FsMiniSrcContentCheckCase(File pParent, String pUri) {
    super(pParent, pUri);
    // Only this constructor records the URI; the single-path constructor leaves fUri null until
    // FsMiniSrcNode.initNode sets it.
    fUri = pUri;
  }

  protected boolean isCheckCase(){
    return sCheckCase;
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  // -2 : la casse ne correspond pas à l'uri
  @Override
  public int getContentStatus() throws Exception {
    if (isDirectory())
      return isCheckCase() && !checkCase(getCanonicalPath(), fUri)? -2: 2;
    if (isFile())
      return isCheckCase() && !checkCase(getCanonicalPath(), fUri)? -2: 1;
    return -1;
  }
}
