/*
 * Shared base for the maintenance-mode page actions. It holds the injected configuration, message
 * lookup, message store and workflow, and turns message codes into request-scoped error messages.
 * The class-level redirect sends any result without its own mapping to /maintenance-mode-workflow.
 * A single static executor runs long tasks, so a request can return while the task keeps going,
 * and later requests can poll its future.
 */
package com.zalvono.maintenance.action;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.MessageType;
import org.primeframework.mvc.message.SimpleFieldMessage;
import org.primeframework.mvc.message.SimpleMessage;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.primeframework.mvc.message.scope.MessageScope;

/**
 * Base maintenance mode action
 */
@Redirect(uri = "/maintenance-mode-workflow")
public abstract class BaseMaintenanceModeAction {

  // Single daemon thread used for long running maintenance tasks
  public static ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(r -> {
    // One worker thread runs submitted tasks one at a time, in submission order. Making it a
    // daemon keeps it from holding the JVM open at shutdown.
    Thread t = new Thread(r, "Maintenance Mode Executor Thread");
    t.setDaemon(true);
    return t;
  });

  protected final ZalvonoConfiguration configuration;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected final MaintenanceModeWorkflow workflow;

  /**
   * Subclasses set this to true when a background task they polled reported an error.
   */
  public boolean failure;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                      MaintenanceModeWorkflow workflow) {
    this.configuration = configuration;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.workflow = workflow;
  }

  /**
   * The code doubles as the localization key, and the message is looked up with no arguments.
   */
  protected void addFieldError(String field, String code) {
    messageStore.add(MessageScope.REQUEST, new SimpleFieldMessage(MessageType.ERROR, field, code,
        messageProvider.getMessage(code)));
  }

  protected void addGeneralError(String code, Object... values) {
    messageStore.add(MessageScope.REQUEST, new SimpleMessage(MessageType.ERROR, code, messageProvider.getMessage(code, values)));
  }
}
