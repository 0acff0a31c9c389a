package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Flux complémentaires d'un contenu : ajout en fin de contenu, et lecture / écriture en caractères.
 */
public interface IStreamsAspect {

  public static final ISrcAspectDef<IStreamsAspect> TYPE = new SrcAspectDef<IStreamsAspect>(IStreamsAspect.class).readContent().writeContent();

  /**
   * Flux d'écriture à la suite du contenu existant (créé au besoin).
   */
  public OutputStream newOutputStreamAppend(boolean pBuffered) throws Exception;

  /**
   * @param pEncoding encodage, null pour celui de la plateforme.
   * @return un lecteur, ou null si le contenu n'est pas lisible.
   */
  public Reader newReader(String pEncoding) throws Exception;

  /**
   * Écrit le contenu (son contenu précédent est remplacé).
   */
  public Writer newWriter(String pEncoding) throws Exception;

  /**
   * Écrit à la suite du contenu existant.
   */
  public Writer newWriterAppend(String pEncoding) throws Exception;
}
