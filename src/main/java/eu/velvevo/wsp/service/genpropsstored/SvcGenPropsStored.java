/*
 * Stores generator properties as files under a configured root directory, one file per workspace,
 * source node and code-generation stack, and removes a workspace's files when that workspace is
 * deleted. saveGenProps writes a stream to the path built by getGenPropsPath, and the dialog's
 * sender reads that same path back. setRootGenProps must be called before startSvc, which throws
 * without it and then registers the service as a workspace-definition listener. Saves and
 * deletions both lock the service instance, so a save cannot interleave with a workspace cleanup.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SvcGenPropsStored extends SvcWspBase implements IWspDefListener {

  /**
   * Root of the storage tree, set by the loader from its storeGenProps element; startSvc refuses
   * to start while it is null.
   */
  protected Path fRootGenProps;
  /**
   * Computed once in startSvc from whether the workspace provider offers a trash adapter; it
   * selects which deletion event triggers cleanup.
   */
  protected boolean fHasWspTrash;

  public Path getGenPropsPath(@NotNull IHWorkspace pWsp, @NotNull ISrcNode pRootGen, @NotNull String pCodeGenStack) throws Exception {
    // The path is root, then workspace code, then the source segment, then the stack name.
    Path vPath = fRootGenProps.resolve(pWsp.hGetCodeWorkspace());
    String vId = SrcFeatureIds.getSrcId(pRootGen);
    // A source with an id is stored under the id's value; otherwise its URI is used without its
    // first character, so "/a/b.xml" becomes "a/b.xml".
    vPath = vId != null ? vPath.resolve(SrcFeatureIds.extractIdValueFromSrcId(vId)) : vPath.resolve(pRootGen.getSrcUri().substring(1));
    // The stack name must be the last single segment; checkFragmentPath throws before any path is
    // returned.
    return vPath.resolve(checkFragmentPath(pCodeGenStack));
  }

  public synchronized void saveGenProps(@NotNull IHWorkspace pWsp, @NotNull ISrcNode pRootGen, @NotNull String pCodeGenStack, @NotNull InputStream pIn) {
    try {
      Path vPath = getGenPropsPath(pWsp, pRootGen, pCodeGenStack);
      // Missing parent folders are created; an existing file is truncated and overwritten by
      // newOutputStream.
      Files.createDirectories(vPath.getParent());
      try (OutputStream vOut = Files.newOutputStream(vPath)) {
        StreamUtils.write(pIn, vOut);
      }
    } catch (Exception e) {
      // Checked exceptions are wrapped so callers need no throws clause.
      throw TunneledException.wrap(e);
    }
  }

  protected String checkFragmentPath(@NotNull String pCodeGenStack) {
    // Rejects any name containing ".." or a slash, so the name stays one segment inside the
    // source's folder: "pub" passes, while "a/b" or "..x" throws SecurityException.
    if (pCodeGenStack.contains("..") || pCodeGenStack.indexOf('/') >= 0)
      throw new SecurityException("Forbidden CodeGenstack: " + pCodeGenStack);
    return pCodeGenStack;
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    super.startSvc(pNextSteps);
    if (fRootGenProps == null)
      throw new ScException("RootGenProps not inited");
    IWspProvider vWspProv = getRepository(null).getWspProvider();
    vWspProv.addWspDefListener(this, 1);
    fHasWspTrash = vWspProv.getAdapted(ITrashedWspAdapter.class) != null;
  }

  public ISvcDialog newDialog() {
    return new SvcGenPropsStoredDialog(this);
  }

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    // on supprime les paramètres de générations stockés
    if (pEvent.getEventType() == (fHasWspTrash ? WspDefEvent.TYPE_permanentlyDeleted : WspDefEvent.TYPE_DELETED)) {
      synchronized (this) {
        // Deletes the whole workspace folder, covering every source and stack stored under it.
        Path vTarget = fRootGenProps.resolve(pEvent.getWspDefinition().getWspCode());
        if (Files.exists(vTarget)) {
          PathUtils.deletePath(vTarget, false);
        }
      }
    }
  }

  public void setRootGenProps(Path pRootGenProps) {
    fRootGenProps = pRootGenProps;
  }
}
