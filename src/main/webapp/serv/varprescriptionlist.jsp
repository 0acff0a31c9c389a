<%@ page contentType="text/plain; charset=UTF-8" session="false" import="java.util.Map, com.velvevo.m.co.donnee.IData, com.velvevo.m.co.donnee.IHDonnee,
com.velvevo.m.co.service.varprescription.HSDialogVarPrescription, com.velvevo.m.co.service.varprescription.WServiceVarPrescription"
%><%-- Variables de la prescription (varprescription) : une ligne urn=valeur par variable enregistrée. --%><%
HSDialogVarPrescription vDialog = (HSDialogVarPrescription) request.getAttribute("dialogue");
WServiceVarPrescription vService = (WServiceVarPrescription) vDialog.hGetService();
for (Object vEntry : vService.hGetVars().entrySet()) {
  Object vValue = ((Map.Entry) vEntry).getValue();
%><%= ((Map.Entry) vEntry).getKey() %>=<%= vValue instanceof IData ? ((IData) vValue).hGetValue(vDialog, vService, null) : ((IHDonnee) vValue).hGetValue(vDialog, vService, null) %>
<% } %>
