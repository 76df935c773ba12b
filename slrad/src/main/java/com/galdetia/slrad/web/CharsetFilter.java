/*
 * Servlet filter that sets each request's character encoding before passing it down the chain. The
 * charset comes from the Configurator stored in the servlet context, and UTF-8 is used when none
 * is found. init has to run first: it keeps the servlet context for doFilter and hands it to
 * WebContext if that has none yet.
 */
package com.galdetia.slrad.web;

import com.galdetia.slrad.config.Configurator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * the global charset filter
 */
public class CharsetFilter implements Filter {
    private static Log logger = LogFactory.getLog(CharsetFilter.class);
    private String charset;
    private ServletContext application;

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        // The charset is looked up lazily and cached in the field. While no Configurator is
        // registered it stays null, so the lookup repeats on every later request.
        if (charset == null) {
            Configurator configurator = (Configurator) application
                    .getAttribute(Configurator.KEY_CONFIGURATOR);
            if (configurator != null) {
                charset = configurator.getDefaultCharset();
            }
        }
        // The encoding must be set before any parameter is read, or the container will already
        // have decoded the body with its own default.
        req.setCharacterEncoding(charset == null ? "UTF-8" : charset);
        if (logger.isInfoEnabled()) {
            HttpServletRequest hreq = (HttpServletRequest) req;
            logger.info(new StringBuilder("Remote IP [")
                    .append(hreq.getRemoteAddr()).append("],Request URI [")
                    .append(hreq.getRequestURI()).append("]").toString());
        }

        chain.doFilter(req, resp);
        if (logger.isDebugEnabled()) {
            logger.debug("Response URI complete.");
        }
    }

    public void init(FilterConfig conf) throws ServletException {
        application = conf.getServletContext();
        // Only the first filter to initialise fills the shared WebContext; later instances keep
        // the context already there.
        if (WebContext.getServletContext() == null && application != null) {
            WebContext.setServletContext(application);
        }
    }
}
