package com.velvevo.m.co.donnee;

/**
 * Contexte de résolution des données transmis aux objets initialisés depuis un fragment XML
 * (initFromXml) : il accompagne le handler parent sans être interrogé par eux.
 */
public interface IDataResolver {
}
