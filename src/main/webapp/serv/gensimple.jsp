<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.ge.service.gensimple.HSDialogGenSimple"
%><%-- Page résultat du service gensimple : le statut de la destination de la dernière génération (0 : aucune, 2 : ok,
3 : avertissements, 4 : échec) et les traces du dialogue. --%><%
HSDialogGenSimple vDialog = (HSDialogGenSimple) request.getAttribute("dialogue");
%>status=<%= vDialog.hGetEtatGenerateur() %>
<%= vDialog.hGetNewTraces() %>
