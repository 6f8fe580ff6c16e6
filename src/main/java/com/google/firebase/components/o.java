package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Sends each event to the handlers registered for its type. Until a() is first called, events are
 * held in a queue instead.
 */
class o implements com.google.firebase.b.c, com.google.firebase.b.d {
   private final Executor c;
   private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.b.b<Object>, Executor>> a = new HashMap();
   private Queue<com.google.firebase.b.a_2<?>> b = new ArrayDeque();

   o(Executor executor) {
      this.c = executor;
   }

   /**
    * Returns the live entry set of a concurrent map, so it can be iterated outside the lock while
    * handlers are still being registered.
    */
   private synchronized Set<Map.Entry<com.google.firebase.b.b<Object>, Executor>> b(com.google.firebase.b.a_2<?> event) {
      Map<com.google.firebase.b.b<Object>, Executor> handlers = this.a.get(event.a());
      return handlers == null ? Collections.emptySet() : handlers.entrySet();
   }

   // Stops queueing and delivers the events that were queued until now.
   final void a() {
      Queue<com.google.firebase.b.a_2<?>> pending;
      // The queue is detached under the lock, so later events go straight to the handlers. Replay
      // runs outside the lock.
      synchronized(this) {
         if (this.b != null) {
            pending = this.b;
            this.b = null;
         } else {
            pending = null;
         }
      }

      if (pending != null) {
         for (com.google.firebase.b.a_2<?> event : pending) {
            this.a(event);
         }
      }
   }

   public void a(com.google.firebase.b.a_2<?> event) {
      com.google.android.gms.common.internal.r.a(event);
      synchronized(this) {
         // While the queue exists, events are held back instead of delivered.
         if (this.b != null) {
            this.b.add(event);
            return;
         }
      }

      for (Map.Entry<com.google.firebase.b.b<Object>, Executor> entry : this.b(event)) {
         // Each handler runs on the executor it was registered with.
         entry.getValue().execute(() -> ((com.google.firebase.b.b) entry.getKey()).a(event));
      }
   }

   @Override
   public <T> void a(Class<T> type, com.google.firebase.b.b<? super T> handler) {
      this.a(type, this.c, handler);
   }

   public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.b.b<? super T> handler) {
      com.google.android.gms.common.internal.r.a(type);
      com.google.android.gms.common.internal.r.a(handler);
      com.google.android.gms.common.internal.r.a(executor);
      // Registering the same handler again for a type replaces its executor rather than adding a
      // second entry.
      if (!this.a.containsKey(type)) {
         this.a.put(type, new ConcurrentHashMap());
      }

      ((ConcurrentHashMap)this.a.get(type)).put(handler, executor);
   }
}
