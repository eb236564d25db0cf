/*
 * Wraps each HTTP request in E2ERequestWrapper and passes the wrapper down the chain, so later
 * filters and the page read parameters through it.
 */
package kr.co.ixdador.e2e.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Hands every request on with its end-to-end-encrypted fields decrypted.
 */
public class E2EFilter implements Filter {
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		// A request that is not an HttpServletRequest fails this cast.
		chain.doFilter(new E2ERequestWrapper((HttpServletRequest)request), response);
	}
}
