/*
 * Starts the web application on an embedded server, loads a universe whose user manager comes from
 * the plain loader, and checks HTTP Basic logins against it on the ping service. One user's file
 * holds a clear password, while a user created through hUpdateUser gets a PBKDF2-tagged password
 * written instead. Each must log in with their own password and fail with any other. The universe
 * is registered through HUniversMgr after the server starts, and the server is stopped in finally.
 */
package com.velvevo.m.co.user.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.test.WebappJetty;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The oldest file user store (HUserMgrFs, its users WUserFs) selected by its loader in a universe file served by
 * the web application: a user of its Acteur space logs in by the password written in clear in its file, a user
 * saved by the store by its password, now written salted and hashed.
 */
class HUserMgrFsHttpTest {

  @Test
  void aUserOfTheOldFileStoreLogsIn() throws Exception {
    Path vData = WebappJetty.admin(Files.createTempDirectory("velvevo-data"));
    Path vDir = Files.createTempDirectory("olduser");
    Files.createDirectories(vDir.resolve("Acteur/ac/carla"));
    // Carla's file has a clear password element, an admin role and a service attribute, which is
    // read back below.
    Files.writeString(vDir.resolve("Acteur/ac/carla/acdef.xml"), "<acteur compte='carla' version='1.0'><identite><nom>Rossi</nom><prenom>Carla</prenom>"
        + "<email/></identite><acces><password>pw1</password><role type='admin'/></acces><attributs><attribut code='service'>compta</attribut></attributs></acteur>");
    Files.writeString(vDir.resolve("univers.xml"), "<univers code='oldusers' intitule='Old users'>"
        + "<espace code='Acteur' type='com.velvevo.src.fs.basic.FsBasicSystemLoader' path='Acteur'/>"
        + "<usermgr type='com.velvevo.m.co.user.fs.HUserMgrFsPlainLoader'/>"
        + "<executionFrame code='UiMoz' domaineUrl='http://localhost' webappPath='' servletAgentPath='/a' servletServicePath='/s'>"
        + "<requestConnector type='eu.velvevo.universe.execframe.httpservlet.HttpRequestConnectorLoader'><sender class='eu.velvevo.uimoz.services.SvcPingSender'/></requestConnector>"
        + "<authConnector type='eu.velvevo.universe.execframe.httpservlet.auth.AuthConnectorBasicLoader' realm='velvevo'/></executionFrame>"
        + "<service code='ping' type='eu.velvevo.core.service.ping.SvcPingLoader'/></univers>");
    WebappJetty vJetty = WebappJetty.start(vData, false);
    try {
      // Registered after the server starts and in the same JVM, so requests to /s/oldusers reach
      // this universe.
      HUniversMgr.hGetUniversHandle("oldusers", FsMiniFactory.newNodeFromPath(vDir.resolve("univers.xml").toString(), false));
      assertEquals("compta", HUniversMgr.hGetUnivers("oldusers").hGetUser("carla").hGetAttribute("service"));
      // Only account, password and nom are given; the other arguments are empty or null. The new
      // file is written under the Acteur folder that the universe file declares.
      HUniversMgr.hGetUnivers("oldusers").hGetUserMgr().hUpdateUser("dan", "pw3", "Dan", "", "", null, null, null);
      String vFile = Files.readString(vDir.resolve("Acteur/ac/dan/acdef.xml"));
      assertTrue(vFile.contains("<password>{PBKDF2}") && !vFile.contains("pw3"), vFile);
      // The URL joins servletServicePath /s, the universe code and the ping URN, on the port the
      // server listens on.
      URI vPing = URI.create("http://localhost:" + vJetty.fPort + "/s/oldusers/u/ping");
      HttpClient vClient = HttpClient.newHttpClient();
      // Each row is account, password and expected status: 200 for the matching password, 401 for
      // a wrong password or an unknown account.
      for (String[] vLogin : new String[][] { { "carla", "pw1", "200" }, { "carla", "pw2", "401" }, { "nobody", "pw1", "401" },
          { "dan", "pw3", "200" }, { "dan", "pw1", "401" } }) {
        // Basic credentials are account:password, encoded as UTF-8 and then Base64.
        HttpResponse<String> vResp = vClient.send(HttpRequest.newBuilder(vPing).header("Authorization",
            "Basic " + Base64.getEncoder().encodeToString((vLogin[0] + ":" + vLogin[1]).getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(Integer.parseInt(vLogin[2]), vResp.statusCode(), vLogin[0] + ": " + vResp.body());
      }
    } finally {
      vJetty.stop();
    }
  }
}
