package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.pack.IWspTypeDef;

import com.velvevo.serializer.simple.IXmlWriter;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

/**
 * Référence à un type de wsp (ou à une option) : uri, clé, langue, titre et version, tels que les
 * écrivent et relisent les éléments "wspType" et "wspOption" (.wspmeta, tâches de batch...).
 */
public class WspTypeRef implements IWspTypeRef {

  public static final String TAG_WSPTYPE = "wspType";
  public static final String TAG_WSPOPTION = "wspOption";

  protected String fUri;
  protected String fKey;
  protected String fLang;
  protected String fTitle;
  /**
   * This exact instance means "no version"; writeXmlAtts tests it by identity to skip the
   * attribute.
   */
  protected ScVersion fVersion = ScVersion.UNDEFINED_VERSION;
  protected boolean fIsOption;

  /**
   * Lu des attributs d'un élément wspType / wspOption (uri, key, lang, title, version). Sans uri,
   * la clé identifie le type.
   */
  public WspTypeRef(Attributes pAtts, boolean pIsOption) {
    fKey = pAtts.getValue("key");
    // A missing key becomes "", keeping getKey non-null.
    if (fKey == null) fKey = "";
    fUri = pAtts.getValue("uri");
    // Without an uri the key stands in as uri, so toString and the written uri never give null
    // here.
    if (fUri == null) fUri = fKey;
    fLang = pAtts.getValue("lang");
    fTitle = pAtts.getValue("title");
    String vVersion = pAtts.getValue("version");
    // Comme à la lecture du type par le référentiel : les niveaux absents valent 0.
    if (vVersion != null) fVersion = new ScVersion(vVersion).setZeroToUndefinedNumbers().lock();
    fIsOption = pIsOption;
  }

  /**
   * La référence d'une définition de type (ou d'option) d'un pack.
   */
  public WspTypeRef(IWspTypeDef pDef) {
    fUri = pDef.getUri();
    fKey = pDef.getKey();
    fLang = pDef.getLang();
    fTitle = pDef.getTitle();
    // A definition without a version keeps UNDEFINED_VERSION, so no version attribute is written.
    if (pDef.getVersion() != null) fVersion = pDef.getVersion();
    fIsOption = pDef.isOption();
  }

  protected WspTypeRef(WspTypeRef pOther) {
    fUri = pOther.fUri;
    fKey = pOther.fKey;
    fLang = pOther.fLang;
    fTitle = pOther.fTitle;
    fVersion = pOther.fVersion;
    fIsOption = pOther.fIsOption;
  }

  @Override
  public String getUri() {
    return fUri;
  }

  @Override
  public @NotNull String getKey() {
    return fKey;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  @Override
  public @NotNull ScVersion getVersion() {
    return fVersion;
  }

  @Override
  public boolean isOption() {
    return fIsOption;
  }

  @Override
  public String toString() {
    // The uri, which can be null for a reference built from a definition.
    return fUri;
  }

  /**
   * Les attributs d'une référence, écrits dans la balise ouverte courante ; les valeurs absentes
   * ne sont pas écrites.
   */
  public static void writeXmlAtts(IWspTypeRef pRef, IXmlWriter pWriter) {
    try {
      if (pRef.getUri() != null) pWriter.writeAttribute("uri", pRef.getUri());
      // Always written: the key is the identifier when the uri is absent.
      pWriter.writeAttribute("key", pRef.getKey());
      if (pRef.getLang() != null) pWriter.writeAttribute("lang", pRef.getLang());
      if (pRef.getTitle() != null) pWriter.writeAttribute("title", pRef.getTitle());
      // Identity test: an undefined version that is a different object than UNDEFINED_VERSION
      // would still be written.
      if (pRef.getVersion() != ScVersion.UNDEFINED_VERSION) pWriter.writeAttribute("version", pRef.getVersion().toString());
    } catch (Exception e) {
      // The signature declares no checked exception, so writer failures are wrapped.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Une référence seule : un élément vide "wspOption" pour une option, "wspType" sinon.
   */
  public static void writeXml(IWspTypeRef pRef, IXmlWriter pWriter) {
    String vTag = pRef.isOption() ? TAG_WSPOPTION : TAG_WSPTYPE;
    try {
      pWriter.writeStartTag(vTag);
      writeXmlAtts(pRef, pWriter);
      pWriter.writeEndEmptyTag();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Une référence en objet JSON : isOption, key, lang, uri, title, version.
   */
  public static void writeJson(IWspTypeRef pRef, IJsonSerializer pJson) {
    try {
      pJson.startObject();
      pJson.key("isOption").valBoolean(pRef.isOption());
      pJson.key("key").valString(pRef.getKey());
      // Unlike the XML form, absent values are written as explicit nulls, and the version is
      // always written, even when undefined.
      pJson.key("lang").valStringOrNull(pRef.getLang());
      pJson.key("uri").valStringOrNull(pRef.getUri());
      pJson.key("title").valStringOrNull(pRef.getTitle());
      pJson.key("version").valString(pRef.getVersion().toString());
      pJson.endObject();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
