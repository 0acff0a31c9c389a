package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Un élément (fichier ou dossier) d'un système de sources.
 * Statuts : 1 fichier, 2 dossier, -1 inexistant.
 * Droits (hGetRights, hIsAllowed) : 1 lecture du contenu, 2 parcours et lecteurs, 4 écriture,
 * 8 suppression de fichier, 0x10 suppression de dossier, 0x20 création de fichier,
 * 0x40 création de dossier, 0x80 métadonnées.
 */
public interface IHSourceElem {

  /** Elément inexistant : statut -1, pas de flux, aucune création ni suppression. */
  IHSourceElem NULL = new HSourceNull();

  /**
   * 1 for a file, 2 for a folder, -1 for a missing element.
   */
  int hGetStatus() throws Exception;

  String hGetContentType() throws Exception;

  /** Flux du contenu, null si l'élément n'est pas un fichier lisible. */
  InputStream hGetInputStream() throws Exception;

  OutputStream hGetOutputStream() throws Exception;

  /**
   * Stream that appends to the existing content.
   */
  OutputStream hGetOutputStreamAppend() throws Exception;

  Reader hGetReader() throws Exception;

  /**
   * pEncoding names the charset of the content.
   */
  Reader hGetReader(String pEncoding) throws Exception;

  Writer hGetWriter() throws Exception;

  Writer hGetWriter(String pEncoding) throws Exception;

  Writer hGetWriterAppend() throws Exception;

  Writer hGetWriterAppend(String pEncoding) throws Exception;

  IHStream hGetStream() throws Exception;

  /**
   * Noms des enfants. pCatElems : 0 tous, 1 les fichiers, 2 les dossiers. pFilter peut être null.
   */
  List hGetNameChilds(int pCatElems, IHSourceFilterName pFilter) throws Exception;

  long hGetLastModif() throws Exception;

  long hGetLastModifWithChilds() throws Exception;

  int hGetSize() throws Exception;

  String hGetUrlFileFormat() throws Exception;

  String hGetUrlHttpFormat() throws Exception;

  /**
   * Bit mask of the rights listed above. For example, 5 means read content plus write.
   */
  int hGetRights() throws Exception;

  /**
   * pRightBitMask is built from the same bits as hGetRights.
   */
  boolean hIsAllowed(int pRightBitMask) throws Exception;

  boolean hNewFile() throws Exception;

  boolean hNewFolder() throws Exception;

  /**
   * The rights above have separate bits for removing a file (8) and a folder (0x10).
   */
  boolean hRemove() throws Exception;

  Object hReadObject() throws Exception;

  void hWriteObject(Object pObject) throws Exception;

  /** Contenu transformé par le transformateur que désignent pParams, null si aucun. */
  IHStream hTransform(HTransformParams pParams) throws Exception;

}
