/*
 * Stand-in for the Prime MVC web framework's PrimeFilter, a host that no registry serves and that is not rebuilt here:
 * it serves each request with the injector that the servlet context attribute "guiceInjector" holds at that moment,
 * just as far as the maintenance mode actions and views need. The @Action classes in the jars of java.class.path
 * answer the URI made of their name (MaintenanceModeDoneAction answers /maintenance-mode-done); the FreeMarker view of
 * a URI is the resource templates/<uri>.ftlh. Every other request goes on down the filter chain.
 */
package org.primeframework.mvc.servlet;

import com.google.inject.Injector;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.scope.annotation.Session;
import org.primeframework.mvc.util.Classpath;

public class PrimeFilter implements Filter {
  private final Map<String, Class<?>> actions = new HashMap<>();

  private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    freemarker.setClassForTemplateLoading(PrimeFilter.class, "/templates");
    DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34);
    wrapper.setExposeFields(true);
    freemarker.setObjectWrapper(wrapper.build());

    for (String name : Classpath.getCurrentClassPath().getNames()) {
      if (!name.endsWith(".jar") || !new File(name).isFile()) {
        continue;
      }

      try (JarFile jar = new JarFile(name)) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
          String entry = entries.nextElement().getName();
          // In this stub, an action is found only if its class sits directly in a package named
          // action, inside a .jar on the class path, and each maps to a one-segment URI. Prime MVC
          // also maps actions in subpackages of action to nested URIs.
          if (entry.matches(".*/action/[^/$]+Action\\.class")) {
            Class<?> type = Class.forName(entry.replace(".class", "").replace('/', '.'));
            if (type.isAnnotationPresent(Action.class)) {
              String uri = type.getSimpleName().replaceAll("Action$", "").replaceAll("([a-z0-9])([A-Z])", "$1-$2");
              actions.put("/" + uri.toLowerCase(), type);
            }
          }
        }
      } catch (IOException | ClassNotFoundException e) {
        throw new ServletException("Unable to scan [" + name + "] for actions", e);
      }
    }
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String uri = request.getRequestURI().substring(request.getContextPath().length());
    Class<?> actionClass = actions.get(uri);
    Template view = view(uri);
    if (actionClass == null && view == null) {
      chain.doFilter(request, response);
      return;
    }

    Injector injector = (Injector) request.getServletContext().getAttribute("guiceInjector");
    MessageStore messageStore = injector.getInstance(MessageStore.class);
    try {
      Map<String, Object> model = new HashMap<>();
      if (actionClass != null) {
        Object action = injector.getInstance(actionClass);
        String code = execute(action, request, response);
        if (code == null) {
          return;
        }

        Redirect redirect = redirect(actionClass, code);
        if (redirect != null) {
          response.sendRedirect(request.getContextPath() + fill(redirect.uri(), action));
          return;
        }

        for (Method method : actionClass.getMethods()) {
          if (method.isAnnotationPresent(FormPrepareMethod.class)) {
            method.invoke(action);
          }
        }

        for (Field field : actionClass.getFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            model.put(field.getName(), field.get(action));
          }
        }
      }

      if (view == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      model.put("messages", messageStore.getCurrentMessages());
      response.setContentType("text/html;charset=UTF-8");
      view.process(model, response.getWriter());
    } catch (IllegalAccessException | TemplateException e) {
      throw new ServletException(e);
    } catch (InvocationTargetException e) {
      throw new ServletException(e.getCause());
    } finally {
      messageStore.clear();
    }
  }

  /**
   * Restores the @Session fields, binds the request parameters, calls get() or post() and saves the @Session fields.
   *
   * @return the result code, or null when the action has no method for the request.
   */
  private String execute(Object action, HttpServletRequest request, HttpServletResponse response)
      throws IOException, IllegalAccessException, InvocationTargetException {
    HttpSession session = request.getSession();
    for (Field field : action.getClass().getFields()) {
      if (field.isAnnotationPresent(Session.class)) {
        field.set(action, session.getAttribute(field.getName()));
      }
    }

    request.getParameterMap().forEach((name, values) -> bind(action, name, values[0]));

    Method method;
    try {
      method = action.getClass().getMethod(request.getMethod().equals("POST") ? "post" : "get");
    } catch (NoSuchMethodException e) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return null;
    }

    String code = (String) method.invoke(action);
    for (Field field : action.getClass().getFields()) {
      if (field.isAnnotationPresent(Session.class)) {
        session.setAttribute(field.getName(), field.get(action));
      }
    }

    return code;
  }

  /**
   * Sets the public field that the dotted name leads to. Unknown names, blank values and values that do not convert
   * are left alone.
   */
  private static void bind(Object action, String name, String value) {
    try {
      Object target = action;
      String[] path = name.split("\\.");
      for (int i = 0; i < path.length - 1; i++) {
        target = target.getClass().getField(path[i]).get(target);
      }

      Field field = target.getClass().getField(path[path.length - 1]);
      Class<?> type = field.getType();
      // This stub converts only to Integer, boolean, Boolean and UUID, and any other field type
      // receives the raw string. Prime MVC converts parameters through its registered type
      // converters, which cover more types.
      Object converted = value.isBlank() ? null
          : type == Integer.class ? Integer.valueOf(value.trim())
          : type == boolean.class || type == Boolean.class ? Boolean.valueOf(value.trim())
          : type == UUID.class ? UUID.fromString(value.trim())
          : value;
      if (converted != null || !type.isPrimitive()) {
        field.set(target, converted);
      }
    } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NullPointerException e) {
      // Not a field of the action or not convertible
    }
  }

  private static String fill(String uri, Object action) throws IllegalAccessException {
    Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(uri);
    StringBuilder sb = new StringBuilder();
    while (matcher.find()) {
      try {
        Object value = action.getClass().getField(matcher.group(1)).get(action);
        matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
      } catch (NoSuchFieldException e) {
        throw new IllegalStateException("The redirect [" + uri + "] names an unknown field", e);
      }
    }

    matcher.appendTail(sb);
    return sb.toString();
  }

  private static Redirect redirect(Class<?> actionClass, String code) {
    for (Class<?> type = actionClass; type != null; type = type.getSuperclass()) {
      for (Redirect redirect : type.getAnnotationsByType(Redirect.class)) {
        if (redirect.code().equals(code)) {
          return redirect;
        }
      }
    }

    return null;
  }

  private Template view(String uri) throws IOException {
    if (!uri.matches("/[a-z0-9-]+")) {
      return null;
    }

    try {
      return freemarker.getTemplate(uri.substring(1) + ".ftlh");
    } catch (TemplateNotFoundException e) {
      return null;
    }
  }
}
