<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.tabvideo.HSDialogTabVideo"
%><%-- Onglet vidéo d'un item (tabvideo TabEdit) : l'item, le fichier du média, la description MP7 (new : à créer) et le
dossier de ses images. --%><%
HSDialogTabVideo vDialog = (HSDialogTabVideo) request.getAttribute("dialogue");
%>item=<%= vDialog.hGetItem() != null ? vDialog.hGetItem().getUri() : "" %>
media=<%= vDialog.hGetFilePathMedia() %>
mp7=<%= vDialog.hGetUrlMp7() %>
mp7New=<%= vDialog.hIsDescMp7New() %>
images=<%= vDialog.hGetUrlFolderImages() %>
