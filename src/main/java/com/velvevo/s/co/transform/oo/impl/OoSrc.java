/*
 * Wraps the input of an OOo transformation and hands it out as an OOo-internal URI, an ISrcContent
 * or a File. The input may be a File, an ISrcNode, an InputStream or a String; other types give
 * null. When the input has no local file path, its content is copied once into a temp file held in
 * fTmpFile, and every later accessor returns that copy first. The temp file goes in the pool's
 * local temp directory if one is set, and close() must be called after use to delete it. URIs are
 * built from the pool's local-to-remote path rewrite and the connection's URI translator.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ExtraImgProps;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.stream.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;

/**
 * Wrapper qui permet de traiter une source en entrée des transformations OOo
 */
public class OoSrc {
  
  /**
   * The wrapped input object, kept as given; its runtime type selects the branch in each accessor.
   */
  protected Object fSrc = null;
  /**
   * Temp copy of the input, or a file adopted through setNewTempFile; once set, it takes
   * precedence over fSrc everywhere and is deleted by close().
   */
  protected File fTmpFile = null;
  
  /**
   * Reuses an existing wrapper instead of nesting it, so a temp file already built is shared
   * rather than copied again.
   */
  public static OoSrc getOoSrc(Object pSrc) {
    if(pSrc instanceof OoSrc) {
      return (OoSrc) pSrc;
    } else {
      return new OoSrc(pSrc);
    }
  }
  
  public OoSrc(Object pSrc) {
    fSrc = pSrc;
  }
  
  public String getInternalOoUri(OoConnection pCnx) throws Exception {
    // Checked first so that a stream input, which can be read only once, is not copied a second
    // time.
    if(fTmpFile != null) {
      return buildInternalOoUri(fTmpFile, pCnx);
    } else if(fSrc instanceof File) {
      return buildInternalOoUri((File)fSrc, pCnx);
    } else if(fSrc instanceof ISrcNode) {
      InputStream in = null;
      try {
        // Si possible utilisation de l'urlLocale
        ISrcContent src = (ISrcContent)fSrc;
        // With content status 2, the content is looked up inside the node under the node's own
        // name before use.
        if(src.getContentStatus() == 2) {
          src = SrcFeaturePaths.findContentByPath((ISrcNode)src, ((ISrcNode) src).getSrcName(), false);
        }
        // If the content has a local file path, OOo reads that file directly and no copy is made.
        String filePath = SrcFeatureAlternateUrl.getFilePath(src);
        if(filePath != null) {
          return buildInternalOoUri(new File(filePath), pCnx);
        }
        // Copie dans un fichier
        in = ((ISrcContent)src).newInputStream(false);
        // Sets fTmpFile; the stream is closed in finally and the URI is built by the fTmpFile
        // check below.
        buildTempFile(in);
      } finally {
        if(in != null) {
          in.close();
        }
      }
    } else if(fSrc instanceof InputStream) {
      buildTempFile((InputStream)fSrc);
    } else if(fSrc instanceof String) {
      buildTempFile((String)fSrc);
    }
    if(fTmpFile != null) {
      return buildInternalOoUri(fTmpFile, pCnx);
    }
    // Reached for a null input, an unhandled type or a null stream.
    return null;
  }

  /**
   * A null stream leaves fTmpFile as it is; the stream is copied but not closed here, so the
   * caller keeps ownership of it.
   */
  protected void buildTempFile(InputStream pIn) throws IOException, FileNotFoundException, Exception, MalformedURLException {
    if(pIn != null) {
      fTmpFile = createTempFile("transformOo", ".ooo");
      OutputStream out = new FileOutputStream(fTmpFile);
      try {
        StreamUtils.write(pIn, out);
      } finally {
        out.close();
      }
    }
  }
  
  protected void buildTempFile(String pString) throws IOException, FileNotFoundException, Exception, MalformedURLException {
    if(pString != null) {
      fTmpFile = createTempFile("transformOo", ".ooo");
      // The string is written as UTF-8.
      Writer out = new OutputStreamWriter(new FileOutputStream(fTmpFile), "UTF-8"); //$NON-NLS-1$
      try {
        out.write(pString);
      } finally {
        out.close();
      }
    }
  }
  
  /**
   * Only an ISrcNode with content status 2 yields a result: the companion file named by
   * ExtraImgProps.sPropsImgFileName inside it; all other inputs give null.
   */
  public ISrcContent getImgProps() throws Exception {
    if(fSrc instanceof ISrcNode) {
      ISrcNode src = (ISrcNode)fSrc;
      if(src.getContentStatus() == 2) {
        return SrcFeaturePaths.findContentByPath((ISrcNode)src, ExtraImgProps.sPropsImgFileName, false);
      }
    }
    return null;
  }
  
  /**
   * Unlike getInternalOoUri, an ISrcNode is returned as content itself and is never copied,
   * whether or not it has a local path.
   */
  public ISrcContent getAsSource() throws Exception {
    if(fTmpFile != null) {
      return FsMiniFactory.newContentFromCanonicalFile(fTmpFile);
    } else if(fSrc instanceof File) {
      return FsMiniFactory.newContentFromCanonicalFile(((File)fSrc).getCanonicalFile());
    } else if(fSrc instanceof ISrcNode) {
      ISrcContent src = (ISrcContent)fSrc;
      if(src.getContentStatus() == 2) {
        src = SrcFeaturePaths.findContentByPath((ISrcNode)src, ((ISrcNode) src).getSrcName(), false);
      }
      return src;
    } else if(fSrc instanceof InputStream) {
      buildTempFile((InputStream)fSrc);
    } else if(fSrc instanceof String) {
      buildTempFile((String)fSrc);
    }
    if(fTmpFile != null) {
      return FsMiniFactory.newContentFromCanonicalFile(fTmpFile);
    }
    return null;
  }
  
  /**
   * A node with a local file path is returned unchanged; one without is copied to a temp file and
   * returned as file-system content.
   */
  public ISrcContent getAsSourceFs() throws Exception {
    if(fTmpFile != null) {
      return FsMiniFactory.newContentFromCanonicalFile(fTmpFile);
    } else if(fSrc instanceof File) {
      return FsMiniFactory.newContentFromCanonicalFile(((File)fSrc).getCanonicalFile());
   } else if(fSrc instanceof ISrcNode) {
      InputStream in = null;
      try {
        // Si possible utilisation de l'urlLocale
        ISrcContent src = (ISrcContent)fSrc;
        if(src.getContentStatus() == 2) {
          src = SrcFeaturePaths.findContentByPath((ISrcNode)src, ((ISrcNode) src).getSrcName(), false);
        }
        String filePath = SrcFeatureAlternateUrl.getFilePath(src);
        if(filePath != null) {
          return src;
        }
        // Copie dans un fichier
        in = ((ISrcContent)src).newInputStream(false);
        buildTempFile(in);
      } finally {
        if(in != null) {
          in.close();
        }
      }
    } else if(fSrc instanceof InputStream) {
      buildTempFile((InputStream)fSrc);
    } else if(fSrc instanceof String) {
      buildTempFile((String)fSrc);
    }
    if(fTmpFile != null) {
      return FsMiniFactory.newContentFromCanonicalFile(fTmpFile);
    }
    return null;
  }
  
  /**
   * Returns the temp file, the wrapped File, the node's local path or a new temp copy, in that
   * order; null when nothing applies.
   */
  public File getAsFile() throws Exception {
    if(fTmpFile != null) {
      return fTmpFile;
    } else if(fSrc instanceof File) {
      return (File) fSrc;
    } else if(fSrc instanceof ISrcNode) {
      InputStream in = null;
      try {
        // Si possible utilisation de l'urlLocale
        ISrcContent src = (ISrcContent)fSrc;
        if(src.getContentStatus() == 2) {
          src = SrcFeaturePaths.findContentByPath((ISrcNode)src, ((ISrcNode) src).getSrcName(), false);
        }
        String filePath = SrcFeatureAlternateUrl.getFilePath(src);
        if(filePath != null) {
          return new File(filePath);
        }
        // Copie dans un fichier
        in = ((ISrcContent)src).newInputStream(false);
        buildTempFile(in);
      } finally {
        if(in != null) {
          in.close();
        }
      }
    } else if(fSrc instanceof InputStream) {
      buildTempFile((InputStream)fSrc);
    } else if(fSrc instanceof String) {
      buildTempFile((String)fSrc);
    }
    return fTmpFile;
  }
  
  /**
   * Deletes the previous temp file before adopting pFile, so pFile is now owned here and will be
   * deleted by close().
   */
  public void setNewTempFile(File pFile) {
    if(fTmpFile != null) {
      fTmpFile.delete();
    }
    fTmpFile = pFile;
  }

  public void close() {
    if(fTmpFile != null) {
      fTmpFile.delete();
    }
  }  
  
  /**
   * Uses the directory set through the pool's setLocaltempDir when present, else the JVM default
   * temp directory.
   */
  public static File createTempFile(String prefix, String suffix) throws Exception {
    OoConnectionPool cnxPool = OoConnectionPool.get();
    if (cnxPool.getLocalTempDir() != null) {
      return File.createTempFile(prefix, suffix, cnxPool.getLocalTempDir());
    }
    return File.createTempFile(prefix, suffix);
  }
  
  /**
   * Without a rewrite regex the file: URL of pFile is used. With one, replaceFirst runs on the
   * canonical path, e.g. regex ^/data/tmp with replacement /mnt/share turns /data/tmp/x.ooo into
   * /mnt/share/x.ooo. Either result then goes through the connection's translator.
   */
  public static String buildInternalOoUri(File pFile, OoConnection pCnx) throws Exception {
    OoConnectionPool cnxPool = OoConnectionPool.get();
    if (cnxPool.getLocalToDistPathRegex() == null) {
      return pCnx.getExternalUriReferenceTranslator().translateToInternal(pFile.toURI().toURL().toExternalForm());
    }
    return pCnx.getExternalUriReferenceTranslator().translateToInternal(cnxPool.getLocalToDistPathRegex().matcher(pFile.getCanonicalPath()).replaceFirst(cnxPool.getLocalToDistPathRepl()));
  }
    
  /**
   * Lists the input types accepted by the generic export transformer.
   */
  public static boolean isSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    return ISrcNode.class.isAssignableFrom(pSrcClass) 
        || File.class.isAssignableFrom(pSrcClass) 
        || InputStream.class.isAssignableFrom(pSrcClass)
        || OoSrc.class.isAssignableFrom(pSrcClass);
  }
}
