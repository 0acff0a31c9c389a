<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.viewspace.HSDialogViewSpace"
%><%-- Références d'un espace d'un atelier (viewspace Ref) : l'espace, les items qui pointent vers lui et ceux qu'il pointe. --%><%
HSDialogViewSpace vDialog = (HSDialogViewSpace) request.getAttribute("dialogue");
%>uri=<%= vDialog.hGetUri() %>
pointers=<%= vDialog.hGetPointers() != null ? vDialog.hGetPointers() : "" %>
pointeds=<%= vDialog.hGetPointeds() != null ? vDialog.hGetPointeds() : "" %>
