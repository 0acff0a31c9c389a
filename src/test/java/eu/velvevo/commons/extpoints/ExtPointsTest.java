/*
 * Checks how a workspace layer (SubExtPoints) sits over a universe layer (ExtPoints) for
 * extension-point lists, preferences, role-set permissions and permission decisions. List entries
 * are added under a list key with a name, a priority, a value, a float and a removal flag. The
 * assertions expect lists ordered by that float, ascending. The child replaces entries by name,
 * hides removed ones, adds its own, and falls back to the parent for what it lacks. The parent
 * never sees the child's entries.
 */
package eu.velvevo.commons.extpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.wsp.service.wspdav.SvcWspDav_Perms;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Lists of extension points as the hint providers use them: universe entries, workspace entries
 * over them.
 */
class ExtPointsTest {

  @Test
  void workspaceListsOverrideAndExtendUniverseLists() {
    ExtPoints vUniverse = new ExtPoints();
    vUniverse.addToList("hints:providers", "spell", 1, "uSpell", 0.0f, false);
    vUniverse.addToList("hints:providers", "links", 1, "uLinks", 2.0f, false);
    SubExtPoints vWsp = new SubExtPoints(vUniverse);
    vWsp.addToList("hints:providers", "remote", 1, "wRemote", 1.0f, false);
    vWsp.addToList("hints:providers", "spell", 1, "wSpell", 0.0f, false);
    // The removal flag with a null value hides the universe's "links" entry from the workspace
    // list only, since the universe list below still holds uLinks.
    vWsp.addToList("hints:providers", "links", 1, null, 0.0f, true);

    // Trace: wSpell replaces uSpell under "spell", "links" is hidden, "remote" is added; ordering
    // by 0.0 then 1.0 gives wSpell before wRemote, though wRemote was added first.
    assertEquals(List.of("wSpell", "wRemote"), vWsp.getList("hints:providers"));
    assertEquals(List.of("uSpell", "uLinks"), vUniverse.getList("hints:providers"));
    // The map is keyed by entry name, and hidden entries are absent from it too.
    assertEquals(Map.of("spell", "wSpell", "remote", "wRemote"), vWsp.getListAsMap("hints:providers"));
    // An unknown list key gives null, not an empty list.
    assertNull(vWsp.getList("unknown"));

    // A lower priority does not replace; a restarted service re-registering replaces itself.
    vUniverse.addToList("hints:providers", "spell", 0, "old", 0.0f, false);
    // This has the same priority 1 as the existing "links" entry, unlike the priority 0 above, and
    // its float 2.0 keeps it after uSpell (0.0).
    vUniverse.addToList("hints:providers", "links", 1, "uLinks2", 2.0f, false);
    assertEquals(List.of("uSpell", "uLinks2"), vUniverse.getList("hints:providers"));
  }

  @Test
  void prefsAndRolePermsFallBackToParent() {
    ExtPoints vUniverse = new ExtPoints();
    vUniverse.setPref("drf", "on");
    vUniverse.setRoleSetPerm("author", "admin.roles");
    SubExtPoints vWsp = new SubExtPoints(vUniverse);
    vWsp.setPref("local", 3);
    // A preference missing in the workspace is read from the universe; the second argument is
    // returned only when neither layer has the key.
    assertEquals("on", vWsp.getPref("drf", null));
    assertEquals(3, vWsp.getPref("local", null));
    assertEquals("dflt", vWsp.getPref("none", "dflt"));
    assertEquals("admin.roles", vWsp.getRoleSetPerm("author"));
    assertNull(vWsp.getRoleSetPerm("reader"));
  }

  /** As the WebDAV dialog asks a node's extension points whether its roles may PUT. */
  @Test
  void permissionsOfRolesAreDecidedByTheUniverseManager() {
    // The manager is built over GLOBAL as its parent; the workspace layer gets no manager of its
    // own and reaches this one through the universe.
    PermissionMgr vMgr = new PermissionMgr(PermissionMgr.GLOBAL);
    ExtPoints vUniverse = new ExtPoints();
    vUniverse.setPermissionMgr(vMgr);
    SubExtPoints vWsp = new SubExtPoints(vUniverse);
    IPermission vPut = SvcWspDav_Perms.PUT;
    // Author is granted on PUT's parent permission and so reaches PUT through it, while reader
    // refuses PUT itself.
    vMgr.setRolePerm("author", vPut.getParent(), true);
    vMgr.setRolePerm("reader", vPut, false);

    assertEquals(Boolean.TRUE, vWsp.hasPermission(vPut, new RolesSet(List.of("author"))));
    // Author's grant reaches PUT only through the parent, reader's refusal sits on PUT itself, and
    // together the answer is FALSE.
    assertEquals(Boolean.FALSE, vWsp.hasPermission(vPut, new RolesSet(List.of("author", "reader"))));
    // Roles that say nothing don't grant it: the WebDAV dialog answers the decision as a boolean.
    assertEquals(Boolean.FALSE, vWsp.hasPermission(vPut, new RolesSet(List.of("guest"))));
    // An ExtPoints with no manager set answers FALSE, not null.
    assertEquals(Boolean.FALSE, new ExtPoints().hasPermission(vPut, new RolesSet(List.of("author"))));
  }
}
