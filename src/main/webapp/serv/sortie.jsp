<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.co.service.sortie.HSDialogSortie, com.velvevo.m.co.service.sortie.WServiceSortie"
%><%-- Page de sortie par défaut du service sortie : son contenu, évalué pour le dialogue. --%><%
HSDialogSortie vDialog = (HSDialogSortie) request.getAttribute("dialogue");
WServiceSortie vService = (WServiceSortie) vDialog.hGetService();
%><%= vService.hGetContenu().getString(vDialog, vService, null) %>
