<%-- Stands in for the application that E2EFilter protects: prints the parameters it sees, sorted by name. --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.*" %>
<%
for( String name : new TreeSet<String>(Collections.list(request.getParameterNames())) ) {
	out.println(name + "=" + Arrays.toString(request.getParameterValues(name)));
}
%>
