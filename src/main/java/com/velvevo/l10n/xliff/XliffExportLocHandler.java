package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nCommand;

/**
 * Export XLIFF où chaque commande est rangée sous l'uri de la source qui la contient.
 */
public class XliffExportLocHandler extends XliffExportBase {

  @Override
  protected String xGetUri(IL10nCommand pCommand) {
    // A null source uri leaves the command out of the export.
    return pCommand.getLocalizer().getUriSource();
  }

}
