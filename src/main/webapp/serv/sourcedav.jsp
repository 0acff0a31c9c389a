<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.co.service.sourcedav.HSDialogSourceDav, com.velvevo.m.co.dialog.webdav.*, com.velvevo.i.co.pages.IHPageResultatServlet"
%><%-- Page résultat du service fichiersDav hors WebDAV (Init), et sa page d'erreur : une ligne par ressource listée
(son chemin, "collection" pour un dossier), ou le statut d'erreur du dialogue. --%><%
HSDialogSourceDav vDialog = (HSDialogSourceDav) request.getAttribute("dialogue");
Object vRes = vDialog.hGetPageResultatDav();
if (vRes instanceof WResultatPropfind) {
  for (Object vObj : ((WResultatPropfind) vRes).hGetListRessources()) {
    IHWebdavResource vResource = (IHWebdavResource) vObj;
%><%= vResource.hGetPath() %>	<%= vResource.hGetResourceType() %>
<% }
} else if (vRes instanceof IHPageResultatServlet) {
  ((IHPageResultatServlet) vRes).hExecute(vDialog, request, response);
} %>