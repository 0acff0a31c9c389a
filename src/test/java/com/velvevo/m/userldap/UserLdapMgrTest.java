/*
 * Starts an in-memory LDAP directory on the loopback holding three people entries and a reader
 * account, and builds test universes whose user manager, UserLdapMgrLoader, points at it. Each
 * test writes a universe file with an espace Acteur holding one local account and a usermgr using
 * either authByDn or authBySearch, registers it under its own code through HUniversMgr, and checks
 * passwords through the universe's users. One test also serves such a universe through the web
 * application and logs in with Basic authentication against a ping service. All tests share the
 * directory, which is shut down after the last one.
 */
package com.velvevo.m.userldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.test.WebappJetty;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP user manager declared in a universe file, against a directory served in memory on the
 * loopback: its users log in by their directory password, beside the users of espace Acteur.
 */
class UserLdapMgrTest {

  /**
   * Shared by all tests; each universe reads its listen port to build the provider url.
   */
  static InMemoryDirectoryServer sLdap;

  @BeforeAll
  static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig vConfig = new InMemoryDirectoryServerConfig("dc=ex,dc=org");
    // This is the account every universe binds with, through its java.naming.security principal
    // and credentials.
    vConfig.addAdditionalBindCredentials("cn=reader", "rpw");
    // Port 0 lets the system pick a free port; getListenPort then gives the one in use.
    vConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    sLdap = new InMemoryDirectoryServer(vConfig);
    // Entries go in parent first, since a directory refuses an entry whose parent does not exist
    // yet.
    sLdap.add("dn: dc=ex,dc=org", "objectClass: domain", "dc: ex");
    sLdap.add("dn: ou=people,dc=ex,dc=org", "objectClass: organizationalUnit", "ou: people");
    sLdap.add("dn: uid=ada,ou=people,dc=ex,dc=org", "objectClass: inetOrgPerson", "uid: ada", "cn: Ada", "sn: Lovelace", "userPassword: engine");
    sLdap.add("dn: uid=bea,ou=people,dc=ex,dc=org", "objectClass: inetOrgPerson", "uid: bea", "cn: Bea", "sn: Bea", "userPassword: bpw");
    // '*' is a filter wildcard in LDAP, so this uid lets the search test check that the account is
    // escaped.
    sLdap.add("dn: uid=a*b,ou=people,dc=ex,dc=org", "objectClass: inetOrgPerson", "uid: a*b", "cn: Star", "sn: Star", "userPassword: star");
    // Listening starts only once all entries are loaded.
    sLdap.startListening();
  }

  @AfterAll
  static void stopDirectory() {
    // true also closes the connections still open.
    sLdap.shutDown(true);
  }

  /**
   * Same universe with nothing declared after the usermgr.
   */
  static IWUnivers univers(Path pDir, String pCode, String pAuth) throws Exception {
    return univers(pDir, pCode, pAuth, "");
  }

  /** The universe pCode, its users in the directory (pAuth) and espace Acteur, pMore after its usermgr. */
  static IWUnivers univers(Path pDir, String pCode, String pAuth, String pMore) throws Exception {
    // The local account shows that users of espace Acteur remain next to the directory users.
    Files.createDirectories(pDir.resolve("Acteur/ac/bob"));
    Files.write(pDir.resolve("Acteur/ac/bob/acdef.xml"), "<acteur compte='bob' version='1.0'><identite><nom>Bob</nom><prenom/><email/></identite><acces/></acteur>".getBytes(StandardCharsets.UTF_8));
    // The envContext keys are standard JNDI environment names; pAuth goes inside usermgr and pMore
    // after it, as siblings of usermgr.
    Files.write(pDir.resolve("univers.xml"), ("<univers code='" + pCode + "' intitule='Ldap'>"
        + "<espace code='Acteur' type='com.velvevo.src.fs.basic.FsBasicSystemLoader' path='Acteur'/>"
        + "<usermgr type='com.velvevo.m.userldap.UserLdapMgrLoader'>"
        + "<envContext key='java.naming.provider.url' value='ldap://127.0.0.1:" + sLdap.getListenPort() + "'/>"
        + "<envContext key='java.naming.security.principal' value='cn=reader'/>"
        + "<envContext key='java.naming.security.credentials' value='rpw'/>"
        + pAuth + "</usermgr>" + pMore + "</univers>").getBytes(StandardCharsets.UTF_8));
    // Each test passes its own code, so one test's universe does not replace another's.
    HUniversMgr.hGetUniversHandle(pCode, FsMiniFactory.newNodeFromPath(pDir.resolve("univers.xml").toString(), false));
    return HUniversMgr.hGetUnivers(pCode);
  }

  @Test
  void directoryUsersBindByTheirDn(@TempDir Path pDir) throws Exception {
    // dnPattern turns the account into a DN: "ada" binds as uid=ada,ou=people,dc=ex,dc=org with
    // the given password.
    IWUnivers vUnivers = univers(pDir, "ldapdn", "<authByDn dnPattern='uid={0},ou=people,dc=ex,dc=org'/>");
    assertTrue(vUnivers.getUser("ada").checkPassword("engine"));
    assertFalse(vUnivers.getUser("ada").checkPassword("wrong"));
    // An empty password is refused too, not taken as a successful bind.
    assertFalse(vUnivers.getUser("ada").checkPassword(""));
    // No entry exists for this account, so even a password valid for another user fails.
    assertFalse(vUnivers.getUser("nobody").checkPassword("engine"));
    // The users of espace Acteur stay, and only they can be updated.
    assertEquals("Bob", vUnivers.getUser("bob").getName());
    // Directory users cannot be updated, while the local user can.
    assertFalse(vUnivers.hGetUserMgr().hIsUserUpdatable(vUnivers.hGetUser("ada")));
    assertTrue(vUnivers.hGetUserMgr().hIsUserUpdatable(vUnivers.hGetUser("bob")));
  }

  /**
   * The block of README in a universe served by the web application: the directory users log in to its
   * services, a wrong password is refused.
   */
  @Test
  void directoryUsersLogInThroughTheServlets(@TempDir Path pDir) throws Exception {
    // Not removed after the test: the universe main, loaded once, keeps the data folder of its first load.
    Path vData = WebappJetty.admin(Files.createTempDirectory("velvevo-data"));
    WebappJetty vJetty = WebappJetty.start(vData);
    try {
      // Registered after the server has started, under code ldaphttp, with an execution frame
      // mapping the /a and /s servlet paths, Basic authentication and a ping service, which the
      // url below reaches.
      univers(pDir, "ldaphttp", "<authByDn dnPattern='uid={0},ou=people,dc=ex,dc=org'/>",
          "<executionFrame code='UiMoz' domaineUrl='http://localhost' webappPath='' servletAgentPath='/a' servletServicePath='/s'>"
              + "<requestConnector type='eu.velvevo.universe.execframe.httpservlet.HttpRequestConnectorLoader'><sender class='eu.velvevo.uimoz.services.SvcPingSender'/></requestConnector>"
              + "<authConnector type='eu.velvevo.universe.execframe.httpservlet.auth.AuthConnectorBasicLoader' realm='velvevo'/></executionFrame>"
              + "<service code='ping' type='eu.velvevo.core.service.ping.SvcPingLoader'/>");
      URI vPing = URI.create("http://localhost:" + vJetty.fPort + "/s/ldaphttp/u/ping");
      HttpClient vClient = HttpClient.newHttpClient();
      // Each row holds account, password and expected status: two right logins give 200, the first
      // account with the second's password gives 401.
      for (String[] vLogin : new String[][] { { "ada", "engine", "200" }, { "bea", "bpw", "200" }, { "ada", "bpw", "401" } }) {
        HttpResponse<String> vResp = vClient.send(HttpRequest.newBuilder(vPing).header("Authorization",
            "Basic " + Base64.getEncoder().encodeToString((vLogin[0] + ":" + vLogin[1]).getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(Integer.parseInt(vLogin[2]), vResp.statusCode(), vLogin[0] + ": " + vResp.body());
      }
    } finally {
      // Stopped in finally, so a failed assertion still releases the server.
      vJetty.stop();
    }
  }

  @Test
  void directoryUsersFoundBySearch(@TempDir Path pDir) throws Exception {
    // authBySearch looks up (uid={0}) in the whole subtree under ou=people, then checks the
    // password against the entry it finds.
    IWUnivers vUnivers = univers(pDir, "ldapsearch", "<authBySearch searchPattern='(uid={0})' baseNamePattern='ou=people,dc=ex,dc=org' scope='subtree'/>");
    assertTrue(vUnivers.getUser("ada").checkPassword("engine"));
    assertFalse(vUnivers.getUser("ada").checkPassword("wrong"));
    // The account is escaped in the filter: "a*" matches no one, "a*b" only its own entry.
    assertFalse(vUnivers.getUser("a*").checkPassword("star"));
    assertTrue(vUnivers.getUser("a*b").checkPassword("star"));
  }
}
