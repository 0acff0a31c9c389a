package com.velvevo.s.co.transform.zip;

import com.velvevo.s.co.source.HZipper;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Transformation de zip à partir d'une source File ou InputStream : zippe la source (zipMethod=deflated), extrait une entrée
 * désignée par son path, ou à défaut liste les entrées du zip sous forme xml.
 */
public class HTransformerZip extends HTransformer {

  public static final String TAG_ZIP = "zip";
  public static final String TAG_ENTRY = "entry";
  public static final String TAG_ENTRY_ATT_NAME = "name";
  public static final String TAG_ENTRY_ATT_SIZE = "size";
  
  public static final String PARAM_PATH = "path";
  public static final String PARAM_ZIPMETHOD = "zipMethod";
  public static final String METHOD_DEFLATED = "deflated";
  public static final String PARAM_ROOTNAME = "rootName"; // Nom du dossier racine (ou de l'entrée) à créer lors du zippage.

  public static final String PARAM_MIME = "mime";
  public static final String PARAM_EXT = "extension";
  
  @Override
  public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    // The class cache is filled lazily without synchronization; concurrent callers may each load
    // the class, and they all obtain the same Class object.
    if (fileClass == null) { fileClass = loadClass("java.io.File"); }
    if (fileClass.isAssignableFrom(pSrcClass)) return true; // que l'on soit dans le cas d'un fichier...
    if (inputStreamClass == null) { inputStreamClass = loadClass("java.io.InputStream"); }
    if (inputStreamClass.isAssignableFrom(pSrcClass)) return true; // ... ou dans le cas d'un fichier manipulé en stream
    return false;
  }
  
  @Override
  public boolean hIsResAllowed(Class pResClass, HTransformParams pParams) {
    if (fileClass == null) { fileClass = loadClass("java.io.File"); }
    if (fileClass.isAssignableFrom(pResClass)) return true; // que l'on soit dans le cas d'un fichier...
    if (outputStreamClass == null) { outputStreamClass = loadClass("java.io.OutputStream"); }
    if (outputStreamClass.isAssignableFrom(pResClass)) return true; // ... ou dans le cas d'un fichier manipulé en stream
    // Sinon on accepte un Writer : le zip sera listé sous forme xml
    if (pParams.hGetValueParam(PARAM_PATH) == null && pParams.hGetValueParam(PARAM_ZIPMETHOD) == null) {
      if (writerClass == null) { writerClass = loadClass("java.io.Writer"); }
      return writerClass.isAssignableFrom(pResClass); // ou dans le cas d'une écriture sous forme xml
    }

    return false;
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    String zipMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    // Only the exact value "deflated" zips; any other zipMethod falls through to extraction or
    // listing, although hIsResAllowed then refuses a Writer result.
    if (zipMethod != null && zipMethod.equals(METHOD_DEFLATED)) {
      // Zippage
      String rootName = pParams.hGetValueParam(PARAM_ROOTNAME);

      OutputStream zipOs = null;
      // destination
      if (pRes instanceof File)
        zipOs = new FileOutputStream((File) pRes);
      else
        zipOs = (OutputStream) pRes;

      try {
        if (pSrc instanceof File) {
          File srcFile = (File) pSrc;
          HSourceFs zipSource = new HSourceFs(null, srcFile.getCanonicalPath());
          HZipper zipper = new HZipper();
          if (rootName != null) zipper.hSetRootFolderName(rootName);
          // Each File source goes through the zipper as a file-system source at its canonical
          // path; a null rootName keeps the zipper's own root folder name.
          zipper.hZip(zipSource, null, zipOs);
        } else {
          InputStream is = (InputStream) pSrc;
          // An InputStream has no name of its own, so the single entry it produces is called
          // "content" unless rootName is given.
          if (rootName == null) rootName = "content";
          ZipOutputStream zos = new ZipOutputStream(zipOs);
          try {
            ZipEntry entry = new ZipEntry(rootName);
            entry.setTime(System.currentTimeMillis());
            zos.putNextEntry(entry);
            HStream.hWrite(is, zos);
            zos.closeEntry();
          } finally {
            // finish() writes the zip central directory without closing zipOs, so a
            // caller-supplied OutputStream stays open for the caller to manage.
            zos.finish();
          }
        }
      } finally {
        // Only a stream opened here from a File is closed; a caller's OutputStream is left open.
        if (pRes instanceof File) {
          zipOs.close();
        }
      }
    } else {
      String path = pParams.hGetValueParam(PARAM_PATH);
      if (path == null) {
        // sans path, on liste les entrées sous forme xml
        xFillMapEntries(pSrc, pRes);
      } else {
        // avec un path, on remonte le contenu
        ZipFile zipSrc = null;
        ZipInputStream zipis = null;
        try {
          InputStream resultat = null;
          if (pSrc instanceof File) {
            File srcFile = (File) pSrc;
            zipSrc = new ZipFile(srcFile);
            ZipEntry fileEntry = zipSrc.getEntry(path);
            if (fileEntry != null) {
              resultat = zipSrc.getInputStream(fileEntry);
            }
          } else {
            InputStream srcIS = (InputStream) pSrc;
            zipis = new ZipInputStream(srcIS);

            ZipEntry fileEntry = zipis.getNextEntry();
            while (fileEntry != null) {
              String curName = fileEntry.getName();
              // Entry names must match exactly, including case and any leading folder, e.g.
              // "img/a.png" never matches "a.png".
              if (curName.equals(path)) {
                // The ZipInputStream itself is positioned on the matching entry, so reading it
                // yields just that entry's data until its end.
                resultat = zipis;
                break;
              }
              fileEntry = zipis.getNextEntry();
            }
          }
          // When no entry matches, nothing is written and no error is raised; a File result is
          // then not even created.
          if (resultat != null) {
            // copie les données de resultat dans le flux de résultat/destination
            if (pRes instanceof File) {
              OutputStream osRes = new FileOutputStream((File) pRes);
              try {
                HStream.hWrite(resultat, osRes);
              } finally {
                osRes.close();
              }
            } else if (pRes instanceof OutputStream) {
              HStream.hWrite(resultat, (OutputStream) pRes);
            }
          }
        } finally {
          // on ferme tous les streams ouverts
          if (zipSrc != null) {
            zipSrc.close();
          } else if(zipis != null){
            zipis.close();
          }
        }
      }
    }
  }

  /**
   * Écrit dans la destination la liste xml des fichiers/dossiers du zip source.
   * @throws Exception
   */
  protected void xFillMapEntries(Object pSrc, Object pRes) throws Exception {
    // Préparation de l'écriture du résultat
    Writer writer = null;
    
    // préparation de la destination
    if (pRes instanceof OutputStream) {writer = new OutputStreamWriter((OutputStream) pRes, "UTF-8");}
    else if (pRes instanceof Writer) {writer = (Writer) pRes;} 
    else if (pRes instanceof File) {writer = new OutputStreamWriter(new FileOutputStream((File) pRes), "UTF-8");}
    
    // écriture
    try {
      HXmlWriterIO wxml = new HXmlWriterIO(writer);
      wxml.hWriteHeaderXml("UTF-8");
      wxml.hWriteOpenTag(TAG_ZIP);
      
      if (pSrc instanceof File) {
        File srcFile = (File) pSrc;
        ZipFile zipSrc = new ZipFile(srcFile);
        try {
          Enumeration<? extends ZipEntry> entries = zipSrc.entries();
          while (entries.hasMoreElements()) {
            ZipEntry currentEntry = entries.nextElement();
            wxml.hWriteStartTag(TAG_ENTRY);
            wxml.hWriteAttribut(TAG_ENTRY_ATT_NAME, currentEntry.getName());
            // Names ending with "/" are folder entries.
            if (!currentEntry.getName().endsWith("/")) {
              // On ne renseigne pas size sur les dossiers
              wxml.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(currentEntry.getSize()));
            }
            wxml.hWriteEndEmptyTag();
          }
        } finally {
          zipSrc.close();
        }
      } else {
        InputStream srcIS = (InputStream) pSrc;
        ZipInputStream zipis = new ZipInputStream(srcIS);
        
        ZipEntry currentEntry = zipis.getNextEntry();
        while (currentEntry != null) {
          wxml.hWriteStartTag(TAG_ENTRY);
          wxml.hWriteAttribut(TAG_ENTRY_ATT_NAME, currentEntry.getName());
          if (!currentEntry.getName().endsWith("/")) {
            // On ne renseigne pas size sur les dossiers
            wxml.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(currentEntry.getSize()));
          }
          wxml.hWriteEndEmptyTag();
          // Moving to the next entry skips the unread data of the current one.
          currentEntry = zipis.getNextEntry();
        }
      }
      
      wxml.hWriteCloseTag(TAG_ZIP);
    } finally {
      // fermeture du writer
      if (pRes instanceof File) {
        // A Writer built here over a File result is closed; an OutputStream or Writer from the
        // caller is only flushed so the caller can keep using it.
        writer.close();
      } else {
        writer.flush();
      }
    }
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String res = pParams.hGetValueParam(PARAM_MIME);
    if (res != null) return res;

    // Any non-null zipMethod counts as zipping for mime and extension, even though hTransform zips
    // only for "deflated".
    if (pParams.hGetValueParam(PARAM_ZIPMETHOD) != null) {
      // C'est un zippage
      res = "application/zip";
    } else {
      String path = pParams.hGetValueParam(PARAM_PATH);
      if (path != null) {
        res = HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(path);
      } else {
        res = "text/xml";
      }
    }
    return res;
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String res = pParams.hGetValueParam(PARAM_EXT);
    if (res != null) return res;

    if (pParams.hGetValueParam(PARAM_ZIPMETHOD) != null) {
      // C'est un zippage
      res = ".zip";
    } else {
      String path = pParams.hGetValueParam(PARAM_PATH);
      if (path != null) {
        res = HMimeMgr.hGetExtFromUrl(path);
      } else {
        res = ".xml";
      }
    }

    return res;
  }

  /**
   * Cache des classes chargées par leur nom.
   */
  static Class fileClass;
  static Class inputStreamClass;
  static Class outputStreamClass;
  static Class writerClass;

  static Class loadClass(String pClassName) {
    try {
      try {
        return Class.forName(pClassName);
      } catch (ClassNotFoundException ex) {
        // A missing class is turned into a NoClassDefFoundError carrying the original exception as
        // its cause.
        throw new NoClassDefFoundError().initCause(ex);
      }
    } catch (Throwable th) {
      // Every throwable escapes unchecked, so callers of hIsSrcAllowed and hIsResAllowed declare
      // no checked exception.
      throw rethrowUnchecked(th);
    }
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
    // The cast is erased at run time, so th is thrown as is, even when it is a checked exception.
    throw (T) th; // contrôle non vérifié
  }
}
