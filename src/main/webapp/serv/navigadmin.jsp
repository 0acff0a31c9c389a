<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.navigadmin.*, com.velvevo.m.co.donnee.IServiceData"
%><%-- Page résultat du service navigadmin (Show) : une ligne par fonction d'administration, dans l'ordre de sa
déclaration : son code, son intitulé et le code de son service, séparés par des tabulations. --%><%
HSDialogNavigAdmin vDialog = (HSDialogNavigAdmin) request.getAttribute("dialogue");
for (Object vObj : ((WServiceNavigAdmin) vDialog.hGetService()).hGetFunctions()) {
  HAdminFunc vFunc = (HAdminFunc) vObj;
  IServiceData vTitle = vFunc.hGetTitle();
  IServiceData vService = vFunc.hGetCodeService();
%><%= vFunc.hGetCode() %>	<%= vTitle == null ? "" : vTitle.getString(vDialog, vDialog.hGetService(), null) %>	<%= vService == null ? "" : vService.getString(vDialog, vDialog.hGetService(), null) %>
<% } %>