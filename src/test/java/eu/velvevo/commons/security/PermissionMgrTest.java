/*
 * Checks that a PermissionMgr decides a permission for a set of roles through the permission's
 * chain of parents and through a parent manager. getOrCreate registers a permission under a code
 * with a parent permission, and setRolePerm records one role's grant or refusal on one permission.
 * A child manager finds the parent's permissions by code and keeps its own decisions without
 * changing the parent's.
 */
package eu.velvevo.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class PermissionMgrTest {

  @Test
  void rolesGrantOrRefusePermissions() {
    PermissionMgr vUniverse = new PermissionMgr(null);
    IPermission vAdmin = vUniverse.getOrCreate("admin", null, null);
    IPermission vAdminWsp = vUniverse.getOrCreate("admin.wsp", vAdmin, null);
    IPermission vDeleteWsp = vUniverse.getOrCreate("delete.wsp", vAdminWsp, null);
    vUniverse.setRolePerm("manager", vAdmin, true);
    vUniverse.setRolePerm("guest", vAdminWsp, false);

    // Accordée par la permission parente, refusée par un rôle plus précis, inconnue sans rôle concerné.
    assertEquals(Boolean.TRUE, vUniverse.hasPermission(vDeleteWsp, new RolesSet(List.of("manager"))));
    // Trace: manager's grant on admin reaches delete.wsp two levels down, guest's refusal on
    // admin.wsp sits one level closer, and the set of both gives FALSE.
    assertEquals(Boolean.FALSE, vUniverse.hasPermission(vDeleteWsp, new RolesSet(List.of("manager", "guest"))));
    // With no role of the set deciding anything on the chain, the answer is null rather than
    // FALSE.
    assertNull(vUniverse.hasPermission(vDeleteWsp, new RolesSet(List.of("reader"))));

    // Un gestionnaire d'espace retrouve les permissions de l'univers et peut en décider autrement.
    PermissionMgr vWsp = new PermissionMgr(vUniverse);
    assertSame(vDeleteWsp, vWsp.getIfExist("delete.wsp"));
    // The refusal is recorded in the workspace manager only, so the universe below still answers
    // TRUE for the same role.
    vWsp.setRolePerm("manager", vDeleteWsp, false);
    assertEquals(Boolean.FALSE, vWsp.hasPermission(vDeleteWsp, new RolesSet(List.of("manager"))));
    assertEquals(Boolean.TRUE, vUniverse.hasPermission(vDeleteWsp, new RolesSet(List.of("manager"))));
  }
}
