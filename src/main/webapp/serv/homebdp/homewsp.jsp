<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.homebdp.HSDialogHomeBdp, com.velvevo.m.bdp.item.IHWorkspace, java.util.ArrayList"
%><%-- Page résultat du service homebdp (HomeWsp) : l'accueil de l'atelier param, son code, son titre, puis une ligne
par espace racine ; 404 pour un atelier inconnu. --%><%
HSDialogHomeBdp vDialog = (HSDialogHomeBdp) request.getAttribute("dialogue");
IHWorkspace vWsp = vDialog.hGetWorkspace();
if (vWsp == null) {
  response.sendError(404, "Workspace '" + vDialog.hGetParam() + "' unknown.");
  return;
}
ArrayList vSpaces = new ArrayList();
vWsp.hListSpaces(vSpaces, null, null);
%>wsp=<%= vWsp.hGetCodeWorkspace() %>
title=<%= vWsp.hGetTitleWorkspace() == null ? "" : vWsp.hGetTitleWorkspace() %>
<% for (Object vSpace : vSpaces) { %>space=<%= vSpace %>
<% } %>