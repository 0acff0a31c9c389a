/*
 * Starts one embedded Jetty for the class and keeps its base URL, which get() uses to send GET
 * requests with HTTP Basic credentials through the shared client. This lets each call act as a
 * different login. The single test runs in order against the one user store: the admin creates a
 * user, the new user and bad credentials log in or are refused, and a non-admin's Create has no
 * effect. The user then updates his own data, and the admin displays and finally drops him. Each
 * step depends on the state the previous ones left.
 */
package com.velvevo.m.bdp.service.adminuser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin-user service of the shipped universe (HSDialogAdminUser, page HAdminUsers) on the
 * universe's one user store: a user created by the admin logs in, a non-admin creates nobody, a
 * deleted or unknown user is refused.
 */
class AdminUserHttpTest {

  /**
   * Started once and shared by every call of the test.
   */
  static WebappJetty sJetty;

  static String sBase;

  /**
   * pLogin is "login:password", Base64-encoded from UTF-8 as Basic authentication requires. The
   * query is not encoded here, so callers pass values already percent-encoded, such as %40.
   */
  static HttpResponse<String> get(String pLogin, String pQuery) throws Exception {
    HttpRequest vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pLogin.getBytes(StandardCharsets.UTF_8))).build();
    // Sends through WebappJetty.sClient directly rather than sJetty.send, so the test sets the
    // Authorization header itself.
    return WebappJetty.sClient.send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void createdUserLogsInUnknownIsRefused() throws Exception {
    // %40 decodes to @, as the email check further on shows.
    HttpResponse<String> vCreate = get("admin:velvevo", "adminuser?cdaction=Create&param=bob&passwrd=s3cret&lastname=Martin&firstname=Bob&email=bob%40ex.org");
    assertEquals(200, vCreate.statusCode(), vCreate.body());
    // The answer lists the users, with the created one as current and the admin account still
    // present with admin rights.
    assertTrue(vCreate.body().contains("<userList current=\"bob\">"), vCreate.body());
    assertTrue(vCreate.body().contains("account=\"admin\"") && vCreate.body().contains("rights=\"admin\""), vCreate.body());

    HttpResponse<String> vBob = get("bob:s3cret", "adminuser?cdaction=CurrentUser");
    assertEquals(200, vBob.statusCode(), vBob.body());
    assertTrue(vBob.body().contains("account=\"bob\"") && vBob.body().contains("firstName=\"Bob\"") && vBob.body().contains("email=\"bob@ex.org\""), vBob.body());
    // A wrong password gives 401.
    assertEquals(401, get("bob:wrong", "adminuser?cdaction=CurrentUser").statusCode());
    // An unknown login also gives 401.
    assertEquals(401, get("nobody:x", "adminuser?cdaction=CurrentUser").statusCode());

    // Bob has no admin right: his Create changes nothing.
    assertEquals(200, get("bob:s3cret", "adminuser?cdaction=Create&param=eve&passwrd=e").statusCode());
    // A 200 status does not show whether the Create took effect, so the test checks that the new
    // login is refused.
    assertEquals(401, get("eve:e", "adminuser?cdaction=CurrentUser").statusCode());

    // Bob changes his own name; the admin then drops him and he can no longer log in.
    get("bob:s3cret", "adminuser?cdaction=UpdateCurrentUser&lastname=Durand&firstname=Bob&email=bob%40ex.org");
    // Display shows the user with the name changed by his own update.
    HttpResponse<String> vList = get("admin:velvevo", "adminuser?cdaction=Display&param=bob");
    assertTrue(vList.body().contains("current=\"true\" firstName=\"Bob\" lastName=\"Durand\""), vList.body());
    // Drop by the admin succeeds.
    assertEquals(200, get("admin:velvevo", "adminuser?cdaction=Drop&param=bob").statusCode());
    // The dropped user can no longer log in.
    assertEquals(401, get("bob:s3cret", "adminuser?cdaction=CurrentUser").statusCode());
    // The default listing no longer mentions the dropped user.
    assertFalse(get("admin:velvevo", "adminuser").body().contains("bob"));
  }
}
