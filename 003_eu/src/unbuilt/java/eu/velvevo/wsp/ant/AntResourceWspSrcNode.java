/*
 * Exposes a workspace source root as an Ant resource whose iteration yields children from the
 * walker built by buildChildrenIt, then the items of the "air~all" collection. The constructor
 * decides how children are listed before wrapping the root content in a canonizing node. An
 * id-aware definition lists them through the "allChildren" collection; otherwise a filter drops
 * dot-named nodes. iterator() falls back to the inherited iteration when the node has no
 * collection handler or the scan returns null. Otherwise it returns a buffered iterator that
 * drains the child walker before reading the collection scan.
 */
package eu.velvevo.wsp.ant;

import com.velvevo.m.bdp.module.save.SrcNodeCanonSc;
import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.Iterator;

import org.apache.tools.ant.BuildException;

/**
 * This class is an implementation of a resource on a workspace.
 * <p>
 * The method {@link #iterator()} is overridden to also give the items of the "air~all" collection.
 */
public class AntResourceWspSrcNode extends AntResourceSrcNode{
  
  public AntResourceWspSrcNode(IWspDefinition pWspDef){
    if(pWspDef.isIdAware()){
      fSrcChildrenCollName = IWspSrc.COLL_NAME_ALLCHILDREN;
    }else{
      // Rejects the nodes whose name starts with a dot
      fSrcChildrenFilter = (ISrcFilterNode)pSource -> {
        String vUri = pSource.getSrcUri();
        int vAfterSlash = vUri.lastIndexOf('/') + 1;
        // The last URI segment is tested only when a slash exists and something follows it. "a/.x"
        // gives vAfterSlash 2 and '.', so it is rejected. ".x" with no slash gives 0 and "a/"
        // gives 2 equal to the length, so both are accepted.
        if((vAfterSlash > 0) && (vAfterSlash < vUri.length()) && (vUri.charAt(vAfterSlash) == '.')){
          return ISrcFilterNode.FilterResult.reject;
        }else{
          return ISrcFilterNode.FilterResult.accept;
        }
      };
    }
    initSrcNode(new SrcNodeCanonSc(pWspDef.getSrcRootContent(), pWspDef.getXmlCanonizerMode()));
  }

  /**
   * Redefine the method iterator to fill in the list of source items in "air~all" collection as resource.
   */
  @Override
  public Iterator iterator(){
    try{
      ISrcCollectionHandler vCollHandler = getSrcNode().getAspect(ISrcCollectionHandler.TYPE);
      if(vCollHandler == null){
        return super.iterator();
      }
      final Iterator<ISrcContent> vAirItems = vCollHandler.scanCollection(IWspSrc.COLL_NAME_AIR_ALL);
      if(vAirItems == null){
        return super.iterator();
      }
      // Child resources are built with this collection root, while air items below are built from
      // the node alone.
      final String vUriRoot = fUriCollectionRoot;
      final SrcIteratorNode<ISrcNode> vSrcIt = buildChildrenIt();
      return new IteratorBufferedNextBase<AntResourceSrcNode>(){
        protected SrcIteratorNode<ISrcNode> fSrcIt = vSrcIt;

        @Override
        public boolean hasNext(){
          // A value already buffered answers true without advancing either source.
          if(fNext != null){
            return true;
          }
          try{
            if(fSrcIt != null){
              ISrcNode vNext = fSrcIt.nextNode();
              if(vNext != null){
                fNext = new AntResourceSrcNode(vUriRoot, vNext);
                return true;
              }else{
                // Nulling the walker marks it exhausted, so later calls go straight to the air
                // items.
                fSrcIt = null;
              }
            }
            if(!vAirItems.hasNext()){
              return false;
            }
            ISrcNode vNext = (ISrcNode)vAirItems.next();
            fNext = vNext != null ? new AntResourceSrcNode(vNext) : null;
          }catch(Exception e){
            // hasNext cannot declare checked exceptions, so failures from either source are
            // tunneled out.
            throw TunneledException.wrap(e);
          }
          return fNext != null;
        }
      };
    }catch(Exception e){
      // This only covers the set-up of the iteration; errors raised later inside hasNext are not
      // caught here.
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  /**
   * By force to directory.
   */
  @Override
  public boolean isDirectory(){
    // Reports a directory whatever the node's content.
    return true;
  }

}
