<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.velvevo.m.bdp.service.search.HSDialogSearch, com.velvevo.m.bdp.item.*"
%><%-- Page résultat du service searchbdp (DialogSelectOne) : la recherche d'un item à choisir, sur l'atelier param
ou sur tout le dépôt ; son nombre maximal de résultats, ou l'erreur du dépôt qui ne la gère pas. --%><%
HSDialogSearch vDialog = (HSDialogSearch) request.getAttribute("dialogue");
IHWorkspace vWsp = vDialog.hGetParam() == null ? null : vDialog.hGetRepository().hGetWorkspace(vDialog.hGetParam(), false);
try {
  IHSearchItem vSearch = vWsp != null ? vWsp.hCreateSearch((IHSearchExpLib) vDialog.hGetService()) : vDialog.hGetRepository().hCreateSearch((IHSearchExpLib) vDialog.hGetService());
%>selectOne wsp=<%= vWsp != null ? vWsp.hGetCodeWorkspace() : "" %> maxLines=<%= vSearch.hGetMaxResults() %>
<% } catch (Exception e) { %>error=<%= e.getMessage() %>
<% } %>