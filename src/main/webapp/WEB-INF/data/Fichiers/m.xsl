<?xml version="1.0" encoding="UTF-8"?>
<!-- Feuille de migration de la tâche migrateXsl (dossier de l'espace Fichiers, basedir des projets Ant du service tasks) :
     chaque <doc> reçoit l'uri de son item (paramètre pCurrentItemUri), le reste est recopié. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="pCurrentItemUri"/>
  <xsl:template match="/doc">
    <doc><xsl:apply-templates select="@*"/><xsl:attribute name="uri"><xsl:value-of select="$pCurrentItemUri"/></xsl:attribute><xsl:apply-templates select="node()"/></doc>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
