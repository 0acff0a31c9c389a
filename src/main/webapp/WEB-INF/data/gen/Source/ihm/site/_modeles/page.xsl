<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:dlg="xalan://com.velvevo.m.ge.agent.pages.HDialogPages" exclude-result-prefixes="dlg">
  <xsl:param name="vDialog"/>
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <!-- Chaque élément produit reçoit un id (celui qu'il a déjà, sinon un id du dialogue de la page). -->
  <xsl:template match="/"><ul><xsl:if test="dlg:ensureIdOnCurrentResultElt($vDialog)"/><xsl:apply-templates select="site/p"/></ul></xsl:template>
  <xsl:template match="p"><li><xsl:copy-of select="@id"/><xsl:if test="dlg:ensureIdOnCurrentResultElt($vDialog)"/><xsl:value-of select="."/></li></xsl:template>
</xsl:stylesheet>
