package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.servlet.PrimeFilter;

/**
 * This is the filter that prevents any request from reaching the application.
 */
public class MaintenanceModePrimeFilter extends PrimeFilter {
  /**
   * Empty until init, so no prefix is allowed when the init parameter is missing.
   */
  private List<String> allowedPrefixes = Collections.emptyList();

  /**
   * If we are not in a maintenance mode workflow, allow the request to proceed. If we are in a maintenance mode
   * workflow redirect to the workflow landing page.
   *
   * @param request  the request.
   * @param response the response.
   * @param chain    the chain.
   * @throws IOException      in the case of a server error.
   * @throws ServletException in the case of a server error.
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (filterRequest(request)) {
      // The listener sets this only when silent configuration fails. If it is absent, it counts as
      // false.
      Boolean silentConfigurationFailed = (Boolean) request.getServletContext().getAttribute("silentConfigurationFailed");
      if (silentConfigurationFailed != null && silentConfigurationFailed) {
        // Send them to a silent configuration failed page.
        ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + "/maintenance-mode-silent-configuration-failed");
      } else {
        // Send them to the maintenance mode workflow start page.
        ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + "/maintenance-mode-workflow");
      }
    } else {
      // Requests that are not redirected go through the normal Prime pipeline.
      super.doFilter(request, response, chain);
    }
  }

  /**
   * Initialize the maintenance mode filter with allowed prefixes.
   *
   * @param filterConfig the filter configuration.
   * @throws ServletException in the case the filter cannot be initialized.
   */
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    super.init(filterConfig);

    String value = filterConfig.getInitParameter("allowedRequestPrefixes");
    if (value != null) {
      StringTokenizer tokenizer = new StringTokenizer(value, ",");
      allowedPrefixes = new ArrayList<>(tokenizer.countTokens());
      while (tokenizer.hasMoreTokens()) {
        // StringTokenizer skips empty entries, so "a,,b" gives two prefixes. A blank entry such as
        // " " trims to an empty prefix, which matches every request.
        allowedPrefixes.add(tokenizer.nextToken().trim());
      }
    }
  }

  /**
   * @param request the request.
   * @return True if the request should be filtered and a redirect to the maintenance page should be issued.
   */
  private boolean filterRequest(ServletRequest request) {
    String uri = ((HttpServletRequest) request).getRequestURI();
    String contextPath = ((HttpServletRequest) request).getContextPath();

    // Prefixes are matched after the context path, so with context "/app" and prefix "/static",
    // "/app/static/a.css" passes. This is a plain startsWith, so "/staticx" passes too.
    if (allowedPrefixes.stream().anyMatch(prefix -> uri.startsWith(contextPath + prefix))) {
      return false;
    }

    // The workflow and failure pages must always pass, or every redirect to them would be
    // redirected again in a loop.
    if (uri.startsWith(contextPath + "/maintenance-mode")) {
      return false;
    }
    Injector injector = (Injector) request.getServletContext().getAttribute("guiceInjector");
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    String stage = workflow.stage();
    // Any non-null stage means a workflow is in progress, so the request is redirected.
    return stage != null;
  }
}
