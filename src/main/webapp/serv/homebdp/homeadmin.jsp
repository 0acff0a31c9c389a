<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.homebdp.HSDialogHomeBdp, java.util.ArrayList"
%><%-- Page résultat du service homebdp (HomeAdmin) : l'accueil de l'administration, si le menu d'administration
(navigadmin) est déclaré, puis une ligne par atelier du dépôt à administrer. --%><%
HSDialogHomeBdp vDialog = (HSDialogHomeBdp) request.getAttribute("dialogue");
ArrayList vWsps = new ArrayList();
vDialog.hGetRepository().hListWorkspaces(vWsps);
%>navigAdmin=<%= vDialog.hIsServiceNavigAdminDefined() %>
<% for (Object vWsp : vWsps) { %>wsp=<%= vWsp %>
<% } %>