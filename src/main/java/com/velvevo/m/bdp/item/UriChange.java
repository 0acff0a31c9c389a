package com.velvevo.m.bdp.item;

/**
 * Changement d'une uri d'un workspace, et ses variantes : changement d'une source du workspace
 * ({@link UriChangeSrcNode}), changement qui porte un indicateur ({@link UriChangeWithFlag}),
 * suppression d'une source déplacée ({@link UriChangeRmForMove}).
 */
public class UriChange implements IUriChange {

  protected IHWorkspace fWsp;

  protected String fSrcUri;

  protected String fSrcId;

  protected UriEventType fTypeEvent;

  protected String fClientId;

  /**
   * Values are stored as given; pSrcId and pClientId may be null.
   */
  public UriChange(IHWorkspace pWsp, String pSrcUri, String pSrcId, UriEventType pTypeEvent, String pClientId) {
    fWsp = pWsp;
    fSrcUri = pSrcUri;
    fSrcId = pSrcId;
    fTypeEvent = pTypeEvent;
    fClientId = pClientId;
  }

  public IHWorkspace getWsp() {
    return fWsp;
  }

  public String getSrcUri() {
    return fSrcUri;
  }

  public String getSrcId() {
    return fSrcId;
  }

  public UriEventType getTypeEvent() {
    return fTypeEvent;
  }

  public String getClientId() {
    return fClientId;
  }

  @Override
  public String toString() {
    // Gives "<event> /a/b.xml (x1)", or "<event> /a/b.xml" when there is no id.
    return fTypeEvent + " " + fSrcUri + (fSrcId != null ? " (" + fSrcId + ")" : "");
  }

  /**
   * Changement d'une source du workspace, que l'écouteur peut interroger (aspects...).
   */
  public static class UriChangeSrcNode extends UriChange {

    protected IWspSrc fSrc;

    public UriChangeSrcNode(IHWorkspace pWsp, IWspSrc pSrc, String pSrcId, UriEventType pTypeEvent, String pClientId) {
      // The uri is read from pSrc once, here, so pSrc must not be null.
      super(pWsp, pSrc.getSrcUri(), pSrcId, pTypeEvent, pClientId);
      fSrc = pSrc;
    }

    public IWspSrc getSrc() {
      return fSrc;
    }
  }

  /**
   * Changement qui porte un indicateur numérique nommé, transmis tel quel aux clients.
   */
  public static class UriChangeWithFlag extends UriChange {

    protected String fFlagName;

    protected int fFlag;

    public UriChangeWithFlag(IHWorkspace pWsp, String pSrcUri, String pSrcId, UriEventType pTypeEvent, String pClientId, String pFlagName, int pFlag) {
      super(pWsp, pSrcUri, pSrcId, pTypeEvent, pClientId);
      fFlagName = pFlagName;
      fFlag = pFlag;
    }

    public String getFlagName() {
      return fFlagName;
    }

    public int getFlag() {
      return fFlag;
    }
  }

  /**
   * Suppression d'une source à son ancienne uri, quand elle est déplacée vers movedToUri.
   */
  public static class UriChangeRmForMove extends UriChange {

    public final String movedToUri;

    public UriChangeRmForMove(IHWorkspace pWsp, String pSrcUri, String pSrcId, String pClientId, String pMovedToUri) {
      // Always a removal event. The new uri goes in movedToUri, which lets listeners tell a move
      // from a plain deletion.
      super(pWsp, pSrcUri, pSrcId, UriEventType.TYPE_EVENT_RM, pClientId);
      movedToUri = pMovedToUri;
    }
  }
}
