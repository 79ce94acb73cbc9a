package com.wiyun.game.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Dispatches service response data to registered listeners.
 * The dispatching is done in a worker thread.
 * Filters have the opportunity to manipulate, transform, or discard the
 * response data before it reaches the result handlers.
 */
public final class EventDispatcher implements Runnable {
  /**
   * Handlers are kept newest first. The worker iterates a snapshot that is refreshed only when
   * handlersChanged is set, so changes made during dispatch take effect from the next response.
   */
  private List resultHandlers = new LinkedList();
  private List resultHandlersSnapshot = new LinkedList();
  private boolean handlersChanged;

  /**
   * Filters are kept in registration order and snapshotted the same way.
   */
  private Queue filters = new LinkedList();
  private List filtersSnapshot = new LinkedList();
  private boolean filtersChanged;

  /**
   * Responses from any thread wait here for the single worker. This list is also the monitor for
   * wait and notify.
   */
  private Queue pendingEvents = new LinkedList();
  private boolean stopped;
  /**
   * The worker that the last start began; an older one, stopped and not yet woken, ends when it
   * sees another here.
   */
  private volatile Thread worker;

  private static EventDispatcher instance;

  private EventDispatcher() {
  }

  public static EventDispatcher getInstance() {
    if (instance == null) {
      instance = new EventDispatcher();
    }
    return instance;
  }

  /**
   * Add a new result handler to the top of the stack.
   * Handlers are called in LIFO order, meaning the last one registered is called
   * first, and so on.
   */
  public void addResultHandler(ResultHandler resultHandler) {
    synchronized (resultHandlers) {
      // Inserting at index 0 gives the LIFO call order.
      resultHandlers.add(0, resultHandler);
      handlersChanged = true;
    }
  }

  public void addFilter(EventFilter filter) {
    synchronized (filters) {
      // Filters run first in, first out, unlike handlers.
      filters.offer(filter);
      filtersChanged = true;
    }
  }

  public void postEvent(Response response) {
    synchronized (pendingEvents) {
      pendingEvents.offer(response);
      // An older worker may still wait here too; it ends, and the current one takes the response.
      pendingEvents.notifyAll();
    }
  }

  public void clearListeners() {
    synchronized (filters) {
      filters.clear();
      filtersChanged = true;
    }
    synchronized (resultHandlers) {
      resultHandlers.clear();
      handlersChanged = true;
    }
  }

  public void removeResultHandler(ResultHandler resultHandler) {
    synchronized (resultHandlers) {
      if (!resultHandlers.isEmpty()) {
        resultHandlers.remove(resultHandler);
        handlersChanged = true;
      }
    }
  }

  public void removeFilter(EventFilter filter) {
    synchronized (filters) {
      filters.remove(filter);
      filtersChanged = true;
    }
  }

  public void start() {
    stopped = false;
    Thread thread = new Thread(this);
    thread.setName("WiGame Event Dispatcher");
    // As a daemon, the thread does not keep the process alive.
    thread.setDaemon(true);
    worker = thread;
    thread.start();
  }

  public void stop() {
    synchronized (pendingEvents) {
      stopped = true;
      // Wakes the worker so it exits. Responses still queued are left undelivered.
      pendingEvents.notifyAll();
    }
  }

  @Override
  public void run() {
    while (!stopped && worker == Thread.currentThread()) {
      Response response;
      synchronized (pendingEvents) {
        if (pendingEvents.isEmpty()) {
          try {
            pendingEvents.wait();
          } catch (InterruptedException ignored) {
          }
        }

        // If the queue is still empty after a wake, poll returns null and the loop waits again.
        if (stopped || worker != Thread.currentThread()) {
          response = null;
        } else {
          response = (Response)pendingEvents.poll();
        }
      }

      if (response != null) {
        if (filtersChanged) {
          synchronized (filters) {
            filtersSnapshot.clear();
            filtersSnapshot.addAll(filters);
            filtersChanged = false;
          }
        }
        int size = filtersSnapshot.size();
        // A filter that clears continueDispatch skips the remaining filters and every handler.
        for (int i = 0; i < size && response.continueDispatch; ++i) {
          ((EventFilter)filtersSnapshot.get(i)).filter(response);
        }
        if (response.continueDispatch) {
          if (handlersChanged) {
            synchronized (resultHandlers) {
              resultHandlersSnapshot.clear();
              resultHandlersSnapshot.addAll(resultHandlers);
              handlersChanged = false;
            }
          }
          size = resultHandlersSnapshot.size();
          for (int i = 0; i < size && response.continueDispatch; ++i) {
            ((ResultHandler)resultHandlersSnapshot.get(i)).handle(response);
          }
        }
      }
    }
  }
}
