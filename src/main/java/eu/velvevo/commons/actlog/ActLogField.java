package eu.velvevo.commons.actlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marque un champ ou un accesseur d'un dialogue dont la valeur est a consigner dans le journal
 * d'activite, sous le nom value().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ActLogField {

  /** Nom de la donnee dans le journal. */
  String value();
}
