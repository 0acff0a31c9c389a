/*
 * Saves an in-memory index to a root folder. modele.obj holds the tables and both role arrays, and
 * segments.obj holds each table's lists of raw and link segment files. Each segment pair stores
 * some of a table's raws and their outgoing links. The xStck* hooks mostly mark segments dirty or
 * grow the arrays when a table or segment is added, and xStckSave then rewrites each dirty segment
 * in full from fRawsById. xStckInit reverses this by reading the model, then the segment lists,
 * then every raw file, then every link file. The four per-table arrays run in parallel: the first
 * index is the table position and the second the segment number.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class HIndexeurFs extends HIndexeur implements IWIndexeur {
  
  protected File fFolderRoot = null;
  protected File fDocModele = null;
  protected File fDocSegments = null;
  /**
   * Per table position, the files holding raw records; the inner index is the segment number kept
   * in each XRaw.fSegment.
   */
  protected File[][] fDocSegmentsRaws;
  /**
   * Same shape as fDocSegmentsRaws: segment i of a table has one raw file and one link file at the
   * same index.
   */
  protected File[][] fDocSegmentsLinks;
  /**
   * Dirty flags shaped like the file arrays; they are never written to disk and are rebuilt all
   * false on a load.
   */
  protected boolean[][] fDocSegmentsRawsToUpdate;
  protected boolean[][] fDocSegmentsLinksToUpdate;
  /**
   * A segment counts as full once either of its two files reaches this many bytes on disk.
   */
  protected int fSegmentSize = 5000; // Max Byte;
  
  /**
   * reset chooses between wiping the index through the inherited xRaz and reloading it from the
   * folder through xInit.
   */
  public HIndexeurFs(String pRootDir, boolean reset) throws Exception {
    super();
    fFolderRoot = new File(pRootDir);
    fDocModele = new File(fFolderRoot, "modele.obj");
    fDocSegments = new File(fFolderRoot, "segments.obj");
    if (reset) {
      xRaz();
    } else {
      xInit();
    }
  }
  
  /**
   * Writes only the two file-list arrays; it runs when a segment is added so that segments.obj
   * names every file a later load must open.
   */
  private void xSaveSegments() throws Exception {
    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fDocSegments));
    try {
      oos.writeObject(fDocSegmentsRaws);
      oos.writeObject(fDocSegmentsLinks);
    } finally {
      oos.close();
    }
  }
  
  /**
   * Link changes are marked on the source raw's segment because a raw's outgoing links live in the
   * link file of its own segment.
   */
  protected void xStckAddLink(XRaw pFrom, int pNum, int pTo, XRaw pRaw)
      throws Exception {
    fDocSegmentsLinksToUpdate[pFrom.fTableIdx][pFrom.fSegment] = true;
  }
  
  /**
   * Picks the lowest-numbered segment of the table whose raw and link files are both under
   * fSegmentSize; the loop runs downward, so the last match, the smallest index, wins. Example:
   * with sizes 6000, 1200 and 800 bytes in segments 0 to 2, segment 1 is chosen.
   */
  protected void xStckAddRaw(XRaw pRaw, int pOldSegment) throws Exception {
    File[] newRaw = fDocSegmentsRaws[pRaw.fTableIdx];
    File[] newLnk = fDocSegmentsLinks[pRaw.fTableIdx];
    for (int i = newRaw.length - 1; i >= 0; i--) {
      if (newRaw[i].length() < fSegmentSize
          && newLnk[i].length() < fSegmentSize) {
        pRaw.fSegment = i;
      }
    }
    // A negative segment here means no existing segment was picked, so both file arrays grow by
    // one; names use the table position and the new count, so the first segment of table 0 becomes
    // raw0_1.obj and lnk0_1.obj.
    if (pRaw.fSegment < 0) {
      File[] newRaws = new File[newRaw.length + 1];
      System.arraycopy(newRaw, 0, newRaws, 0, newRaw.length);
      newRaws[newRaw.length] = new File(fFolderRoot, "raw"
          + pRaw.fTableIdx + "_" + newRaws.length + ".obj");
      fDocSegmentsRaws[pRaw.fTableIdx] = newRaws;
      File[] newLinks = new File[newLnk.length + 1];
      System.arraycopy(newLnk, 0, newLinks, 0, newLnk.length);
      newLinks[newLnk.length] = new File(fFolderRoot, "lnk"
          + pRaw.fTableIdx + "_" + newLinks.length + ".obj");
      fDocSegmentsLinks[pRaw.fTableIdx] = newLinks;
      // The new link file holds only the end-of-file marker, so a load before the next save reads
      // it as an empty segment.
      DataOutputStream dfos = new DataOutputStream(new FileOutputStream(newLinks[newLinks.length-1]));
      dfos.writeUTF("\n");
      dfos.close();
      // The raw file likewise starts with only the end marker.
      ObjectOutputStream rfos = new ObjectOutputStream(new FileOutputStream(newRaws[newRaws.length-1]));
      rfos.writeUTF("\n");
      rfos.close();
      // The dirty-flag arrays grow in step with the file arrays so one [table][segment] pair
      // indexes all four.
      boolean[] tmpUpdate = fDocSegmentsRawsToUpdate[pRaw.fTableIdx];
      boolean[] tmpUp = new boolean[tmpUpdate.length + 1];
      System.arraycopy(tmpUpdate, 0, tmpUp, 0, tmpUpdate.length);
      fDocSegmentsRawsToUpdate[pRaw.fTableIdx] = tmpUp;
      tmpUpdate = fDocSegmentsLinksToUpdate[pRaw.fTableIdx];
      tmpUp = new boolean[tmpUpdate.length + 1];
      System.arraycopy(tmpUpdate, 0, tmpUp, 0, tmpUpdate.length);
      fDocSegmentsLinksToUpdate[pRaw.fTableIdx] = tmpUp;
      // The lists are saved now rather than in xStckSave so the next load knows about the new
      // files.
      xSaveSegments();
      pRaw.fSegment = newRaws.length - 1;
    }
    // Marking the chosen segment makes xStckSave rewrite its raw file with this raw included.
    fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
  }
  
  /**
   * Appends an empty slot to all four per-table arrays at the old array length; that slot lines up
   * with the table only if tables arrive in position order.
   */
  protected void xStckAddTable(HTable pTable) throws Exception {
    File[][] newRaw = new File[fDocSegmentsRaws.length + 1][];
    System.arraycopy(fDocSegmentsRaws, 0, newRaw, 0, fDocSegmentsRaws.length);
    newRaw[fDocSegmentsRaws.length] = new File[0];
    fDocSegmentsRaws = newRaw;
    File[][] newLnk = new File[fDocSegmentsLinks.length + 1][];
    System.arraycopy(fDocSegmentsLinks, 0, newLnk, 0, fDocSegmentsLinks.length);
    newLnk[fDocSegmentsLinks.length] = new File[0];
    fDocSegmentsLinks = newLnk;
    boolean[][] newUp = new boolean[fDocSegmentsRawsToUpdate.length + 1][];
    System.arraycopy(fDocSegmentsRawsToUpdate, 0, newUp, 0,
        fDocSegmentsRawsToUpdate.length);
    newUp[fDocSegmentsRawsToUpdate.length] = new boolean[0];
    fDocSegmentsRawsToUpdate = newUp;
    newUp = new boolean[fDocSegmentsLinksToUpdate.length + 1][];
    System.arraycopy(fDocSegmentsLinksToUpdate, 0, newUp, 0,
        fDocSegmentsLinksToUpdate.length);
    newUp[fDocSegmentsLinksToUpdate.length] = new boolean[0];
    fDocSegmentsLinksToUpdate = newUp;
  }
  
  /**
   * Loading follows a fixed order: first the model arrays, then the segment file lists, then every
   * raw file, and last every link file. Link files refer to raws by id and to roles by number.
   */
  protected void xStckInit() throws Exception {
    InputStream fis = null;
    try {
      fis = new FileInputStream(fDocModele);
      if (fis != null) {
        try {
          ObjectInputStream o = new ObjectInputStream(fis);
          fTableIdx = (HTable[])o.readObject();
          fRoleFromIdx = (HRole[][])o.readObject();
          fRoleToIdx = (HRole[][])o.readObject();
        } finally {
          fis.close();
        }
      } else {
        xRaz();
      }
      fis = new FileInputStream(fDocSegments);
      try {
        ObjectInputStream o = new ObjectInputStream(fis);
        fDocSegmentsRaws = (File[][])o.readObject();
        fDocSegmentsLinks = (File[][])o.readObject();
        // Dirty flags are rebuilt all false with one entry per listed file, and fRawsById gets one
        // empty list per model table.
        fDocSegmentsRawsToUpdate = new boolean[fDocSegmentsRaws.length][0];
        for (int j = 0; j < fDocSegmentsRawsToUpdate.length; j++) {
          fDocSegmentsRawsToUpdate[j] = new boolean[fDocSegmentsRaws[j].length];
        }
        fDocSegmentsLinksToUpdate = new boolean[fDocSegmentsLinks.length][0];
        for (int j = 0; j < fDocSegmentsLinks.length; j++) {
          fDocSegmentsLinksToUpdate[j] = new boolean[fDocSegmentsLinks[j].length];
        }
        fRawsById = new List[fTableIdx.length];
        for (int i = fRawsById.length - 1; i >= 0; i--) {
          fRawsById[i] = new ArrayList();
        }
      } finally {
        fis.close();
      }
    } catch (FileNotFoundException e) {
      xRaz();
      
    } catch (Exception e) {
      xRaz();
      HLogMgr
          .hPublishException("Impossible de relire le modele. L'indexeur a été réinitilaisé.");
    }
    // Raw file format is repeated pairs of a writeUTF id and an Object[] of values, closed by the
    // string "\n"; each record is rebuilt with the segment number it was read from.
    for (int j = 0; j < fDocSegmentsRaws.length; j++) {
      for (int i = 0; i < fDocSegmentsRaws[j].length; i++) {
        fis = new FileInputStream(fDocSegmentsRaws[j][i]);
        try {
          ObjectInputStream o = new ObjectInputStream(fis);
          String id = o.readUTF();
          while (!id.equals("\n")) {
            XRaw n = new XRaw(j, id);
            n.fSegment = i;
            n.fValeurs = (Object[])o.readObject();
            xAddRaw(n);
            id = o.readUTF();
          }
        } finally {
          fis.close();
        }
      }
    }
    // Link file format per source id is the id, then for each role number a group of target ids
    // closed by "\t", with the groups closed by "\n" and one more "\n" ending the file. Example:
    // raw A linking to B and C through role 2 reads A, 2, B, C, \t, \n.
    for (int j = 0; j < fDocSegmentsLinks.length; j++) {
      for (int i = 0; i < fDocSegmentsLinks[j].length; i++) {
        fis = new FileInputStream(fDocSegmentsLinks[j][i]);
        try {
          DataInputStream o = new DataInputStream(fis);
          String s1 = o.readUTF();
          while (!s1.equals("\n")) {
            String s2 = o.readUTF();
            while (!s2.equals("\n")) {
              // The role number indexes fRoleFromIdx at the same table position as the file being
              // read.
              HRole n = fRoleFromIdx[j][Integer.parseInt(s2)];
              String s3 = o.readUTF();
              while (!s3.equals("\t")) {
                xAddLink(s1, n, s3);
                s3 = o.readUTF();
              }
              s2 = o.readUTF();
            }
            s1 = o.readUTF();
          }
        } finally {
          fis.close();
        }
      }
    }
  }
  
  /**
   * Empties every segment array; files already in the folder are not touched.
   */
  protected void xStckRaz() throws Exception {
    fDocSegmentsRaws = new File[0][0];
    fDocSegmentsLinks = new File[0][0];
    fDocSegmentsRawsToUpdate = new boolean[0][0];
    fDocSegmentsLinksToUpdate = new boolean[0][0];
  }
  
  protected void xStckRemoveLink(XRaw pFrom, int pNum, int pTo, XRaw pRaw)
      throws Exception {
    fDocSegmentsLinksToUpdate[pFrom.fTableIdx][pFrom.fSegment] = true;
  }
  
  /**
   * Marks the raw's current segment so xStckSave rewrites that file from what fRawsById then
   * holds.
   */
  protected void xStckRemoveRaw(XRaw pRaw, int pSegment) throws Exception {
    fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
  }
  
  /**
   * Each dirty raw file is overwritten in full: the table's whole raw list is scanned and only
   * raws whose fSegment equals the segment index are written, so the cost grows with table size
   * times dirty segments.
   */
  protected void xStckSave() throws Exception {
    for (int j = 0; j < fDocSegmentsRawsToUpdate.length; j++) {
      List v = fRawsById[j];
      for (int i = 0; i < fDocSegmentsRawsToUpdate[j].length; i++) {
        if (fDocSegmentsRawsToUpdate[j][i]) {
          ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(fDocSegmentsRaws[j][i]));
          try {
            for (int k = 0; k < v.size(); k++) {
              XRaw n = (XRaw)v.get(k);
              if (n.fSegment == i) {
                o.writeUTF(n.fId);
                o.writeObject(n.fValeurs);
              }
            }
            o.writeUTF("\n");
          } finally {
            o.close();
          }
        }
      }
    }
    // Link files follow the format read back in xStckInit; a raw whose role lists are all null or
    // empty writes nothing, so its id does not appear.
    for (int j = 0; j < fDocSegmentsLinksToUpdate.length; j++) {
      List v = fRawsById[j];
      for (int i = 0; i < fDocSegmentsLinksToUpdate[j].length; i++) {
        if (fDocSegmentsLinksToUpdate[j][i]) {
          DataOutputStream o = new DataOutputStream(new FileOutputStream(fDocSegmentsLinks[j][i]));
          try {
            for (int k = 0; k < v.size(); k++) {
              XRaw n = (XRaw)v.get(k);
              if (n.fSegment == i) {
                // isNewId delays writing the source id until the first non-empty role list and
                // decides whether a closing "\n" is needed.
                boolean isNewId = false;
                for (int l = 0; l < n.fToLies.length; l++) {
                  List vLnk = n.fToLies[l];
                  if (vLnk != null && vLnk.size() > 0) {
                    if (!isNewId) {
                      o.writeUTF(n.fId);
                      isNewId = true;
                    }
                    o.writeUTF(Integer.toString(l));
                    for (int m = 0; m < vLnk.size(); m++) {
                      XRaw raw = (XRaw)vLnk.get(m);
                      o.writeUTF(raw.fId);
                    }
                    o.writeUTF("\t");
                  }
                }
                if (isNewId) {
                  o.writeUTF("\n");
                }
              }
            }
            o.writeUTF("\n");
          } finally {
            o.close();
          }
        }
      }
    }
  }
  
  /**
   * Writes the tables and both role arrays in the same order xStckInit reads them back.
   */
  protected void xStckSaveModele() throws Exception {
    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fDocModele));
    try {
      oos.writeObject(fTableIdx);
      oos.writeObject(fRoleFromIdx);
      oos.writeObject(fRoleToIdx);
    } finally {
      oos.close();
    }
  }
  
}
