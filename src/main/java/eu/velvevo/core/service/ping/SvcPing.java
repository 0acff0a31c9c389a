package eu.velvevo.core.service.ping;

import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

/**
 * Service de test de vie : un appel qui traverse toute la chaîne (univers, authentification,
 * connecteur, dialogue, émetteur) et répond "ok", ou l'erreur rencontrée.
 */
public class SvcPing extends WService {

  @Override
  public IWSDialog hNewDialog() {
    // Each call gets its own dialog, so one ping's error is never seen by another.
    return new SvcPingDialog(this);
  }
}
