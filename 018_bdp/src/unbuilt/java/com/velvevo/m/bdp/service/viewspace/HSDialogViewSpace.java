package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHReqItemPointed;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog of WServiceViewSpace with two actions, Resume (the default) and Ref. Any other action is
 * passed to HSDialog.xExecute.
 */
public class HSDialogViewSpace extends HSDialog {

   /**
    * Action qui ouvre une vision résumée de l'espace de travail à partir de l'URI spécifiée.
    */
   public static final String CDACTION_RESUME = "Resume";

   /**
    * Action qui ouvre la visualisation des informations de références associées à l'espace de travail spécifié.
    */
   public static final String CDACTION_REF = "Ref";

   /**
    * Not final: reassigning either page path changes the result page for every dialog of this
    * class.
    */
   public static String sPageResultatResume = "/serv/viewspace_resume.jsp";

   public static String sPageResultatRef = "/serv/viewspace_ref.jsp";

   /**
    * Le workspace sur lequel il faut aggir.
    */
   protected IHWorkspace fWorkspace = null;

   protected String fUri = null;

   protected String fSpace = null;

   protected String fUriPrefix = null;

   protected int fNbItems = 0;

   protected int fNbSpaces = 0;

   /**
    * Filled only by the Ref action and null until then. Resume leaves both lists null, and Ref
    * leaves the two counters at 0.
    */
   protected List fPointers = null;

   protected List fPointeds = null;

   public HSDialogViewSpace(WServiceViewSpace pService) {
      super(pService);
   }

   /**
    * @return La page de résultat.
    */
   public final Object hGetPageResultat() {
      // Every action other than Ref, including ones handled by the superclass, gets the resume
      // page.
      if (hGetCdAction().equals(CDACTION_REF)) { // l'action de consultation des références.
         return sPageResultatRef;
      }
      return sPageResultatResume; // l'action de résumé de l'espace de travail.
   }

   public final String hGetUriPrefix() {
      return fUriPrefix;
   }

   public final String hGetSpace() {
      return fSpace;
   }

   /**
    * @return L'URI d'entrée du service.
    */
   public final String hGetUri() {
      return fUri;
   }

   /**
    * @return Le workspace concerné par l'action.
    */
   public final IHWorkspace hGetWorkspace() {
      return fWorkspace;
   }

   public final int hGetNbItems() {
      return fNbItems;
   }

   public final int hGetNbSpaces() {
      return fNbSpaces;
   }

   public final List hGetPointers() {
      return fPointers;
   }

   public final List hGetPointeds() {
      return fPointeds;
   }

   @Override
   protected final String wGetDefaultCdAction() {
      return CDACTION_RESUME;
   }

   /**
    * Effectue le traitement générique du service.
    *
    * @return Le dialogue à utiliser pour poursuivre le dialogue.
    * @throws Exception
    */
   @Override
   protected final IHDialog xExecute() throws Exception {
      IHDialog vResult = this;
      String vCdAction = hGetCdAction();
      // On récupère les infos
      if (vCdAction.equals(CDACTION_RESUME) || vCdAction.equals(CDACTION_REF)) {
         String vParam = hGetParam(); // L'uri concerné par l'action.
         // The param reads as "prefix/space": for "ws/a/b" the offset is 2, the prefix "ws" and
         // the space "a/b". With no '/' the offset is -1, the whole param becomes the space and no
         // workspace is looked up.
         int vOffset = vParam.indexOf('/');
         fUri = vParam;
         if (vOffset > 0) {
            fUriPrefix = vParam.substring(0, vOffset);
            // On recherche le workspace associé à l'uri.
            fWorkspace = ((WServiceViewSpace) fService).hGetRepository(this).hGetWorkspace(fUriPrefix, null);
            if (fWorkspace == null) {
               throw HLogMgr.hNewException("Le workspace '" + fUriPrefix + "' est inconnu.");
            }
         }
         fSpace = vParam.substring(vOffset + 1);
         if (fWorkspace == null) throw HLogMgr.hNewException("Aucun workspace n'est précisé dans '" + vParam + "'.");
         if (vCdAction.equals(CDACTION_RESUME)) { // Si l'action est le résumé de l'espace de travail.
            // On recherche le nombre d'objets inclus dans l'espace logique.
            IHReqItemBySpace vReq = (IHReqItemBySpace) fWorkspace.hGetRepository().hCreateReqItem(
                  IHReqItemBySpace.class);
            vReq.hSetValues(fSpace, false);
            fNbItems = fWorkspace.hCountItems(vReq, null);
            // On recherche le nombre d'espaces inclus dans l'espace logique.
            fNbSpaces = fWorkspace.hListSpaces(new ArrayList(), fSpace, null);
         } else {
            // Si l'action est le résumé des références sur l'espace de travail par les différents objets.
            fPointers = new ArrayList();
            IHReqItemPointer vReqPointer = (IHReqItemPointer) fWorkspace.hGetRepository().hCreateReqItem(
                  IHReqItemPointer.class);
            // The repository may return no request of this kind. The list is then left empty
            // rather than null.
            if (vReqPointer != null) {
               // Deux passes : types de pointage 1 puis 2 sur l'espace.
               vReqPointer.hSetValues(1, fSpace, null);
               // Both passes append to the same list, so sorting waits until after the second
               // pass.
               fWorkspace.hListItemDefs(fPointers, vReqPointer, null);
               vReqPointer.hSetValues(2, fSpace, null);
               fWorkspace.hListItemDefs(fPointers, vReqPointer, null);
               Collections.sort(fPointers, HItemDef.sComparSpaceCode);
            }
            // On cherche les objets pointés par cet espace.
            fPointeds = new ArrayList();
            IHReqItemPointed vReqPointed = (IHReqItemPointed) fWorkspace.hGetRepository().hCreateReqItem(
                  IHReqItemPointed.class);
            if (vReqPointed != null) {
               vReqPointed.hSetValues(1, fSpace, null);
               fWorkspace.hListItemDefs(fPointeds, vReqPointed, null);
               vReqPointed.hSetValues(2, fSpace, null);
               fWorkspace.hListItemDefs(fPointeds, vReqPointed, null);
               Collections.sort(fPointeds, HItemDef.sComparSpaceCode);
            }
         }
      } else {
         vResult = super.xExecute();
      }
      return vResult;
   }
}
