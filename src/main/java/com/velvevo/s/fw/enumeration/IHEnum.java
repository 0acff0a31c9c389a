package com.velvevo.s.fw.enumeration;

/**
 * Marque les propriétés de type liste énumérée (valeur entière associée à un libellé).
 */
public interface IHEnum {
}
