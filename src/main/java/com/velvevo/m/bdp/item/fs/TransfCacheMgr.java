package com.velvevo.m.bdp.item.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Directory of cached transformations for one item. The index file is named "idx" plus the item's
 * update time, so a changed update time leaves the old index unread.
 */
public class TransfCacheMgr extends File {
  static public final short STATUS_NEW = 0;
  static public final short STATUS_OK = 1;
  static public final short STATUS_INWRITE = 2;
  
  /**
   * fDef holds the golden URI, optionally followed by a tab and the cache file name.
   */
  static public class CacheDef {
    public String fDef;
    public volatile short fStatus;
    public CacheDef(String pDef, short pStatus) {
      fDef = pDef;
      fStatus = pStatus;
    }
  }
  
  /**
   * Date de mise à jour de l'item dans le cache
   */
  protected long fLastUpdtItem;
  
  /**
   * Liste des golden cache enregistrés (l'index)
   */
  protected CacheDef[] fCaches = null;
  
  public TransfCacheMgr(File pDir, String pName, long pLastUpdtItem) {
    super(pDir, pName);
    fLastUpdtItem = pLastUpdtItem;
  }
  
  /**
   * Retourne la CacheDef associée à pGoldenUri, en initialisant fCaches si besoin
   */
  public synchronized CacheDef getCacheDef(String pGoldenUri) {
    if (fCaches == null) {// Pas de liste de cache
      // Y'a-t-il un fichier index
      File indexFile = xBuildIndexFile();
      // Without an index for this update time, every file in the directory is stale and is
      // deleted; failures are ignored.
      if(!indexFile.isFile()) {
        fCaches = new CacheDef[3];
        // Pas d'index : on vide les anciens caches
        try {
          File[] oldCaches = listFiles();
          if(oldCaches != null) {
            for(int i = 0; i < oldCaches.length; i++) {
              XItemCache.deleteFiles(oldCaches[i]);
            }
          }
        } catch(Exception e) {
          // rien à faire de + j'ai fais mon possible
        }
      } else { // On charge le fichier dans la liste des cache
        try {
          BufferedReader bReader = new BufferedReader(new FileReader(indexFile));
          try {
            fCaches = new CacheDef[12];
            String line = bReader.readLine();
            int cpt = 0;
            while(line != null) {
              // Grows by 32 when the initial 12 slots are full.
              if(cpt == fCaches.length) {
                CacheDef[] temp = new CacheDef[cpt+32];
                System.arraycopy(fCaches, 0, temp, 0, cpt);
                temp[cpt++] = new CacheDef(line, TransfCacheMgr.STATUS_OK);
                fCaches = temp;
              } else {
                fCaches[cpt++] = new CacheDef(line, TransfCacheMgr.STATUS_OK);
              }
              line = bReader.readLine();
            }
          } finally {
            bReader.close();
          }
        } catch(Exception e) {
          fCaches = new CacheDef[3];
        }
      }
    }
    // Y a t'il une def associée e cette oridgine
    int i;
    // Entries fill the array from the start; the first null slot ends the list and is where a new
    // entry goes.
    for(i = 0; i < fCaches.length; i++) {
      CacheDef resp = fCaches[i];
      if(resp == null) {
        break;
      }
      // on a trouve dans la liste un cache concernant cette origine
      String def = resp.fDef;
      // A match is the exact URI or the URI followed by a tab, so "a/b" does not match "a/b2\tf".
      if(def.startsWith(pGoldenUri)
          && (def.length() == pGoldenUri.length()
          || (def.charAt(pGoldenUri.length()) == '\t'))) {
        return resp;
      }
    }
    // Jamais é été enregistré, ou est en cours de chargement
    CacheDef nouvCache = new CacheDef(pGoldenUri, STATUS_NEW);
    if(i<fCaches.length) {
      fCaches[i] = nouvCache;
    } else {
      CacheDef[] temp = new CacheDef[fCaches.length + 3];
      System.arraycopy(fCaches, 0, temp, 0, fCaches.length);
      fCaches = temp;
      fCaches[i] = nouvCache;
    }
    return nouvCache;
  }
  
  /**
   * On vient de sauvegarder un fichier dans le nouvCache, il suffit maintenant de réécrire l'index
   * @throws Exception
   */
  public synchronized void saveCacheDef(CacheDef pGolden, File pNewCache) throws Exception {
    // ecriture de l'idx qui pointe vers le nouveau cache
    pGolden.fDef += '\t' + pNewCache.getName();
    pGolden.fStatus = STATUS_OK;
    File indexFile = xBuildIndexFile();
    FileWriter entryWriter;
    try {
      entryWriter = new FileWriter(indexFile);
    } catch(Exception e) {
      // A failed open is taken to mean the directory is missing; the retry throws if that is not
      // the cause.
      mkdirs(); // le dossier n'existe pas encore, on le crée à la "prière"
      entryWriter = new FileWriter(indexFile);
    }
    try {
      for(int i = 0; i < fCaches.length; i++) {
        CacheDef resp = fCaches[i];
        if(resp == null) {
          break;
        }
        if(resp.fStatus == STATUS_OK) {
          entryWriter.write(resp.fDef);
          entryWriter.write('\n');
        }
      }
    } finally {
      entryWriter.close();
    }
  }
  
  /**
   * Le cache def est sur un new ou en maj
   */
  public synchronized void saveNewCacheDef(CacheDef pGolden, File pNewCache) throws Exception {
    // ecriture de l'idx
    pGolden.fDef += '\t' + pNewCache.getName();
    File indexFile = xBuildIndexFile();
    FileWriter entryWriter;
    try {
      entryWriter = new FileWriter(indexFile, true);
    } catch(Exception e) {
      mkdirs(); // le dossier n'existe pas encore, on le crée à la "prière"
      entryWriter = new FileWriter(indexFile, true);
    }
    try {
      entryWriter.write(pGolden.fDef);
      entryWriter.write('\n');
    } finally {
      entryWriter.close();
    }
    // Set only after the line is written, so a failed write leaves the entry out of later index
    // rewrites.
    pGolden.fStatus = STATUS_OK;
  }

  protected File xBuildIndexFile() {
    StringBuilder sb = new StringBuilder(16);
    sb.append("idx").append(Long.toString(fLastUpdtItem));
    return new File(this, sb.toString());
  }

}
