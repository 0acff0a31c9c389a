package com.velvevo.m.bdp.item.ora.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.HQCode;

import org.junit.jupiter.api.Test;

/**
 * The pointer requests of the Oracle repository: a name ending with '*' is a prefix search whose
 * LIKE characters are escaped, another name an exact match with its quotes doubled; a space
 * without a code is looked for with its sub-spaces.
 */
class HReqItNetBaseTest {

  @Test
  void nameFilters() throws Exception {
    HReqItNetBase vReq = new HReqItNetBase();
    // Direction 2, any namespace, name "a_b%*". The trailing '*' becomes a LIKE '%', and the
    // literal '_' and '%' are escaped with a backslash.
    vReq.hSetValues(2, "*", "a_b%*");
    StringBuffer vBuf = new StringBuffer();
    vReq.xAppendRequest(vBuf);
    String vSql = vBuf.toString();
    assertTrue(vSql.contains("table(i.xmldata.attr_link) ip where i.xmldata.id_it=:v_id"), vSql);
    // In the Java literal, "\\_" is the two characters \_.
    assertTrue(vSql.endsWith(" and lower(ip.nm) like lower('a\\_b\\%%') escape '\\' "), vSql);

    // The quote in "ns'x" is doubled. A null name adds no name clause.
    vReq.hSetValues(-1, "ns'x", null);
    vBuf.setLength(0);
    vReq.xAppendRequest(vBuf);
    assertTrue(vBuf.toString().endsWith("where ip.id_ptd=:v_id and lower(ip.ns) = lower('ns''x')"), vBuf.toString());

    // The code "dir/sub_1" gets its '_' escaped, then the suffix "/%" appended as is:
    // "dir/sub\_1/%".
    assertEquals("dir/sub\\_1/%", HQCode.hEscapeCodeInSql("dir/sub_1", "/%"));
  }
}
