<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.viewfiles.HSDialogViewFiles"
%><%-- Page résultat du service viewfiles (New) : le chemin de l'item à créer, puis une ligne par type d'item de son
atelier qui a un module de création (espace/code, intitulé, contrainte sur le code), séparés par des tabulations. --%><%
HSDialogViewFiles vDialog = (HSDialogViewFiles) request.getAttribute("dialogue");
%>path=<%= vDialog.hGetPathSource() %>
<% if (vDialog.hGetWorkspace() != null) for (Object vObj : vDialog.hGetListItemTypeToAdd()) {
  HSDialogViewFiles.HItemTypeToAdd vType = (HSDialogViewFiles.HItemTypeToAdd) vObj;
%><%= vType.fItemType.hGetSpace() %>/<%= vType.fItemType.hGetCode() %>	<%= vType.fTitle %>	<%= vType.fDescConstraint == null ? "" : vType.fDescConstraint %>
<% } %>