/*
 * Tests the localizer on short sources. Most tests use the shared two-entry dictionary from
 * newLocalizer and pick the target format from the source URI. They check escaping per format, the
 * natural-text fallback, error stages, custom inline identifiers, which format or dictionary wins,
 * and properties files. Each test binds the localizer to one source with initSource, writes the
 * source into the returned instance, and calls sourceEnded before reading the output.
 */
package com.velvevo.l10n.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.dictionaries.AgregatedDictionary;
import com.velvevo.l10n.dictionaries.AutoTransformDictionary;
import com.velvevo.l10n.dictionaries.SimpleDictionary;
import com.velvevo.l10n.handlers.PublishTextOnErrorHandler;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.l10n.scanmeth.inline.InlineScanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Règles du localiseur et de l'InlineScanner, sur les formats par défaut.
 */
class LocalizerTest {

  /**
   * Default inline formats, built once and used by localize to pick the format from each URI's
   * extension.
   */
  static final FormatProvider sFormats = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);

  /**
   * The "title" value holds &, < and > so each format's escaping shows in the output.
   * pThrowOnStages is the stage mask given to setThrowExceptionOnError: NOSTAGES, ALLSTAGES,
   * ALL_EXCEPT_DIC_NOENTRY_STAGES or 0.
   */
  static Localizer newLocalizer(int pThrowOnStages) {
    SimpleDictionary vDic = new SimpleDictionary();
    vDic.put("title", "Home & <garden>");
    vDic.put("Bonjour", "Hello");
    Localizer vLoc = new Localizer();
    vLoc.setDictionary(vDic);
    vLoc.setThrowExceptionOnError(pThrowOnStages);
    vLoc.setCommandErrorHandler(new PublishTextOnErrorHandler(null));
    return vLoc;
  }

  /** Localise pSource (uri pUri) en l'écrivant octet par octet, comme un flux. */
  static String localize(ILocalizer pLoc, String pUri, String pSource) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // initSource returns the instance bound to this source, and all later calls go to that
    // instance rather than pLoc.
    ILocalizer vLoc = pLoc.initSource(pUri, sFormats.getFormatForUriSource(pUri), null, vOut);
    OutputStream vIn = vLoc.wrapLocalizerAsOutputStream();
    // Writing one byte at a time splits every command, and every multi-byte UTF-8 character,
    // across several writes.
    for (byte vB : pSource.getBytes(StandardCharsets.UTF_8)) vIn.write(vB);
    vLoc.sourceEnded();
    // The output is read only after sourceEnded has been called.
    return vOut.toString(StandardCharsets.UTF_8);
  }

  @Test
  void aCommandWithoutEntryGivesItsNaturalTextUnlessItsStageThrows() throws Exception {
    // The keyed command finds "title", and the value is escaped for an XML attribute. The unkeyed
    // command has no entry, and that stage is excluded from the mask, so its natural text is
    // published with its entities kept as written.
    assertEquals("<a t=\"Home &amp; &lt;garden&gt;\">Pas traduit &amp; &quot;x&quot;</a>",
        localize(newLocalizer(ILocalizer.ALL_EXCEPT_DIC_NOENTRY_STAGES), "/a.xml", "<a t=\"~{?key=title;Titre}~\">~{Pas traduit &amp; &quot;x&quot;}~</a>"));
    // With ALLSTAGES the same missing entry makes the stream write or sourceEnded throw an
    // IOException.
    assertThrows(IOException.class, () -> localize(newLocalizer(ILocalizer.ALLSTAGES), "/a.xml", "<a>~{Pas traduit}~</a>"));
  }

  @Test
  void methodsPushedOnTheStackEncodeInsideOut() throws Exception {
    Localizer vLoc = newLocalizer(ILocalizer.NOSTAGES);
    // jsStr empilée dans un fichier XML : le résultat est échappé pour JS puis pour XML.
    assertEquals("<s>var t = \"Home &amp; &lt;garden&gt;\"; a = 'Hello';</s>|Hello",
        localize(vLoc, "/p.xml", "<s>~{#jsStr}~var t = \"~{?key=title;x}~\"; a = '~{Bonjour}~';~{#}~</s>|~{Bonjour}~"));
    // In a .js file the default escaping leaves &, < and > as they are. The #raw prefix gives the
    // same text, since this value has no quote to escape.
    assertEquals("x = \"Home & <garden>\" + 'Home & <garden>'",
        localize(vLoc, "/p.js", "x = \"~{?key=title;t}~\" + '~{#raw#?key=title;t}~'"));
  }

  @Test
  void aCssEscapeIsNeverFollowedByAHexDigitOrABlank() throws Exception {
    // Each escape is written back with four uppercase hex digits. The blank after the first escape
    // becomes \0020 and the e after the last becomes \0065, so no literal hex digit or blank
    // follows an escape.
    assertEquals("p::after { content: \"Caf\\00E9\\0020noir cr\\00E9\\00E9\\0065\" }",
        localize(newLocalizer(ILocalizer.NOSTAGES), "/s.css", "p::after { content: \"~{Caf\\00e9 noir cr\\00e9\\00e9e}~\" }"));
  }

  @Test
  void faultyCommandsArePublishedRaw() throws Exception {
    Localizer vLoc = newLocalizer(ILocalizer.NOSTAGES);
    // An unknown method name and a command that is never closed are both copied unchanged.
    assertEquals("~~{#nope}~ a ~{Bonjour", localize(vLoc, "/f.txt", "~~{#nope}~ a ~{Bonjour"));
    // The leading ~ stays, ~{Bonjour}~ gives Hello, and the closing ~{#}~, with no method pushed,
    // is published raw.
    assertEquals("~Hello~{#}~", localize(vLoc, "/f.txt", "~~{Bonjour}~~{#}~"));
  }

  @Test
  void charsAndBytesAreLocalizedAlikeAndIdentifiersCanBeChanged() throws Exception {
    StringBuilder vOut = new StringBuilder();
    // A raw format that recognises only [[ and ]], so ~{...}~ is plain text in this source.
    IL10nFormat vFormat = new Format("raw", InlineScanner.class, DefaultFormatProvider.METHOD_RAW, null)
        .setInlineIdentifiers(new IL10nFormat.InlineIdentifiers("[[", "]]"));
    // The output goes to a StringBuilder and the input comes through a Writer, so chars are
    // localized instead of bytes; "été" passes through unchanged.
    ILocalizer vLoc = newLocalizer(ILocalizer.NOSTAGES).initSource("/x", vFormat, null, vOut);
    vLoc.wrapLocalizerAsWriter().write("été [[Bonjour]] ~{Bonjour}~ [[title]]");
    vLoc.sourceEnded();
    assertEquals("été Hello ~{Bonjour}~ Home & <garden>", vOut.toString());
  }

  @Test
  void laterFormatsAndDictionariesOverrideEarlierOnes() throws Exception {
    FormatProvider vProv = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);
    // Added after the defaults for .js and .tpl, this format takes over .js, while .ts keeps the
    // default jsStr.
    vProv.addFormat(new Format("xmlStr", InlineScanner.class, DefaultFormatProvider.METHOD_XMLSTR, null), Pattern.compile("^.*\\.(js|tpl)$"), 0);
    assertEquals("xmlStr", vProv.getFormatForUriSource("/a.js").getCode());
    assertEquals("jsStr", vProv.getFormatForUriSource("/a.ts").getCode());

    AgregatedDictionary vDics = new AgregatedDictionary();
    // The localizer is built only for its dictionary, the first one in the aggregate.
    vDics.add(newLocalizer(0).getDictionary());
    AutoTransformDictionary vAuto = new AutoTransformDictionary();
    // The transform applies only to URIs matching /auto/.*. A value matching ^(Bon)(jour)$ is
    // rewritten as "$2 $1", so "Bonjour" becomes "jour Bon".
    vAuto.setFilterOnUri(Pattern.compile("/auto/.*"));
    vAuto.setValueRegExp(Pattern.compile("^(Bon)(jour)$"));
    vAuto.setValueReplacement("$2 $1");
    vDics.add(vAuto);
    Localizer vLoc = newLocalizer(ILocalizer.NOSTAGES);
    vLoc.setDictionary(vDics);
    // Under /auto/, "Bonjour" gives "jour Bon" instead of Hello, so the later dictionary wins.
    // "Bonsoir" matches no dictionary and keeps its natural text.
    assertEquals("jour Bon Bonsoir", localize(vLoc, "/auto/a.txt", "~{Bonjour}~ ~{Bonsoir}~"));
    // Outside /auto/ the transforming dictionary does nothing, and the simple dictionary gives
    // Hello.
    assertEquals("Hello", localize(vLoc, "/other/a.txt", "~{Bonjour}~"));
  }

  @Test
  void propertiesEntriesAreLocalizedByKey() throws Exception {
    FormatProvider vProv = DefaultFormatProvider.initDefaultPropertiesFormatProvider(null);
    Localizer vLoc = newLocalizer(ILocalizer.NOSTAGES);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    ILocalizer vSrc = vLoc.initSource("/m.properties", vProv.getFormatForUriSource("/m.properties"), null, vOut);
    vSrc.parseStream(new ByteArrayInputStream("! c\r\ntitle : Titre \\\n  long\r\nnone=caf\\u00e9 = ok\n".getBytes(StandardCharsets.ISO_8859_1)));
    vSrc.sourceEnded();
    assertEquals("! c\r\ntitle : Home & <garden>\r\nnone=café \\= ok\n", vOut.toString(StandardCharsets.ISO_8859_1));
  }

  @Test
  void propertiesValuesOutsideLatin1AreEscaped() throws Exception {
    FormatProvider vProv = DefaultFormatProvider.initDefaultPropertiesFormatProvider(null);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    ILocalizer vSrc = newLocalizer(ILocalizer.NOSTAGES).initSource("/m.properties", vProv.getFormatForUriSource("/m.properties"), null, vOut);
    // The euro sign is outside Latin-1, so it cannot be written as a single byte.
    vSrc.parseStream(new ByteArrayInputStream("none=10 \\u20ac\n".getBytes(StandardCharsets.ISO_8859_1)));
    vSrc.sourceEnded();
    assertEquals("none=10 \\u20AC\n", vOut.toString(StandardCharsets.ISO_8859_1));
  }

}
