/*
 * Sends int-typed events to callbacks held in static maps of weak references, keyed by event type.
 * Callers register an EventListener2 or EventReceiver for a type. dispatch then calls, on the
 * caller's thread, every live receiver for that type and after them every live listener. Only weak
 * references are kept, so a callback stays registered only while its owner holds a strong
 * reference to it. dispatch skips cleared entries but does not remove them.
 */
package com.telmemex.assistant.mobile.market.core;

import com.telmemex.assistant.mobile.market.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventCenter {

	/**
	 * Same callback shape as EventReceiver, but listeners are deduplicated when added, run after
	 * receivers and have their run time logged.
	 */
	public interface EventListener2 {

		public void onEvent(int eventType, Event2 event);

	}

	public interface EventReceiver {

		public void onEvent(int eventType, Event2 event);

	}

	/**
	 * Optional payload of a dispatch. getEventType must equal the type the event is dispatched
	 * under: 1 for PathEvent, 2 for NameEvent, 4 for StatusEvent, 16 for ListEvent and 18 for
	 * TextEvent.
	 */
	public interface Event2 {

		public int getEventType();
	}

	public static class PathEvent implements Event2 {

		public String path;

		@Override
		public int getEventType() {
			return 1;
		}
	}

	public static class NameEvent implements Event2 {

		public String name;

		@Override
		public int getEventType() {
			return 2;
		}

	}

    public static class StatusEvent implements Event2 {

        public String status;

        public boolean flag;

        @Override
        public int getEventType() {
            return 4;
        }

    }

    public static class ListEvent implements Event2 {

        public ArrayList<String> items;

        @Override
        public int getEventType() {
            return 16;
        }

    }

    public static class TextEvent implements Event2 {

        public String text;

        @Override
        public int getEventType() {
            return 18;
        }

    }

	private static Map<Integer,ArrayList<WeakReference<EventListener2>>> listeners = new HashMap<Integer,ArrayList<WeakReference<EventListener2>>>();

	private static Map<Integer,ArrayList<WeakReference<EventReceiver>>> receivers = new HashMap<Integer,ArrayList<WeakReference<EventReceiver>>>();

	private static Map<Integer,ArrayList<WeakReference<EventListener2>>> spareListeners = new HashMap<Integer,ArrayList<WeakReference<EventListener2>>>();

	private static Map<Integer,ArrayList<WeakReference<EventReceiver>>> spareReceivers = new HashMap<Integer,ArrayList<WeakReference<EventReceiver>>>();

	/**
	 * Adding the same listener object twice keeps one entry, because referents are compared with
	 * ==. A newly created list is put into the map only after the add, while an existing list is
	 * changed in place.
	 */
	public static void addListener(int eventType, EventListener2 listener) {
		ArrayList<WeakReference<EventListener2>> ls = listeners.get(eventType);
		if (ls == null) {
			ls = new ArrayList<WeakReference<EventListener2>>();
		}
		WeakReference<EventListener2> f = new WeakReference<EventListener2>(listener);
		// Registered referents are compared by identity here.
		for (WeakReference<EventListener2> r : ls) {
			if (r.get() == listener) {
				return;
			}
		}
		ls.add(f);
		listeners.put(eventType, ls);
	}

	/**
	 * Removes at most the first entry whose referent is this exact object. The type's list stays
	 * in the map even when it becomes empty.
	 */
	public static void removeListener(int eventType, EventListener2 listener) {
		ArrayList<WeakReference<EventListener2>> ls = listeners.get(eventType);
		if (ls == null) {
			return;
		}
		for (int i = 0; i < ls.size(); i++) {
			EventListener2 l = ls.get(i).get();
			if (l == listener) {
				ls.remove(i);
				break;
			}
		}
	}

	/**
	 * There is no duplicate check here, so a receiver added twice is called twice on each dispatch
	 * of that type.
	 */
	public static void addReceiver(int eventType, EventReceiver receiver) {
		ArrayList<WeakReference<EventReceiver>> rcs = receivers.get(eventType);
		if (rcs == null) {
			rcs = new ArrayList<WeakReference<EventReceiver>>();
		}
		rcs.add(new WeakReference<EventReceiver>(receiver));
		receivers.put(eventType, rcs);
	}

	public static void dispatch(int eventType) {
		dispatch(eventType, null);
	}

	/**
	 * A RuntimeException thrown by any callback propagates out of dispatch, and the callbacks
	 * after it for that type are not called.
	 */
	public static void dispatch(int eventType, Event2 event) {
		// An event's own type must match the dispatched type. For example, a PathEvent may only go
		// out as 1.
		if (event != null && event.getEventType() != eventType) {
			throw new RuntimeException("事件类型数据不匹配");
		}
		long start = System.currentTimeMillis();
		ArrayList<WeakReference<EventReceiver>> rcs = receivers.get(eventType);
		if (rcs != null) {
			for (int i = 0; i < rcs.size(); i++) {
				EventReceiver receiver = rcs.get(i).get();
				if (receiver == null) {
					continue;
				}
				receiver.onEvent(eventType, event);
			}
		}
		ArrayList<WeakReference<EventListener2>> ls = listeners.get(eventType);
		if (ls != null) {
			for (int i = 0; i < ls.size(); i++) {
				EventListener2 listener = ls.get(i).get();
				if (listener == null) {
					continue;
				}
				// Each listener's time in onEvent is logged in milliseconds; receivers are counted
				// only in the total below.
				long listenerStart = System.currentTimeMillis();
				listener.onEvent(eventType, event);
				long listenerEnd = System.currentTimeMillis();
				Logger.debug("SystemEvent", "listener " + listener.getClass().getName() + ":" + (listenerEnd - listenerStart));
			}
		}
		long end = System.currentTimeMillis();
		Logger.debug("SystemEvent", "tatal:" + (end - start));
	}
}
