/*
 * Static access point to the servlet context and to the request and response bound to the calling
 * thread. CharsetFilter supplies the servlet context. The protected setRequest and setResponse
 * bind the per-thread objects, which the getters, forward, redirect and the RespMsg helpers then
 * read. Until a servlet context is set, every method returns null or does nothing, including those
 * setters. responseJson writes a Gson-serialised object to the bound response.
 */
package com.galdetia.slrad.web;

import com.google.gson.Gson;
import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.config.Configurator;

import java.io.File;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebContext {
    private static Log logger = LogFactory.getLog(WebContext.class);
    /**
     * Shared by all threads and checked first by nearly every method as the sign that the web
     * layer is up.
     */
    private static ServletContext servletContext;

    /**
     * Each thread sees only what it set. This class never removes the entries, so a reused thread
     * keeps its last request until it is overwritten.
     */
    private static ThreadLocal<Request> httpRequests = new ThreadLocal<Request>();
    private static ThreadLocal<HttpServletResponse> httpResponses = new ThreadLocal<HttpServletResponse>();

    public static String getGlobalArgument(String name) {
        if (servletContext == null) {
            return null;
        }
        return servletContext.getInitParameter(name);
    }

    public static File getRealPath(String path) {
        if (servletContext == null) {
            return null;
        }
        return new File(getServletContext().getRealPath(path));
    }

    public static Configurator getConfigurator() {
        if (servletContext == null) {
            return null;
        }
        return (Configurator) getServletContext().getAttribute(
                Configurator.KEY_CONFIGURATOR);
    }

    public static String getCurrentUserId() {
        if (servletContext == null) {
            return null;
        }
        return (String) getSession().getAttribute(
                Configurator.KEY_USER_IN_SESSION);
    }

    public static void setCurrentUserId(String userId) {
        if (servletContext == null) {
            return;
        }
        getSession().setAttribute(
                Configurator.KEY_USER_IN_SESSION, userId);
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    protected static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    public static HttpSession getSession() {
        if (servletContext == null) {
            return null;
        }
        HttpServletRequest request = httpRequests.get();
        // HttpServletRequest.getSession() creates a session when the request has none, so any
        // caller, including getCurrentUserId, may start one.
        return request != null ? request.getSession() : null;
    }

    public static Params getParams() {
        if (servletContext == null) {
            return null;
        }
        Request request = httpRequests.get();
        return request != null ? request.getParams() : null;
    }

    public static Request getRequest() {
        if (servletContext == null) {
            return null;
        }
        return httpRequests.get();
    }

    protected static void setRequest(Request request) {
        if (servletContext == null) {
            return;
        }
        httpRequests.set(request);
    }

    public static HttpServletResponse getResponse() {
        if (servletContext == null) {
            return null;
        }
        return httpResponses.get();
    }

    protected static void setResponse(HttpServletResponse response) {
        if (servletContext == null) {
            return;
        }
        httpResponses.set(response);
    }

    public static void forward(String url) {
        if (servletContext == null) {
            return;
        }
        HttpServletRequest request = httpRequests.get();
        // Nothing is dispatched here; the URL is only stored on the thread's request under
        // KEY_RESULT_VIEW for whatever reads it later.
        request.setAttribute(Configurator.KEY_RESULT_VIEW, url);
    }

    public static void redirect(String url) {
        if (servletContext == null) {
            return;
        }
        HttpServletRequest request = httpRequests.get();
        // As with forward, this only records the target under KEY_REDIRECT; no response is sent.
        request.setAttribute(Configurator.KEY_REDIRECT, url);
    }

    public static void setRespMsg(RespMsg resp) {
        if (servletContext == null) {
            return;
        }
        getRequest().setAttribute(Configurator.KEY_RESPMSG, resp);
    }

    public static void setRespMsg(boolean state, String msg) {
        if (servletContext == null) {
            return;
        }
        getRequest().setAttribute(Configurator.KEY_RESPMSG,
                new RespMsg(state, msg));
    }

    public static RespMsg getRespMsg() {
        if (servletContext == null) {
            return null;
        }
        return (RespMsg) getRequest().getAttribute(Configurator.KEY_RESPMSG);
    }

    public static RespMsg getRespMsg(boolean autoCreate) {
        if (servletContext == null) {
            return null;
        }
        RespMsg resp = (RespMsg) getRequest().getAttribute(Configurator.KEY_RESPMSG);
        // With autoCreate the new RespMsg is returned but not stored, so a later getRespMsg()
        // still gives null unless setRespMsg is called.
        if (resp == null && autoCreate) {
            resp = new RespMsg();
        }
        return resp;
    }

    public static void responseJson(Object obj) {
        if (servletContext == null) {
            return;
        }
        try {
            HttpServletResponse response = getResponse();
            // The encoding has to be set before getWriter is called, or the writer will use the
            // container's default.
            response.setCharacterEncoding(getConfigurator()
                    .getDefaultCharset());
            response.setContentType("text/html"); 
            PrintWriter out = response.getWriter();
            String json = new Gson().toJson(obj);            
            out.print(json);
            // The writer is flushed but not closed. Any exception in this block is logged and not
            // rethrown.
            out.flush();
        } catch (Exception e) {
            logger.error(e, e);
        }
    }
}
