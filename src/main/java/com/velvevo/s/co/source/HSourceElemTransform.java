package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

/**
 * Fichier dont le contenu est la transformation d'un autre élément. Serveur d'un seul élément :
 * lui-même à l'uri vide, aucun sous-élément.
 */
public class HSourceElemTransform extends HSourceElemFile implements IHSourceServer {

  protected IHSourceElem fElem = null;
  protected HTransformParams fParams = null;

  public HSourceElemTransform(IHSourceElem pElem, HTransformParams pParams) {
    fElem = pElem;
    fParams = pParams;
  }

  /** Null quand l'élément n'a pas de transformation pour ces paramètres. */
  public InputStream hGetInputStream() throws Exception {
    // The transformation is rerun on every call, and each stream reads a fresh result.
    IHStream vStream = fElem.hTransform(fParams);
    return vStream != null ? vStream.hGetInputStream(true) : null;
  }

  /** Statut -1 quand l'élément transformé n'est pas un fichier. */
  public int hGetStatus() throws Exception {
    // Only a file is transformed, so any other status of the wrapped element gives -1.
    return fElem.hGetStatus() == 1 ? 1 : -1;
  }

  public long hGetLastModif() throws Exception {
    // Dates come from the wrapped element, so the result counts as modified whenever its source
    // does.
    return fElem.hGetLastModif();
  }

  public long hGetLastModifWithChilds() throws Exception {
    return fElem.hGetLastModifWithChilds();
  }

  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    // A null or empty uri designates this element. Any other uri gives IHSourceElem.NULL rather
    // than null.
    return (pUri == null || pUri.length() == 0) ? this : IHSourceElem.NULL;
  }

  /** Rien n'est mis en cache : la transformation est refaite à chaque lecture. */
  public void hRefresh() throws Exception {
  }

}
