/*
 * Runs a manual scenario against a file-backed indexer. It builds a small model, adds rows and
 * links, dumps the stored rows, and traces the results of several requests. It then opens a second
 * indexer on the same directory with the flag set to false, rebuilds the model handles, and runs
 * three of the queries again.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.c.fw.main.EMainModelXml;
import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

@SuppressWarnings("unchecked")
public class ETest extends EMainModelXml {

   /**
    * Static handles shared by hGo and xInitModele; xInitModele must run again whenever sIndexeur
    * is replaced.
    */
   public static IWIndexeur sIndexeur = null;

   public static IWTable    sUnivers;
   public static IWTable    sPresc;

   public static IWIndex    sPresc_Mode;
   public static IWIndex    sPresc_Obj;

   public static IWRole     sRoleUnivPresc;

   public void hGo(String[] args) {
      try {
         hInit(args);

         sIndexeur = new HIndexeurFs("C:\\t\\", true);

         xInitModele();

         // Rows of the "univ" table are added by id only, with no index values.
         sIndexeur.hAddRaw(sUnivers, "Espass");
         sIndexeur.hAddRaw(sUnivers, "Aea");

         IWRawDef xPresc;
         xPresc = sIndexeur.hCreateRawDef(sPresc);
         xPresc.hSetId("P1");
         xPresc.hAddValeurAlpha(sPresc_Mode, "mode1");
         // Adds two bounded values to "obj" on one row, which relies on the occurrence limit
         // raised in xInitModele.
         xPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj1", 1, 4);
         xPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj2", 2, 2);
         sIndexeur.hAddRaw(xPresc);
         sIndexeur.hAddLink("Espass", sRoleUnivPresc, "P1");

         // The same definition object is reused for the second row: its id and its first "mode"
         // value are overwritten, and a bounded value for Obj3 is added.
         xPresc.hSetId("P2");
         xPresc.hSetValeurAlpha(sPresc_Mode, 0, "mode2");
         xPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj3", 2, 2);
         sIndexeur.hAddRaw(xPresc);
         sIndexeur.hAddLink("Espass", sRoleUnivPresc, "P2");
         {
            // The cast gives access to the package-level fRawsById field, which is printed list by
            // list.
            HIndexeurFs xTemp = (HIndexeurFs) sIndexeur;
            for (int i = 0; i < xTemp.fRawsById.length; i++) {
               List xListe = xTemp.fRawsById[i];
               for (int c = 0; c < xListe.size(); c++) {
                  HLogMgr.hPublishTrace(xListe.get(c).toString());
               }
            }
         }
         IWRequest xAllMode = sIndexeur.hCreateRequest(sPresc);
         xAllMode.hRestrictAlpha(sPresc_Mode, "mode1");
         xTrace("Mode ='mode1'", xAllMode);

         IWRequest xAllEspss = sIndexeur.hCreateRequest(sPresc);
         xAllEspss.hRestrictTo("Espass", sRoleUnivPresc);
         xTrace("Prescr de 'Espass'", xAllEspss);

         IWRequest xAllAea = sIndexeur.hCreateRequest(sPresc);
         xAllAea.hRestrictTo("Aea", sRoleUnivPresc);
         xTrace("Prescr de 'Aea'", xAllAea);

         IWRequest xAllObj = sIndexeur.hCreateRequest(sPresc);
         xAllObj.hRestrictAlphaBorneInt(sPresc_Obj, "Obj3", 0, 6);
         xTrace("Presc tels que Obj3 entre 0 et 6", xAllObj);

         System.out.println("###############################");

         // A second indexer on the same directory; the table, role and index handles from the
         // first one are fetched again through xInitModele.
         sIndexeur = new HIndexeurFs("C:\\t\\", false);
         xInitModele();

         {
            HIndexeurFs xTemp = (HIndexeurFs) sIndexeur;
            for (int i = 0; i < xTemp.fRawsById.length; i++) {
               List xListe = xTemp.fRawsById[i];
               for (int c = 0; c < xListe.size(); c++) {
                  HLogMgr.hPublishTrace(xListe.get(c).toString());
               }
            }
         }

         xAllMode = sIndexeur.hCreateRequest(sPresc);
         xAllMode.hRestrictAlpha(sPresc_Mode, "mode1");
         xTrace("Mode ='mode1'", xAllMode);

         xAllEspss = sIndexeur.hCreateRequest(sPresc);
         xAllEspss.hRestrictTo("Espass", sRoleUnivPresc);
         xTrace("Prescr de 'Espass'", xAllEspss);

         xAllObj = sIndexeur.hCreateRequest(sPresc);
         xAllObj.hRestrictAlphaBorneInt(sPresc_Obj, "Obj3", 0, 6);
         xTrace("Presc tels que Obj3 entre 0 et 6", xAllObj);

      } catch (Exception e) {
         HLogMgr.hPublishException(e);
      }
   }

   public static void main(String[] args) {
      new ETest().hGo(args);
   }

   /**
    * Uses the getOrCreate methods, so the call works both on a fresh indexer and on one that
    * already defines these names.
    */
   public void xInitModele() throws Exception {
      sUnivers = sIndexeur.hGetOrCreateTable("univ");
      sPresc = sIndexeur.hGetOrCreateTable("presc");

      sRoleUnivPresc = sIndexeur.hGetOrCreateRole(sUnivers, "contientPresc", sPresc);
      // Marks the univ-to-presc role as a composition.
      sRoleUnivPresc.hSetComposition(true);

      sPresc_Mode = sPresc.hGetOrCreateIndex("alpha", "mode");

      sPresc_Obj = sPresc.hGetOrCreateIndex("alphaborneint", "obj");
      // Lifts the occurrence limit on "obj", which HIndex sets to 1 by default, so that a row can
      // hold several bounded values.
      sPresc_Obj.hSetNbOccMax(Integer.MAX_VALUE);
   }

   public void xTrace(IWRequest xRequest) throws Exception {
      List xListe = sIndexeur.hSelectList(xRequest);
      StringBuffer xBuff = new StringBuffer();
      for (int i = 0; i < xListe.size(); i++) {
         xBuff.append(xListe.get(i).toString());
         xBuff.append("\n");
      }
      HLogMgr.hPublishTrace(xBuff.toString());
   }

   /**
    * Same as the one-argument overload, but the results are preceded by a title line ending in a
    * colon.
    */
   public void xTrace(String pTitre, IWRequest xRequest) throws Exception {
      List xListe = sIndexeur.hSelectList(xRequest);
      StringBuffer xBuff = new StringBuffer();
      xBuff.append(pTitre);
      xBuff.append(':');
      xBuff.append('\n');
      for (int i = 0; i < xListe.size(); i++) {
         xBuff.append(xListe.get(i).toString());
         xBuff.append("\n");
      }
      HLogMgr.hPublishTrace(xBuff.toString());
   }

}
