/*
 * Runs the shipped webapp in an embedded Jetty on a free local port and drives its transform
 * service over HTTP. Each test builds a small source in memory (zip, png, swf, wav or
 * OpenDocument), posts it with basic credentials, then checks the text, image, sound or status
 * that comes back; a refused transformation answers 420. startJetty must run before any request,
 * since it fills sBaseUrl, and the server and client last for the whole class. Tests that need
 * sox, lame, ttm or LibreOffice are skipped through assumptions when the tool is absent. Two tests
 * also call transformer classes directly in the test JVM.
 */
package com.velvevo.m.co.service.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.oo.OoFinder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.tools.ant.Project;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Le service transform de l'univers livré (src/main/webapp) dans un Jetty embarqué : chaque transformation
 * déclarée par le fichier d'initialisation reçoit sa source dans le corps de la requête. Les transformations qui
 * lancent un programme extérieur (sox, lame, ttm, LibreOffice) ne sont essayées que s'il est installé.
 */
class HSDialogTransformHttpTest {

  /**
   * Folder of the shipped webapp, relative to the working directory, so the tests must run from
   * the project root.
   */
  static final String WEBAPP = "src/main/webapp";
  /**
   * Prefix of the OpenDocument media types; the suffixes text, spreadsheet and formula are added
   * per document.
   */
  static final String OD = "application/vnd.oasis.opendocument.";

  static Server sServer;
  static String sBaseUrl;
  static HttpClient sClient = HttpClient.newHttpClient();

  @BeforeAll
  static void startJetty() throws Exception {
    // Only when no data folder is named yet: copies the shipped WEB-INF/data tree into a temporary
    // folder and names that copy in velvevo.data. A value set earlier in the same JVM is left as
    // it is.
    if (System.getProperty("velvevo.data") == null) {
      Path vData = Files.createTempDirectory("velvevo-data");
      Path vWebData = Paths.get(WEBAPP, "WEB-INF", "data");
      try (Stream<Path> vFiles = Files.walk(vWebData)) {
        // Files.walk gives a folder before its content, so each folder is created before the files
        // under it are copied.
        for (Path vFile : (Iterable<Path>) vFiles::iterator) {
          // Maps a shipped path onto the copy, e.g. WEB-INF/data/a/b.xml becomes <temp>/a/b.xml.
          Path vCopy = vData.resolve(vWebData.relativize(vFile).toString());
          if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
          else Files.copy(vFile, vCopy);
        }
      }
      System.setProperty("velvevo.data", vData.toString());
    }
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port; getLocalPort only gives it after start, which is
    // why sBaseUrl is built last.
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setContextPath("/");
    vWebApp.setWar(WEBAPP);
    // Classes are looked up on the test class path before the webapp's own, so the webapp and the
    // tests share the same loaded classes and their static state.
    vWebApp.setParentLoaderPriority(true);
    sServer.setHandler(vWebApp);
    sServer.start();
    // Every query below is appended after the '?' of this transform URL.
    sBaseUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/s/main/u/transform?";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
  }

  /**
   * Sends a POST with the given type and body, or a plain GET when pBody is null, in which case
   * pContentType is unused. Every request carries basic credentials for the admin account.
   */
  static HttpResponse<byte[]> xPost(String pQuery, String pContentType, byte[] pBody) throws Exception {
    String vAuth = Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBaseUrl + pQuery)).header("Authorization", "Basic " + vAuth);
    if (pBody != null) vReq.header("Content-Type", pContentType).POST(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * The status is checked first, so a failed transformation shows up as a wrong status and not as
   * odd text.
   */
  static String xText(HttpResponse<byte[]> pResp) {
    assertEquals(200, pResp.statusCode());
    return new String(pResp.body(), StandardCharsets.UTF_8);
  }

  /**
   * ImageIO.read gives null for bytes it cannot read as an image, so such a body fails later, on
   * the first size call.
   */
  static BufferedImage xImage(HttpResponse<byte[]> pResp) throws Exception {
    assertEquals(200, pResp.statusCode());
    return ImageIO.read(new ByteArrayInputStream(pResp.body()));
  }

  static boolean xHasCommand(String pName) {
    for (String vDir : System.getenv("PATH").split(File.pathSeparator)) if (new File(vDir, pName).canExecute()) return true;
    return false;
  }

  /**
   * Arguments alternate entry name and text content, e.g. ("a.txt", "abc") makes one entry; an odd
   * count throws ArrayIndexOutOfBoundsException on the last name.
   */
  static byte[] xZip(String... pNamesAndContents) throws Exception {
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBuf)) {
      for (int i = 0; i < pNamesAndContents.length; i += 2) {
        vZip.putNextEntry(new ZipEntry(pNamesAndContents[i]));
        vZip.write(pNamesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        vZip.closeEntry();
      }
    }
    return vBuf.toByteArray();
  }

  /**
   * A black RGB image of the given size, encoded as PNG.
   */
  static byte[] xPng(int pWidth, int pHeight) throws Exception {
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB), "png", vBuf);
    return vBuf.toByteArray();
  }

  /** Un swf sans image : l'entête et son rectangle en twips. */
  static byte[] xSwf(int pWidth, int pHeight) {
    // Each of the four rectangle coordinates is written on 16 signed bits, enough for 550 x 20 =
    // 11000 twips (the limit 32767 allows up to 1638 px); the first 5 bits store that bit count.
    int vBits = 16;
    long[] vRect = {0, pWidth * 20L, 0, pHeight * 20L};
    // 5 + 4 x 16 = 69 bits, rounded up to 9 bytes.
    byte[] vRectBytes = new byte[(5 + 4 * vBits + 7) / 8];
    int vPos = 0;
    long[] vFields = {vBits, vRect[0], vRect[1], vRect[2], vRect[3]};
    int[] vSizes = {5, vBits, vBits, vBits, vBits};
    // Packs the fields most significant bit first into consecutive bits, as the SWF rectangle
    // requires: vPos counts the bits written, so a bit goes into byte vPos / 8 at position vPos %
    // 8 from the left.
    for (int f = 0; f < vFields.length; f++) {
      for (int b = vSizes[f] - 1; b >= 0; b--, vPos++) {
        if (((vFields[f] >> b) & 1) != 0) vRectBytes[vPos / 8] |= (byte) (0x80 >> (vPos % 8));
      }
    }
    // 8 header bytes (signature, version, file length), the rectangle, then 6 more bytes: 8 + 9 +
    // 6 = 23, the total that putInt writes as the file length.
    ByteBuffer vSwf = ByteBuffer.allocate(8 + vRectBytes.length + 6).order(ByteOrder.LITTLE_ENDIAN);
    vSwf.put("FWS".getBytes(StandardCharsets.US_ASCII)).put((byte) 8).putInt(vSwf.capacity()).put(vRectBytes);
    // Frame rate 24 in 8.8 fixed point, one frame, then a zero tag header that ends the tag list.
    vSwf.putShort((short) (24 << 8)).putShort((short) 1).putShort((short) 0);
    return vSwf.array();
  }

  /** Un wav stéréo 16 bits à 44100 Hz de pSeconds secondes. */
  static byte[] xWav(int pSeconds) throws Exception {
    // Signed 16-bit little-endian stereo takes 4 bytes per frame, so 3 seconds take 44100 x 4 x 3
    // = 529200 bytes.
    AudioFormat vFormat = new AudioFormat(44100, 16, 2, true, false);
    byte[] vSamples = new byte[44100 * 4 * pSeconds];
    // A 440 Hz sine of amplitude 8000, low byte first, written identically to both channels.
    for (int i = 0; i < vSamples.length / 4; i++) {
      short vValue = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
      vSamples[4 * i] = vSamples[4 * i + 2] = (byte) vValue;
      vSamples[4 * i + 1] = vSamples[4 * i + 3] = (byte) (vValue >> 8);
    }
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    // The frame count is the byte count divided by 4, matching the frame size above.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(vSamples), vFormat, vSamples.length / 4), AudioFileFormat.Type.WAVE, vBuf);
    return vBuf.toByteArray();
  }

  /** Durée en secondes d'un fichier son, lue par soxi. */
  static double xDuration(byte[] pSound, String pExt) throws Exception {
    // The suffix, e.g. .mp3, lets soxi recognise the format; the file is deleted in finally even
    // when parsing fails.
    File vFile = File.createTempFile("sound", pExt);
    try {
      Files.write(vFile.toPath(), pSound);
      Process vProcess = new ProcessBuilder("soxi", "-D", vFile.getPath()).start();
      // soxi -D prints the duration in seconds on one line; only that output is read, not the exit
      // status.
      return Double.parseDouble(new String(vProcess.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim());
    } finally {
      vFile.delete();
    }
  }

  /** Un document OpenDocument réduit à son contenu. */
  static byte[] xOd(String pMime, String pContent) throws Exception {
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBuf)) {
      byte[] vMime = (OD + pMime).getBytes(StandardCharsets.US_ASCII);
      ZipEntry vEntry = new ZipEntry("mimetype");
      // OpenDocument wants the first entry, mimetype, stored uncompressed, and ZipOutputStream
      // needs the size and CRC of a stored entry before it is opened.
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setSize(vMime.length);
      java.util.zip.CRC32 vCrc = new java.util.zip.CRC32();
      vCrc.update(vMime);
      vEntry.setCrc(vCrc.getValue());
      vZip.putNextEntry(vEntry);
      vZip.write(vMime);
      vZip.putNextEntry(new ZipEntry("content.xml"));
      vZip.write(pContent.getBytes(StandardCharsets.UTF_8));
      // A minimal manifest naming the package type and content.xml.
      vZip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
      vZip.write(("<manifest:manifest xmlns:manifest='urn:oasis:names:tc:opendocument:xmlns:manifest:1.0'>"
          + "<manifest:file-entry manifest:full-path='/' manifest:media-type='" + OD + pMime + "'/>"
          + "<manifest:file-entry manifest:full-path='content.xml' manifest:media-type='text/xml'/></manifest:manifest>").getBytes(StandardCharsets.UTF_8));
    }
    return vBuf.toByteArray();
  }

  /**
   * Namespace declarations shared by the text and spreadsheet contents; the formula uses MathML
   * alone.
   */
  static final String NS = "xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0' xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'"
      + " xmlns:table='urn:oasis:names:tc:opendocument:xmlns:table:1.0'";

  static byte[] xOdt(String pText) throws Exception {
    return xOd("text", "<office:document-content " + NS + "><office:body><office:text><text:p>" + pText + "</text:p></office:text></office:body></office:document-content>");
  }

  /**
   * Row i holds the number i in a float cell and the text "ligne i" beside it, so the used height
   * grows with pRows.
   */
  static byte[] xOds(int pRows) throws Exception {
    StringBuilder vRows = new StringBuilder();
    for (int i = 1; i <= pRows; i++) {
      vRows.append("<table:table-row><table:table-cell office:value-type='float' office:value='").append(i).append("'><text:p>").append(i)
          .append("</text:p></table:table-cell><table:table-cell><text:p>ligne ").append(i).append("</text:p></table:table-cell></table:table-row>");
    }
    return xOd("spreadsheet", "<office:document-content " + NS + "><office:body><office:spreadsheet><table:table table:name='F'>" + vRows
        + "</table:table></office:spreadsheet></office:body></office:document-content>");
  }

  static byte[] xOdf(String pMathMl) throws Exception {
    return xOd("formula", "<math xmlns='http://www.w3.org/1998/Math/MathML'><semantics>" + pMathMl + "</semantics></math>");
  }

  /**
   * Skips the calling test when OoFinder finds no LibreOffice.
   */
  static void xAssumeOffice() {
    assumeTrue(OoFinder.getPath() != null, "LibreOffice absent");
  }

  @Test
  void zipListsAndExtracts() throws Exception {
    byte[] vZip = xZip("a.txt", "abc", "d/b.txt", "hello");
    // Lu en flux, le zip ne donne pas la taille de ses entrées (-1).
    assertTrue(xText(xPost("transform=zip", "application/zip", vZip)).endsWith("<zip><entry name=\"a.txt\" size=\"-1\"/><entry name=\"d/b.txt\" size=\"-1\"/></zip>"));
    // The path parameter picks one entry, whose bytes come back as the body; %2F is the encoded
    // slash of d/b.txt.
    assertEquals("hello", xText(xPost("transform=zip&path=d%2Fb.txt", "application/zip", vZip)));
  }

  @Test
  void imgGivesTheSize() throws Exception {
    String vProps = xText(xPost("transform=img", "image/png", xPng(200, 100)));
    assertTrue(vProps.contains("<p cd=\"width\">200.0</p><p cd=\"height\">100.0</p>"), vProps);
  }

  @Test
  void swfGivesItsHeaderAndSize() throws Exception {
    byte[] vSwf = xSwf(550, 400);
    // 550 x 400 px in twips: x2 = 550 x 20 = 11000 and y2 = 400 x 20 = 8000; swf2dims turns them
    // back into pixels.
    assertTrue(xText(xPost("transform=swf2props", "application/x-shockwave-flash", vSwf)).contains("x2=\"11000\" y2=\"8000\""));
    assertEquals("550,400", xText(xPost("transform=swf2dims", "application/x-shockwave-flash", vSwf)));
    // Règles de taille (échelle, bornes en cm à 72 dpi) et de sortie.
    assertEquals("275x200", xText(xPost("transform=swf2dims&sizeRules=" + URLEncoder.encode("Dim(Sc(ratio'0.5'))", StandardCharsets.UTF_8)
        + "&outRules=" + URLEncoder.encode("Str(pattern'$wx$h')", StandardCharsets.UTF_8), "application/x-shockwave-flash", vSwf)));
    // 550 px at 72 dpi is 550 / 72 x 2.54, about 19.4 cm, above maxW 5, so the width comes back as
    // 5.0 cm.
    assertEquals("w=5.0cm;r=n", xText(xPost("transform=swf2dims&sizeRules=" + URLEncoder.encode("Dim(Bounds(unit'cm' maxW'5'))", StandardCharsets.UTF_8)
        + "&outRules=" + URLEncoder.encode("Str(pattern'w=!wcm;r=!rot(y,n)')", StandardCharsets.UTF_8), "application/x-shockwave-flash", vSwf)));
    // Une règle mal formée est une erreur.
    assertEquals(420, xPost("transform=swf2dims&sizeRules=Dim(", "application/x-shockwave-flash", vSwf).statusCode());
  }

  @Test
  void wav2mp3KeepsTheLength() throws Exception {
    assumeTrue(xHasCommand("lame") && xHasCommand("soxi"), "lame ou sox absent");
    HttpResponse<byte[]> vResp = xPost("transform=wav2mp3", "audio/x-wav", xWav(3));
    assertEquals(200, vResp.statusCode());
    // The encoded sound must keep the 3 s of the wav to within 0.1 s.
    assertEquals(3.0, xDuration(vResp.body(), ".mp3"), 0.1);
  }

  @Test
  void soxCutsAndFades() throws Exception {
    assumeTrue(xHasCommand("lame") && xHasCommand("sox"), "lame ou sox absent");
    byte[] vWav = xWav(4);
    // Cutting from 0.5 s to 2.5 s gives 2.0 s; the fades leave the length unchanged.
    HttpResponse<byte[]> vMp3 = xPost("transform=sox&start=0.5&end=2.5&fadeIn=0.3&fadeOut=0.5&encod=mp3", "audio/x-wav", vWav);
    assertEquals(200, vMp3.statusCode());
    assertEquals(2.0, xDuration(vMp3.body(), ".mp3"), 0.1);
    // From 1 s to the 4 s end of the source gives 3.0 s, measured as frame count over frame rate,
    // and the samples stay 16 bits.
    HttpResponse<byte[]> vCut = xPost("transform=sox&start=1&end=4&fadeOut=1&encod=wav", "audio/x-wav", vWav);
    assertEquals(200, vCut.statusCode());
    AudioInputStream vAudio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(vCut.body()));
    assertEquals(3.0, vAudio.getFrameLength() / vAudio.getFormat().getFrameRate(), 0.01);
    assertEquals(16, vAudio.getFormat().getSampleSizeInBits());
  }

  @Test
  void od2xTurnsTextAndSpreadsheetIntoPdf() throws Exception {
    xAssumeOffice();
    // An odt and an ods both go through od2x with no output type in the query; each must come back
    // as a PDF with that media type.
    for (HttpResponse<byte[]> vResp : new HttpResponse[] {xPost("transform=od2x", OD + "text", xOdt("Bonjour")), xPost("transform=od2x", OD + "spreadsheet", xOds(3))}) {
      assertTrue(xText(vResp).startsWith("%PDF"));
      assertEquals("application/pdf", vResp.headers().firstValue("Content-Type").get());
    }
  }

  @Test
  void ods2propsGivesTheUsedArea() throws Exception {
    xAssumeOffice();
    String vSmall = xText(xPost("transform=ods2props", OD + "spreadsheet", xOds(2)));
    String vTall = xText(xPost("transform=ods2props", OD + "spreadsheet", xOds(12)));
    assertTrue(vSmall.matches("<ODS><sheet width=\"\\d+\" height=\"\\d+\"/></ODS>"), vSmall);
    // replaceAll keeps only the captured height, e.g. height="120" gives 120.
    int vSmallHeight = Integer.parseInt(vSmall.replaceAll(".*height=\"(\\d+)\".*", "$1"));
    int vTallHeight = Integer.parseInt(vTall.replaceAll(".*height=\"(\\d+)\".*", "$1"));
    // 12 rows against 2: the ratio of heights must round to 12 / 2 = 6, so the height follows the
    // row count.
    assertEquals(6, Math.round(vTallHeight / (float) vSmallHeight));
  }

  @Test
  void ods2imgAndOdf2imgGiveImagesAndSizes() throws Exception {
    xAssumeOffice();
    BufferedImage vSmall = xImage(xPost("transform=ods2img&outType=PNG", OD + "spreadsheet", xOds(2)));
    BufferedImage vTall = xImage(xPost("transform=ods2img&outType=PNG", OD + "spreadsheet", xOds(12)));
    // More rows leave the width as it is; with six times the rows, the height must exceed three
    // times the small one.
    assertEquals(vSmall.getWidth(), vTall.getWidth());
    assertTrue(vTall.getHeight() > 3 * vSmall.getHeight());
    // outType=DIMS with the pattern !wx!h must give the size of the PNG made from the same 12-row
    // sheet.
    assertEquals(vTall.getWidth() + "x" + vTall.getHeight(), xText(xPost("transform=ods2img&outType=DIMS&outRules=" + URLEncoder.encode("Str(pattern'!wx!h')", StandardCharsets.UTF_8), OD + "spreadsheet", xOds(12))));
    BufferedImage vFraction = xImage(xPost("transform=odf2img", OD + "formula", xOdf("<mfrac><mi>a</mi><mi>b</mi></mfrac>")));
    BufferedImage vSum = xImage(xPost("transform=odf2img", OD + "formula", xOdf("<mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow>")));
    // A stacked fraction is taller than wide and a one-line sum wider than tall; odf2props must
    // report the fraction the same way.
    assertTrue(vFraction.getHeight() > vFraction.getWidth());
    assertTrue(vSum.getWidth() > vSum.getHeight());
    Matcher vProps = Pattern.compile("<ODF width=\"(\\d+)\" height=\"(\\d+)\"/>").matcher(xText(xPost("transform=odf2props", OD + "formula", xOdf("<mfrac><mi>a</mi><mi>b</mi></mfrac>"))));
    assertTrue(vProps.find());
    assertTrue(Integer.parseInt(vProps.group(2)) > Integer.parseInt(vProps.group(1)));
  }

  @Test
  void latexGivesMathMl() throws Exception {
    assumeTrue(xHasCommand("ttm"), "ttm absent");
    // The LaTeX source can come in the src parameter of a GET, or as the posted body.
    String vMml = xText(xPost("transform=latex&format=mml&src=" + URLEncoder.encode("\\frac{a}{b}", StandardCharsets.UTF_8), null, null));
    assertTrue(vMml.contains("<mfrac><mrow><mi>a</mi></mrow>"), vMml);
    vMml = xText(xPost("transform=latex&format=mml", "application/x-tex", "\\sqrt{x}".getBytes(StandardCharsets.US_ASCII)));
    assertTrue(vMml.contains("<msqrt>"), vMml);
  }

  /** Le MathML est écrit dans l'encodage que déclare son en-tête (iso-8859-1). */
  @Test
  void latexTextIsWrittenInTheDeclaredEncoding() throws Exception {
    assumeTrue(xHasCommand("ttm"), "ttm absent");
    HttpResponse<byte[]> vResp = xPost("transform=latex&format=mml&src=" + URLEncoder.encode("x = \\mbox{été}", StandardCharsets.UTF_8), null, null);
    assertEquals(200, vResp.statusCode());
    // Decoded as ISO-8859-1, as the header declares; "été" only reads back if the service wrote
    // those bytes in that encoding.
    String vMml = new String(vResp.body(), StandardCharsets.ISO_8859_1);
    assertTrue(vMml.startsWith("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>") && vMml.contains("été"), vMml);
  }

  /** Le rendu MathML demande une licence WebEQ, que rien ne donne : une erreur, pas d'image. */
  @Test
  void mmlToImageIsRefusedWithoutLicence() throws Exception {
    assertEquals(420, xPost("transform=mml", "text/mathml", "<math><mi>x</mi></math>".getBytes(StandardCharsets.UTF_8)).statusCode());
    HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("mml");
    IHTransformer vMml = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
    // The transformer is taken from the manager in the test JVM, and its exception is unwrapped
    // down to the deepest cause, which holds the licence message.
    Throwable vError = assertThrows(Exception.class, () -> vMml.hTransform(new ByteArrayInputStream("<math/>".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), vParams));
    while (vError.getCause() != null) vError = vError.getCause();
    assertEquals("WebEQ : licence refusée.", vError.getMessage());
  }

  @Test
  void bothScaleTransformersResizeAPng() throws Exception {
    // A scale of 0.5 on 200 x 100 gives 100 x 50.
    BufferedImage vHalf = xImage(xPost("transform=scale&scale=0.5&type=PNG", "image/png", xPng(200, 100)));
    assertEquals(100, vHalf.getWidth());
    assertEquals(50, vHalf.getHeight());
    // Scale 2 would give 400 x 200; maxWidth 80 caps the width and the height follows the 2:1
    // ratio down to 40.
    BufferedImage vMax = xImage(xPost("transform=scaleJai&scale=2&maxWidth=80", "image/png", xPng(200, 100)));
    assertEquals(80, vMax.getWidth());
    assertEquals(40, vMax.getHeight());
  }

  @Test
  void unknownCodeIsAnError() throws Exception {
    // A GET with an unknown transform code answers 420, like the other refusals.
    assertEquals(420, xPost("transform=nosuch", null, null).statusCode());
  }

  /** La tâche Ant transform emploie les transformations que le programme a déclarées au démarrage. */
  @Test
  void antTaskUsesTheDeclaredTransformers() throws Exception {
    // The task reads src and writes dst as files in a temporary folder; its params are the same
    // query string as over HTTP.
    Path vDir = Files.createTempDirectory("transform");
    Files.write(vDir.resolve("a.zip"), xZip("x.txt", "xyz"));
    TransformTask vTask = new TransformTask();
    // The task gets a Project of its own, since no build file runs it.
    vTask.setProject(new Project());
    vTask.setSrc(vDir.resolve("a.zip").toString());
    vTask.setDst(vDir.resolve("x.txt").toString());
    vTask.setParams("transform=zip&path=x.txt");
    vTask.execute();
    assertEquals("xyz", Files.readString(vDir.resolve("x.txt")));
  }
}
