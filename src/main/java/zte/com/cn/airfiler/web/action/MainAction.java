/*
 * Dispatches JSON requests, handling GET like POST. It reads Action.ActionName from the
 * RequestJson parameter and splits it at the first underscore into a servlet path and a method
 * name. It stores both as the request attributes Method and ActionName, then forwards to that
 * path.
 */
package zte.com.cn.airfiler.web.action;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MainAction extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String actionName = "";
	private String actionAll = "";
	protected String methodName = "execute";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			doBefore(req, resp);

			req.setAttribute("Method", methodName);
			req.setAttribute("ActionName", actionAll);
			req.getRequestDispatcher("/" + actionName).forward(req, resp);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Splits "Action_method" into the servlet path and the method to invoke
	private void doBefore(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		req.setCharacterEncoding("UTF-8");

		JSONObject reqJSON = null;
		try {
			reqJSON = getMsg(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		actionAll= reqJSON.getJSONObject("Action").getString("ActionName");
		actionName = actionAll;
		// For Media_musiclist, indexOf gives 5, so methodName becomes musiclist and actionName
		// becomes Media. With no underscore indexOf is -1, so both stay the full name. A leading
		// underscore sets the method part but leaves actionName whole.
		methodName = actionName.substring(actionName.indexOf('_') + 1);

		if (actionName.indexOf('_') > 0) {
			actionName = actionName.substring(0, actionName.indexOf('_'));
		}

	}

	private JSONObject getMsg(HttpServletRequest req) throws Exception {
		return new JSONObject(req.getParameter("RequestJson"));
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

}
