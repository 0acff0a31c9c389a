<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.homebdp.HSDialogHomeBdp, java.util.ArrayList"
%><%-- Page résultat du service homebdp (HomeRepos) : l'accueil du dépôt, son implémentation, si la recherche est
déclarée, puis une ligne par atelier. --%><%
HSDialogHomeBdp vDialog = (HSDialogHomeBdp) request.getAttribute("dialogue");
ArrayList vWsps = new ArrayList();
vDialog.hGetRepository().hListWorkspaces(vWsps);
%>repository=<%= vDialog.hGetRepository().hGetImplementation() %>
search=<%= vDialog.hIsServiceSearchDefined() %>
<% for (Object vWsp : vWsps) { %>wsp=<%= vWsp %>
<% } %>