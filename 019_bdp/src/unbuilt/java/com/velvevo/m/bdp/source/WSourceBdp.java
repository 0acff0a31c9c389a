/*
 * Abstract base for the repository-backed sources, holding the workspace and the shared
 * parameters. It gives a default answer for every source operation: no streams, no folder or file
 * creation or removal, no children, zero status, size and dates, and a fixed rights value.
 * Subclasses override only the operations they serve.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.sourcerel.WSourceRel;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class WSourceBdp extends WSourceRel implements Cloneable {
   protected IHWorkspace fWsp=null;
   /**
    * Passed by reference from a root to every child it builds, so settings the loader writes on
    * the root apply to the whole tree below it.
    */
   protected XSourceBdpParams fParams=null;
   
   public WSourceBdp(final XSourceBdpParams p_sourceBdpParams) {
      fParams=p_sourceBdpParams;
   }

   public WSourceBdp(final XSourceBdpParams p_sourceBdpParams, final IHAliasResolver p_aliasResolver) {
      super(p_aliasResolver);
      fParams=p_sourceBdpParams;
   }

   public OutputStream hGetOutputStream() throws Exception {return null;}

   public OutputStream hGetOutputStreamAppend() throws Exception {return null;}

   public boolean hNewFolder() throws Exception {return false;}

   public boolean hRemove() throws Exception { return false;}

   public InputStream hGetInputStream() throws Exception { return null;}

   public List hGetNameChilds(final int p_SourceElemStatusExpected) throws Exception { return null;}

   public long hGetLastModifWithChilds() throws Exception { return 0L;}

   public int hGetStatus() throws Exception { return 0;}

   public int hGetSize() throws Exception { return 0;}

   public IHStream hTransform(final HTransformParams pParams) throws Exception { return null;}

   public String hGetUrlFileFormat() throws Exception { return null;}

   public String hGetUrlHttpFormat() throws Exception { return null;}

   public boolean hNewFile() throws Exception { return false;}

   /**
    * Fixed rights value returned by every subclass that does not override this method.
    */
   public int hGetRights() throws Exception { return 131;}

}
