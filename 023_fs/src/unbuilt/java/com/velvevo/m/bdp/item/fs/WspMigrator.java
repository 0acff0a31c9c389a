/*
 * Decides whether a workspace moving to a new workspace type needs migration, and applies that
 * migration by running Ant build files found in folders of the new type's resources. When the old
 * and new types share a URI, each updtTo_ folder whose version is above the workspace's current
 * version runs in sorted name order. Otherwise the migrFrom_ folder for the old URI is followed:
 * its updates run, then its migrTo_ step, which names the next type and version, until the new
 * type is reached; the new type's own updates above the reached version run last. Every step
 * appends to one timestamped log chosen at the start of run(). Only when all steps succeed does
 * the updater switch to the new workspace; otherwise the handler is told the migration failed and
 * the error goes to fErrorLog.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class WspMigrator implements Runnable {

  /**
   * Folder name prefixes: updtTo_ is followed by a version, migrFrom_ by an old type URI, and
   * migrTo_ by a target URI, '_' and a version.
   */
  public static final String PREFIXFOLDER_UPDTTO    = "updtTo_";
  public static final String PREFIXFOLDER_MIGRFROM  = "migrFrom_";
  public static final String PREFIXFOLDER_MIGRTO    = "migrTo_";
  
  protected HRepositoryFs2.WspHandler fWspHandler = null;
  protected HRepositoryFs2.WspHandler.WspTypeUpdater fWspUpdater = null;
  /**
   * Stays null unless run() fails while migrating or while switching.
   */
  protected IHLogMessage fErrorLog = null;
  /**
   * Set in run() before any step, because xExecuteMigration appends each step's output to it.
   */
  protected File fLog = null;
  
  /**
   * The old type is identified by fUri, or by fWspUpdateKey when fUri is null; with neither, no
   * migration is reported.
   */
  public static boolean isMigrationNeeded(HRepositoryFs2.WspType pOldWsp, HRepositoryFs2.WspType pNewWsp, IHSource pSrcNewWspTypeRes) {
    try {
      String vOldUri = pOldWsp.fUri != null ? pOldWsp.fUri : pOldWsp.fWspUpdateKey;
      if(vOldUri == null) return false;
      // Same uri -> Look for updt file with a version > previous
      if(vOldUri.equals( pNewWsp.fUri )) {
        // An old version not below the new one needs nothing, even if updtTo_ folders exist.
        if(pOldWsp.fWspCurrentVersion.compareTo( pNewWsp.fWspCurrentVersion ) >= 0) return false;
        // S'il existe un updt > old version alors il y a migration
        List vListMig = pSrcNewWspTypeRes.hGetNameChilds(2, null);
        if(vListMig == null) {
          return false;
        }
        for (int i = 0; i < vListMig.size(); i++) {
          String vMigr = (String)vListMig.get( i );
          if(vMigr.startsWith( PREFIXFOLDER_UPDTTO )) {
            // Only a strictly greater version counts, so a folder whose version equals the current
            // one does not trigger migration.
            if(new UpdtVersion(vMigr.substring( PREFIXFOLDER_UPDTTO.length() )).compareTo( pOldWsp.fWspCurrentVersion ) > 0) return true;
          }
        }
      }
      // Sinon, il existe une migration propre au type
      else {
        String vPath = PREFIXFOLDER_MIGRFROM+vOldUri;
        // Across types, versions are not compared; the status of the migrFrom_ entry for the old
        // URI alone decides.
        return pSrcNewWspTypeRes.hFindElemByPath( vPath ).hGetStatus() == 2;
      }
      return false;
    } catch (Exception e) {
      HLogMgr.hPublishException( e, "Look for migration failed." );
      return false;
    }
  }
  
  
  
  public WspMigrator(HRepositoryFs2.WspHandler pWspHanlder, HRepositoryFs2.WspHandler.WspTypeUpdater pWspUpdater) {
    fWspHandler = pWspHanlder;
    fWspUpdater = pWspUpdater;
  }

  
  @SuppressWarnings("unchecked")
  @Override
  public void run() {
    // On applique les migrations
    try {
      // The timestamp, down to milliseconds, keeps log names of separate runs distinct.
      fLog = new File(fWspHandler.fRootWsp.hFindSource( ".wspmigr"+new SimpleDateFormat("yyyyMMdd-HHmmss-SS").format( new Date(System.currentTimeMillis()) )+".log" ).hGetUrlFileFormat());
      String vOldUri = fWspHandler.fWspType.fUri != null ? fWspHandler.fWspType.fUri : fWspHandler.fWspType.fWspUpdateKey;
      if(vOldUri != null) {
        File vWspTypRoot = fWspUpdater.fNewWspTypeRes.getLocalFile();
        // Same wsp type: apply its own update folders
        if(vOldUri.equals( fWspUpdater.fNewWspType.fUri )) {
          // Execute all update files > current version
          String[] vListFiles = vWspTypRoot.list();
          if(vListFiles != null) {
            // Sorting makes update folders run in lexical name order.
            Arrays.sort( vListFiles );
            for (int i = 0; i < vListFiles.length; i++) {
              String vMigr = vListFiles[i];
              if(vMigr.startsWith( PREFIXFOLDER_UPDTTO )) {
                if(new UpdtVersion(vMigr.substring( PREFIXFOLDER_UPDTTO.length() )).compareTo( fWspHandler.fWspType.fWspCurrentVersion ) > 0) xExecuteMigration( new File(vWspTypRoot, vMigr) );
              }
            }
          }
        }
        // Other wsp type: follow the chain of migration folders
        else {
          String vPath = PREFIXFOLDER_MIGRFROM+vOldUri;
          File vMigrFrom = new File(vWspTypRoot, vPath);
          UpdtVersion vCurrentVersion = fWspHandler.fWspType.fWspCurrentVersion;
          // Each pass runs this migrFrom_ folder's updates above vCurrentVersion, then its migrTo_
          // step; the loop stops when the folder cannot be listed, has no migrTo_, or leads to the
          // new type.
          do {
            // Execute all update files > current version
            String[] vListFiles = vMigrFrom.list();
            if(vListFiles != null) {
              Arrays.sort( vListFiles );
              String vMigrTo = null;
              for (int i = 0; i < vListFiles.length; i++) {
                String vMigr = vListFiles[i];
                if(vMigr.startsWith( PREFIXFOLDER_UPDTTO )) {
                  if(new UpdtVersion(vMigr.substring( PREFIXFOLDER_UPDTTO.length() )).compareTo( vCurrentVersion ) > 0) xExecuteMigration( new File(vMigrFrom, vMigr) );
                }
                else if(vMigr.startsWith( PREFIXFOLDER_MIGRTO )) {
                  // Only the last migrTo_ folder in sorted order is kept and run.
                  vMigrTo = vMigr;
                }
              }
              if(vMigrTo != null) {
                xExecuteMigration(new File(vMigrFrom, vMigrTo));
                // The last '_' splits URI from version, e.g. migrTo_typeB_3 gives URI typeB and
                // version 3, so a URI may contain underscores.
                String vUriMigrTo = vMigrTo.substring( PREFIXFOLDER_MIGRTO.length(), vMigrTo.lastIndexOf( '_' ) );
                if(vUriMigrTo.equals( fWspUpdater.fNewWspType.fUri )) vMigrFrom = null;
                else vMigrFrom = new File(vWspTypRoot, PREFIXFOLDER_MIGRFROM+vUriMigrTo);
                vCurrentVersion = new UpdtVersion(vMigrTo.substring( vMigrTo.lastIndexOf( '_' ) + 1 ));
              } 
              else vMigrFrom = null;
            }
            else vMigrFrom = null;
            // Say that a last list of update files > previous current version must be done
          } while(vMigrFrom != null);
          // The new type's root updates run above the version reached by the chain, or above the
          // starting version if no migrTo_ step ran.
          String[] vListFiles = vWspTypRoot.list();
          if(vListFiles != null) {
            Arrays.sort( vListFiles );
            for (int i = 0; i < vListFiles.length; i++) {
              String vMigr = vListFiles[i];
              if(vMigr.startsWith( PREFIXFOLDER_UPDTTO )) {
                if(new UpdtVersion(vMigr.substring( PREFIXFOLDER_UPDTTO.length() )).compareTo( vCurrentVersion ) > 0) xExecuteMigration( new File(vWspTypRoot, vMigr) );
              }
            }
          }
        }
      }
    }
    catch (Throwable e) {
      // The return skips the switch, so a failed migration never activates the new workspace.
      fWspHandler.xMigrationFailed();
      fErrorLog = HLogMgr.hGetMessage( e );
      return;
    }
    // On switch le nouveau wsp
    try {
      fWspUpdater.switchNewWsp();
    } catch (Throwable e) {
      // A switch failure is only recorded; xMigrationFailed is not called here.
      fErrorLog = HLogMgr.hGetMessage( e );
    }
  }

  /**
   * Loaded on the first step and reused for later ones.
   */
  static Class sMigrateXslTaskClass;
  
  /**
   * Runs the default target of the folder's build.xml, with the folder as base dir and vWspRoot
   * set to the workspace root. Build failures are logged and propagate, so run() stops before
   * switching. Failures opening the log or loading the task class propagate.
   */
  protected void xExecuteMigration(File pFolderMigr) throws  Exception {
    Project vProject = new Project();
    // Set before init() so tasks resolve through this class's loader.
    vProject.setCoreLoader( getClass().getClassLoader() );
    // Registers migrateXsl so build files can use it as a task.
    vProject.addTaskDefinition( "migrateXsl", sMigrateXslTaskClass == null ? (sMigrateXslTaskClass = classForName( "com.velvevo.m.co.ant.MigrateXslTask" )) : sMigrateXslTaskClass );
    vProject.init();
    vProject.setBaseDir( pFolderMigr );
    // As a user property, vWspRoot cannot be overridden by property tasks inside build.xml.
    vProject.setUserProperty("vWspRoot", fWspHandler.fRootWsp.hGetUrlFileFormat());
    DefaultLogger vLogger = new DefaultLogger();
    // Opened in append mode so all steps of one run share the log.
    PrintStream vStreamLog = new PrintStream(new FileOutputStream(fLog, true)); 
    try {
      vStreamLog.println();
      vStreamLog.println("####################################");
      // The header names parent and step folder, e.g. migrFrom_x / updtTo_y.
      vStreamLog.print(pFolderMigr.getParentFile().getName());
      vStreamLog.print(" / ");
      vStreamLog.println(pFolderMigr.getName());
      vStreamLog.println("####################################");
      vLogger.setOutputPrintStream(vStreamLog);
      vLogger.setErrorPrintStream(vStreamLog);
      vLogger.setMessageOutputLevel( Project.MSG_INFO );
      vProject.addBuildListener( vLogger );
      ProjectHelper.getProjectHelper().parse( vProject, new File(pFolderMigr, "build.xml") );
      // Only the default target runs; a build file without one is not handled specially here.
      vProject.executeTarget(vProject.getDefaultTarget());
    } catch (Throwable e) {
      HLogMgr.hPublishException("Execute build.xml file exception (migration) :  "+e);
      // Exceptions are rethrown unchanged, while Errors are wrapped to fit the throws clause.
      if(e instanceof Exception) throw (Exception)e;
      throw new Exception(e);
    }
    finally {
      vStreamLog.close();
    }
  }
  
  /**
   * Turns a missing class into an unchecked NoClassDefFoundError; in xExecuteMigration it is
   * caught by the Throwable handler and rethrown wrapped in an Exception.
   */
  static Class classForName(String pClassName) {
    try {
      return Class.forName( pClassName );
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
