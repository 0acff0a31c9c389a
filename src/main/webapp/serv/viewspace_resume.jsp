<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.viewspace.HSDialogViewSpace"
%><%-- Résumé d'un espace d'un atelier (viewspace Resume) : l'atelier et l'espace. --%><%
HSDialogViewSpace vDialog = (HSDialogViewSpace) request.getAttribute("dialogue");
%>wsp=<%= vDialog.hGetWorkspace().hGetCodeWorkspace() %>
space=<%= vDialog.hGetSpace() %>
