package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;
import eu.velvevo.fw.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileProvider;

/**
 * Ressource Ant sur un noeud source. Un contenu (fichier) est une ressource seule ; un dossier est
 * la collection de ses descendants (filtrés par fSrcChildrenFilter), ou des noeuds de la collection
 * fSrcChildrenCollName de son gestionnaire de collections. Le nom d'une ressource est l'uri de son
 * noeud relative à la racine de la collection.
 */
public class AntResourceSrcNode extends Resource {

  /** Noeud de la ressource. */
  protected ISrcNode fSrcNode = null;

  /** Id Ant d'une ressource (fichier ou noeud) qui donne le noeud, à défaut de fSrcNode. */
  protected String fFromId = null;

  /** Uri de la racine de la collection. */
  protected String fUriCollectionRoot = null;

  /** Nom de la collection qui donne les noeuds de la collection, à la place des descendants. */
  protected String fSrcChildrenCollName = null;

  /** Filtre des descendants parcourus. */
  protected ISrcFilterNode fSrcChildrenFilter = null;

  /**
   * Constructor for Ant. The node comes from fromId or from a reference on first access.
   */
  public AntResourceSrcNode() {
  }

  /** Racine d'une collection. */
  public AntResourceSrcNode(ISrcNode pSrcNode) {
    initSrcNode(pSrcNode);
  }

  /** Membre d'une collection de racine pUriCollectionRoot. */
  public AntResourceSrcNode(String pUriCollectionRoot, ISrcNode pSrcNode) {
    fUriCollectionRoot = pUriCollectionRoot;
    // Skips initSrcNode, so the root stays the parent collection's root and names stay relative to
    // it.
    fSrcNode = pSrcNode;
  }

  /** Le noeud devient la racine de la collection. */
  protected void initSrcNode(ISrcNode pSrcNode) {
    fSrcNode = pSrcNode;
    fUriCollectionRoot = pSrcNode.getSrcUri();
  }

  /** Attribut Ant "fromId" : id d'une ressource fichier (ou noeud) dont le noeud est la racine. */
  public void setFromId(String pFromId) {
    // Ant rejects attributes on a resource that is used as a reference.
    checkAttributesAllowed();
    fFromId = pFromId;
  }

  public ISrcNode getSrcNode() {
    // A reference delegates to the referenced resource, which must be an AntResourceSrcNode.
    if (isReference()) return ((AntResourceSrcNode) getCheckedRef()).getSrcNode();
    // Resolved once from fFromId and then kept. The resolved node also becomes the collection
    // root.
    if (fSrcNode == null) {
      if (fFromId == null) throw new BuildException("Aucun noeud source : attribut 'fromId' absent.");
      Object vFrom = getProject().getReference(fFromId);
      try {
        if (vFrom instanceof AntResourceSrcNode) {
          initSrcNode(((AntResourceSrcNode) vFrom).getSrcNode());
        } else if (vFrom instanceof FileProvider) {
          initSrcNode(FsMiniFactory.newNodeFromCanonicalFile(((FileProvider) vFrom).getFile().getCanonicalFile(), true));
        } else {
          throw new BuildException("La référence '" + fFromId + "' ne désigne ni fichier ni noeud source.");
        }
      } catch (BuildException e) {
        // Rethrown unchanged so its message is not wrapped a second time.
        throw e;
      } catch (Exception e) {
        throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true), e);
      }
    }
    return fSrcNode;
  }

  @Override
  public String getName() {
    if (isReference()) return ((AntResourceSrcNode) getCheckedRef()).getName();
    String vUri = getSrcNode().getSrcUri();
    // Example: root "/a/b" and node "/a/b/c.xml" give "c.xml". A node outside the root keeps its
    // full uri without the leading slash.
    if (fUriCollectionRoot != null && vUri.startsWith(fUriCollectionRoot)) vUri = vUri.substring(fUriCollectionRoot.length());
    return vUri.startsWith("/") ? vUri.substring(1) : vUri;
  }

  @Override
  public boolean isExists() {
    // Any status above 0 means the node is present. Status 2 means a directory; any other positive
    // value means a content.
    return xGetContentStatus() > 0;
  }

  @Override
  public boolean isDirectory() {
    return xGetContentStatus() == 2;
  }

  @Override
  public long getLastModified() {
    try {
      return isExists() ? getSrcNode().getLastModif() : UNKNOWN_DATETIME;
    } catch (Exception e) {
      // Ant's Resource accessors declare no checked exceptions, so failures are tunneled.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public long getSize() {
    try {
      // Directories report UNKNOWN_SIZE instead of a content size.
      return isExists() && !isDirectory() ? getSrcNode().getContentSize() : UNKNOWN_SIZE;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      return getSrcNode().newInputStream(false);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    try {
      return getSrcNode().newOutputStream(false);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public boolean isFilesystemOnly() {
    return false;
  }

  /** Parcours des descendants du noeud, filtrés par fSrcChildrenFilter. */
  protected SrcIteratorNode<ISrcNode> buildChildrenIt() {
    return new SrcIteratorNode<ISrcNode>(getSrcNode(), fSrcChildrenFilter);
  }

  /** Un contenu : lui-même ; un dossier : ses descendants ou les noeuds de sa collection. */
  @Override
  public Iterator iterator() {
    if (isReference()) return ((AntResourceSrcNode) getCheckedRef()).iterator();
    // A content forms a collection of one item: itself.
    if (!isDirectory()) return Collections.singleton(this).iterator();
    // Children keep this resource's root, so their names stay relative to it.
    final String vUriRoot = fUriCollectionRoot;
    try {
      if (fSrcChildrenCollName != null) {
        ISrcCollectionHandler vCollHandler = getSrcNode().getAspect(ISrcCollectionHandler.TYPE);
        // Without a collection handler, falls back to walking the descendants.
        if (vCollHandler != null) {
          final Iterator<ISrcContent> vItems = vCollHandler.scanCollection(fSrcChildrenCollName);
          return new IteratorBufferedNextBase<AntResourceSrcNode>() {
            @Override
            public boolean hasNext() {
              while (fNext == null && vItems != null && vItems.hasNext()) {
                ISrcContent vNext = vItems.next();
                // Items that are not source nodes are skipped. The loop ends only on a kept node
                // or when the items run out.
                if (vNext instanceof ISrcNode) fNext = new AntResourceSrcNode(vUriRoot, (ISrcNode) vNext);
              }
              return fNext != null;
            }
          };
        }
      }
      final SrcIteratorNode<ISrcNode> vSrcIt = buildChildrenIt();
      return new IteratorBufferedNextBase<AntResourceSrcNode>() {
        @Override
        public boolean hasNext() {
          // Keeps the buffered node so repeated hasNext calls do not consume more nodes.
          if (fNext != null) return true;
          try {
            ISrcNode vNext = vSrcIt.nextNode();
            // A null from nextNode ends the iteration.
            if (vNext != null) fNext = new AntResourceSrcNode(vUriRoot, vNext);
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
          return fNext != null;
        }
      };
    } catch (Exception e) {
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  @Override
  public int size() {
    int vSize = 0;
    // Walks the whole collection on every call.
    for (Iterator vIt = iterator(); vIt.hasNext(); vIt.next()) vSize++;
    return vSize;
  }

  protected int xGetContentStatus() {
    try {
      return getSrcNode().getContentStatus();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
