package eu.velvevo.src.impl.xslfilter;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Nœud d'un {@link XslFilterSrcSystem}. Quand un binding du système correspond à son uri, son
 * contenu est celui du nœud du sous-système transformé par la feuille foreign2Sc, et ce qui y est
 * écrit est transformé par la feuille sc2Foreign avant d'être écrit dans le sous-système. Les autres
 * nœuds passent tels quels.
 */
public class XslFilterSrcNode extends SrcNodeWrapper {

  protected XslFilterSrcSystem fSystem = null;

  /** Contenu transformé (foreign2Sc), et date du contenu d'origine dont il est issu. */
  protected File fTransformed = null;

  /**
   * -1 until a first transform is done.
   */
  protected long fTransformedFrom = -1;

  public XslFilterSrcNode(XslFilterSrcSystem pSystem, ISrcNode pSubNode) {
    super(pSubNode);
    fSystem = pSystem;
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode) throws Exception {
    // Children are wrapped in the same system, so bindings apply at every depth of the tree.
    return new XslFilterSrcNode(fSystem, pSubSrcNode);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pAspectDef) throws Exception {
    // Chemin de fichier d'un nœud filtré : celui du fichier d'origine (foreign), celui du contenu
    // transformé (sc), ou aucun (none).
    if (pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE && fSystem.getBinding(this) != null) {
      switch (fSystem.fViewAsFilePath) {
        case foreign:
          return SrcFeatureAlternateUrl.getFilePath(getSubSrcNode());
        case sc:
          File vFile = xGetTransformed();
          // Falls back to the original file's path when no transformed file exists (no foreign2Sc
          // sheet or not a file).
          return vFile != null ? vFile.getAbsolutePath() : SrcFeatureAlternateUrl.getFilePath(getSubSrcNode());
        default:
          return null;
      }
    }
    return super.getAspectForThis(pAspectDef);
  }

  /**
   * Pour un nœud filtré, les aspects qui lisent ou écrivent le contenu de la sous-source
   * contourneraient les feuilles, et son chemin de fichier est donné par getAspectForThis.
   */
  @Override
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pAspectDef) throws Exception {
    // Refusing these aspects from the sub-node keeps a bound node from reading or writing the
    // untransformed content.
    if ((pAspectDef.canReadContent() || pAspectDef.canWriteContent() || pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE)
        && fSystem.getBinding(this) != null) return false;
    return super.isAspectFromSubSourceAllowed(pAspectDef);
  }

  /**
   * @return le fichier temporaire du contenu transformé par foreign2Sc, null si aucun binding (ou
   * aucune feuille foreign2Sc) ne s'applique ou si le nœud n'est pas un fichier.
   */
  protected synchronized File xGetTransformed() throws Exception {
    // synchronized: concurrent readers share one temporary file per node, which two threads must
    // not rewrite at the same time.
    XslFilterSrcSystem.Binding vBinding = fSystem.getBinding(this);
    Templates vXsl = vBinding != null ? vBinding.getForeign2ScXsl() : null;
    ISrcNode vSub = getSubSrcNode();
    if (vXsl == null || vSub.getContentStatus() != 1) return null;
    long vLastModif = vSub.getLastModif();
    // Transforms again on the first call, on every call when the sub-node has no date (-1), and
    // whenever the date has changed.
    if (fTransformed == null || vLastModif == -1 || vLastModif != fTransformedFrom) {
      // Later transforms overwrite the same temporary file, so each node uses only one.
      File vFile = fTransformed != null ? fTransformed : fSystem.createTmpFile(this);
      try (InputStream vIn = vSub.newInputStream(true); OutputStream vOut = new BufferedOutputStream(new FileOutputStream(vFile))) {
        xTransform(vXsl, vSub, vIn, vOut);
      }
      fTransformed = vFile;
      // Set only after the transform has completed, so a failed first transform leaves
      // fTransformed null and the next call tries again.
      fTransformedFrom = vLastModif;
    }
    return fTransformed;
  }

  protected void xTransform(Templates pXsl, ISrcNode pContext, InputStream pIn, OutputStream pOut) throws Exception {
    Transformer vTransformer = pXsl.newTransformer();
    // The resolver and system id are those of the sub-node, so relative references in the sheet
    // resolve against the original source.
    vTransformer.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(pContext, null));
    vTransformer.transform(new StreamSource(pIn, SrcFeaturePaths.getXmlSystemId(pContext)), new StreamResult(pOut));
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    // A bound node is read from the transformed file; any other node is read from the sub-node.
    File vFile = xGetTransformed();
    if (vFile == null) return super.newInputStream(pBuffered);
    return pBuffered ? new BufferedInputStream(new FileInputStream(vFile)) : new FileInputStream(vFile);
  }

  @Override
  public int getContentSize() throws Exception {
    File vFile = xGetTransformed();
    return vFile != null ? (int) vFile.length() : super.getContentSize();
  }

  /**
   * Avec une feuille sc2Foreign, le contenu écrit est transformé à la fermeture du flux et le
   * résultat écrit dans la sous-source.
   */
  @Override
  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    XslFilterSrcSystem.Binding vBinding = fSystem.getBinding(this);
    final Templates vXsl = vBinding != null ? vBinding.getSc2ForeignXsl() : null;
    // Without an sc2Foreign sheet, writes go straight to the sub-node.
    if (vXsl == null) return super.newOutputStream(pBuffered);
    final ISrcNode vSub = getSubSrcNode();
    // Everything written is held in memory, and nothing reaches the sub-node before close.
    return new ByteArrayOutputStream() {
      protected boolean fClosed = false;

      @Override
      public void close() throws IOException {
        // A second close does not transform or write again.
        if (fClosed) return;
        fClosed = true;
        try (OutputStream vOut = vSub.newOutputStream(true)) {
          xTransform(vXsl, vSub, new ByteArrayInputStream(buf, 0, count), vOut);
        } catch (IOException e) {
          // IOExceptions pass through unchanged; other exceptions are wrapped because close may
          // only throw IOException.
          throw e;
        } catch (Exception e) {
          throw new IOException("Echec de la transformation sc2Foreign de '" + vSub.getSrcUri() + "'.", e);
        }
      }
    };
  }
}
