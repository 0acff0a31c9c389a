package com.velvevo.l10n.apps;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.Format;
import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.core.Localizer;
import com.velvevo.l10n.dictionaries.AgregatedDictionary;
import com.velvevo.l10n.dictionaries.ScDicBuilder;
import com.velvevo.l10n.handlers.LogHandler;
import com.velvevo.l10n.handlers.PublishTextOnErrorHandler;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.l10n.scanmeth.dtdentities.DtdEntitieMethod;
import com.velvevo.l10n.scanmeth.dtdentities.DtdEntitiesScanner;
import com.velvevo.l10n.scanmeth.inline.InlineScanner;
import com.velvevo.l10n.xliff.Xliff2MultiUriSourceDicBuilder;
import com.velvevo.l10n.xliff.XliffCreatorLocHandler;
import com.velvevo.l10n.xliff.XliffExportBase;
import com.velvevo.l10n.xliff.XliffExportLocHandler;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.parser.PoolXmlReader;
import org.apache.xml.serialize.XMLSerializer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Localizes a set of source folders, files and optionally jars into fDestFile. It can also export
 * untranslated text to xliff. When no destination is set, sources are only parsed, for example to
 * feed the export.
 */
public class L10nSourceCompiler {

  /**
   * Paramètre de localisation pour ajouter l'uri non bidouillée, ceci permet de
   * configurer le format de l'uri.source dans la localisation et donc aussi
   * d'utilise un dictionnaire specific pour les uris source.
   */
  public static final String PARAM_URISOURCE_RAW                 = "rawUriSource";

  // **************
  // Paramétrage
  // **************
  public static Pattern      sJarToExpandPattern                 = Pattern.compile("^.*\\.jar$", Pattern.CASE_INSENSITIVE);

  /**
   * Liste des fichiers sources à localiser, correspond à un/des répertoire,
   * fichier .zip ou .jar (si l'option pour depackager les jar est activée)
   */
  protected List<File>       fSourceFiles                        = null;

  /**
   * Répertoire de destination
   */
  protected File             fDestFile                           = null;

  /**
   * Liste des dictionnaires xliff qui alimente le dictionnaire pour traduire les
   * textes
   */
  protected List<File>       fXliffImportFiles                   = null;

  /**
   * Permet d'exporter le texte non Traduit dans un fichier xliff.
   */
  protected File             fXliffExportFile                    = null;
  protected boolean          fXliffExportUseUriParam             = false;
  protected Pattern          fAddNoteForUsedUrisRegexp           = null;
  protected String           fAddNoteForUsedUrisReplacement      = null;
  protected boolean          fXliffExportAddNoteForDuplicates    = true;

  /**
   * Doit-on copier les fichiers qui ne sont pas pris en compte par le
   * FormatProvider ? Si true, ces fichiers sont copiés dans le répertoire
   * destination sans modification, ceci nécessite la renseignmemnt du paramètre
   * fDestFile. Par défaut c'est true.
   */
  protected boolean          fCopyAllFiles                       = true;

  /**
   * Étape de la localisation, passée au localizer via la propriété "step"
   */
  protected String           fStep;

  /**
   * Différentes configurations possible de format
   */
  protected FormatProvider   fFormatProvider;
  protected IL10nFormat      fPathFormat;
  protected boolean          fLocalizePath;
  protected boolean          fLocalizePropertiesFormat           = false;
  protected boolean          fLocalizePropertiesUtf8Format       = false;
  protected boolean          fLocalizeInlinePropertiesFormat     = false;
  protected boolean          fLocalizeDtdEntitiesFormat          = false;

  protected ILocalizer.ILocalizerHandler fLocalizerHandler;

  /**
   * Gestion d'erreur en regard des commandes. Null par défaut
   */
  protected ILocalizer.ICommandErrorHandler fCommandErrorHandler;

  /**
   * Liste des pattern des fichiers jar à déplier (le déplier correspond à
   * ouvrir le jar, appliquer la localisation sur les fichiers contenus dans le
   * jar et faire une archive en sortie).<br/>
   * 
   * Si null, aucun fichier jar n'est dépliés et ils sont traités comme des
   * fichiers autres fichiers (par exemple ils sont copiés à l'identique dans le
   * répertoire destination)
   */
  protected Pattern          fJarPathToExpandPattern;

  // **************
  // Log
  // **************

  /**
   * Log des commandes presentes dans le template ?
   */
  protected boolean          fLogCommands                        = false;

  /**
   * Log des erreurs de localisation ?
   */
  protected boolean          fLogErrors                          = true;
  /**
   * Type de message à logger, on encapsule l'handler par l'object logHandler
   * pour tracer aussi les commande en plus des textes
   */
  protected ILogMsg.LogType  fLogType;
  /**
   * Activer uniquement pour certaines stages (somme des flags de stage).
   */
  protected int              fLogErrorsStageFilter               = 1023;

  // **************
  // Output
  // **************
  /**
   * Encapslation du handler pour mettre dans le catalog le document source qui
   * engendre les erreurs
   */
  protected boolean          fPublishTextForCommandInError       = true;

  /**
   * Généralement on écrit le répertoire source en tant qu'uriSource, Mettre à
   * true permet de d'omettre le nom du répertoire. <br/>
   * Par exemple,
   * <ul>
   * <li>soit un repertoire source rep1 contenant un document doc1.html :
   * rep1/doc1.html</li>
   * <li>l'uri ressemble à /rep1/doc1.html</li>
   * <li>avec fExcludeRootFolderAsPrefix=true, l'uri est écrite sans nom de
   * répertoire /doc1.html</li>
   * </ul>
   */
  protected boolean          fExcludeRootFolderAsPrefix          = true;

  /**
   * Préfixe de l'uri pour les document source. Utilisé par la localisation et
   * peut etre utiliser pour certain format. <br/>
   * ATTENTION, il ne doit jamais contenir "null", évaluer en "null" dans directe
   * à la génération de l'URI
   */
  protected String           fPrefixForUriSource                 = "/";

  /**
   * il permet de masquer l'uri (généralement fait pour bidouiller l'uri en fin
   * de traitement)
   */
  protected Pattern          fUriResolverRegexp;
  protected String           fUriResolverReplacement;

  /**
   * scAppUri ayant la même valeur pour tous les sources. Cette valeur doit etre
   * null lorsqu'il y a des sources qui font partie du scRoot
   */
  protected String           fFixedUri;

  /**
   * Définit les URIs source dont les textes ne doivent pas etre exportés.
   * 
   * @see XliffCreatorLocHandler
   */
  protected Pattern          fXliffExportExcludeUriRegexp;

  /**
   * Identificateurs des commentaires inline du template definis par l'utilisateur
   */
  protected IL10nFormat.InlineIdentifiers fInlineIdentifiers;

  protected AgregatedDictionary fDictionary                  = new AgregatedDictionary();
  protected XliffExportBase  fXliffExportHandler                 = null;
  /**
   * The copy buffer is shared across every call and across nested archives, so a compiler instance
   * must not be used by several threads at once.
   */
  protected byte[]           fBuf                                = new byte[4096];

  protected ILocalizer       fLocalizer                          = null;

  public static void main(String[] args) {
    try {
      L10nSourceCompiler vCompiler = new L10nSourceCompiler();
      
      vCompiler.addSourceFiles(new File("C:\\scenari_dev6\\sources6.3\\Wui_Edit\\back\\edit\\widgets\\charSelector.tsx"));
      vCompiler.setDestFile(new File("C:\\temp\\test\\out"));
      vCompiler.setXliffExportFile(new File("C:\\temp\\test\\xliffExport.xml"));
      vCompiler.setXliffExportUseUriParam(true);
      vCompiler.setLogCommands(true);
      vCompiler.setLogErrors(true, ILogMsg.LogType.Error);
      vCompiler.setStep("dic");
      vCompiler.execute();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  // *********************************************************************************************
  // Accesseurs
  // *********************************************************************************************

  /** @return Récupère le répertoire de destination. */
  public File getDestFile() {
    return fDestFile;
  }

  /** @param pDestFile Définit le répertoire de destination. */
  public void setDestFile(File pDestFile) {
    fDestFile = pDestFile;
  }

  /** @return Une liste des dictionnaires/fichiers xliff d'être importés. */
  public List<File> listXliffImportFiles() {
    if(fXliffImportFiles == null) {
      fXliffImportFiles = new ArrayList<File>();
    }
    return fXliffImportFiles;
  }

  /**
   * Ajoute un dictionnaires/fichiers xliff d'être importés. On peut ajouter plusieurs
   * dictionnaire pour parfois ajouter des termes spécifiques.
   * 
   * @param pDictionaryFile
   */
  public void addXliffImportFiles(File pDictionaryFile) {
    if(fXliffImportFiles == null) {
      fXliffImportFiles = new ArrayList<File>();
    }
    fXliffImportFiles.add(pDictionaryFile);
  }

  /** @return Une liste des répertoires/fichiers qui seront importés. */
  public List<File> listSourceFiles() {
    if(fSourceFiles == null) {
      fSourceFiles = new ArrayList<File>();
    }
    return fSourceFiles;
  }

  /**
   * Ajoute un répertoire/fichiers qui seront importés. On peut ajouter plusieurs
   * répertoire/files dans le cas où ils auraient des format différent dans la
   * même localisation.
   * 
   * @param pSourceFiles
   */
  public void addSourceFiles(File pSourceFiles) {
    if(fSourceFiles == null) {
      fSourceFiles = new ArrayList<File>();
    }
    fSourceFiles.add(pSourceFiles);
  }

  public FormatProvider getFormatProvider() {
    return fFormatProvider;
  }

  public void setFormatProvider(FormatProvider pFormatProvider) {
    fFormatProvider = pFormatProvider;
  }

  /** @return Valeur true si les noms des fichiers sont localisés */
  public boolean isLocalizePath() {
    return fLocalizePath;
  }

  /**
   * Si true, les noms des fichiers sont localisés (false par défaut)
   * @param pLocalizePath
   */
  public void setLocalizePath(boolean pLocalizePath) {
    fLocalizePath = pLocalizePath;
  }

  /** @return Le format pour localiser les noms des fichiers */
  public IL10nFormat getPathFormat() {
    return fPathFormat;
  }

  /**
   * Définit le format pour localiser les noms des fichiers. Sa valeur par défaut est
   * null. Si localizePath est à true et qu'aucun format n'est défini, un format
   * inline par défaut est créé.
   * 
   * @param pPathFormat
   */
  public void setPathFormat(IL10nFormat pPathFormat) {
    fPathFormat = pPathFormat;
  }

  /** Valeur true si les fichiers au format properties sont localisés. */
  public boolean isLocalizePropertiesFormat() {
    return fLocalizePropertiesFormat;
  }

  /** Valeur true si les fichiers au format properties encodés en UTF-8 sont localisés. */
  public boolean isLocalizePropertiesUtf8Format() {
    return fLocalizePropertiesUtf8Format;
  }

  /** Si true, les entités des fichiers .dtd sont localisées. */
  public void setLocalizeDtdEntitiesFormat(boolean pLocalizeDtdEntitiesFormat) {
    fLocalizeDtdEntitiesFormat = pLocalizeDtdEntitiesFormat;
  }

  /** Valeur true si les fichiers au format properties hybrides sont localisés. */
  public boolean isLocalizeInlinePropertiesFormat() {
    return fLocalizeInlinePropertiesFormat;
  }

  /**
   * On localise les fichiers au format properties.
   * 
   * Si true, c'est exclusif de localizePropertiesUtf8Format et
   * localizeInlinePropertiesFormat (initialisé à false)
   * 
   * @param pUsePropertiesFormat
   */
  public void setLocalizePropertiesFormat(boolean pUsePropertiesFormat) {
    // The three properties modes exclude one another. Turning one on clears the others, and
    // turning one off changes nothing else.
    fLocalizePropertiesFormat = pUsePropertiesFormat;
    if(pUsePropertiesFormat) {
      fLocalizePropertiesUtf8Format = false;
      fLocalizeInlinePropertiesFormat = false;
    }
  }

  /**
   * On localise les fichiers au format properties hybrides, c'est à dire avec du
   * texte brut inline.
   * 
   * Si true, c'est exclusif de localizePropertiesFormat et
   * localizePropertiesUtf8Format (initialisé à false)
   */
  public void setLocalizeInlinePropertiesFormat(boolean pUsePropertiesFormat) {
    fLocalizeInlinePropertiesFormat = pUsePropertiesFormat;
    if(pUsePropertiesFormat) {
      fLocalizePropertiesFormat = false;
      fLocalizePropertiesUtf8Format = false;
    }
  }

  /**
   * On localise les fichiers au format properties encodés en UTF-8.
   * 
   * Si true, c'est exclusif de localizePropertiesFormat (initialisé à false)
   */
  public void setLocalizePropertiesUtf8Format(boolean pUsePropertiesFormat) {
    // Unlike the other two setters, this one leaves fLocalizeInlinePropertiesFormat as it is.
    // xCreateLocalizer checks the UTF-8 mode before the inline one, so the UTF-8 mode wins.
    fLocalizePropertiesUtf8Format = pUsePropertiesFormat;
    if(pUsePropertiesFormat) {
      fLocalizePropertiesFormat = false;
    }
  }

  /** @return Retourne vrai si tous les fichiers qui ne sont pas pris en compte par le FormatProvider sont quand même copiés dans le répertoire destination. */
  public boolean isCopyAllFiles() {
    return fCopyAllFiles;
  }

  /** @param pCopyAllFiles Si la valeur est à vrai, tous les fichiers qui ne sont pas pris en compte par le FormatProvider sont quand même copiés dans le répertoire destination. */
  public void setCopyAllFiles(boolean pCopyAllFiles) {
    fCopyAllFiles = pCopyAllFiles;
  }

  /**
   * Récupère l'handler de gestion d'erreur lors de la localisation des sources
   */
  public ILocalizer.ICommandErrorHandler getCommandErrorHandler() {
    return fCommandErrorHandler;
  }

  /**
   * Définit l'handler de gestion d'erreur lors de la localisation des sources
   * (optionnel)
   */
  public void setCommandErrorHandler(ILocalizer.ICommandErrorHandler pCommandErrorHandler) {
    fCommandErrorHandler = pCommandErrorHandler;
  }

  /** @return Retourne le handler de la localisation sur les sources. */
  public ILocalizer.ILocalizerHandler getLocalizerHandler() {
    return fLocalizerHandler;
  }

  /** @param pLocalizerHandler Définit le handler de la localisation sur les sources. */
  public void setLocalizerHandler(ILocalizer.ILocalizerHandler pLocalizerHandler) {
    fLocalizerHandler = pLocalizerHandler;
  }

  /**
   * @return Valeur true si les fichiers jar sont traités comme s'ils étaient
   *         dépliés, sinon ils sont traités comme des fichiers autres autres
   *         (e.g. une copie à l'identique)
   */
  public boolean isOpenAndLocalizeJars() {
    return fJarPathToExpandPattern != null;
  }

  /**
   * S'il est activé, les fichiers jar sont dépliés et traités comme s'ils
   * étaient dépliés (e.g. sont localisés et archivés en jar en sortie), sinon
   * ils sont traités comme des fichiers autres autres.
   */
  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars) {
    setOpenAndLocalizeJars(pOpenAndLocalizeJars, null);
  }

  /**
   * S'il est activé, les fichiers jar sont dépliés et traités comme s'ils
   * étaient dépliés (e.g. sont localisés et archivés en jar en sortie), sinon
   * ils sont traités comme des fichiers autres autres.
   * 
   * @param pOpenAndLocalizeJars activation du dépliage des fichiers jar.
   * @param pJarPathToExpandPattern pattern de chemin des fichiers jar à déplier
   *          lorsque le dépliage des jar est activé. si null, on charge
   *          l'expression regulière "^.*\\.jar$"
   */
  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars, String pJarPathToExpandPattern) {
    // A custom pattern is compiled without CASE_INSENSITIVE, unlike the default. It is matched
    // against the whole path with matches().
    if(pOpenAndLocalizeJars && pJarPathToExpandPattern != null) {
      fJarPathToExpandPattern = Pattern.compile(pJarPathToExpandPattern);
    } else if(pOpenAndLocalizeJars) {
      fJarPathToExpandPattern = sJarToExpandPattern;
    } else {
      fJarPathToExpandPattern = null;
    }
  }

  /**
   * @return Récupère le paramètre true si on logge les commandes lors de la
   *         traduction de texte.
   */
  public boolean isLogCommands() {
    return fLogCommands;
  }

  /**
   * Définit le paramètre true si on logge les commandes lors de la traduction de
   * texte.
   */
  public void setLogCommands(boolean pLogCommands) {
    fLogCommands = pLogCommands;
  }

  /**
   * Valeur true si les erreurs de localisations (i.e. texte non traduit) sont
   * loggées.
   */
  public boolean isLogErrors() {
    return fLogErrors;
  }

  /**
   * Si true, les les erreurs de localisations (i.e. texte non traduit) sont
   * loggées. Le niveau de log est défini par pLogType s'il est non nul.
   */
  public void setLogErrors(boolean pLogErrors, ILogMsg.LogType pLogType) {
    fLogErrors = pLogErrors;
    // A null pLogType keeps the level already set.
    if(pLogType != null) {
      fLogType = pLogType;
    }
  }

  public boolean isPublishTextForCommandInError() {
    return fPublishTextForCommandInError;
  }

  public void setPublishTextForCommandInError(boolean pPublishTextForCommandInError) {
    fPublishTextForCommandInError = pPublishTextForCommandInError;
  }

  /** Ficier xliff dans lequel sauvegarder les textes non traduit. */
  public File getXliffExportFile() {
    return fXliffExportFile;
  }

  /**
   * Si le paramètre est non nul, alors les textes non traduits sont sauvegardés
   * dans le fichier xliff spécifié.
   */
  public void setXliffExportFile(File pXliffExportFile) {
    fXliffExportFile = pXliffExportFile;
  }

  /** @return Ignore le répertoire racine comme préfixe des uris source. */
  public boolean isExcludeRootFolderAsPrefix() {
    return fExcludeRootFolderAsPrefix;
  }

  /** @param pExcludeRootFolderAsPrefix Ignore le répertoire racine comme préfixe des uris source. */
  public void setExcludeRootFolderAsPrefix(boolean pExcludeRootFolderAsPrefix) {
    fExcludeRootFolderAsPrefix = pExcludeRootFolderAsPrefix;
  }

  public boolean isXliffExportUseUriParam() {
    return fXliffExportUseUriParam;
  }

  /** @param pUseUriParamForXliffExport Si on donne comme valeur d'uri, la valeur du paramètre rawUriSource en non la valeur du paramètre url. */
  public void setXliffExportUseUriParam(boolean pUseUriParamForXliffExport) {
    fXliffExportUseUriParam = pUseUriParamForXliffExport;
  }

  /**
   * Active l'usage du paramètre rawUriSource et, si les deux valeurs sont non
   * nulles, définit l'expression et le remplacement pour les notes des uris
   * utilisées.
   */
  public void setXliffExportUseUriParam(String pAddNoteForUsedUrisRegexp, String pAddNoteForUsedUrisReplacement) {
    fXliffExportUseUriParam = true;
    // The note pattern and replacement change only when both are non-null; otherwise the previous
    // values stay.
    if(pAddNoteForUsedUrisRegexp != null && pAddNoteForUsedUrisReplacement != null) {
      fAddNoteForUsedUrisRegexp = Pattern.compile(pAddNoteForUsedUrisRegexp);
      fAddNoteForUsedUrisReplacement = pAddNoteForUsedUrisReplacement;
    }
  }

  /** @return Ajoute une note en spécifiant l'uri si un texte existe déjà pour un uri différent dans le dictionnaire. */
  public boolean isXliffExportAddNoteForDuplicates() {
    return fXliffExportAddNoteForDuplicates;
  }

  /**
   * Ajoute une note en spécifiant l'uri si un texte existe déjà pour un uri
   * différent dans le dictionnaire.
   * 
   * @param pXliffExportAddNoteForDuplicates
   */
  public void setXliffExportAddNoteForDuplicates(boolean pXliffExportAddNoteForDuplicates) {
    fXliffExportAddNoteForDuplicates = pXliffExportAddNoteForDuplicates;
  }

  /**
   * Retourne le pattern des uri source à ne pas mettre dans le xliff d'export
   */
  public String getXliffExportExcludeUriRegexp() {
    // Throws NullPointerException when no exclusion pattern was set.
    return fXliffExportExcludeUriRegexp.pattern();
  }

  public void setXliffExportExcludeUriRegexp(String pXliffExportExcludeUriRegexp) {
    if(pXliffExportExcludeUriRegexp != null) {
      fXliffExportExcludeUriRegexp = Pattern.compile(pXliffExportExcludeUriRegexp);
    }
  }

  /**
   * Préfixe de l'uri
   */
  public String getPrefixForUriSource() {
    return fPrefixForUriSource;
  }

  /**
   * ATTENTION, il ne doit jamais contenir "null", évaluer en "null" dans directe
   * à la génération de l'URI
   * 
   * @param pPrefixForUriSource
   */
  public void setPrefixForUriSource(String pPrefixForUriSource) {
    fPrefixForUriSource = pPrefixForUriSource;
  }

  public String getUriResolverRegexp() {
    return fUriResolverRegexp.pattern();
  }

  public void setUriResolverRegexp(String pUriResolverRegexp) {
    fUriResolverRegexp = Pattern.compile(pUriResolverRegexp);
  }

  public String getFixedUri() {
    return fFixedUri;
  }

  public void setFixedUri(String pFixedUri) {
    fFixedUri = pFixedUri;
  }

  public String getUriResolverReplacement() {
    return fUriResolverReplacement;
  }

  public void setUriResolverReplacement(String pUriResolverReplacement) {
    fUriResolverReplacement = pUriResolverReplacement;
  }

  public int getLogErrorsStageFilter() {
    return fLogErrorsStageFilter;
  }

  /**
   * somme des flags de stage pour préciser de quels stage la gestion d'erreur de la commande doit etre appellée.
   */
  public void setLogErrorsStageFilter(int pLogErrorsStageFilter) {
    fLogErrorsStageFilter = pLogErrorsStageFilter;
  }

  /**
   * @return les identificators comme définit pour la localisation inline (path format et xliff)
   */
  public IL10nFormat.InlineIdentifiers getInlineIdentifiers() {
    return fInlineIdentifiers;
  }

  /**
   * Définit les identificateurs pour la localisation inline
   */
  public void setInlineIdentifiers(IL10nFormat.InlineIdentifiers pInlineIdentifiers) {
    fInlineIdentifiers = pInlineIdentifiers;
  }

  /**
   * L'étape, passée au localizer via la propriété "step"
   */
  public String getStep() {
    return fStep;
  }

  public void setStep(String pStep) {
    fStep = pStep;
  }

  /**
   * Execute l'application
   */
  public void execute() throws Exception {

    // **********
    // Verifications
    // **********
    if(fSourceFiles == null || fSourceFiles.size() == 0) throw new ScException("No source file found!");

    // **********
    // Initialisation 
    // **********
    if(fDestFile != null) {
      // The path is made canonical first so getParentFile is not null for a relative name like
      // "out".
      fDestFile = fDestFile.getCanonicalFile();
      fDestFile.getParentFile().mkdirs();
    }

    // Dictionnaire de conversion
    xCreateDictionary();

    // Gestionnaire pour la création du xliff pour les traductions
    xCreateXliffExportHandler();
    try {

      // Création du localisateur
      xCreateLocalizer();

      // Sources that do not exist are skipped silently. Every existing source is treated as a
      // root, so its own name is left out of the URI when fExcludeRootFolderAsPrefix is true.
      for(int i = 0; i < fSourceFiles.size(); i++) {
        File vSourceFile = fSourceFiles.get(i);
        if(vSourceFile.exists()) xTreatSource(vSourceFile, fDestFile, fPrefixForUriSource, fExcludeRootFolderAsPrefix);
      }
    } finally {
      // The export handler is closed even when localization fails, so the partial xliff output is
      // still finished.
      xCloseXliffExportHandler();
    }

  }

  /**
   * Il ajoute un dictionnaire pour tenter de traduire les Texte. On peut ajouter
   * plusieurs dictionnaires, en croisant les doigts pour qu'ils s'accordent.
   */
  public void addDictionnary(IL10nDictionary pDictionary) {
    fDictionary.add(pDictionary);
  }

  // *********************************************************************************************
  // Gestion des fichiers sources
  // *********************************************************************************************

  /**
   * Supprime le fichier ou le répertoire récursivement
   */
  protected void xDelete(File pDest) {
    if(pDest.isDirectory()) {
      File[] vFilesDest = pDest.listFiles();
      if(vFilesDest != null) {
        for(int i = 0; i < vFilesDest.length; i++) {
          xDelete(vFilesDest[i]);
        }
      }
    }
    pDest.delete();
  }

  // *********************************************************************************************
  // Creation du localisateur
  // *********************************************************************************************

  /** Création du dictionnaires pour traduires les textes */
  protected void xCreateDictionary() throws SAXException, ParserConfigurationException, FileNotFoundException, IOException {
    if(fXliffImportFiles != null) {
      for(int i = 0; i < fXliffImportFiles.size(); i++) {
        
        File vDicFile = fXliffImportFiles.get(i);

        // Cree le Reader
        XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
        
        IL10nDictionary vNewDic = null;
        
        // The extension picks the parser: ".scdic" files go to ScDicBuilder and every other file
        // is read as xliff. Dictionaries are added in list order.
        if(vDicFile.getName().endsWith(".scdic")) {
          
          // Cree le DocumentBuilder
          ScDicBuilder vDicBuilder = new ScDicBuilder();
          vReader.setContentHandler(vDicBuilder);
          
          InputStream vXliffStream = new FileInputStream(vDicFile);
          try {
            InputSource vInput = new InputSource(vXliffStream);
            vInput.setSystemId(vDicFile.getAbsolutePath());
            vReader.parse(vInput);
  
            vNewDic = vDicBuilder.getDictionary();
          } catch (Exception e) {
            // Any parse failure is wrapped in a SAXException that names the file, and the stream
            // is closed either way.
            throw new SAXException("Parsing " + vDicFile + " failed : " + e.getMessage(), e);
          } finally {
            vXliffStream.close();
          }
          
          
        } else {
          
          // Cree le DocumentBuilder
          Xliff2MultiUriSourceDicBuilder vDicBuilder = new Xliff2MultiUriSourceDicBuilder();
          vReader.setContentHandler(vDicBuilder);
          

          InputStream vXliffStream = new FileInputStream(vDicFile);
          try {
            InputSource vInput = new InputSource(vXliffStream);
            vInput.setSystemId(vDicFile.getAbsolutePath());
            vReader.parse(vInput);
  
            vNewDic = vDicBuilder.getDictionary();
          } catch (Exception e) {
            throw new SAXException("Parsing " + vDicFile + " failed : " + e.getMessage(), e);
          } finally {
            vXliffStream.close();
          }
          
        }

        if(vNewDic != null) fDictionary.add(vNewDic);
      }
    }
  }

  /**
   * Creation de l'handler pour la création du xliff permettant d'exporte le texte
   * non traduit.
   */
  protected void xCreateXliffExportHandler() throws IOException, TransformerFactoryConfigurationError {
    if(fXliffExportFile != null) {
      // The path is made absolute first so getParentFile is not null for a bare relative file
      // name.
      fXliffExportFile.getAbsoluteFile().getParentFile().mkdirs();
      fXliffExportFile.createNewFile();

      XMLSerializer vSerialiser = new XMLSerializer();
      vSerialiser.setOutputByteStream(new FileOutputStream(fXliffExportFile));

      if(fXliffExportUseUriParam) {
        // With the URI-parameter mode on, XliffCreatorLocHandler receives the exclusion pattern
        // and the note regexp and replacement. The plain XliffExportLocHandler uses none of them.
        fXliffExportHandler = new XliffCreatorLocHandler(fXliffExportExcludeUriRegexp);
        ((XliffCreatorLocHandler) fXliffExportHandler).setAddNoteForUsedUris(fAddNoteForUsedUrisRegexp, fAddNoteForUsedUrisReplacement);
      } else {
        fXliffExportHandler = new XliffExportLocHandler();
      }
      fXliffExportHandler.setAddNoteForDuplicates(fXliffExportAddNoteForDuplicates);
      fXliffExportHandler.setXliffOutput(vSerialiser.asContentHandler());

      // The export handler gets the aggregated dictionary, so xCreateDictionary must run first;
      // execute calls it before this method.
      if(fDictionary != null) fXliffExportHandler.setDictionaryForTarget(fDictionary);
    }
  }

  /**
   * Fermeture de l'handler
   */
  protected void xCloseXliffExportHandler() throws Exception {
    if(fXliffExportHandler != null) {
      fXliffExportHandler.close();
      fXliffExportHandler = null;
    }
  }

  /**
   * Création du localisateur
   */
  protected void xCreateLocalizer() {
    fLocalizer = new Localizer();
    // Gestion de l'inline
    if(fFormatProvider == null) fFormatProvider = DefaultFormatProvider.initDefaultInlineFormatsProvider(null, fInlineIdentifiers);
    // The default path format is created only when path localization is enabled and none was set.
    // Setting a path format alone enables name localization even when fLocalizePath is false.
    if(fLocalizePath && fPathFormat == null) fPathFormat = new Format("path", InlineScanner.class, DefaultFormatProvider.METHOD_RAW, null).setInlineIdentifiers(fInlineIdentifiers);

    // Format properties
    if(fLocalizePropertiesFormat) {
      DefaultFormatProvider.initDefaultPropertiesFormatProvider(fFormatProvider);
    } else if(fLocalizePropertiesUtf8Format) {
      DefaultFormatProvider.initDefaultPropertiesUtf8FormatProvider(fFormatProvider);
    } else if(fLocalizeInlinePropertiesFormat) {
      DefaultFormatProvider.initDefaultInlinePropertiesFormatProvider(fFormatProvider, fInlineIdentifiers);
    }

    if(fLocalizeDtdEntitiesFormat) fFormatProvider.addFormat(new Format("dtdEntities", DtdEntitiesScanner.class, new DtdEntitieMethod(), null), Pattern.compile("^.*\\.dtd$", Pattern.CASE_INSENSITIVE), 1);

    fLocalizer.setDictionary(fDictionary);

    // Chainage de l'handler
    ILocalizer.ILocalizerHandler vLocHandler = fLocalizerHandler;
    // Order of wrapping: the xliff exporter wraps the user handler, then LogHandler wraps the
    // result as the outermost layer. The error handler is wrapped first by
    // PublishTextOnErrorHandler, then by LogHandler. Logging therefore sees every event before the
    // inner handlers.
    ILocalizer.ICommandErrorHandler vErrorHandler = fCommandErrorHandler;
    if(fXliffExportHandler != null) {
      fXliffExportHandler.setSubLocalizerHandler(vLocHandler);
      vLocHandler = fXliffExportHandler;
    }
    if(fPublishTextForCommandInError) {
      vErrorHandler = new PublishTextOnErrorHandler(vErrorHandler);
    }
    // Logger d'erreur
    if(fLogCommands || fLogErrors) {
      LogHandler vDebugHandler = new LogHandler(vLocHandler, vErrorHandler);
      vDebugHandler.setLogCommands(fLogCommands);
      vDebugHandler.setLogErrors(fLogErrors, fLogType);
      vDebugHandler.setFilterOnErrorStage(fLogErrorsStageFilter);
      vLocHandler = vDebugHandler;
      vErrorHandler = vDebugHandler;
    }
    fLocalizer.setLocalizerHandler(vLocHandler);
    fLocalizer.setCommandErrorHandler(vErrorHandler);
    // Passed 0, which the localizer's setThrowExceptionOnError takes as its threshold for throwing
    // on errors.
    fLocalizer.setThrowExceptionOnError(0);

    // Set some params
    if(fStep != null) fLocalizer.setProperty("step", fStep);
  }

  // *********************************************************************************************
  // Traitement des fichier sources
  // *********************************************************************************************
  /**
   * Traite un fichier ou le contenu d'un répertoire
   * @param pPrefixForUriSource Préfixe de l'uri du document
   * @param pRootFolder vrai si l'on a défini la propriété fExcludeRootFolderAsPrefix à vrai et ici
   * que le fichier se trouve dans le repertoire fSourceFiles. Ca evite d'ajouter le nom du repertoire comme préfixe de l'uri.
   * 
   */
  protected void xTreatSource(File pSource, File pDest, String pPrefixForUriSource, boolean pRootFolder) throws Exception {
    if(pSource.isDirectory()) {
      // CREATION du Repertoire de destination
      if(pDest != null) pDest.mkdir();

      String vNewPrefix;
      File[] vFiles = pSource.listFiles();
      // The top-level folder adds nothing to the prefix when pRootFolder is true. Every nested
      // folder appends "name/", so rep1/sub/doc.html gives "/sub/doc.html" when the root is
      // excluded.
      vNewPrefix = pRootFolder ? pPrefixForUriSource : pPrefixForUriSource + pSource.getName() + "/";
      // listFiles returns null when the directory cannot be read, and this loop does not guard
      // against that.
      for(int i = 0; i < vFiles.length; i++) {
        File vCh = vFiles[i];
        // When a path format is set, the destination name is localized but the URI prefix keeps
        // the source name. Format lookup and the rawUriSource parameter therefore always see the
        // original path.
        String vName = vCh.getName();

        // Les noms de fichiers sont aussi localisées
        if(fPathFormat != null) {
          StringBuilder vSb = new StringBuilder(vName.length() + 16);
          ILocalizer vLoc = fLocalizer.initSource("#path", fPathFormat, null, vSb);
          vLoc.parseStream(new StringReader(vName));
          vName = vSb.toString();
        }

        // Parcours récursif
        xTreatSource(vCh, (pDest != null ? new File(pDest, vName) : null), vNewPrefix, false);
      }
    } // SI C'est UN ZIP/JAR
    else if(fJarPathToExpandPattern != null && fJarPathToExpandPattern.matcher(pSource.getPath()).matches()) {

      // Le jar est déplié : chaque entrée est localisée puis réarchivée dans le jar de destination
      ZipOutputStream vOutZip = null;
      List<Closeable> vStreamsToClose = new ArrayList<Closeable>();
      // Only the input archive is in try-with-resources. The output and the nested streams in
      // vStreamsToClose are closed in the finally block, and close errors are ignored so one
      // failing stream does not stop the others from closing.
      try(ZipInputStream vInZip = new ZipInputStream(new FileInputStream(pSource))) {
        vOutZip = (pDest != null ? new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(pDest))) : null);
        // The jar name becomes part of the URI prefix for its entries. For example, lib.jar under
        // prefix "/" gives entries URIs like "/lib.jar/a/b.xml".
        xTreatZipSource(vInZip, vOutZip, pPrefixForUriSource + pSource.getName() + "/", vStreamsToClose);
      } finally {
        // Fermeture des tempo
        if(vOutZip != null) {
          try {
            vOutZip.close();
          } catch (Exception ex) {
          }
        }
        for(Closeable pCloseable : vStreamsToClose) {
          try {
            pCloseable.close();
          } catch (Exception ex) {
          }
        }
      }

    } // Si autre fichier
    else {

      // Création du fichier de destination
      if(pDest != null) {
        // The destination file is created even when the format is unknown and fCopyAllFiles is
        // false, so such files appear as empty files.
        pDest.getParentFile().mkdirs();
        pDest.createNewFile();
      }

      // Parsage
      OutputStream vOut = null;
      FileInputStream vIn = null;
      try {
        // Recherche le format correspondant à la source
        String vUriSource = pPrefixForUriSource.concat(pSource.getName());
        IL10nFormat vFormatSource = fFormatProvider.getFormatForUriSource(vUriSource);

        if(vFormatSource != null) {
          vIn = new FileInputStream(pSource);
          // Creation du flux de sortie
          if(pDest != null) {
            vOut = new BufferedOutputStream(new FileOutputStream(pDest));
          }

          // Parse du fichier
          Map<String, Object> vSourceParams = new HashMap<String, Object>();
          // rawUriSource holds the URI before xResolveUriSource rewrites it, so handlers can still
          // see the real path when fFixedUri or the resolver regexp masks it.
          vSourceParams.put(PARAM_URISOURCE_RAW, vUriSource);
          // initSource returns the localizer to use for this source, and it replaces fLocalizer.
          // Later files chain from whatever this call returns.
          fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, vSourceParams, vOut);
          try {
            fLocalizer.parseStream(vIn);
          } finally {
            // sourceEnded runs even when parsing fails, so the handler chain, including the xliff
            // exporter, always sees the end of each source.
            fLocalizer.sourceEnded();
          }
        } else {
          // On copie le fichier tel quel
          if(pDest != null && fCopyAllFiles) {
            vOut = new BufferedOutputStream(new FileOutputStream(pDest));
            vIn = new FileInputStream(pSource);
            int vOffset = 0;
            // Copy loop: read returns -1 at end of stream, which ends the loop. A return of 0
            // writes nothing and loops again.
            while(vOffset >= 0) {
              vOffset = vIn.read(fBuf);
              if(vOffset > 0) vOut.write(fBuf, 0, vOffset);
            }
          }
        }
      } finally {
        // Finis, fermeture des tempo
        if(vIn != null) vIn.close();
        if(vOut != null) vOut.close();
      }

    }

  }

  /**
   * Traite le contenu d'une archive zip/jar
   */
  protected void xTreatZipSource(ZipInputStream pSource, ZipOutputStream pDest, String pPrefixForUriSource, List<Closeable> pStreamsToClose) throws Exception {
    ZipEntry vZipEntry = pSource.getNextEntry();
    // The wrapper overrides both write methods to pass whole arrays straight to pDest, avoiding
    // FilterOutputStream's byte-by-byte default. Its close only flushes, so any localizer that
    // closes its output leaves the archive open for more entries.
    OutputStream vDestForLocalizer = (pDest == null) ? null : new FilterOutputStream(pDest) {
      @Override
      public void write(byte[] pB) throws IOException {
        out.write(pB);
      }

      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        ((ZipOutputStream) out).flush();
      }
    };

    L10nUtils.TmpBuffer vOutTemp = null;
    try {

      while(vZipEntry != null) {

        // interroge le format
        String vUriSource = pPrefixForUriSource.concat(vZipEntry.getName());
        ZipEntry vOutZipEntry = null;
        if(pDest != null) {
          // Les noms de fichiers sont aussi localisées
          String vName = vZipEntry.getName();
          if(fPathFormat != null) {
            StringBuilder vSb = new StringBuilder(vName.length() + 16);
            ILocalizer vLoc = fLocalizer.initSource("#path", fPathFormat, null, vSb);
            vLoc.parseStream(new StringReader(vName));
            vName = vSb.toString();
          }
          vOutZipEntry = new ZipEntry(vName);
          vOutZipEntry.setTime(vZipEntry.getTime());
          vOutZipEntry.setMethod(vZipEntry.getMethod());
          vOutZipEntry.setExtra(vZipEntry.getExtra());
          vOutZipEntry.setComment(vZipEntry.getComment());
          // A STORED entry needs its size and CRC before putNextEntry. They are zeroed here and
          // set for real once the content is known: from the temp buffer for localized or
          // nested-jar content, or from the source entry for a plain copy.
          if(vOutZipEntry.getMethod() == ZipEntry.STORED) {
            vOutZipEntry.setSize(0);
            vOutZipEntry.setCrc(0);
          }
        }

        // A name ending in "/" is a directory entry. It is copied as an empty entry and gets no
        // format lookup.
        if(vUriSource.endsWith("/")) {
          if(pDest != null) {
            pDest.putNextEntry(vOutZipEntry);
            pDest.closeEntry();
          }
        } else if(fJarPathToExpandPattern != null && fJarPathToExpandPattern.matcher(vUriSource).matches()) {
          ZipOutputStream vOutZip = null;
          // The filter swallows close() so that ending try-with-resources on the nested reader
          // does not close the outer archive stream, which still has entries to read.
          try(ZipInputStream vInZip = new ZipInputStream(new FilterInputStream(pSource) {
            @Override
            public void close() {
            }
          })) {
            // Ecrit un jar dans le jar?
            if(pDest != null) {
              // Une entrée stockée exige taille et CRC avant son écriture : passage par un tampon
              if(vOutZipEntry.getMethod() == ZipEntry.STORED) {
                // The buffer is made once, on first need, and reused for every STORED entry,
                // including nested ones. reset() after each use empties it so the next entry's
                // size and CRC cover only that entry's bytes.
                if(vOutTemp == null) vOutTemp = new L10nUtils.TmpBuffer(16384, true);
                vOutZip = new ZipOutputStream(vOutTemp);
                xTreatZipSource(vInZip, vOutZip, vUriSource.concat("/"), pStreamsToClose);
                // The nested ZipOutputStream must be closed before the size and CRC are read,
                // because close writes the central directory into vOutTemp; reading them earlier
                // would describe a truncated archive.
                vOutZip.close();
                vOutZip = null;
                vOutZipEntry.setSize(vOutTemp.getSize());
                vOutZipEntry.setCrc(vOutTemp.getCrcValue());
                pDest.putNextEntry(vOutZipEntry);
                vOutTemp.writeIn(pDest);
                vOutTemp.reset();
              } else {
                pDest.putNextEntry(vOutZipEntry);
                vOutZip = new ZipOutputStream(vDestForLocalizer);
                xTreatZipSource(vInZip, vOutZip, vUriSource.concat("/"), pStreamsToClose);
                // Only finish() is called, never close(). close() would reach pDest through
                // vDestForLocalizer, and pDest must stay open for the next entries.
                vOutZip.finish();
              }
              pDest.closeEntry();
            } else {
              xTreatZipSource(vInZip, null, vUriSource.concat("/"), pStreamsToClose);
            }
          } finally {
            // A nested ZipOutputStream left non-null here was not finished cleanly. It goes into
            // pStreamsToClose so the top-level caller closes it after the outer archive.
            if(vOutZip != null) pStreamsToClose.add(vOutZip);
          }
        } else {
          IL10nFormat vFormatSource = fFormatProvider.getFormatForUriSource(vUriSource);
          if(vFormatSource != null) {
            // The input is wrapped so the localizer can close its source without closing the
            // archive stream. Closing it would end every later getNextEntry.
            InputStream vSrc = new FilterInputStream(pSource) {
              @Override
              public void close() throws IOException {
              };
            };
            Map<String, Object> vSourceParams = new HashMap<String, Object>();
            vSourceParams.put(PARAM_URISOURCE_RAW, vUriSource);
            if(pDest != null) {
              // Si Stored : taille et CRC nécessaires avant l'écriture de l'entrée
              if(vZipEntry.getMethod() == ZipEntry.STORED) {
                if(vOutTemp == null) vOutTemp = new L10nUtils.TmpBuffer(16384, true);
                fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, vSourceParams, vOutTemp);
                try {
                  fLocalizer.parseStream(vSrc);
                } finally {
                  fLocalizer.sourceEnded();
                }
                vOutZipEntry.setSize(vOutTemp.getSize());
                vOutZipEntry.setCrc(vOutTemp.getCrcValue());
                pDest.putNextEntry(vOutZipEntry);
                // Writes through the wrapper rather than straight to pDest, so the bytes land in
                // the current entry; with this wrapper, closing the output only flushes pDest and
                // never closes it.
                vOutTemp.writeIn(vDestForLocalizer);
                vOutTemp.reset();
              } else {
                pDest.putNextEntry(vOutZipEntry);
                fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, vSourceParams, vDestForLocalizer);
                try {
                  fLocalizer.parseStream(vSrc);
                } finally {
                  fLocalizer.sourceEnded();
                }
              }
              pDest.closeEntry();
            } else {
              fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, vSourceParams);
              try {
                fLocalizer.parseStream(vSrc);
              } finally {
                fLocalizer.sourceEnded();
              }
            }
          } else {
            if(pDest != null && fCopyAllFiles) {
              // When the content is copied as is, the source entry's size and CRC are still valid
              // for a STORED entry, so no buffering is needed.
              if(vOutZipEntry.getMethod() == ZipEntry.STORED) {
                vOutZipEntry.setSize(vZipEntry.getSize());
                vOutZipEntry.setCrc(vZipEntry.getCrc());
              }
              pDest.putNextEntry(vOutZipEntry);
              int vOffset = 0;
              while(vOffset >= 0) {
                vOffset = pSource.read(fBuf);
                if(vOffset > 0) pDest.write(fBuf, 0, vOffset);
              }
              pDest.closeEntry();
            }
          }
        }
        // closeEntry skips whatever part of the entry the localizer or copy loop did not read, so
        // getNextEntry starts at the next header.
        pSource.closeEntry();
        vZipEntry = pSource.getNextEntry();
      }

    } finally {
      // On exit, even after an exception, the shared buffer is emptied so leftover bytes do not
      // outlive this archive.
      if(vOutTemp != null) vOutTemp.reset();
    }
  }

  /**
   * Retourne l'uri selon les propriétés définies par pFixedUri et
   * pUriResolverRegexp
   */
  protected String xResolveUriSource(String pUriSrc) {

    // Uri fixe
    if(fFixedUri != null) {
      return fFixedUri;
    }

    // Regexp de génération
    if(fUriResolverRegexp != null) {
      // The replacement follows Matcher.replaceAll rules, so "$1" refers to a group. A null
      // fUriResolverReplacement with a regexp set makes replaceAll fail.
      return fUriResolverRegexp.matcher(pUriSrc).replaceAll(fUriResolverReplacement);
    }

    return pUriSrc;
  }

}
