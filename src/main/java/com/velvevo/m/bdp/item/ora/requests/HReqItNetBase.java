/*
 * Appends to a caller's buffer an Oracle SQL query that walks one step of the item network from
 * the item bound to :v_id, following the attr_ref or attr_link nested table of item XML data in
 * the direct or inverse direction. hSetValues must run first: it stores a direction code and two
 * optional filters in public fields, which xAppendRequest reads to write the select, from and
 * where parts. It then adds a case-insensitive condition on namespace and on name for each filter
 * that is set. Filter values are written into the text as literals, so only :v_id is left for the
 * caller to bind.
 */
package com.velvevo.m.bdp.item.ora.requests;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.ora.IWReqItNetOra;
import com.velvevo.s.fw.log.HLogMgr;

public class HReqItNetBase implements IHReqItNetBase, IWReqItNetOra {

  /**
   * Direction code: 1 and -1 walk attr_ref, 2 and -2 walk attr_link; the default 0 matches no
   * branch, so xAppendRequest throws until hSetValues sets a known code.
   */
  public int fType = 0;
  public String fNameNs = null;
  public String fName = null;
  
  @Override
  public void hSetValues(int pType, String pNameNs, String pName) {
    fType = pType;
    fNameNs = pNameNs;
    fName = pName;
  }
  
  @Override
  public void xAppendRequest(StringBuffer pBuf) throws Exception {
    // 1 / -1 : references (direct / inverse), 2 / -2 : links (direct / inverse)
    if(fType == 1) {
      // Direct forms match entries of the item whose id_it is :v_id and return the pointed id;
      // inverse forms match any item whose entry points at :v_id and return that item's id_it, so
      // id_ptr always names the item at the other end. The literal type column tags each row with
      // the code used.
      pBuf
      .append("select ip.id_ptd id_ptr, ip.ns name_ns, ip.nm name, ip.params params, 1 type ")
      .append("from item i, table(i.xmldata.attr_ref) ip ");
      pBuf.append("where i.xmldata.id_it=:v_id");
    } else {
      if(fType == -1) {
        pBuf
        .append("select i.xmldata.id_it id_ptr, ip.ns name_ns, ip.nm name, ip.params params, -1 type ")
        .append("from item i, table(i.xmldata.attr_ref) ip ");
        pBuf.append("where ip.id_ptd=:v_id");      
      } else {
        if(fType == 2) {
          pBuf
          .append("select ip.id_ptd id_ptr, ip.ns name_ns, ip.nm name, ip.params params, 2 type ")
          .append("from item i, table(i.xmldata.attr_link) ip ");
          pBuf.append("where i.xmldata.id_it=:v_id");
        } else {
          if(fType == -2) {
            pBuf
            .append("select i.xmldata.id_it id_ptr, ip.ns name_ns, ip.nm name, ip.params params, -2 type ")
            .append("from item i, table(i.xmldata.attr_link) ip ");
            pBuf.append("where ip.id_ptd=:v_id");
          } else {
            // Nothing has been appended to the buffer when this throws.
            throw HLogMgr.hNewException("Le type de parcours du réseau des items '" + fType + "' est incoonu.");
          }
        }
      }      
    }
    // A null or empty filter, or one starting with '*', adds no condition, so "*" alone matches
    // every namespace.
    if(fNameNs != null && fNameNs.length() >0) {
      if(fNameNs.charAt(0) != '*') {
        // A trailing '*' makes a like pattern; the value goes through HQCode.hEscapeCodeInSql with
        // "%", and the clause declares backslash as the escape character.
        if(fNameNs.endsWith("*")) {
          pBuf.append(" and lower(ip.ns) like lower('");
          HQCode.hEscapeCodeInSql(pBuf, fNameNs,"%");
          pBuf.append("') escape '\\' ");
        } else {
          // Otherwise the match is exact but ignores case; doubling single quotes keeps the
          // literal closed, e.g. O'Hara is written 'O''Hara'.
          pBuf.append(" and lower(ip.ns) = lower('");
          pBuf.append(fNameNs.replace("'", "''"));
          pBuf.append("')");
        }
      }
    }
    // Same three cases as the namespace filter, applied to ip.nm.
    if(fName != null && fName.length() >0) {
      if(fName.charAt(0) != '*') {
        if(fName.endsWith("*")) {
          pBuf.append(" and lower(ip.nm) like lower('");
          HQCode.hEscapeCodeInSql(pBuf, fName,"%");
          pBuf.append("') escape '\\' ");
        } else {
          pBuf.append(" and lower(ip.nm) = lower('");
          pBuf.append(fName.replace("'", "''"));
          pBuf.append("')");
        }
      }
    }
  }
}
