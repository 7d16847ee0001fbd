/*
 * The static customer-log facade. A component installs its runtime, then init resolves the Flow
 * identity through it (persisting a newly derived one), and the status getters report state,
 * message and counters to FlowStatus. Operation scopes are kept on a per-thread stack: each push
 * returns a Scope that pops itself on close. Nothing in the tree defines what the customer log
 * writes, so it writes no events: the state stays DISABLED, the counters stay 0, and the message
 * says why, re-reading the configured metadata database on each call. Every getter answers before
 * init with the not-started defaults.
 */
package com.elnenia.flow.common.custlog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Customer-facing logging: the identity of this Flow instance, its logging status, and the
 * operation context of each thread.
 */
public final class CustomerLog {

  /** The customer log's state as shown in the Flow status. */
  public enum State {
    /** Events are being written. */
    ACTIVE,
    /** Writing is on but failing. */
    DEGRADED,
    /** Nothing is written. */
    DISABLED
  }

  /**
   * One pushed context. Closing it pops it from its thread's stack; close declares no checked
   * exception, so scopes fit try-with-resources anywhere.
   */
  public interface Scope extends AutoCloseable {
    @Override
    void close();

    /** Whether this scope has already published {@code t} to the customer log. */
    boolean reported(Throwable t);
  }

  private static final Object LOCK = new Object();

  private static final AtomicBoolean HOOK_REGISTERED = new AtomicBoolean();

  /** The context stack of each thread, innermost first; removed when it empties. */
  private static final ThreadLocal<Deque<Context>> CONTEXTS = new ThreadLocal<>();

  private static volatile CustomerLogRuntime runtime;
  private static volatile boolean started;
  private static volatile boolean stopped;
  private static volatile FlowIdentity identity;
  private static volatile String lastFailureReason;

  private CustomerLog() {
  }

  /** Sets the component runtime that {@link #init()} reads its configuration through. */
  public static void installRuntime(CustomerLogRuntime rt) {
    runtime = rt;
  }

  /**
   * Starts the customer log: resolves the Flow identity through the installed runtime. Without a
   * runtime the log stays off and records why. Calling it again resolves the identity again.
   */
  public static void init() {
    synchronized (LOCK) {
      CustomerLogRuntime rt = runtime;
      started = true;
      stopped = false;
      if (rt == null) {
        lastFailureReason = "No customer log runtime is installed";
        return;
      }
      try {
        identity = FlowIdentityResolver.resolve(identitySource(rt), System::getenv);
        lastFailureReason = null;
      } catch (RuntimeException ex) {
        lastFailureReason = "Could not resolve the Flow identity - " + ex;
        rt.reportError("Customer log for " + rt.component() + ": " + lastFailureReason);
      }
    }
  }

  /** Registers, once, a JVM shutdown hook that marks the customer log stopped. */
  public static void registerShutdownHook() {
    if (HOOK_REGISTERED.compareAndSet(false, true)) {
      Runtime.getRuntime().addShutdownHook(new Thread(CustomerLog::stop, "CustomerLogShutdown"));
    }
  }

  private static void stop() {
    synchronized (LOCK) {
      stopped = true;
    }
  }

  /** The current state. No events are written, so it is always {@link State#DISABLED}. */
  public static State getState() {
    return State.DISABLED;
  }

  /** Why the customer log is in its state. */
  public static String getMessage() {
    if (stopped) {
      return "Customer logging has stopped";
    }
    CustomerLogRuntime rt = runtime;
    if (!started || rt == null) {
      return "Customer logging has not started";
    }
    // Read on every call, so a metadata database set later through the settings shows at once.
    String metaDb = CustomerLogConfig.configuredMetaDb(rt.section(CustomerLogConfig.METADATA_SECTION));
    return metaDb.isEmpty() ? "No metadata database is configured"
                            : "Customer events are not recorded in " + metaDb;
  }

  /** Epoch milliseconds of the last successful write; 0, as nothing is written. */
  public static long getLastSuccessfulWrite() {
    return 0L;
  }

  /** The reason of the last failure of the customer log, or null. */
  public static String getLastFailureReason() {
    return lastFailureReason;
  }

  /** Rows written by this process; 0, as nothing is written. */
  public static long getWrittenTotal() {
    return 0L;
  }

  /** The resolved Flow identity, or null before {@link #init()} or when it could not be resolved. */
  public static FlowIdentity getIdentity() {
    return identity;
  }

  /** Pushes an operation context with a known destination (which may be null). */
  public static Scope pushContext(Operation operation, String runId, String fileId, String schema, String table,
      String destination) {
    return push(new Context(operation, runId, fileId, schema, table, () -> destination));
  }

  /** Pushes an operation context whose destination is resolved only when needed. */
  public static Scope pushContext(Operation operation, String runId, String fileId, String schema, String table,
      Supplier<String> destination) {
    return push(new Context(operation, runId, fileId, schema, table, destination));
  }

  /**
   * Pushes a table-only context: the operation, run and file stay those of the enclosing context
   * on this thread, if any.
   */
  public static Scope pushTable(String schema, String table, Supplier<String> destination) {
    Deque<Context> stack = CONTEXTS.get();
    Context outer = stack == null ? null : stack.peekFirst();
    return push(outer == null ? new Context(null, null, null, schema, table, destination)
                              : new Context(outer.operation, outer.runId, outer.fileId, schema, table, destination));
  }

  private static Scope push(Context context) {
    Deque<Context> stack = CONTEXTS.get();
    if (stack == null) {
      stack = new ArrayDeque<>();
      CONTEXTS.set(stack);
    }
    stack.addFirst(context);
    return new ContextScope(stack, context);
  }

  private static FlowIdentityResolver.Source identitySource(CustomerLogRuntime rt) {
    return new FlowIdentityResolver.Source() {
      @Override
      public Map<String, String> metadataSection() {
        return rt.section(CustomerLogConfig.METADATA_SECTION);
      }

      @Override
      public String sourceDatabaseName() {
        return rt.setting(CustomerLogConfig.SOURCE_DB_NAME);
      }

      @Override
      public boolean persists() {
        return rt.persistsIdentity();
      }

      @Override
      public boolean save(String resolvedName, String resolvedId, boolean writeName, boolean writeId) {
        return rt.saveIdentity(resolvedName, resolvedId, writeName, writeId);
      }
    };
  }

  /** What one scope describes. The destination supplier is kept unevaluated. */
  private static final class Context {
    final Operation operation;
    final String runId;
    final String fileId;
    final String schema;
    final String table;
    final Supplier<String> destination;

    Context(Operation operation, String runId, String fileId, String schema, String table,
        Supplier<String> destination) {
      this.operation = operation;
      this.runId = runId;
      this.fileId = fileId;
      this.schema = schema;
      this.table = table;
      this.destination = destination;
    }
  }

  private static final class ContextScope implements Scope {
    private final Deque<Context> stack;
    private final Context context;
    private boolean closed;

    ContextScope(Deque<Context> stack, Context context) {
      this.stack = stack;
      this.context = context;
    }

    @Override
    public void close() {
      if (closed) {
        return;
      }
      closed = true;
      // Removed by identity, so a scope closed out of order takes only its own entry.
      stack.removeFirstOccurrence(context);
      if (stack.isEmpty() && CONTEXTS.get() == stack) {
        CONTEXTS.remove();
      }
    }

    @Override
    public boolean reported(Throwable t) {
      // The customer log publishes no events, so no throwable has been published by a scope.
      return false;
    }
  }
}
