<html><body><p>This markup is discarded before the media bytes are sent.</p>
<%@ page session="false" import="oracle.ord.im.OrdHttpJspResponseHandler, example.MediaServlet" %><%
  MediaServlet.send(request, response, new OrdHttpJspResponseHandler(pageContext));
%>
