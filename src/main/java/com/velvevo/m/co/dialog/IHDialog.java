package com.velvevo.m.co.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Interface d'un dialogue : une action (cdaction) et son paramètre, exécutés pour un utilisateur
 * dans un univers.
 * <br>Le dialogue est créé par un connecteur (service ou agent), initialisé depuis la requête, puis
 * exécuté par {@link #hExecute()} ; le dialogue retourné porte le résultat à envoyer.
 */
public interface IHDialog {

  /**
   * Exécute l'action du dialogue.
   * @return le dialogue qui porte le résultat : ce dialogue, ou celui vers lequel l'action a renvoyé.
   */
  public IHDialog hExecute() throws Exception;

  /** Code de l'action ; l'action par défaut du dialogue si aucune n'a été fixée. */
  public String hGetCdAction();

  /** Fixe le code de l'action ; null ou vide rétablit l'action par défaut. */
  public void hSetCdAction(String pCdAction);

  /** Paramètre de l'action (souvent le code d'un atelier). */
  public String hGetParam();

  /**
   * Unlike hSetCdAction, HDialog keeps an empty value as it is.
   */
  public void hSetParam(String pParam);

  /** Univers dans lequel s'exécute le dialogue. */
  public IWUnivers hGetUnivers();

  /** Utilisateur pour lequel s'exécute le dialogue, porté par son contexte ; null s'il n'y en a pas. */
  public IUser hGetUser();

  /** Variable de dialogue de ce nom, null si absente. */
  public Object hGetVar(String pName);

  /** Fixe une variable de dialogue ; une valeur null la retire. */
  public void hSetVar(String pName, Object pValue);

  /**
   * Renvoie vers le dialogue désigné par l'url (/u/service, /s/service, /p/prescription/service,
   * /i/instance/@agent...), initialisé par la partie query string de l'url éventuelle.
   */
  public IHDialog hGoTo(String pUrl) throws Exception;

  /** Dialogue qui a renvoyé vers celui-ci, null pour le dialogue initial. */
  public IHDialog hGetDialogPrec();

  /**
   * Set by hInitFromDialogPrec. hGetDialogInitial follows this chain, which must end with null.
   */
  public void hSetDialogPrec(IHDialog pDialogPrec);

  /** Contexte du dialogue ; jamais null : à défaut le dialogue est son propre contexte. */
  public IHContext hGetContext();

  /** Fixe le contexte du dialogue ; null rétablit le dialogue comme contexte. */
  public void hSetContext(IHContext pContext);

  /** Empile un élément dans la pile d'exécution du dialogue (ex : l'agent en cours de calcul). */
  public void hExecStackPush(Object pObject);

  /** Dépile le dernier élément empilé. */
  public void hExecStackPop();

  /** Elément de la pile d'exécution à cet indice (0 = le premier empilé). */
  public Object hExecStackGet(int pIndex);

  /**
   * 0 when nothing has been pushed. Valid indices for hExecStackGet run from 0 to size - 1.
   */
  public int hExecStackSize();

  /** Page ou objet résultat du dialogue (null si le dialogue n'en définit pas). */
  public Object hGetPageResultat();

  /**
   * Initialiseur de paramètres de ce dialogue pour le type demandé, ou null.
   */
  public Object hGetParamsInitializer(Class pTypeParams);

  /**
   * Lecteur de la requête pour ce dialogue dans l'environnement d'exécution donné : le nom d'un
   * lecteur déclaré dans l'environnement, un objet lecteur, ou null.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame);

  /**
   * Résultat du dialogue dans l'environnement d'exécution donné : le nom d'un émetteur déclaré
   * dans l'environnement, un objet émetteur ou page résultat, le chemin d'une page, ou null.
   */
  public Object getDialogResult(IExecFrame pExecFrame);
}
