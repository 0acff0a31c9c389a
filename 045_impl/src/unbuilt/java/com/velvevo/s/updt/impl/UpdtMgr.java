/*
 * Keeps a tree of versioned resources under a root folder and installs new ones from jars. initMgr
 * must run first, because every other method builds its paths from the root, data and temp folders
 * it sets. A local search walks data/<key>/<major>/<medium>/<minor>, counting down from the
 * highest allowed version to the lowest. Providers are cached by URL in a list guarded by its own
 * lock. A jar install copies the input to a temp jar, unzips it into a random temp folder, and
 * hands the descriptor found there to a new provider, which installs every resource.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdtMgr implements IUpdtMgr {

  /**
   * Orders digit strings without parsing them. A longer string ranks higher, and equal lengths
   * compare char by char, so "10" ranks above "9" (length 2 against 1). Leading zeros count toward
   * length, so "007" ranks above "10".
   */
  public static final Comparator sStringNumberComparator = new Comparator() {
    // Equality is identity only.
    public boolean equals(Object p1) {
      return p1 == this;
    }

    public int compare(Object p1, Object p2) {
      String a = (String) p1;
      String b = (String) p2;
      int aLen = a.length();
      int bLen = b.length();
      if (aLen > bLen)
        return 1;
      if (aLen < bLen)
        return -1;
      for (int i = 0; i < aLen; i++) {
        char ca = a.charAt(i);
        char cb = b.charAt(i);
        if (ca > cb)
          return 1;
        if (ca < cb)
          return -1;
      }
      return 0;
    }
  };

  protected String fPathInstall = "installResScenari.xml";

  protected String fFileNameContent = "content";

  protected String fFileNameData = "data";

  protected String fFileNameTemp = ".tmp";

  /**
   * Le dossier racine pour tous les updates (installation, téléchargement, ...)
   */
  protected File fRootUpdates = null;
  /**
   * Le dossier dédié aux données de lecture du pomotteur, écriture de l'installeur.
   */
  protected File fRootUpdatesData = null;
  /**
   * Le dossier dédié aux données pour l'installeur (zips, ...)
   */
  protected File fRootUpdatesTemp = null;

  protected List fListProviders = new ArrayList();

  protected List fListCurrentInstalls = new ArrayList();

  protected Object fProxy = null;

  public UpdtMgr() {
  }

  public void initMgr(File pRootUpdates) throws Exception {
    // Stores the given path first. If it is not a directory, the canonical form is stored and
    // tested instead. A missing folder is created with mkdirs, while an existing non-directory
    // raises an exception.
    File testFile = fRootUpdates = pRootUpdates;
    if (!testFile.isDirectory()) {
      testFile = fRootUpdates = pRootUpdates.getCanonicalFile();
      if (!testFile.isDirectory()) {
        if (testFile.exists()) throw HLogMgr.hNewException("Le root de l'UpdateMgr '" + pRootUpdates + "' n'est pas un dossier.");
        if (!testFile.mkdirs()) throw HLogMgr.hNewException("Le dossier root de l'UpdateMgr '" + pRootUpdates + " - " + pRootUpdates.getCanonicalPath() + "' n'a pu être créé.");
      }
    }
    // A null name makes the data or temp folder the root itself. The result of mkdir is ignored,
    // so a folder that already exists is fine.
    if (fFileNameData != null) {
      fRootUpdatesData = new File(fRootUpdates, fFileNameData);
      fRootUpdatesData.mkdir();
    } else fRootUpdatesData = fRootUpdates;
    if (fFileNameTemp != null) {
      fRootUpdatesTemp = new File(fRootUpdates, fFileNameTemp);
      fRootUpdatesTemp.mkdir();
    } else fRootUpdatesTemp = fRootUpdates;
  }

  public void setProxy(Object pProxy) {
    fProxy = pProxy;
  }

  public UpdtVersion searchLocalVersion(String pKey, UpdtVersion pUpdtMax, UpdtVersion pUpdtMin) {
    return (UpdtVersion) xSearchLocalVersion(UpdtVersion.class, pKey, pUpdtMax, pUpdtMin);
  }

  public IUpdtRes searchLocalRes(String pKey, UpdtVersion pUpdtMax, UpdtVersion pUpdtMin) {
    return (UpdtResLocal) xSearchLocalVersion(UpdtResLocal.class, pKey, pUpdtMax, pUpdtMin);
  }

  /**
   * Si pClassResult =
   * UpdtVersion.class, renvoie une UpdtVersion si la version est trouvée
   * UpdtResLocal.class, renvoie une UpdtRes si la version est trouvée
   */
  protected Object xSearchLocalVersion(Class pClassResult, String pKey, UpdtVersion pUpdtMax, UpdtVersion pUpdtMin) {
    File currentFolderKey = new File(fRootUpdatesData, pKey);
    // An unknown key gives null without reading any bounds.
    if (!currentFolderKey.isDirectory()) return null;
    // Détermination de theMajorId, theMediumId et theMinorId par valeurs hautes à basses... (quand -1 est spécifié)

    int theMajorIdMax = -1;
    int theMediumIdMax = -1;
    int theMinorIdMax = -1;
    // A -1 in any max component means no upper bound: the highest numeric subfolder on disk is
    // used instead.
    if (pUpdtMax != null) {
      theMajorIdMax = pUpdtMax.getMajorVersion();
      theMediumIdMax = pUpdtMax.getMediumVersion();
      theMinorIdMax = pUpdtMax.getMinorVersion();
    }

    int theMajorIdMin = 0;
    int theMediumIdMin = 0;
    int theMinorIdMin = 0;
    // Minimum components default to 0, and negative ones are clamped to 0.
    if (pUpdtMin != null) {
      theMajorIdMin = Math.max(0, pUpdtMin.getMajorVersion());
      theMediumIdMin = Math.max(0, pUpdtMin.getMediumVersion());
      theMinorIdMin = Math.max(0, pUpdtMin.getMinorVersion());
    }

    Object result = null;
    String currentMajorId = null;
    // A lower bound applies only while every higher component equals its own minimum. With a
    // minimum of 1.2.3, medium must be at least 2 and minor at least 3 under 1.2, but any medium
    // from 0 is accepted under major 2.
    if (theMajorIdMax == -1) {
      currentMajorId = xLookForMaxSubFolder(currentFolderKey);
      // Integer.parseInt throws NumberFormatException when the largest folder name exceeds the int
      // range.
      if (currentMajorId != null) theMajorIdMax = Integer.parseInt(currentMajorId);
      // When the highest major on disk is below the minimum major, no version can qualify.
      if (theMajorIdMax < theMajorIdMin) currentMajorId = null;
    } else currentMajorId = HCharSeqUtil.hGetIntToString(theMajorIdMax);
    while (currentMajorId != null) {
      File currentFolderMajor = new File(currentFolderKey, currentMajorId);
      // A missing major folder is skipped, and the countdown continues with the next lower number.
      if (currentFolderMajor.isDirectory()) {
        String currentMediumId = null;
        if (theMediumIdMax == -1) {
          currentMediumId = xLookForMaxSubFolder(currentFolderMajor);
          if (currentMediumId != null) theMediumIdMax = Integer.parseInt(currentMediumId);
          if (theMajorIdMax == theMajorIdMin && theMediumIdMax < theMediumIdMin) currentMediumId = null;
        } else currentMediumId = HCharSeqUtil.hGetIntToString(theMediumIdMax);
        while (currentMediumId != null) {
          File currentFolderMedium = new File(currentFolderMajor, currentMediumId);
          if (currentFolderMedium.isDirectory()) {
            String currentMinorId = null;
            if (theMinorIdMax == -1) {
              currentMinorId = xLookForMaxSubFolder(currentFolderMedium);
              if (currentMinorId != null) theMinorIdMax = Integer.parseInt(currentMinorId);
              if (theMajorIdMax == theMajorIdMin && theMediumIdMax == theMediumIdMin && theMinorIdMax < theMinorIdMin) currentMinorId = null;
            } else currentMinorId = HCharSeqUtil.hGetIntToString(theMinorIdMax);
            while (currentMinorId != null) {
              File currentFolderMinor = new File(currentFolderMedium, currentMinorId);
              // At the minor level a plain file also counts, since only exists() is checked. The
              // version is built from the three current counters.
              if (currentFolderMinor.exists()) {
                UpdtVersion resultVersion = new UpdtVersion();
                resultVersion.setVersion(theMajorIdMax, theMediumIdMax, theMinorIdMax);
                // Any other class finds nothing here, so the loops run down to the floor and null
                // is returned.
                if (pClassResult == UpdtVersion.class) {
                  result = resultVersion;
                  break;
                } else if (pClassResult == UpdtResLocal.class) {
                  UpdtResLocal resultRes = new UpdtResLocal();
                  resultRes.fVersion = resultVersion;
                  // Points at <minor>/content without checking that it exists.
                  resultRes.fFile = new File(currentFolderMinor, fFileNameContent);
                  resultRes.fKey = pKey;
                  result = resultRes;
                  break;
                }
              }
              // Counts minor down to its floor. For example, a maximum of 5 with a floor of 0
              // tries 5, 4, 3, 2, 1 and 0.
              if (theMinorIdMax > (theMajorIdMax == theMajorIdMin && theMediumIdMax == theMediumIdMin ? theMinorIdMin : 0)) {
                currentMinorId = HCharSeqUtil.hGetIntToString(--theMinorIdMax);
              } else currentMinorId = null;
            }
          }
          if (result != null) break;
          // Moving to a lower medium resets minor to -1, so that medium's highest minor folder is
          // scanned again.
          if (theMediumIdMax > (theMajorIdMax == theMajorIdMin ? theMediumIdMin : 0)) {
            currentMediumId = HCharSeqUtil.hGetIntToString(--theMediumIdMax);
            theMinorIdMax = -1;
          } else currentMediumId = null;
        }
      }
      if (result != null) break;
      // Stepping down a major resets both lower components, so the next major is searched from its
      // own highest folders.
      if (theMajorIdMax > theMajorIdMin) {
        currentMajorId = HCharSeqUtil.hGetIntToString(--theMajorIdMax);
        theMediumIdMax = -1;
        theMinorIdMax = -1;
      } else currentMajorId = null;
    }
    return result;
  }

  public IUpdtProvider loadProvider(URL pUrl, boolean pRefresh) throws Exception {
    UpdtProvider resu = null;
    // Matches providers with URL.sameFile while holding the lock. An unknown URL gets a new
    // provider that is cached and forced to load, and the load itself runs after the lock is
    // released.
    synchronized (fListProviders) {
      int i = 0;
      for (; i < fListProviders.size(); i++) {
        resu = (UpdtProvider) fListProviders.get(i);
        if (resu.fUrl.sameFile(pUrl)) break;
      }
      if (i >= fListProviders.size()) {
        resu = new UpdtProvider(this, pUrl, false);
        fListProviders.add(resu);
        pRefresh = true;
      }
    }
    if (pRefresh) {
      resu.xLoadOrRefresh();
    }
    return resu;
  }

  public IUpdtProvider createAnonymousProvider(URL pUrl) {
    // An anonymous provider is neither cached nor loaded here.
    IUpdtProvider resu = new UpdtProvider(this, pUrl, true);
    return resu;
  }

  public IUpdtProvider createProvider(URL pUrl) throws Exception {
    // Loaded immediately but not cached, so loadProvider will not find this instance later.
    UpdtProvider resu = new UpdtProvider(this, pUrl, false);
    resu.xLoadOrRefresh();
    return resu;
  }

  protected String xLookForMaxSubFolder(File pCurrentFolder) {
    // list() returns null for a non-directory or an I/O error, and the method then returns null.
    // Non-numeric names are ignored.
    String[] a = pCurrentFolder.list();
    String result = null;
    int i = 0;
    if (a != null && a.length > 0) {
      int l = a.length;
      for (; i < l; i++) {
        if (isNumber(a[i])) {
          // The first numeric name seeds the result. The i++ makes the second loop start just
          // after it.
          result = a[i++];
          break;
        }
      }
      for (; i < l; i++) {
        if (isNumber(a[i])) {
          if (sStringNumberComparator.compare(result, a[i]) < 0) {
            result = a[i];
          }
        }
      }
    }
    return result;
  }

  /* Zone partagée entre UpdtProvider et UpdtMgr et utilisée aussi pour l'installeur */

  /**
   * Renvoie le dossier pour (et ayant permis/permet) de télécharger, dézipper, installer une certaine version du res (retour par searchLocal par exemple)
   */
  protected File xGetFolderContentVersion(String pKey, UpdtVersion pVersion) {
    // Resolves, under the data folder, the path that UpdtVersion builds from the key, the version
    // and the content file name.
    String localPath = pVersion.toLocalPath(pKey, fFileNameContent);
    File resu = new File(fRootUpdatesData, localPath);
    return resu;
  }

  protected File xGetTempFolderForInstall(String pKey, UpdtVersion pVersion) {
    // Same layout as the content folder, but with "temp" as the file name.
    String localPath = pVersion.toLocalPath(pKey, "temp");
    File resu = new File(fRootUpdatesData, localPath);
    return resu;
  }

  protected static final boolean isNumber(String a) {
    int l = a.length();
    // The empty string is rejected. Character.isDigit also accepts non-ASCII digits.
    if (l == 0) return false;
    for (int i = 0; i < l; i++) {
      if (!Character.isDigit(a.charAt(i))) return false;
    }
    return true;
  }

  /***************************** Utilitaires haut niveau **************************************************/
  public void refreshAllProviders() {
    // Holds the provider lock for the whole pass. A failing provider is logged, and the rest are
    // still refreshed.
    synchronized (fListProviders) {
      for (int i = 0; i < fListProviders.size(); i++) {
        UpdtProvider p = (UpdtProvider) fListProviders.get(i);
        try {
          p.xLoadOrRefresh();
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec au chargement d'un fournisseur de mises à jour ('provider'): " + p.fUrl);
        }
      }
    }
  }

  public void installResFromJar(InputStream pJar, int pErrorIfZipBiggerThan, boolean pSaveZipAndContent, boolean pSelfInstall, boolean pSelfInstallSubProviders) throws Exception {
    File theJar = null;
    try {
      // The temp jar is created in the temp folder and deleted by the outer finally, even when the
      // install fails.
      theJar = File.createTempFile("install", ".jar", fRootUpdatesTemp);
      OutputStream theTempOs = new FileOutputStream(theJar);
      byte[] buffer = HPoolBuffer.get().hGetBytes4096();
      try {
        int read = 0;
        int totalRead = 0;
        // A negative limit means no limit.
        if (pErrorIfZipBiggerThan < 0) pErrorIfZipBiggerThan = Integer.MAX_VALUE; // Max Integer 2Go...
        while (read >= 0) {
          // Each read is capped to the remaining allowance. With a 4096-byte buffer and a limit of
          // 10000, it reads 4096, 4096 and 1808, then stops on 0 without throwing, leaving the
          // rest of the input uncopied.
          int maxReadPossible = Math.min(buffer.length, pErrorIfZipBiggerThan - totalRead);
          if (maxReadPossible <= 0) break;
          read = pJar.read(buffer, 0, maxReadPossible);
          if (read > 0) {
            theTempOs.write(buffer, 0, read);
            totalRead += read;
          }
        }
      } finally {
        // Closes the caller's stream and returns the buffer to the pool on every path.
        pJar.close();
        theTempOs.close();
        HPoolBuffer.get().hFreeBytes(buffer);
      }
      installResFromJar(theJar, pSaveZipAndContent, pSelfInstall, pSelfInstallSubProviders);
    } finally {
      if (theJar != null) theJar.delete();
    }
  }

  /**
   * @param pJar
   *          : le jar à installer
   * @param pSaveZipAndContent
   *          : si true, le zip et le contenu dézippé sont enregistrés dans la structure de mise à jours de l'UpdtMgr (data/clés/....../content
   */
  public void installResFromJar(File pJar, boolean pSaveZipAndContent, boolean pSelfInstall, boolean pSelfInstallSubProviders) throws Exception {
    // Création du dossier cible
    File destination = null;
    int counter = 0;
    // Picks a random folder name from 0 to 100000, retrying while the name is taken, and gives up
    // after 100 collisions.
    while ((destination = new File(fRootUpdatesTemp, Long.toString(Math.round(Math.random() * 100000)))).exists())
      if (++counter > 100) throw new Exception("Impossible de créer un dossier temporaire dans " + fRootUpdatesTemp);
    destination.mkdirs();
    ZipFile theJarToInstall = null;
    try {
      theJarToInstall = new ZipFile(pJar, ZipFile.OPEN_READ);
      Enumeration enume = theJarToInstall.entries();
      while (enume.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) enume.nextElement();
        // Every entry name goes through xResolveEntry, so an entry that would land outside the
        // destination aborts the whole extraction.
        if (entry.isDirectory()) {
          xResolveEntry(destination, entry.getName()).mkdir();
        } else {
          File theFile = xResolveEntry(destination, entry.getName());
          theFile.createNewFile();
          OutputStream theOs = new FileOutputStream(theFile);
          InputStream theIs = theJarToInstall.getInputStream(entry);
          try {
            HStream.hWrite(theIs, theOs);
          } finally {
            theOs.close();
          }
        }
      }
    } catch (Exception e) {
      xDeleteFile(destination);
      throw e;
    } finally {
      if (theJarToInstall != null) theJarToInstall.close();
    }
    try {
      // The install descriptor is expected at the root of the extracted jar. The extracted folder
      // is deleted after installAllRes, whether or not it succeeds.
      IUpdtProvider theProvider = createProvider(new File(destination, fPathInstall).toURL());
      theProvider.installAllRes(pSaveZipAndContent, pSelfInstall, pSelfInstallSubProviders);
    } finally {
      xDeleteFile(destination);
    }
  }

  private static File xResolveEntry(File pBase, String pName) throws IOException {
    File resu = new File(pBase, pName);
    // Canonical paths resolve ".." and links, so "../x" resolves outside the base and is rejected.
    // Adding the separator to the prefix keeps a sibling like "123abc" from passing for base
    // "123".
    String base = pBase.getCanonicalPath();
    String path = resu.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!path.equals(base) && !path.startsWith(prefix)) throw new IOException("L'entrée '" + pName + "' sort du dossier " + pBase);
    return resu;
  }

  protected static boolean xDeleteFile(File p) {
    // Deletes depth-first, children before the folder itself, and returns false at the first child
    // that cannot be deleted, leaving the rest in place.
    if (p.isDirectory()) {
      File[] files = p.listFiles();
      for (int i = 0; i < files.length; i++)
        if (!xDeleteFile(files[i])) return false;
    }
    return p.delete();
  }

}
