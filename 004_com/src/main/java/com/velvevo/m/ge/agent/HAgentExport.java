package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base des agents exportés. L'agent retient les dialogues d'export déjà traités pendant la
 * génération : un dialogue équivalent (même export) reprend la page de l'un d'eux au lieu de la
 * produire à nouveau.
 */
public abstract class HAgentExport extends HAgent implements IWAgentExport {

  private static final long serialVersionUID = -5160713921644301265L;

  /** Les dialogues d'export (IWADialogExport) déjà traités, dans l'ordre de leur traitement. */
  protected transient List fDialogsTraites = new ArrayList();

  public HAgentExport(IWComposant pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }
}
