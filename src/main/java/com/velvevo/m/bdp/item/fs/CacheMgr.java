package com.velvevo.m.bdp.item.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Gestion de l'index des caches de facets d'un item.
 * 
 *
 */
public class CacheMgr extends File {
  
  /**
   * Status values kept in CacheDef.fStatus. saveCacheDef writes only STATUS_OK entries to the
   * index.
   */
  public static final short STATUS_NEW = 0; // Jamais construit
  public static final short STATUS_OK = 1; // Construit et à jour
  public static final short STATUS_INWRITE = 2; // En cours de modification
  
  /**
   * This value is part of the index file name, so a different value reads and writes a different
   * index and ignores entries saved under the old one.
   */
  protected long fLastUpdtItem;
  
  /** Un tableau de CacheDef extensible. */
  protected CacheDef[] fCaches = null;
  
  
  /**
   * fStatus is volatile because FacetCache polls it while other threads change it without sharing
   * a lock.
   */
  public static class CacheDef {
    /** L'enregisttrement d'une facet. */
    public String fDef; // Format : clé, puis par dépendance \tSpaceName\tItemCode\tSubItem\tFacetQueryString\tModifDate, puis \tnom du fichier cache
    /** Est-ce à jour ? */
    public volatile short fStatus;
    
    public CacheDef(String pDef, short pStatus) {
      fDef = pDef;
      fStatus = pStatus;
    }
  }
  
  /**
   * Constructor.
   * 
   * @param parent
   * @param child
   */
  public CacheMgr(File parent, String child, long pLastUpdt) {
    super(parent, child);
    fLastUpdtItem = pLastUpdt;
  }
  
  
  /**
   * Permet de retrouver si une entrée est disponible dans le cache et d'obtenir un status sur son état.
   *        -  STATUS_NEW : l'entrée vient d'être créée, elle est à calculer
   *        -  STATUS_OK : la facet est à jour
   *        -  STATUS_INWRITE : en cours de modification
   * 
   * @param pKey
   * @return
   */
  public synchronized CacheDef getCacheDef(String pKey) {
    int i;
    // Load fCaches
    if (fCaches == null) {
      // The index is loaded once, on the first lookup. Later changes to the file on disk are not
      // read again.
      File idxFile = xBuildIndexFile();
      if (!idxFile.isFile()) {
        fCaches = new CacheDef[3];
      } else {
        try {
          BufferedReader reader = new BufferedReader(new FileReader(idxFile));
          try {
            fCaches = new CacheDef[12];
            i = 0;
            for (String line = reader.readLine();line != null;line = reader.readLine()) {
              // When the array is full it grows by 32 slots. For example, a 13th line turns the
              // 12-slot array into 44 slots.
              if (i == fCaches.length) {
                CacheDef[] temp = new CacheDef[i + 32];
                System.arraycopy(fCaches, 0, temp, 0, i);
                temp[i++] = new CacheDef(line, STATUS_OK);
                fCaches = temp;
              } else {
                fCaches[i++] = new CacheDef(line, STATUS_OK);
              }
            }
          } finally {
            reader.close(); 
          }
        } catch(Exception e) {
          // Erreur de lecture, on repart d'un index vide
          fCaches = new CacheDef[3];
        }
      }
    }
    // Recherche des CacheDef
    for (i = 0;i<fCaches.length;i++) {
      CacheDef cacheDef = fCaches[i];
      // Unused slots stay null, so the first null marks the end of the entries, both here and in
      // saveCacheDef.
      if (cacheDef == null) {
        // Pas de cacheDef avec une clé équivalente, création
        break;
      }
      String def = cacheDef.fDef;
      // The key must be followed by a tab or end the line, so key "ab" does not match a line
      // starting "abc\t". The first matching line wins.
      if (def.startsWith(pKey) && (def.length() == pKey.length() || (def.charAt(pKey.length()) == '\t'))) {
        // On a trouvé, renvoyer cette définition.
        return cacheDef;
      }
    }
    // Non trouvé, création d'une nouvelle entrée à calculer
    CacheDef cacheDef = new CacheDef(pKey, STATUS_NEW);
    // i is either the first null slot or the array length. A new entry lives only in memory until
    // it is saved.
    if (i<fCaches.length) {
      // Placé l'élément i, dans les boucles précédentes c'était un champ libre ou la fin.
      fCaches[i] = cacheDef;
    } else {
      // Etendre le tableau pour créer ce champ.
      CacheDef[] temp = new CacheDef[fCaches.length+3];
      System.arraycopy(fCaches, 0, temp, 0, fCaches.length);
      temp[fCaches.length] = cacheDef;
      fCaches = temp;
    }
    return cacheDef;
  }
  
  
  /**
   * Permet la sauvegarde du cache. Mais la clé du cache doit étre déjà connue, elle est
   * générée par le module qui fournit la facet.
   * 
   * @param pCacheDef le cache qui est sauvé
   * @param pFile le fichier à sauver
   */
  public synchronized void saveCacheDef(CacheDef pCacheDef, File pFile) throws Exception {
    pCacheDef.fDef = pCacheDef.fDef + '\t' + pFile.getName();
    pCacheDef.fStatus = STATUS_OK;
    File idxFile = xBuildIndexFile();
    FileWriter writer;
    try {
      // If opening fails, the directory is created and the open is tried once more. A second
      // failure propagates.
      writer = new FileWriter(idxFile);
    } catch(Exception e) {
      // Oups, le répertoire n'existe peut être pas
      mkdirs();
      writer = new FileWriter(idxFile);
    }
    try {
      // The whole index is rewritten from memory, and entries still NEW or INWRITE are left out.
      for (int i = 0;i<fCaches.length;i++) {
        CacheDef cacheDef = fCaches[i];
        if (cacheDef == null) {
          return;
        }
        if (cacheDef.fStatus == STATUS_OK) {
          writer.write(cacheDef.fDef);
          writer.write('\n');
        }
      }
    } finally {
      writer.close();
    }
  }
  
  

  /**
   * Permet la sauvegarde du cache. Mais la clé du cache doit étre déjà connue, elle est
   * générée par le module qui fournit la facet.
   * 
   * @param pCacheDef le cache qui est sauvé
   * @param pFile le fichier à sauver
   */
  public synchronized void saveNewCacheDef(CacheDef pCacheDef, File pFile) throws Exception {
    // The line is appended without looking for an existing line with the same key. On reload, the
    // earlier line is matched first.
    pCacheDef.fDef = pCacheDef.fDef + '\t' + pFile.getName();
    File idxFile = xBuildIndexFile();
    FileWriter writer;
    
    
    try {
      writer = new FileWriter(idxFile, true);
    } catch(Exception e) {
      // Oups, le répertoire n'existe peut être pas
      mkdirs();
      writer = new FileWriter(idxFile, true);
    }
    try {
      writer.write(pCacheDef.fDef);
      writer.write('\n');
    } finally {
      writer.close();
    }
    // The status becomes OK only after the line is written, so a failed write leaves it unchanged.
    pCacheDef.fStatus = STATUS_OK;
  }
  
  
  /**
   * Construit le fichier d'index du cache.
   */
  protected File xBuildIndexFile() {
    // For example, fLastUpdtItem 42 gives "idx42" inside this directory.
    return new File(this, "idx" + Long.toString(fLastUpdtItem));
  }
  
}
