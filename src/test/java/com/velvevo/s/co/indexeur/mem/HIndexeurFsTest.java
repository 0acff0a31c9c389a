/*
 * Builds two tables linked by a role, adds two indexes on the second, fills them through an
 * HIndexeurFs stored in a temporary folder, then checks which row ids requests return. xModel must
 * run on each new indexer before use, because it resets the shared fields that xAssertRequests
 * reads. The main test runs the same requests again on a second indexer opened on the same folder,
 * so the expected ids must survive the reload. The other tests cover an empty folder, two roles
 * between the same tables and an unknown row id.
 */
package com.velvevo.s.co.indexeur.mem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rows indexed by value and linked by roles are selected by requests, also once reloaded. */
class HIndexeurFsTest {

  @TempDir
  Path fDir;

  IWTable fUnivers, fPresc;
  IWIndex fMode, fObj;
  IWRole fRole;

  void xModel(IWIndexeur pIndexeur) throws Exception {
    fUnivers = pIndexeur.hGetOrCreateTable("univ");
    fPresc = pIndexeur.hGetOrCreateTable("presc");
    fRole = pIndexeur.hGetOrCreateRole(fUnivers, "contientPresc", fPresc);
    fMode = fPresc.hGetOrCreateIndex("alpha", "mode");
    fObj = fPresc.hGetOrCreateIndex("alphaborneint", "obj");
    fObj.hSetNbOccMax(Integer.MAX_VALUE);
  }

  List<String> xIds(IWIndexeur pIndexeur, IWRequest pRequest) throws Exception {
    List<String> vIds = new ArrayList<String>();
    // The selected ids come back as objects and are cast to String. List equality checks order, so
    // each assertion also fixes the order of the ids.
    for (Object vId : pIndexeur.hSelectList(pRequest)) vIds.add((String) vId);
    return vIds;
  }

  void xAssertRequests(IWIndexeur pIndexeur) throws Exception {
    IWRequest vMode = pIndexeur.hCreateRequest(fPresc);
    vMode.hRestrictAlpha(fMode, "mode1");
    assertEquals(List.of("P1"), xIds(pIndexeur, vMode));
    IWRequest vOfEspass = pIndexeur.hCreateRequest(fPresc);
    vOfEspass.hRestrictTo("Espass", fRole);
    assertEquals(List.of("P1", "P2"), xIds(pIndexeur, vOfEspass));
    IWRequest vOfAea = pIndexeur.hCreateRequest(fPresc);
    vOfAea.hRestrictTo("Aea", fRole);
    assertEquals(List.of(), xIds(pIndexeur, vOfAea));
    IWRequest vObj = pIndexeur.hCreateRequest(fPresc);
    // P1 and P2 both hold Obj1 with bounds 1 and 4, so both fall in 0..6. Excluding the rows of
    // the mode1 request removes P1 and leaves P2.
    vObj.hRestrictAlphaBorneInt(fObj, "Obj1", 0, 6);
    vObj.hExclude(vMode);
    assertEquals(List.of("P2"), xIds(pIndexeur, vObj));
  }

  @Test
  void requestsSelectRowsByValueAndLinkAlsoOnceReloaded() throws Exception {
    IWIndexeur vIndexeur = new HIndexeurFs(fDir.toString() + "/", true);
    xModel(vIndexeur);
    vIndexeur.hAddRaw(fUnivers, "Espass");
    vIndexeur.hAddRaw(fUnivers, "Aea");
    IWRawDef vPresc = vIndexeur.hCreateRawDef(fPresc);
    vPresc.hSetId("P1");
    vPresc.hAddValeurAlpha(fMode, "mode1");
    vPresc.hAddValeurAlphaBorneInt(fObj, "Obj1", 1, 4);
    vIndexeur.hAddRaw(vPresc);
    // The same definition is reused: P2 keeps Obj1 from P1, and only its first mode value, at
    // position 0, is replaced by mode2.
    vPresc.hSetId("P2");
    vPresc.hSetValeurAlpha(fMode, 0, "mode2");
    vIndexeur.hAddRaw(vPresc);
    vIndexeur.hAddLink("Espass", fRole, "P1");
    vIndexeur.hAddLink("Espass", fRole, "P2");
    // A second row whose id is already in the table is refused with an exception.
    assertThrows(Exception.class, () -> vIndexeur.hAddRaw(fUnivers, "Aea"));
    xAssertRequests(vIndexeur);

    // Opened with false on the folder the first indexer wrote to, this indexer must find the rows
    // and links added above.
    IWIndexeur vReloaded = new HIndexeurFs(fDir.toString() + "/", false);
    xModel(vReloaded);
    xAssertRequests(vReloaded);
  }

  @Test
  void aFolderWithNoSavedIndexStartsEmpty() throws Exception {
    IWIndexeur vIndexeur = new HIndexeurFs(fDir.toString() + "/", false);
    xModel(vIndexeur);
    vIndexeur.hAddRaw(fUnivers, "Espass");
    assertEquals(List.of("Espass"), xIds(vIndexeur, vIndexeur.hCreateRequest(fUnivers)));
  }

  @Test
  void aRawLinkedByItsSecondRoleCanBeLinkedByItsFirst() throws Exception {
    IWIndexeur vIndexeur = new HIndexeurFs(fDir.toString() + "/", true);
    xModel(vIndexeur);
    IWRole vArchive = vIndexeur.hGetOrCreateRole(fUnivers, "archivePresc", fPresc);
    vIndexeur.hAddRaw(fUnivers, "Espass");
    vIndexeur.hAddRaw(fPresc, "P1");
    vIndexeur.hAddRaw(fPresc, "P2");
    vIndexeur.hAddLink("Espass", vArchive, "P1");
    vIndexeur.hAddLink("Espass", fRole, "P2");
    IWRequest vOfEspass = vIndexeur.hCreateRequest(fPresc);
    vOfEspass.hRestrictTo("Espass", fRole);
    assertEquals(List.of("P2"), xIds(vIndexeur, vOfEspass));
  }

  @Test
  void aRequestOnAnUnknownRowGivesNoRow() throws Exception {
    IWIndexeur vIndexeur = new HIndexeurFs(fDir.toString() + "/", true);
    xModel(vIndexeur);
    vIndexeur.hAddRaw(fUnivers, "Espass");
    IWRequest vOfNobody = vIndexeur.hCreateRequest(fPresc);
    // An id that was never added gives an empty result rather than an exception.
    vOfNobody.hRestrictTo("Inconnu", fRole);
    assertEquals(List.of(), xIds(vIndexeur, vOfNobody));
  }
}
