<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.tabvideo.HSDialogTabVideo"
%><%-- Fenêtre de sélection dans la vidéo d'un item (tabvideo WinSelect) : l'item, son média et sa description MP7. --%><%
HSDialogTabVideo vDialog = (HSDialogTabVideo) request.getAttribute("dialogue");
%>item=<%= vDialog.hGetItem() != null ? vDialog.hGetItem().getUri() : "" %>
media=<%= vDialog.hGetFilePathMedia() %>
mp7=<%= vDialog.hGetUrlMp7() %>
