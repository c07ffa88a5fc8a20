/*
 * Filters every request using the remote address and a session "login" flag. A client whose
 * address equals the shared Constants.authIp is marked logged in, and logged-in or same-host
 * clients pass straight through. Other clients pass only for paths outside the protected prefixes.
 * A protected "/index.html" is redirected to the login page, and other protected paths are neither
 * forwarded nor answered.
 */
package zte.com.cn.airfiler.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zte.com.cn.airfiler.common.Constants;

public class AccessFilter implements Filter {


	@Override
	public void destroy() {

	}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		
		// The flag is stored in the session, so a client approved once keeps access for that
		// session even after authIp later holds another address.
		if(request.getRemoteAddr().equals(Constants.authIp)) {
			req.getSession().setAttribute("login", true);
		}
		Boolean isLogin = (Boolean)req.getSession().getAttribute("login");
		// Path info is appended so the prefixes below match the full path; for example, servlet
		// path "/file" plus path info "/list" gives "/file/list".
		String tmpUri = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());

		boolean isMatch = (tmpUri.startsWith("/main") ||
					tmpUri.startsWith("/file") ||
					tmpUri.startsWith("/media") ||
					tmpUri.startsWith("/phone") ||
					tmpUri.startsWith("/getimg") || 
					tmpUri.startsWith("/index.html")
					);
		if(isLogin == null || !isLogin) {
			// A request whose remote address equals the server's own local address skips the login
			// check entirely.
			if(request.getRemoteAddr().equals(request.getLocalAddr())) {
				chain.doFilter(req, resp);
			} else {
				if(!isMatch) {
					chain.doFilter(req, resp);
				} else if(tmpUri.startsWith("/index.html")) {
					resp.sendRedirect(req.getContextPath()+"/login.html");
				}
			}
		} else {
			chain.doFilter(req, resp);
		}
		
	}
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

}
