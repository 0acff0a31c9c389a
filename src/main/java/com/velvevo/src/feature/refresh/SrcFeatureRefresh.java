package com.velvevo.src.feature.refresh;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

public class SrcFeatureRefresh {

  /**
   * A TRUE AspectDef, if the server requires to refind the SrcContent(rather than refresh it) for updating the current etag in refreshContentFromServer().
   * By default only refresh.
   */
  public static final ISrcAspectDef<Boolean> REFIND_SRCCONTENT_FOR_REFRESH = new SrcAspectDef<Boolean>(Boolean.class);

  /**
   * Allows to check if the content implements IRefreshAspect, in such case calls {@link IRefreshAspect#refresh()}.
   * 
   * @param content
   * @return true if refreshed.
   */
  public static boolean refresh(final ISrcAspectable content) throws Exception {
    // Content without a refresh aspect counts as refreshed.
    IRefreshAspect refreshAspect = content.getAspect(IRefreshAspect.TYPE);
    if (refreshAspect != null) return refreshAspect.refresh();
    return true;
  }

  /**
   * Checks if the lastModifWithChildren has changed
   * 
   * @param content
   * @param lastModifWithChildren
   * @return true if modifWithChildren is known (!=-1) and has changed since the last refresh
   * @throws Exception
   */
  public static boolean isUpdated(final ISrcContent content, final long lastModifWithChildren) throws Exception {
    // -1 means the caller's date is unknown; this answers "not updated" without refreshing.
    if (lastModifWithChildren == -1) {
      return false;
    }
    refresh(content);
    final long current = content.getLastModifWithChildren();
    // An unknown current date also counts as not updated.
    if (current == -1) return false;
    return current != lastModifWithChildren;
  }

  /**
   * Checks if the lastModifWithChildren has changed
   * 
   * @param content
   * @param lastModifWithChildren
   * @return true if modifWithChildren is unknown (==-1) or has changed since the last refresh
   * @throws Exception
   */
  public static boolean isUpdatedOrUnknown(final ISrcContent content, final long lastModifWithChildren) throws Exception {
    // The mirror of isUpdated: an unknown date on either side counts as updated.
    if (lastModifWithChildren == -1) {
      return true;
    }
    refresh(content);
    final long current = content.getLastModifWithChildren();
    if (current == -1) return true;
    return current != lastModifWithChildren;
  }

  /**
   * Allows to refresh from the source server the uri content and return the last version if exists:
   * <ul>
   * <li>refresh the SrcServer.
   * <li>find a potential new content reference for updating the current etag.
   * <li>return the ISrcContent whose is uri(if found it) or null. If it returns the same content reference, it means that the content is up to date.
   * </ul>
   * 
   * @param contentServer
   * @param uriRef
   * @param contentToFollow
   */
  public static ISrcContent refreshContentFromServer(final ISrcServer contentServer, final String uriRef, final ISrcContent contentToFollow) throws Exception {
    // The server is refreshed first; if that fails, no content is returned.
    final boolean b = refresh(contentServer);
    if (!b) return null;
    // L'accesseur peut demander une mise à jour du content depuis le server: même nodes, mais à partir d'un nouvel etag
    if (contentToFollow != null && contentServer.getAspect(REFIND_SRCCONTENT_FOR_REFRESH) != Boolean.TRUE) {
      if (refresh(contentToFollow)) return contentToFollow;
      else
        return contentServer.findContentByUri(uriRef);
    }
    return contentServer.findContentByUri(uriRef);
  }

}
