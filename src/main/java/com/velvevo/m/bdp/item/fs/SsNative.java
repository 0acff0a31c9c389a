/*
 * Lazily builds, once per class loader, two in-memory source trees from classpath resources: the
 * space of system spaces and the system space for unknown workspace types. Each getter is
 * synchronized. It reads every listed resource into a pooled 64k buffer and copies the bytes into
 * a blob node mounted in overwrite mode at its URI. It then locks the overlays and keeps the
 * result in a static field.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.fw.util.lang.TunneledException;

import java.io.InputStream;

public class SsNative {

  /**
   * Resource names under the "ssofss" folder beside this class; each is mounted at the same URI it
   * has here.
   */
  protected static final String[] SSOFSS = { "/doss.ss.xml", "/extPoints.ss.xml", "/res.ss.xml", "/root.ss.xml", "/svc.ss.xml", "/perms.ss.xml" };
  protected static final String[] SS4UNKNOWNWSPTYPE = { "/services.svc.xml", "/unknown.ss.xml" };

  protected static ISrcNode sSsOfSs;
  protected static ISrcServer sSs4UnknownWspType;

  public static synchronized ISrcNode getSsOfSs() throws Exception {
    if (sSsOfSs == null) {
      // On crée le space des space des espaces du système
      SrcServerMultiSources vSpace = new SrcServerMultiSources();
      // One pooled buffer is reused for every resource and returned to the pool after the loop.
      byte[] vBuf = PoolBuffers.popBytes64k();
      for (String vUri : SSOFSS) {
        try (InputStream vIn = SsNative.class.getResourceAsStream("ssofss" + vUri)) {
          int vLen = 0;
          while (true) {
            // Reads until end of stream, appending at vLen, so a resource may arrive in several
            // chunks.
            int vRead = vIn.read(vBuf, vLen, vBuf.length - vLen);
            if (vRead < 0) {
              break;
            }
            vLen += vRead;
          }
          // Copied into an array of the exact length read, so the pooled buffer can be reused for
          // the next resource.
          byte[] vBytes = new byte[vLen];
          System.arraycopy(vBuf, 0, vBytes, 0, vLen);
          vSpace.addOverwrite(vUri, new SrcNodeFromBlob("", new BlobBytes(vBytes)));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
      PoolBuffers.freeBytes(vBuf);
      vSpace.setOverlaysLocked(true);
      sSsOfSs = new SrcNodeFrontEnd(vSpace, "");
    }
    return sSsOfSs;
  }

  public static synchronized ISrcServer getSs4UnknownWspType() {
    if (sSs4UnknownWspType == null) {
      SrcServerMultiSources vSpace = new SrcServerMultiSources();
      byte[] vBuf = PoolBuffers.popBytes64k();
      for (String vUri : SS4UNKNOWNWSPTYPE) {
        try (InputStream vIn = SsNative.class.getResourceAsStream("ss4unknownwsp" + vUri)) {
          int vLen = 0;
          while (true) {
            int vRead = vIn.read(vBuf, vLen, vBuf.length - vLen);
            if (vRead < 0) {
              break;
            }
            vLen += vRead;
          }
          byte[] vBytes = new byte[vLen];
          System.arraycopy(vBuf, 0, vBytes, 0, vLen);
          vSpace.addOverwrite(vUri, new SrcNodeFromBlob("", new BlobBytes(vBytes)));
        } catch (Exception e) {
          // Wrapped unchecked, so this method needs no throws clause.
          throw TunneledException.wrap(e);
        }
      }
      PoolBuffers.freeBytes(vBuf);
      vSpace.setOverlaysLocked(true);
      // Unlike getSsOfSs, this stores and returns the multi-source server itself, with no
      // front-end node over it.
      sSs4UnknownWspType = vSpace;
    }
    return sSs4UnknownWspType;
  }

}
