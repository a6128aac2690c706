/*
 * Process-wide observer registry that delivers notifications on the main thread. Observers
 * register a callback for an integer message id, such as one from ObtainMessage. postNotification
 * can be called from any thread and queues a Handler message; the main-looper handler then calls
 * every callback registered for that id. The instance's monitor guards the registry list.
 */
package com.mellaro.shared.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageCenter {

	private List<MessageItem> mMessages;
	private UIHandler mHandler;
	/**
	 * Shared counter behind ObtainMessage; ids start at 1 and rise by one with each call.
	 */
	private static int message_seed = 0;

	private static MessageCenter _instance = null;

	/**
	 * Creates the single instance on the first call; the constructor binds its handler to the main
	 * looper whichever thread calls this.
	 */
	public static MessageCenter center() {
		if (_instance == null)
			_instance = new MessageCenter();
		return _instance;
	}

	public static int ObtainMessage() {
		if (_instance == null)
			center();
		// Locking the instance gives concurrent callers distinct ids, e.g. two calls return 1 and
		// 2.
		synchronized (_instance) {
			++message_seed;
			return message_seed;
		}
	}

	private MessageCenter() {
		mMessages = new ArrayList<MessageItem>();
		mHandler = new UIHandler(Looper.getMainLooper());
	}

	private class MessageItem {
		public Object observer;
		public int message;
		public MessageNotification notification;
	}

	public interface MessageNotification {
		void messageNotified(Object observer, Object... object);
	}

	/**
	 * Keeps at most one entry per observer and message: the same callback is not added twice, and
	 * a different callback replaces the old one. The removal inside the loop is followed at once
	 * by break, so the iterator is not advanced after the list changes.
	 */
	public void addObserver(Object observer, int message, MessageNotification notification) {
		boolean existed = false;
		synchronized (this) {
			for (MessageItem m : mMessages) {
				if (m.observer == observer && m.message == message) {
					if (m.notification == notification)
						existed = true;
					else
						mMessages.remove(m);
					break;
				}
			}
			if (!existed) {
				MessageItem m = new MessageItem();
				m.observer = observer;
				m.message = message;
				m.notification = notification;
				mMessages.add(m);
			}
		}
	}

	public void removeObserver(Object observer) {
		// Matches are collected first and removed after the loop, because removing during the
		// for-each would throw ConcurrentModificationException.
		List<MessageItem> tmpList = new ArrayList<MessageItem>();
		synchronized (this) {
			for (MessageItem m : mMessages) {
				if (m.observer == observer) {
					tmpList.add(m);
				}
			}
			mMessages.removeAll(tmpList);
		}
	}

	public void removeObserver(Object observer, int message) {
		List<MessageItem> tmpList = new ArrayList<MessageItem>();
		synchronized (this) {
			for (MessageItem m : mMessages) {
				if (m.observer == observer && m.message == message) {
					tmpList.add(m);
				}
			}
			mMessages.removeAll(tmpList);
		}
	}

	private class UIHandler extends Handler {

		public UIHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 100 marks messages sent by postNotification; arg1 carries the message id, and obj
			// carries the argument array.
			if (msg.what == 100) {
				Object[] objects = (Object[])msg.obj;
				dispatchMessageOnMainThread(msg.arg1, objects);
			}
		}
	}

	private void dispatchMessageOnMainThread(int message, Object[] objArr) {
		synchronized (this) {
			// Iterating over a copy lets a callback add or remove observers; the lock is reentrant
			// on the main thread, so such calls do not block.
			for (MessageItem m : new ArrayList<MessageItem>(mMessages)) {
				// Every registered entry for a message is notified.
				if (m.message == message) {
					m.notification.messageNotified(m.observer, objArr);
				}
			}
		}
	}

	public void postNotification(int message, Object... objArr) {
		Message msg = new Message();
		msg.what = 100;
		msg.arg1 = message;
		msg.obj = objArr;
		// Returns at once; the callbacks run later on the main thread, even when this is called
		// from the main thread.
		mHandler.sendMessage(msg);
	}
}
