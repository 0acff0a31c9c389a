/*
 * Models a named link from a source table to a target table, arranged in a tree by dot-separated
 * URN. Each node knows its parent and children, and its URN is the parent's URN plus "." plus its
 * own id. Instances are serializable, so they are stored inside the model file.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class HRole implements IWRole, Serializable {
  
  protected String fRoleUrn = null;
  protected String fRoleId = null;
  protected HTable fTableFrom = null;
  protected HTable fTableTo = null;
  protected HRole fPere = null;
  protected List fFils = new ArrayList(); // liste des HRole
  protected boolean fIsComposition;
  
  private static final long serialVersionUID = -2962116500179017910L;
  
  private HRole(HRole pPere, String pRoleId, HTable pTableFrom, HTable pTableTo) {
    xInit(pPere, pRoleId, pTableFrom, pTableTo);
  }
  
  /**
   * Each token but the last becomes a parent node, looked up among the previous node's children or
   * else created; the first token has no node to search, so it is always new. For "a.b.c" this
   * builds a, then b under a, and xInit makes this role c with URN "a.b.c".
   */
  public HRole(String pRoleUrn, HTable pTableFrom, HTable pTableTo) {
    StringTokenizer st = new StringTokenizer(pRoleUrn, ".");
    String roleId = null;
    HRole roleP = null;
    HRole role = null;
    while (st.hasMoreTokens()) {
      roleId = st.nextToken();
      if (st.hasMoreTokens()) {
        if (roleP != null) {
          role = (HRole)roleP.hGetFils(roleId);
        } else {
          role = null;
        }
        if (role == null) {
          roleP = new HRole(roleP, roleId, pTableFrom, pTableTo);
        } else {
          roleP = role;
        }
      }
    }
    xInit(roleP, roleId, pTableFrom, pTableTo);
  }
  
  /**
   * Linear search by id that returns null when no child matches.
   */
  public final IWRole hGetFils(String pRoleId) {
    HRole role = null;
    for (Iterator iterator = fFils.iterator(); iterator.hasNext();) {
      role = (HRole)iterator.next();
      if (role.fRoleId.equals(pRoleId)) {
        return role;
      }
    }
    return null;
  }
  
  public final String hGetId() {
    return fRoleId;
  }
  
  public final IWRole hGetPere() {
    return fPere;
  }
  
  public final IWTable hGetTableFrom() {
    return fTableFrom;
  }
  
  public final IWTable hGetTableTo() {
    return fTableTo;
  }
  
  public final String hGetUrn() {
    return fRoleUrn;
  }
  
  public final boolean hIsComposition() {
    return fIsComposition;
  }
  
  public final void hSetComposition(boolean pComposition) {
    fIsComposition = pComposition;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<role code=\"").append(fRoleUrn).append("\"><from>").append(fTableFrom).append("</from><to>").append(fTableTo).append("</to></role>");
    return buf.toString();
  }
  
  /**
   * Adding this role to the parent's children here is what lets hGetFils find it later.
   */
  private void xInit(HRole pPere, String pRoleId, HTable pTableFrom,
      HTable pTableTo) {
    fRoleId = pRoleId;
    fTableFrom = pTableFrom;
    fTableTo = pTableTo;
    fPere = pPere;
    if (fPere != null) {
      fPere.fFils.add(this);
      fRoleUrn = fPere.fRoleUrn.concat(".").concat(fRoleId);
    } else {
      fRoleUrn = fRoleId;
    }
  }
  
}
