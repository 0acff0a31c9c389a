package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.stream.StreamUtils;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Data read from a Reader. It is its own computed form, so compute returns this. Every read uses
 * the same Reader without resetting it, so content already read is not available again until
 * hSetContent is called.
 */
public class HDonneeVolatileStream implements IData, IComputedData {
  protected Reader fContent = null;
  protected String fMime = null;

  /**
   * Constructeur en mode manuel. L'utilisateur de cet objet doit fournir le contenu avec {@link #hSetContent(String)} et/ou {@link #hSetMime(String)}<br>
   * @see #HDonneeVolatileStream(Reader)
   */
  public HDonneeVolatileStream() {
  }

  /**
   * Constructeur direct. Le contenu fourni en argument est assigné puis utilisé en lecture <br>
   * @see #HDonneeVolatileStream()
   * @see #hSetMime(String)
   */
  public HDonneeVolatileStream(Reader pvContent) {
    fContent = pvContent;
  }


  /**
   * Renvoie toujours le niveau 3<br>
   */
  @Override
  public final int getLevel() throws Exception {
    // The level is fixed at 3, whatever the content.
    return 3;
  }

  @Override
  public final IComputedData compute(IHDialog pvContext, Object pvThis, Object pvA, boolean pvdebug) throws Exception {
    return this;
  }


  @Override
  public final String getMime(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    // A null mime reads as text/plain, which makes getNode return a text node.
    return fMime == null ? "text/plain" : fMime;
  }

  /** Renvoie le mime de la donnée, text/plain par défaut */
  @Override
  public final String getMime() throws Exception {
    return fMime == null ? "text/plain" : fMime;
  }


  /**
   * Renvoie une exception car cette donnée n'est pas une ressource statique. <br>
   */
  @Override
  public final String getUrlRes(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final String getUrlRes() throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final String getString(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    return StreamUtils.buildString(fContent);
  }

  @Override
  public final String getString() throws Exception {
    return StreamUtils.buildString(fContent);
  }



  @Override
  public final boolean isResRef(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    return false;
  }

  @Override
  public final boolean isResRef() throws Exception {
    return false;
  }

  @Override
  public final void writeValue(Writer pvOut, IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    StreamUtils.write(fContent, pvOut);
  }

  @Override
  public final void writeValue(Writer pvOut) throws Exception {
    StreamUtils.write(fContent, pvOut);
  }


  /** Assignement du contenu texte statique */
  public final void hSetContent(String pvContent) {
    // Replaces any previous reader, which is not closed here.
    fContent = new StringReader(pvContent);
  }

  /** Assignement des données lues depuis le reader */
  public final void hSetContent(Reader pvContent) {
    fContent = pvContent;
  }

  /**
   * Wrapper in order to call  {@link HDonneeUtils#hGetNodeFromString(IComputedData)}
   */
  @Override
  public Node getNode() throws Exception {
    return HDonneeUtils.hGetNodeFromString(this);
  }

  /**
   * Wrapper in order to call  {@link HDonneeUtils#hGetNodeFromString(IData, com.velvevo.m.co.dialog.IHDialog, Object, Object)}
   */
  @Override
  public Node getNode(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    return HDonneeUtils.hGetNodeFromString(this, pvContext, pvThis, pvA);
  }

  /**
   * Passing null restores the text/plain default.
   */
  public final void hSetMime(String pvMime) {
    // Interné pour permettre les comparaisons de mime par référence
    fMime = pvMime == null ? null : pvMime.intern();
  }


}
