/*
 * Sends events to handlers by event type. publish looks up the handlers registered for the event's
 * type and gives each one to the executor it was registered with. While pendingEvents is non-null,
 * publish only queues the event. enablePublishingAndFlushPending takes the queue, sets it to null
 * and replays it, so any later publish delivers at once. Subscribing the same handler again for a
 * type replaces its executor.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

/**
 * Sends each event to the handlers registered for its type. Until enablePublishingAndFlushPending() is first called, events are
 * held in a queue instead.
 */
class EventBus implements Subscriber, Publisher {
   private final Executor defaultExecutor;
   /**
    * The outer map is a plain HashMap that is touched only inside synchronized methods. The inner
    * maps are concurrent, so publish can go through their entries after the lock is released while
    * subscribe adds more.
    */
   private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
   private Queue<Event<?>> pendingEvents = new ArrayDeque();

   EventBus(Executor executor) {
      this.defaultExecutor = executor;
   }

   private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
      Map<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
      return handlers == null ? Collections.emptySet() : handlers.entrySet();
   }

   // Stops queueing and delivers the events that were queued until now.
   final void enablePublishingAndFlushPending() {
      Queue<Event<?>> pending;
      // The queue is taken and set to null under the lock, so only the first call replays it. The
      // replay runs without the lock, and because pendingEvents is now null, each replayed publish
      // delivers directly.
      synchronized(this) {
         if (this.pendingEvents != null) {
            pending = this.pendingEvents;
            this.pendingEvents = null;
         } else {
            pending = null;
         }
      }

      if (pending != null) {
         for (Event<?> event : pending) {
            this.publish(event);
         }
      }
   }

   public void publish(Event<?> event) {
      Preconditions.checkNotNull(event);
      synchronized(this) {
         // While the queue exists, events are held back instead of delivered.
         if (this.pendingEvents != null) {
            this.pendingEvents.add(event);
            return;
         }
      }

      for (Map.Entry<EventHandler<Object>, Executor> entry : this.getHandlers(event)) {
         // Each handler runs on the executor it subscribed with.
         entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
      }
   }

   @Override
   public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
      this.subscribe(type, this.defaultExecutor, handler);
   }

   public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      if (!this.handlerMap.containsKey(type)) {
         this.handlerMap.put(type, new ConcurrentHashMap());
      }

      ((ConcurrentHashMap)this.handlerMap.get(type)).put(handler, executor);
   }
}
