/*
 * Builds the three scenari: links from a bean whose navigation context returns one workspace
 * document. It decodes each link's JSON to check its fields, including the fields that are left
 * out when their source is unset.
 */
package org.renterio.scenari.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.runtime.api.Framework;
import org.renterio.ecm.core.api.DocumentModel;

/**
 * The "scenari:" links that the host's pages give the client extension: the workspace and node
 * of the current document, the server and its user, the extension fields only where set (the
 * storage service is found through META-INF/services of the tests, as the host would register it).
 */
class ScenariActionsBeanTest {

  static JSONObject json(String pLink) {
    // Every link is the 8-character prefix scenari: followed directly by a JSON object. Anything
    // else fails here, before parsing.
    assertEquals("scenari:", pLink.substring(0, 8));
    return new JSONObject(pLink.substring(8));
  }

  @Test
  void links() throws Exception {
    Framework.getRuntime().deployBundles();
    System.setProperty("renterio.url", "http://localhost:8080/ecm");
    System.setProperty("scenari.extension.id", "ext@scenari");
    // Clearing the property makes the absence of minVersion checkable below, whatever value was
    // set earlier in the same JVM.
    System.clearProperty("scenari.extension.minVersion");
    Principal vUser = () -> "jdoe";
    // The session proxy answers only getPrincipal, so any other call the bean made on it would
    // throw and fail the test.
    CoreSession vSession = (CoreSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CoreSession.class },
        (pProxy, pMethod, pArgs) -> {
          if (pMethod.getName().equals("getPrincipal")) return vUser;
          throw new UnsupportedOperationException(pMethod.getName());
        });
    DocumentModel vWsp = new DocumentModel(vSession, "w1", "/", "ws", "scWorkspace");
    vWsp.setPropertyValue("dc:title", "My workspace");
    ScenariActionsBean vBean = new ScenariActionsBean();
    vBean.navigationContext = () -> vWsp;

    JSONObject vNode = json(vBean.getNodeLink());
    assertEquals("openNode", vNode.getString("action"));
    assertEquals("id:w1", vNode.getString("refUri"));
    assertEquals("w1", vNode.getString("wspCode"));
    assertEquals("My workspace", vNode.getString("wspTitle"));
    assertEquals("jdoe", vNode.getString("user"));
    // The expected server URL is the renterio.url property with a trailing slash added.
    assertEquals("http://localhost:8080/ecm/", vNode.getString("serverUrl"));
    assertEquals("ext@scenari", vNode.getString("extensionId"));
    assertFalse(vNode.has("minVersion"));

    JSONObject vCreate = json(vBean.getWorkspaceCreationLink());
    assertEquals("createWspInIframe", vCreate.getString("action"));
    assertEquals("scFrame", vCreate.getString("target"));
    // The parent path is the workspace's own path, /ws, built from its parent / and its name ws.
    assertEquals("/ws", vCreate.getString("parentPath"));
    assertFalse(vCreate.has("wspCode"));

    // The installation check carries only the action and the extension id, nothing about the
    // document or the user.
    assertEquals(Set.of("action", "extensionId"), json(vBean.getCheckInstallationLink()).keySet());
  }
}
