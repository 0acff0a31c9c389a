package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the index in memory and persists it under fFolderRoot: the model in modele.obj, the
 * segment lists in segments.obj, and numbered raw and link files per table. For a table t, entry i
 * of fDocSegmentsRaws[t], fDocSegmentsLinks[t] and both flag arrays describe the same segment, so
 * all four must always grow together.
 */
public final class HIndexeurDocSrc extends HIndexeur implements IWIndexeur {

   /**
    * Dossier qui contient tous les fichiers de l'indexeur en document
    */
   protected IHSource fFolderRoot = null;
   /**
    * Fichier contenant le modèle des tables et des rôles
    */
   protected IHSource fDocModele = null;
   /**
    * Fichier contenant les segments de raws et de liens pour chaque table.
    */
   protected IHSource fDocSegments = null;
  /**
    * Tableau précisant pour chaque table quels sont les segments de liens qui ont changé.
    */
   protected boolean fDocSegmentsLinksToUpdate[][];
   /**
    * Tableau précisant pour chaque table quels sont les segments de raws qui ont changé.
    */
   protected boolean fDocSegmentsRawsToUpdate[][];
   /**
    * Taille max des segments
    */
   protected int fSegmentSize = 8000;
   /**
    * Array qui contient les objets IHSource (représentatif des fichiers) relatif aux segments de liens.
    * Associé à fRawsById
    */
   protected IHSource[][] fDocSegmentsLinks;
   /**
    * Array qui contient les objets IHSource (représentatif des fichiers) relatif aux segments de valeurs.
    * Associé à fRawsById
    */
   protected IHSource[][] fDocSegmentsRaws;

   public HIndexeurDocSrc(IHSource pFolderRoot, boolean pReset) throws Exception{
      super();
      fFolderRoot = pFolderRoot;
      // Fixed names inside the root folder; both sources are looked up before reset or load uses
      // them.
      fDocModele = fFolderRoot.hFindSource("modele.obj");
      fDocSegments = fFolderRoot.hFindSource("segments.obj");
      // pReset true starts empty and ignores stored files; false reloads them.
      if(pReset){
         xRaz();
      }else{
         xInit();
      }
   }

   /**
    * Writes raws then links; xStckInit reads them back in this same order.
    */
   private void xSaveSegments() throws Exception{
      ObjectOutputStream vOOut  = new ObjectOutputStream(fDocSegments.hGetOutputStream());
      try{
         vOOut.writeObject(fDocSegmentsRaws);
         vOOut.writeObject(fDocSegmentsLinks);
      }finally{
         vOOut.close();
      }
   }

   @Override
   protected void xStckAddLink(XRaw pRaw, int pIdxFrom, int pIdxRoleFrom,XRaw pRawTo) throws Exception {
      // On a ajouté un lien : le segment de liens du raw est à réécrire
      fDocSegmentsLinksToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
   }

   @Override
   protected void xStckAddRaw(XRaw pRaw,int pValue) throws Exception{
      // Cherche un segment non plein dans la liste des segments de raws et de liens de la table
      IHSource[] rawSources = fDocSegmentsRaws[pRaw.fTableIdx];
      IHSource[] lnkSources = fDocSegmentsLinks[pRaw.fTableIdx];
      for(int i = rawSources.length -1 ;i>=0 ; i--){
         // A segment is reusable only while both its raw file and its link file are under
         // fSegmentSize. The loop runs downward, so the last match kept is the lowest free index.
         if(rawSources[i].hGetSize()<fSegmentSize && lnkSources[i].hGetSize()<fSegmentSize){
            pRaw.fSegment = i;
         }
      }
      // Still negative after the scan means no existing segment had room, so a new raw/link pair
      // is appended.
      if(pRaw.fSegment<0){
         // On prepare le nouveau segment vide que l'on va rendre dispo pour écriture
      	
         // Cree un nouvel index,pour le noueau segment
         IHSource[] segmentsRaws = new IHSource[rawSources.length + 1];
         // recopie l'ancien array existant dans un nouveau array 
         System.arraycopy(rawSources, 0, segmentsRaws, 0, rawSources.length);
         // Cree un nouvel élément raw dans le nouveau et dernier index uniquement
         segmentsRaws[rawSources.length] = fFolderRoot.hFindSource("raw" + pRaw.fTableIdx + "_" + segmentsRaws.length + ".obj");
         // The file name uses the new length, so the first segment of table 2 is "raw2_1.obj"
         // while its array index is 0.
         fDocSegmentsRaws[pRaw.fTableIdx] = segmentsRaws;

         // Cree un nouvel index, pour le noueau segment
         segmentsRaws = new IHSource[lnkSources.length + 1];
         // recopie l'ancien array existant dans un nouveau array 
         System.arraycopy(lnkSources, 0, segmentsRaws, 0, lnkSources.length);
         // Cree un nouvel élément de liens dans le nouveau et dernier index uniquement
         segmentsRaws[lnkSources.length] = fFolderRoot.hFindSource("lnk" + pRaw.fTableIdx + "_" + segmentsRaws.length + ".obj");
         fDocSegmentsLinks[pRaw.fTableIdx] = segmentsRaws;
         //
         DataOutputStream vDOut = new DataOutputStream(segmentsRaws[segmentsRaws.length-1].hGetOutputStream());
      
         // A new link file holds only the end marker, so rereading it yields no entries.
         vDOut.writeUTF("\n");
         vDOut.close();
         //
         //Créé un nouveau boolean dans lequel on rajoute un attribut à false
         boolean[] segmentsToUpdate = fDocSegmentsRawsToUpdate[pRaw.fTableIdx];
         // The new flag slot starts false; the raw flag is set below once the raw is attached.
         boolean[] segmentsToUpdateNew = new boolean[segmentsToUpdate.length + 1];
         System.arraycopy(segmentsToUpdate, 0, segmentsToUpdateNew, 0, segmentsToUpdate.length);
         fDocSegmentsRawsToUpdate[pRaw.fTableIdx] = segmentsToUpdateNew;

         //Créé un nouveau boolean dans lequel on rajoute un attribut à false
         segmentsToUpdate = fDocSegmentsLinksToUpdate[pRaw.fTableIdx];
         segmentsToUpdateNew = new boolean[segmentsToUpdate.length + 1];
         System.arraycopy(segmentsToUpdate, 0, segmentsToUpdateNew, 0, segmentsToUpdate.length);
         fDocSegmentsLinksToUpdate[pRaw.fTableIdx] = segmentsToUpdateNew;

         // Trace les nouveaux fichiers de segments dans le fichier des segments
         xSaveSegments();

         // On rattache au Raw le segment disponible de libre.
         pRaw.fSegment = fDocSegmentsRaws[pRaw.fTableIdx].length -1;
         
      
      }

      // Le segment de raws du raw est à réécrire
      fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
     
   }

   @Override
   protected void xStckAddTable(HTable pTable)throws Exception{
      // Complette le tableau des segments de raws et mets à des arrays vides de Source
      IHSource[][] sources = new IHSource[fDocSegmentsRaws.length+1][];
      // A new table starts with no segments; its first raw creates one in xStckAddRaw.
      System.arraycopy(fDocSegmentsRaws,0,sources,0,fDocSegmentsRaws.length);
      sources[fDocSegmentsRaws.length] = new IHSource[0];
      fDocSegmentsRaws = sources;
      //
      // Complette le tableau des segments des liens de table et mets à des arrays vides de Source
      sources = new IHSource[fDocSegmentsLinks.length+1][];
      System.arraycopy(fDocSegmentsLinks,0,sources,0,fDocSegmentsLinks.length);
      sources[fDocSegmentsLinks.length] = new IHSource[0];
      fDocSegmentsLinks = sources;
      //
      // Complette le tableau des segments des raw de table à updater et mets à des arrays vides de boolean
      boolean[][] booleens = new boolean[fDocSegmentsRawsToUpdate.length+1][];
      System.arraycopy(fDocSegmentsRawsToUpdate,0,booleens,0,fDocSegmentsRawsToUpdate.length);
      booleens[fDocSegmentsRawsToUpdate.length] = new boolean[0];
      fDocSegmentsRawsToUpdate = booleens;
      //
      // Complette le tableau des segments des liens de table à updater et mets à des arrays vides de boolean
      booleens = new boolean[fDocSegmentsLinksToUpdate.length+1][];
      System.arraycopy(fDocSegmentsLinksToUpdate,0,booleens,0,fDocSegmentsLinksToUpdate.length);
      booleens[fDocSegmentsLinksToUpdate.length] = new boolean[0];
      fDocSegmentsLinksToUpdate = booleens;
   }

   /**
    * Methode qui initialise ainsi que charge tous les arrays ainsi que les fichiers segments
    * contenant les modèles de tables et le nombre des tables.
    */
   @Override
   protected void xStckInit() throws Exception{
      Object vInitialErrorCause = null;
      try{
         InputStream vIn = fDocModele.hGetInputStream(); // Récupère le flux
         if(vIn!=null){
            try{
               ObjectInputStream vOIn = new ObjectInputStream(vIn);
               fTableIdx = (HTable[])vOIn.readObject();
               fRoleFromIdx = (HRole[][])vOIn.readObject();
               fRoleToIdx = (HRole[][])vOIn.readObject();
            }finally{
               vIn.close();
            }
            InputStream vDocSegmentsIn = fDocSegments.hGetInputStream(); // Récupère le flux
            if(vDocSegmentsIn!=null){
               try{
                  ObjectInputStream vOIn = new ObjectInputStream(vDocSegmentsIn);
                  fDocSegmentsRaws = (IHSource[][])vOIn.readObject();
                  fDocSegmentsLinks = (IHSource[][])vOIn.readObject();
                  //
                  fDocSegmentsRawsToUpdate = new boolean[fDocSegmentsRaws.length][0];
                  for(int i = 0;i<fDocSegmentsRawsToUpdate.length;i++){
                     fDocSegmentsRawsToUpdate[i] = new boolean[fDocSegmentsRaws[i].length];
                  }
                  //
                  fDocSegmentsLinksToUpdate = new boolean[fDocSegmentsLinks.length][0];
                  for(int i = 0;i<fDocSegmentsLinks.length;i++){
                     fDocSegmentsLinksToUpdate[i] = new boolean[fDocSegmentsLinks[i].length];
                  }
                  // crée tous les array list des raws de références
                  fRawsById = new List[fTableIdx.length];
                  for(int i = fRawsById.length-1;i>=0;i--){
                     fRawsById[i] = new ArrayList();
                  }
               }finally{
                  // On ferme le flux
                  vDocSegmentsIn.close();
               }
            }else{
               // No segments file yet: every table starts with no segments.
               fDocSegmentsRaws = new IHSource[fTableIdx.length][0];
               fDocSegmentsLinks = new IHSource[fTableIdx.length][0];
               fDocSegmentsRawsToUpdate = new boolean[fTableIdx.length][0];
               fDocSegmentsLinksToUpdate = new boolean[fTableIdx.length][0];
               fRawsById = new List[fTableIdx.length];
               for(int i = fRawsById.length-1;i>=0;i--){
                  fRawsById[i] = new ArrayList();
               }
            }
         }else{
            // No model stream means nothing was saved yet, so the index starts empty.
            xRaz();
         }
      }catch(FileNotFoundException e){
      }catch(Exception e){
         // Any other read failure empties the index rather than leaving it half loaded.
         xRaz();
         HLogMgr.hPublishException(e, "Impossible de relire le modele. L'indexeur a été réinitilaisé.");
      }
      //
      // Relecture des raws
      for(int t=0;t<fDocSegmentsRaws.length;t++){
         for(int i=0;i<fDocSegmentsRaws[t].length;i++){
            InputStream vIn = fDocSegmentsRaws[t][i].hGetInputStream(); 
            try{
               ObjectInputStream vOIn = new ObjectInputStream(vIn);
               String vRawId = vOIn.readUTF();
               // A raw segment is a sequence of (id, values) pairs closed by a "\n" id, matching
               // what xStckSave writes.
               while(!vRawId.equals("\n")) {
                  XRaw vRaw = new XRaw(t,vRawId);
                  vRaw.fSegment = i;
                  vRaw.fValeurs = (Object[])vOIn.readObject();
                  xAddRaw(vRaw);
                  vRawId = vOIn.readUTF();
               }
            }finally{
               vIn.close();
            }
         }
      }
      //
      // Relecture des liens
      for(int t=0;t<fDocSegmentsLinks.length;t++){
         for(int i=0;i<fDocSegmentsLinks[t].length;i++){
            InputStream vIn = fDocSegmentsLinks[t][i].hGetInputStream(); 
            try{
               DataInputStream vOIn = new DataInputStream(vIn);
               String vRawIdFrom = vOIn.readUTF();
               // Link format per source raw: its id, then for each role a role index followed by
               // target ids closed by "\t", then "\n" closing that raw; a final "\n" closes the
               // segment.
               while(!vRawIdFrom.equals("\n")) {
                  // On relit la suite des IdRole par position 
                  String vRoleIdx = vOIn.readUTF();
                  while(!vRoleIdx.equals("\n")){
                     // The role index is the position in fToLies at save time, resolved through
                     // fRoleFromIdx of the same table.
                     HRole vRole = fRoleFromIdx[t][Integer.parseInt(vRoleIdx)];
                     // On relit la suite des Id de Raw To
                     String vRawIdTo = vOIn.readUTF();
                     while(!vRawIdTo.equals("\t")){
                        xAddLink(vRawIdFrom, vRole, vRawIdTo);
                        vRawIdTo = vOIn.readUTF();
                     }
                     vRoleIdx = vOIn.readUTF();
                  }
                  vRawIdFrom = vOIn.readUTF();
               }
            }finally{
               vIn.close();
            }
         }
      }
   }

   @Override
   protected void xStckRaz() throws Exception{
      // On ne supprime pas les fichiers, on les enlève seulement des tableaux pour dire qu'ils ne sont plus utilisés.
      this.fDocSegmentsRaws = new IHSource[0][0];
      this.fDocSegmentsLinks = new IHSource[0][0];
      this.fDocSegmentsRawsToUpdate = new boolean[0][0];
      this.fDocSegmentsLinksToUpdate = new boolean[0][0];
   }

   @Override
   protected void xStckRemoveLink(XRaw pRaw, int pIdxFrom, int pIdxRoleFrom,XRaw pRawTo) throws Exception {
      // On a enlevé un lien, on le positionne sur true qu'il faudra écrire les lots
      fDocSegmentsLinksToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
   }

   /**
    * Positionne la variable indiquant que le segment du doc de Raws est à sauvegarder
    */
   @Override
   protected void xStckRemoveRaw(XRaw pRaw,int pValue) throws Exception{
      fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
   }

   /**
    * Sauve les lots qui contiennent des données modifiées (raws, liens)
    */
   @Override
   protected void xStckSave() throws Exception{
      // Enregistre les raws des segments modifiés
      for(int t=0;t<fDocSegmentsRawsToUpdate.length;t++){// Pour chaque table
         List<XRaw> vRaws = fRawsById[t]; // Raws de la table
         for(int s=0;s<fDocSegmentsRawsToUpdate[t].length;s++){// Pour chaque segment
            // A flagged segment is rebuilt whole from every raw of the table whose fSegment equals
            // s, so one change rewrites the entire file.
            if(fDocSegmentsRawsToUpdate[t][s]){ // Si un raw a modifie en le traversant, on reecrit tout le segment
               ObjectOutputStream vOOut = new ObjectOutputStream(fDocSegmentsRaws[t][s].hGetOutputStream());
               try{// Pour chaque raw
                  for(int r = 0;r<vRaws.size();r++){
                     XRaw vRaw = vRaws.get(r);
                     if(vRaw.fSegment == s){ // Si il reference le segment on le serialise
                        vOOut.writeUTF(vRaw.fId);
                        vOOut.writeObject(vRaw.fValeurs);
                     }
                  }
                  // End marker expected by the reread loop in xStckInit.
                  vOOut.writeUTF("\n");
               }finally{
                  vOOut.close();
               }
            }
         }
      }
      // Enregistre les liens des segments modifiés
      for(int t=0;t<fDocSegmentsLinksToUpdate.length;t++){// Pour chaque table
         List<XRaw> vRaws = fRawsById[t]; // Raws de la table
         for(int s=0;s<fDocSegmentsLinksToUpdate[t].length;s++){// Pour chaque segment
            if(fDocSegmentsLinksToUpdate[t][s]){ // Si un raw a modifie en le traversant, on reecrit tout le segment
               DataOutputStream vDOut = new DataOutputStream(fDocSegmentsLinks[t][s].hGetOutputStream());
               try{// Pour chaque raw 

                  for(int r = 0;r<vRaws.size();r++){
                     XRaw vRaw = vRaws.get(r); // On recupere le !raw from!
                     if(vRaw.fSegment == s){
                        boolean vOut = false; // On va boucler sur les roles pour aller chercher les liens
                        // Roles with no targets are skipped, and a raw with no links at all writes
                        // nothing, not even its id.
                        for(int i = 0;i<vRaw.fToLies.length;i++){
                           List<XRaw> vLies = vRaw.fToLies[i];
                           if(vLies!=null && vLies.size()>0){
                              if(!vOut){
                                 vDOut.writeUTF(vRaw.fId);
                                 vOut = true;
                              }
                              vDOut.writeUTF(Integer.toString(i));
                              for(int j = 0;j<vLies.size();j++){
                                 vDOut.writeUTF(vLies.get(j).fId);
                              }
                              vDOut.writeUTF("\t");
                           }
                        }
                        if(vOut){
                           vDOut.writeUTF("\n");
                        }
                     }                    
                  }
                  // Closes the segment even when it holds no links.
                  vDOut.writeUTF("\n");
               }finally{
                  vDOut.close();
               }
            }
         }
      }
   }

   @Override
   protected void xStckSaveModele() throws Exception{
      // Je sauve tous les arrays de définition du modèle dans un fichier
      ObjectOutputStream vOOut = new ObjectOutputStream(fDocModele.hGetOutputStream());
      try{
         // Order must match the reads in xStckInit: tables, then roles from, then roles to.
         vOOut.writeObject(fTableIdx);
         vOOut.writeObject(fRoleFromIdx);
         vOOut.writeObject(fRoleToIdx);
      }finally{
         vOOut.close();
      }
   }

}
