/*
 * Decides whether a workspace type and its options need migrating to a new type, and performs the
 * migration by running Ant build.xml scripts from the new type's resource folder against the
 * workspace content folder. One family of methods serves HRepositoryFs2 handlers and compares
 * UpdtVersion values; the other serves WspHandler and WspType and compares ScVersion values. In
 * the resource folder, updtTo_ folders update a type in place, while migrFrom_<uri> folders hold
 * updates plus migrTo_ steps that chain to other types. run chooses the path from the constructor
 * used: it runs the scripts, then switches the workspace to the new type. A script failure marks
 * the handler as failed and skips the switch, and every failure is kept for getErrorLog.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.ant.MigrateXslTask;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class WspMigrator implements Runnable {

   /**
    * Names an update folder updtTo_<version>, which runs when <version> is newer than the
    * workspace type's current version.
    */
   public static final String PREFIXFOLDER_UPDTTO = "updtTo_";
   /**
    * Names a folder migrFrom_<uri> under the new type's resource root, holding the scripts for
    * workspaces whose old type URI is <uri>.
    */
   public static final String PREFIXFOLDER_MIGRFROM = "migrFrom_";
   /**
    * Names a step migrTo_<uri>_<version>, which moves the workspace to type <uri> at <version>.
    * The URI is the text between this prefix and the last '_'.
    */
   public static final String PREFIXFOLDER_MIGRTO = "migrTo_";
   
   /**
    * Set by the HRepositoryFs2 constructor; run takes this path only when fHandler is null.
    */
   protected HRepositoryFs2.WspHandler fWspHandler = null;
   protected HRepositoryFs2.WspHandler.WspTypeUpdater fWspUpdater = null;
   
   /**
    * Stays null until a migration or switch throws.
    */
   protected IHLogMessage fErrorLog = null;
   /**
    * Set by run before any script runs; xExecuteMigration appends to it.
    */
   protected File fLog = null;

   /** Wsp d'un dépôt sur fournisseur de wsp (WspHandler) et son passage au nouveau type ; null pour un HRepositoryFs2.WspHandler. */
   protected WspHandler fHandler = null;
   protected WspHandler.WspTypeUpdater fUpdater = null;
   
   /**
    * Checks the root type first, then each option depth-first, stopping at the first type that
    * needs migrating. A null old type gives false, and an exception is published and also gives
    * false.
    */
   public static boolean isMigrationNeeded(HRepositoryFs2.WspType pOldWsp, HRepositoryFs2.WspType pNewWsp, ISrcNode pSrcNewWspTypeRes) {
      try {         
         if (pOldWsp == null) return false;
         if (xIsMigrationNeeded(pOldWsp, pNewWsp, pSrcNewWspTypeRes)) return true;            
         List vOpts = pOldWsp.fOptions;
         if (vOpts != null) {
            for (int i=0; i<vOpts.size(); i++) {
               if (isMigrationNeeded((HRepositoryFs2.WspType)vOpts.get(i), pNewWsp, pSrcNewWspTypeRes)) return true;
            }
            return false;
         } else return false;
         
      } catch (Exception e) {
         HLogMgr.hPublishException(e, "Look for migration failed.");
      }
      return false;
   }
   
   protected static boolean xIsMigrationNeeded(HRepositoryFs2.WspType pOldWsp, HRepositoryFs2.WspType pNewWsp, ISrcNode pSrcNewWspTypeRes) {
      try {         
         if (pOldWsp == null) return false;
         // A type without a URI is identified by its update key instead; if both are null, nothing
         // can be matched.
         String vOldUri = pOldWsp.fUri != null ? pOldWsp.fUri : pOldWsp.fWspUpdateKey;
         if (vOldUri == null) return false;
         if (vOldUri.equals(pNewWsp.fUri)) {            
            // An old version equal to or above the new type's version means there is nothing to
            // update.
            if (pOldWsp.fWspCurrentVersion.compareTo(pNewWsp.fWspCurrentVersion) >= 0) return false;
            List vListMig = pSrcNewWspTypeRes.listChildrenNames(null, 2);
            if (vListMig == null) return false;
            for (int i=0; i < vListMig.size(); i++) {
               String vMigr = (String) vListMig.get(i);
               // For example, with an old version 3 and children updtTo_2 and updtTo_4, updtTo_4
               // is newer than 3, so the result is true.
               if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new UpdtVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pOldWsp.fWspCurrentVersion) > 0) return true;
            }
            return false;

         } else {
            String vPath = PREFIXFOLDER_MIGRFROM.concat(vOldUri);
            // With a different URI, migration is needed when the migrFrom_<oldUri> node reports
            // content status 2.
            return pSrcNewWspTypeRes.findNodeChild(vPath).getContentStatus() == 2;
         }
      } catch (Exception e) {
         HLogMgr.hPublishException(e, "Look for migration failed.");
      }
      return false;
   }
   
   /**
    * Migration needed from the type of a workspace, its options included, to a new type whose
    * resource folder is pSrcNewWspTypeRes.
    */
   public static boolean isMigrationNeededTo(WspType pOldWspTypeRoot, WspType pNewWsp, ISrcNode pSrcNewWspTypeRes) {
      try {
         if (pOldWspTypeRoot == null) return false;
         if (isMigrationNeededFromTo(pOldWspTypeRoot, pNewWsp, pSrcNewWspTypeRes)) return true;
         List vOpts = pOldWspTypeRoot.getOptions();
         if (vOpts != null) {
            for (int i=0; i<vOpts.size(); i++) {
               // Recursing through isMigrationNeededTo also covers options nested inside options.
               if (isMigrationNeededTo((WspType)vOpts.get(i), pNewWsp, pSrcNewWspTypeRes)) return true;
            }
         }
      } catch (Exception e) {
         HLogMgr.hPublishException(e, "Look for migration failed.");
      }
      return false;
   }

   /**
    * Same rules as xIsMigrationNeeded, for one type: with the same URI, migration is needed only
    * when the old version is lower and some updtTo_<version> child is newer than it; with another
    * URI, when a migrFrom_<oldUri> folder exists.
    */
   public static boolean isMigrationNeededFromTo(WspType pOldWsp, WspType pNewWsp, ISrcNode pSrcNewWspTypeRes) {
      try {
         if (pOldWsp == null) return false;
         String vOldUri = pOldWsp.getUri() != null ? pOldWsp.getUri() : pOldWsp.getKey();
         if (vOldUri == null) return false;
         if (vOldUri.equals(pNewWsp.getUri())) {
            // Compares ScVersion values here, where xIsMigrationNeeded compares UpdtVersion
            // values.
            if (pOldWsp.getWspVersion().compareTo(pNewWsp.getWspVersion()) >= 0) return false;
            List vListMig = pSrcNewWspTypeRes.listChildrenNames(null, 2);
            if (vListMig == null) return false;
            for (int i=0; i < vListMig.size(); i++) {
               String vMigr = (String) vListMig.get(i);
               if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pOldWsp.getWspVersion()) > 0) return true;
            }
            return false;
         } else {
            return pSrcNewWspTypeRes.findNodeChild(PREFIXFOLDER_MIGRFROM.concat(vOldUri)).getContentStatus() == 2;
         }
      } catch (Exception e) {
         HLogMgr.hPublishException(e, "Look for migration failed.");
      }
      return false;
   }

   /**
    * With this constructor fHandler stays null, so run uses the HRepositoryFs2 path.
    */
   public WspMigrator(HRepositoryFs2.WspHandler pWspHanlder, HRepositoryFs2.WspHandler.WspTypeUpdater pWspUpdater) {
      fWspHandler = pWspHanlder;
      fWspUpdater = pWspUpdater;
   }
   
   /**
    * Migration d'un wsp d'un dépôt sur fournisseur de wsp : elle s'exécute dans le thread qui l'a
    * prise (WspHandler.xStartMigration), puis le wsp passe au nouveau type.
    */
   public WspMigrator(WspHandler pWspHandler, WspHandler.WspTypeUpdater pWspUpdater) {
      fHandler = pWspHandler;
      fUpdater = pWspUpdater;
   }

   /** Le message de l'échec de la migration ou du passage au nouveau type, null s'ils ont abouti. */
   public IHLogMessage getErrorLog() {
      return fErrorLog;
   }

   /**
    * Les conditions à réunir avant de migrer, null si la migration peut être lancée : les scripts de
    * migration s'exécutent sur le dossier du contenu du workspace, qui doit donc être un dossier du
    * système de fichiers.
    */
   public ILogMsg checkBeforeMigration() throws Exception {
      // A null file path means the content root is not a file-system folder, so the scripts would
      // have no vWspRoot to work on.
      if (SrcFeatureAlternateUrl.getFilePath(fWspHandler.getContentRoot()) == null) {
         return new LogMsg("Le contenu de l'atelier '%s' n'est pas dans un dossier du système de fichiers : il ne peut être migré.", fWspHandler.fCode);
      }
      return null;
   }

   public void run() {
      if (fHandler != null) {
         xRunForHandler();
         return;
      }
      //Migr
      try {
         // The log goes in the content folder, named .wspmigr plus a timestamp in the pattern
         // yyyyMMdd-HHmmss-SS, then .log. Every script of this run appends to it.
         fLog = new File(SrcFeatureAlternateUrl.getFilePath(fWspHandler.getContentRoot()), ".wspmigr"+(new SimpleDateFormat("yyyyMMdd-HHmmss-SS").format(new Date(System.currentTimeMillis())))+".log");         
         xMigrateForWspUpdater(fWspUpdater);
      } catch (Throwable e) {         
         // Returning here skips switchNewWsp, so the workspace keeps its old type after a failed
         // script.
         fWspHandler.xMigrationFailed();         
         this.fErrorLog = HLogMgr.hGetMessage(e);
         return;
      }      
      //Switch new Wsp
      try {
         // Reached only after all scripts succeed. A failed switch is recorded, but the handler is
         // not marked failed.
         this.fWspUpdater.switchNewWsp();
      } catch (Throwable e) {
         this.fErrorLog = HLogMgr.hGetMessage(e);
      }
   }
   
   /**
    * Comme run, pour un WspHandler : les scripts du type du wsp et de ses options vers le nouveau
    * type, puis le passage au nouveau type.
    */
   protected void xRunForHandler() {
      try {
         ISrcNode vContentRoot = fHandler.getContentRoot();
         fLog = new File(SrcFeatureAlternateUrl.getFilePath(vContentRoot), ".wspmigr"+(new SimpleDateFormat("yyyyMMdd-HHmmss-SS").format(new Date(System.currentTimeMillis())))+".log");
         // The new type's resource folder, as a local file, is the root searched for the updtTo_
         // and migrFrom_ folders.
         File vWspTypRoot = fUpdater.getNewWspType().getWspUpdateRes().getAvailableRes().getLocalFile();
         // Starts from the root type of the workspace, so the root and all of its options are
         // migrated.
         xMigrateTypeAndOptions(fHandler.getWspType().getWspTypeRoot(), fUpdater.getNewWspType(), vWspTypRoot);
      } catch (Throwable e) {
         fHandler.xMigrationFailed();
         this.fErrorLog = HLogMgr.hGetMessage(e);
         return;
      }
      // Called only after every script has succeeded, and before the switch, so a failed switch
      // still leaves the migration marked done.
      fHandler.xMigrationDone();
      try {
         fUpdater.switchToNewWspType();
      } catch (Throwable e) {
         this.fErrorLog = HLogMgr.hGetMessage(e);
      }
   }

   /**
    * Migrates the given type first, then each option depth-first, all toward the same new type and
    * resource folder.
    */
   protected void xMigrateTypeAndOptions(WspType pOldWspType, WspType pNewWspType, File pWspTypRoot) throws Exception {
      xLookForMigration(pOldWspType, pNewWspType, pWspTypRoot);
      List vOpts = pOldWspType.getOptions();
      if (vOpts != null) {
         for (int i=0; i<vOpts.size(); i++) {
            xMigrateTypeAndOptions((WspType)vOpts.get(i), pNewWspType, pWspTypRoot);
         }
      }
   }

   /**
    * Mêmes règles que xLookForMigration(HRepositoryFs2.WspType...), pour les types d'un WspHandler.
    */
   protected void xLookForMigration(WspType pOldWspType, WspType pNewWspType, File pWspTypRoot) throws Exception {
      String vOldUri = pOldWspType.getUri() != null ? pOldWspType.getUri() : pOldWspType.getKey();
      if (vOldUri == null) return;
      if (vOldUri.equals(pNewWspType.getUri())) {
         // With the same URI, every updtTo_ folder newer than the old version runs. Unlike
         // isMigrationNeededFromTo, there is no check against the new type's version, and any
         // migrTo_ name returned is ignored.
         xExecuteUpdates(pWspTypRoot, pOldWspType.getWspVersion());
      } else {
         File vMigrFrom = new File(pWspTypRoot, PREFIXFOLDER_MIGRFROM.concat(vOldUri));
         ScVersion vCurrentVersion = pOldWspType.getWspVersion();
         // Follows a chain of types. For example, old type A at 1 with migrFrom_A holding updtTo_2
         // and migrTo_B_3 runs updtTo_2, then migrTo_B_3, making the current type B at 3. If B is
         // the new URI, root updates newer than 3 run; otherwise the chain goes on in migrFrom_B.
         while (true) {
            String vMigrTo = xExecuteUpdates(vMigrFrom, vCurrentVersion);
            // With no migrTo_ step, or no migrFrom_ folder at all, the chain stops without running
            // the root updates.
            if (vMigrTo == null) return;
            xExecuteMigration(new File(vMigrFrom, vMigrTo));
            // The last '_' splits the name, so for migrTo_my_type_3 the URI is my_type and the
            // version is 3.
            String vUriMigrTo = vMigrTo.substring(PREFIXFOLDER_MIGRTO.length(), vMigrTo.lastIndexOf('_'));
            vCurrentVersion = new ScVersion(vMigrTo.substring(vMigrTo.lastIndexOf('_')+1));
            if (vUriMigrTo.equals(pNewWspType.getUri())) {
               xExecuteUpdates(pWspTypRoot, vCurrentVersion);
               return;
            }
            vMigrFrom = new File(pWspTypRoot, PREFIXFOLDER_MIGRFROM.concat(vUriMigrTo));
         }
      }
   }

   /**
    * Exécute, dans l'ordre de leurs versions, les dossiers updtTo_ de pFolder plus récents que
    * pVersion ; retourne le dernier dossier migrTo_ de pFolder, null s'il n'y en a pas.
    */
   protected String xExecuteUpdates(File pFolder, ScVersion pVersion) throws Exception {
      // list() returns null when the folder does not exist or cannot be read, and then nothing
      // runs.
      String[] vListFiles = pFolder.list();
      if (vListFiles == null) return null;
      // Sorting puts the updtTo_ folders in ScVersion order, so they run oldest first.
      xSortByVersion(vListFiles, true);
      String vMigrTo = null;
      for (int i=0; i < vListFiles.length; i++) {
         String vMigr = vListFiles[i];
         if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pVersion) > 0) {
            xExecuteMigration(new File(pFolder, vMigr));
         } else if (vMigr.startsWith(PREFIXFOLDER_MIGRTO)) {
            // If several migrTo_ folders exist, the last one in sort order is returned.
            vMigrTo = vMigr;
         }
      }
      return vMigrTo;
   }

   /** Sorts names: updtTo_ folders by version among themselves, other names by String order. */
   private static void xSortByVersion(String[] pNames, final boolean pScVersion) {
      Arrays.sort(pNames, new Comparator() {
         public int compare(Object pO1, Object pO2) {
            String v1 = (String) pO1;
            String v2 = (String) pO2;
            if (v1.startsWith(PREFIXFOLDER_UPDTTO) && v2.startsWith(PREFIXFOLDER_UPDTTO)) {
               try {
                  String s1 = v1.substring(PREFIXFOLDER_UPDTTO.length());
                  String s2 = v2.substring(PREFIXFOLDER_UPDTTO.length());
                  int vRes = pScVersion ? new ScVersion(s1).compareTo(new ScVersion(s2)) : new UpdtVersion(s1).compareTo(new UpdtVersion(s2));
                  if (vRes != 0) return vRes;
               } catch (Exception e) {
                  // Not a version: String order.
               }
            }
            return v1.compareTo(v2);
         }
      });
   }

   /**
    * Migrates the handler's root type and its options when this updater has a new type resource.
    * It then recurses into the option updaters, and each nested updater again matches the
    * handler's root type and options against its own new type.
    */
   protected void xMigrateForWspUpdater(HRepositoryFs2.WspHandler.WspTypeUpdater pWspUpdater) throws Exception {
      if (pWspUpdater.fNewWspTypeRes != null) {
         xLookForMigration(fWspHandler.fWspType, pWspUpdater.fNewWspType, pWspUpdater.fNewWspTypeRes);
         xMigrateOptionsForNewWspType(this.fWspHandler.fWspType.fOptions, pWspUpdater.fNewWspType, pWspUpdater.fNewWspTypeRes);
      }
      if (pWspUpdater.fOptionsUpdater != null) {
         for (int i=0; i<pWspUpdater.fOptionsUpdater.size(); i++) {
            HRepositoryFs2.WspHandler.WspTypeUpdater vOptionUpdater = (HRepositoryFs2.WspHandler.WspTypeUpdater)pWspUpdater.fOptionsUpdater.get(i);
            xMigrateForWspUpdater(vOptionUpdater);
         }
      }
   }
   
   /**
    * Walks options depth-first, so nested options are migrated right after their parent.
    */
   protected void xMigrateOptionsForNewWspType(List pOptions, HRepositoryFs2.WspType pNewWspType, IUpdtRes pNewWspTypeRes) throws Exception {
      if (pOptions != null) {
         for (int i=0; i<pOptions.size(); i++) {
            HRepositoryFs2.WspType vOpt = (HRepositoryFs2.WspType)pOptions.get(i);
            xLookForMigration (vOpt, pNewWspType, pNewWspTypeRes);
            xMigrateOptionsForNewWspType(vOpt.fOptions, pNewWspType, pNewWspTypeRes);
         }
      }
   }
   
   /**
    * Follows the same rules as the ScVersion overload, written inline with UpdtVersion and the
    * local file of pNewWspTypeRes.
    */
   protected void xLookForMigration(HRepositoryFs2.WspType pOldWspType, HRepositoryFs2.WspType pNewWspType, IUpdtRes pNewWspTypeRes) throws Exception {
      String vOldUri = pOldWspType.fUri != null ? pOldWspType.fUri : pOldWspType.fWspUpdateKey;
      if (vOldUri != null) {
         File vWspTypRoot = pNewWspTypeRes.getLocalFile();
         if (vOldUri.equals(pNewWspType.fUri)) {
            //LookForMigr up
            String[] vListFiles = vWspTypRoot.list();
            if (vListFiles != null) {
               // Scripts run in version order, so "updtTo_9" runs before "updtTo_10".
               xSortByVersion(vListFiles, false);
               for (int i=0; i < vListFiles.length; i++) {
                  String vMigr = vListFiles[i];
                  if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new UpdtVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pOldWspType.fWspCurrentVersion) > 0) {
                     xExecuteMigration(new File(vWspTypRoot, vMigr));
                  }
               }
            }            
            
         } else {
            String vPath = PREFIXFOLDER_MIGRFROM.concat(vOldUri);
            File vMigrFrom = new File(vWspTypRoot, vPath);
            UpdtVersion vCurrentVersion = pOldWspType.fWspCurrentVersion;
            while (true) {
               //Look for migr up
               String[] vListFiles = vMigrFrom.list();
               // A missing migrFrom_ folder ends the loop, and with it the method, without any
               // root updates.
               if (vListFiles == null) break;
               xSortByVersion(vListFiles, false);
               String vMigrTo = null;
               for (int i=0; i < vListFiles.length; i++) {
                  String vMigr = vListFiles[i];
                  if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new UpdtVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(vCurrentVersion) > 0) {
                     xExecuteMigration(new File(vMigrFrom, vMigr));
                  } else if (vMigr.startsWith(PREFIXFOLDER_MIGRTO)) {
                     vMigrTo = vMigr;
                  }
               }
               // With no migrTo_ step in this folder, the chain stops and the root updtTo_ folders
               // are not run.
               if (vMigrTo == null) return;                 //Migr to do doesn't exists, 
               xExecuteMigration(new File(vMigrFrom, vMigrTo));
               String vUriMigrTo = vMigrTo.substring(PREFIXFOLDER_MIGRTO.length(), vMigrTo.lastIndexOf('_'));
               // The version after the last '_' becomes the base for the next updtTo_ comparisons.
               vCurrentVersion = new UpdtVersion(vMigrTo.substring(vMigrTo.lastIndexOf('_')+1));
               if (vUriMigrTo.equals(pNewWspType.fUri)) {
                  //look for up
                  vListFiles = vWspTypRoot.list();
                  if (vListFiles != null) {
                     xSortByVersion(vListFiles, false);
                     for (int i=0; i < vListFiles.length; i++) {
                        String vMigr = vListFiles[i];
                        if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new UpdtVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(vCurrentVersion) > 0) {
                           xExecuteMigration(new File(vWspTypRoot, vMigr));
                        }
                     }
                  }
                  return;
               }               
               // Continues in the migrFrom_ folder of the type just reached.
               vMigrFrom = new File(vWspTypRoot, PREFIXFOLDER_MIGRFROM.concat(vUriMigrTo));               
            }
         }
      }      
   }
   
   /**
    * Runs the default target of the folder's build.xml with Ant. Build errors are published and
    * passed on, so run stops before the switch.
    */
   protected void xExecuteMigration(File pFolderMigr) throws Exception {
      // A fresh Ant project is built for each script folder, with this class's loader and the
      // migrateXsl task registered before init.
      Project vProject = new Project();
      vProject.setCoreLoader(this.getClass().getClassLoader());
      vProject.addTaskDefinition("migrateXsl", MigrateXslTask.class);
      vProject.init();
      vProject.setBaseDir(pFolderMigr);
      // The content folder path is given to build.xml under two property names. It comes from
      // fHandler when set, otherwise from fWspHandler.
      String vWspRoot = SrcFeatureAlternateUrl.getFilePath(fHandler != null ? fHandler.getContentRoot() : fWspHandler.getContentRoot());
      vProject.setUserProperty("vWspRoot", vWspRoot);
      vProject.setUserProperty("scenari.wsp.path", vWspRoot);      

      DefaultLogger vLogger = new DefaultLogger();
      // Opened in append mode, so fLog must already be set by run; each script adds its own
      // section.
      PrintStream vStreamLog = new PrintStream(new FileOutputStream(fLog, true));
      try {         
         vStreamLog.println();
         vStreamLog.println("####################################");
         // Heads each section with the parent and folder names, for example migrFrom_A /
         // migrTo_B_3.
         vStreamLog.print(pFolderMigr.getParentFile().getName()); vStreamLog.print(" / "); vStreamLog.println(pFolderMigr.getName());         
         vStreamLog.println("####################################");

         vLogger.setOutputPrintStream(vStreamLog);
         vLogger.setErrorPrintStream(vStreamLog);
         vLogger.setMessageOutputLevel(Project.MSG_INFO);
         vProject.addBuildListener(vLogger);
         ProjectHelper.getProjectHelper().parse(vProject, new File(pFolderMigr, "build.xml"));
         // Only the default target of build.xml runs.
         vProject.executeTarget(vProject.getDefaultTarget());

      } catch (Throwable e) {
         HLogMgr.hPublishException("Execute build.xml file exception (migration) :  " + "" + e);
         if (e instanceof Exception) throw (Exception) e;
         // Throwables that are not Exceptions are wrapped, so callers only have to handle
         // Exception.
         throw new Exception(e);
      } finally {
         // The log stream is closed whether the script succeeds or fails.
         vStreamLog.close();
      }
   }
   
}
