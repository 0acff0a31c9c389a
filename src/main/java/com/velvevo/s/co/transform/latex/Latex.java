package com.velvevo.s.co.transform.latex;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/***
 * <p>
 * Host the logic to find the Latex bin folder
 * </p>
 */
public class Latex {
  
  /**
   * The user folder inside where is installed the LaTeX program.
   */
  protected static String sLatexBinFolderPath = null;
  
  /**
   * A map of already resolved paths. 
   */
  protected static Map<String, String> sMapCommand = new Hashtable<String, String>();

  /**
   * The operating system on which the application is run.
   */
  protected final static boolean ISWIN;
  static {
    String os = System.getProperty("os.name");
    ISWIN = os.toLowerCase().startsWith("windows");
  }

  /***
   * <p>
   * Set the user folder where is installed the LaTeX program.
   * </p>
   * @param pLatexBinPath
   */
  public static void setLatexBinFolderPath(String pLatexBinPath) {
    // Cached paths were resolved against the previous folder, so they are dropped whenever the
    // folder changes.
    sLatexBinFolderPath = pLatexBinPath;
    // Reset the cache map
    sMapCommand.clear();
  }

  /***
   * <p>
   * Return a command with the user folder to the fileName,
   * or the bare command if no folder is set.
   * </p>
   * @param pCommand
   * @return
   * @throws Exception
   */
  public static String getCommand(String pCommand) throws Exception {
    String cmd;
    // A null or empty folder means the bare command is returned, left to the system path, and
    // nothing is cached.
    if( sLatexBinFolderPath == null || sLatexBinFolderPath.length() == 0 ) {
      cmd= pCommand;
    } else {
      String tmpCmd= sMapCommand.get(pCommand);
      if( tmpCmd != null ) return tmpCmd;
      if( ISWIN ) {
        // On Windows ".exe" is appended and a missing separator is added as a backslash, e.g.
        // "C:\tex\bin" and "latex" give "C:\tex\bin\latex.exe".
        if( sLatexBinFolderPath.endsWith("\\") || sLatexBinFolderPath.endsWith("/") ) cmd= sLatexBinFolderPath+pCommand+".exe";
        else cmd= sLatexBinFolderPath+"\\"+pCommand+".exe";
      } else {
        if( sLatexBinFolderPath.endsWith("/") ) cmd= sLatexBinFolderPath+pCommand;
        else cmd= sLatexBinFolderPath+"/"+pCommand;
      }
      // Only existing regular files are cached, so a missing executable is checked again on the
      // next call.
      File fileInedxBin = new File(cmd).getCanonicalFile();
      if( fileInedxBin.isFile() ) {
        cmd= fileInedxBin.getPath();
        sMapCommand.put(pCommand,cmd);
      } else {
        throw new Exception("LaTeX executable not found at : "+cmd);
      }
    }
    return cmd;
  }
}
