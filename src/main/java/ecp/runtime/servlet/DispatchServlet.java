/*
 * Handles every request by having the injected ContextFactory build a RequestContext. If the
 * filter result is not successful, it writes the filter's message and stops; otherwise it invokes
 * the call and writes the result under the context's content type. Streams and files go out as raw
 * bytes, and any other result as printed text.
 */
package ecp.runtime.servlet;

import ecp.runtime.ContextFactory;
import ecp.runtime.context.RequestContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 平台HTTP入口：/ecp?callName=... 或 /ecp/<callName>
 */
public class DispatchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ContextFactory contextFactory;

	public void setContextFactory(ContextFactory contextFactory) {
		this.contextFactory = contextFactory;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must come before any parameter is read, because once parameters are parsed the encoding
		// no longer applies.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		String path = request.getPathInfo();
		RequestContext requestContext;
		// Path form: /ecp/ecp.demo.echoService.caller yields the path
		// /ecp.demo.echoService.caller, which is passed without its slash together with the
		// session ID; getSession creates a session when none exists. A bare / falls back to the
		// query form.
		if (path != null && path.length() > 1) {
			requestContext = contextFactory.create(path.substring(1), request.getSession().getId(), request);
		} else {
			requestContext = contextFactory.create(request);
		}
		if (!requestContext.getFilterRults().isSuf()) {
			response.getWriter().print(requestContext.getFilterRults().getMessage());
			return;
		}
		Object result = requestContext.invoke();
		response.setContentType(requestContext.getResponseContentType());
		if (result instanceof InputStream) {
			InputStream in = (InputStream) result;
			try {
				IOUtils.copy(in, response.getOutputStream());
			} finally {
				in.close();
			}
		} else if (result instanceof File) {
			FileUtils.copyFile((File) result, response.getOutputStream());
		} else {
			response.getWriter().print(result);
		}
	}
}
