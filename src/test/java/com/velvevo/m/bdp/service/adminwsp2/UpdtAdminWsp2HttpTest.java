package com.velvevo.m.bdp.service.adminwsp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.test.WebappJetty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update manager of the shipped universe's repositories (folder updtFolder): adminwsp2 InstallRes
 * installs the versions that the descriptor of a jar lists, adminwspList CheckUpdates the new versions of a
 * workspace's type that its update provider (a file of this machine) offers.
 */
class UpdtAdminWsp2HttpTest {

  static WebappJetty sJetty;

  static Path sData;

  /**
   * Counts descriptors written so far; each write gets a later date than the one before.
   */
  static int sDescriptors = 0;

  /** A zip of the given names and contents (texts or bytes), without folder entries. */
  static byte[] zip(Object... pEntries) throws Exception {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
      // Entries come as pairs name, content; an odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < pEntries.length; i += 2) {
        vZip.putNextEntry(new ZipEntry((String) pEntries[i]));
        vZip.write(pEntries[i + 1] instanceof byte[] ? (byte[]) pEntries[i + 1] : ((String) pEntries[i + 1]).getBytes(StandardCharsets.UTF_8));
      }
    }
    return vBytes.toByteArray();
  }

  /** Writes the provider's descriptor, with a new date: the update manager rereads it only then. */
  static void provide(Path pProvider, String pXml) throws Exception {
    Files.writeString(pProvider, pXml);
    // Dated now plus 0 s, 10 s, 20 s… so the date always moves forward, even when two writes fall
    // within the file system's time resolution.
    Files.setLastModifiedTime(pProvider, FileTime.fromMillis(System.currentTimeMillis() + (sDescriptors++) * 10000L));
  }

  /** A file of the version pVersion of the resource pKey, as the update manager of repos finds it installed. */
  static String installed(String pKey, String pVersion, String pPath) throws Exception {
    // pVersion goes into both version arguments of searchLocalRes; pPath is read under the local
    // folder it returns.
    UpdtVersion vVersion = new UpdtVersion(pVersion);
    HRepositoryFs2 vRepos = (HRepositoryFs2) ((WServiceRepos) HUniversMgr.hGetUnivers("main").hGetService("repos")).hGetRepository();
    return Files.readString(new File(vRepos.wGetUpdtMgr().searchLocalRes(pKey, vVersion, vVersion).getLocalFile(), pPath).toPath());
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // Not removed after the class: the universe main, loaded once, keeps the data folder of its first load.
    Path vData = Files.createTempDirectory("velvevo-data");
    sData = vData;
    sJetty = WebappJetty.start(WebappJetty.admin(vData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void installResFromJars() throws Exception {
    Path vJar = sData.resolve("demo1.jar");
    Files.write(vJar, zip("installResScenari.xml", "<provider><res key='demo'><version num='1.0.0' url='v.zip' uncompress='true'/></res></provider>",
        "v.zip", zip("sub/a.txt", "one")));
    // The first jar is given by its path on disk in param; the second comes in the request body.
    assertEquals(200, sJetty.send("adminwsp2?cdaction=InstallRes&param=" + vJar, null).statusCode());
    assertEquals("one", installed("demo", "1.0.0", "sub/a.txt"));
    // A second version, the jar in the body.
    byte[] vJar2 = zip("installResScenari.xml", "<provider><res key='demo'><version num='1.1' url='v.zip' uncompress='true'/></res></provider>",
        "v.zip", zip("sub/a.txt", "two"));
    assertEquals(200, sJetty.send("adminwsp2?cdaction=InstallRes", vJar2).statusCode());
    // Declared as '1.1', the version is installed and found as 1.1.0.
    assertEquals("two", installed("demo", "1.1.0", "sub/a.txt"));
    // Installing 1.1.0 keeps 1.0.0 beside it.
    assertEquals("one", installed("demo", "1.0.0", "sub/a.txt"));
    // Below 2.0.0, not installed: the highest version installed.
    assertEquals("1.1.0", ((HRepositoryFs2) ((WServiceRepos) HUniversMgr.hGetUnivers("main").hGetService("repos")).hGetRepository()).wGetUpdtMgr()
        .searchLocalVersion("demo", new UpdtVersion("2.0.0"), null).toString());
    // A jar whose descriptor is truncated XML answers 500.
    assertEquals(500, sJetty.send("adminwsp2?cdaction=InstallRes", zip("installResScenari.xml", "<provider><res key='demo'><vers")).statusCode());
  }

  @Test
  void checkUpdatesInstallsTheNewVersionsOfTheWspType() throws Exception {
    Path vProvider = sData.resolve("provider.xml");
    // The two %s are the title suffix and currentVersion; checkUpdate points to the provider file
    // by its file: URI.
    String vType = "<wspType uri='t' title='T%s'><wspUpdate currentVersion='%s'/><res key='wtype'><checkUpdate url='" + vProvider.toUri() + "'/></res></wspType>";
    Files.write(sData.resolve("t2.zip"), zip("wsptype.xml", String.format(vType, "2", "1.1.0")));
    Files.write(sData.resolve("t3.zip"), zip("wsptype.xml", String.format(vType, "3", "1.2.0")));
    provide(vProvider, "<provider><res key='wtype'><description title='Types'><feature since='1.1.0' text='New'/></description>"
        + "<version num='1.1.0' url='t2.zip' uncompress='true'/></res></provider>");
    // w1 is created on type version 1.0.0, while the provider offers 1.1.0.
    assertEquals(200, sJetty.send("adminwspList?cdaction=Create&param=w1", String.format(vType, "1", "1.0.0").getBytes(StandardCharsets.UTF_8)).statusCode());

    String vCheck = sJetty.send("adminwspList?cdaction=CheckUpdates&param=w1", null).body();
    assertTrue(vCheck.contains("<checkUpdates wsp=\"w1\" results=\"updatesAvailable\"><newWspType keyRes=\"wtype\" title=\"Types\" currentVersion=\"1.0.0\" newVersion=\"1.1.0\"><feature since=\"1.1.0\" desc=\"New\"/>"), vCheck);
    // CheckUpdates alone has already installed 1.1.0 locally, before InstallUpdates.
    assertTrue(installed("wtype", "1.1.0", "wsptype.xml").contains("title='T2'"));
    String vInstall = sJetty.send("adminwspList?cdaction=InstallUpdates&param=w1", null).body();
    // InstallUpdates moves w1's type to T2, at currentVersion 1.1.0.
    assertTrue(vInstall.contains("<wspType title=\"T2\" uri=\"t\"><wspUpdate currentVersion=\"1.1.0\">"), vInstall);

    // A second version offered.
    provide(vProvider, "<provider><res key='wtype'><version num='1.1.0' url='t2.zip' uncompress='true'/><version num='1.2.0' url='t3.zip' uncompress='true'/></res></provider>");
    vCheck = sJetty.send("adminwspList?cdaction=CheckUpdates&param=w1", null).body();
    assertTrue(vCheck.contains("currentVersion=\"1.1.0\" newVersion=\"1.2.0\""), vCheck);
    assertTrue(sJetty.send("adminwspList?cdaction=InstallUpdates&param=w1", null).body().contains("<wspUpdate currentVersion=\"1.2.0\">"));

    // A provider that can't be read: no update, access failed.
    provide(vProvider, "<provider><res");
    vCheck = sJetty.send("adminwspList?cdaction=CheckUpdates&param=w1", null).body();
    // An unreadable descriptor gives the result noUpdatesAccessFailed rather than an error answer.
    assertTrue(vCheck.contains("<checkUpdates wsp=\"w1\" results=\"noUpdatesAccessFailed\"/>"), vCheck);
  }
}
