/*
 * Worker thread that runs decode tasks one at a time from two queues: the high-priority queue is
 * checked first on every pass, then the normal queue, where medium tasks jump to the front and
 * normal ones go to the back. The thread waits on its own monitor while both queues are empty and
 * is woken by startGetter, so callers add tasks with setTask and then call startGetter. Each
 * task's onDecode result selects onComplete or onFail, and stopGetter cancels the running task,
 * sets mDone and wakes the thread.
 */
package com.jalmevia.photography.data;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ImageGetter extends Thread {
	
	public interface OnDecodeListener {
		public abstract boolean onDecode() throws Exception;
		public abstract void onComplete();
		public abstract void onCancel();
		public abstract void onFail(Exception e);
		public abstract int getIndex();
	}
	
	protected static final String TAG = "ImageGetter";
	
	public static final int PRIOR_NORMAL = 0;
	public static final int PRIOR_MEDIUM = 1;
	public static final int PRIOR_HIGH = 2;
	
	private boolean mDone;
	
	/**
	 * Fair lock guarding only mCurrentTask, which is shared between the worker and cancelTask.
	 */
	private ReentrantLock mLock = new ReentrantLock(true);
	private LinkedList<OnDecodeListener> mDecodeQueue;
	private LinkedList<OnDecodeListener> mHighPriorityQueue;
	private OnDecodeListener mCurrentTask;
	
	public ImageGetter(String name) {
		super(name);
		
		mDecodeQueue = new LinkedList<ImageGetter.OnDecodeListener>();
		mHighPriorityQueue = new LinkedList<ImageGetter.OnDecodeListener>();
	}
	
	private void setCurrentTask(OnDecodeListener dr) {
		mLock.lock();
		mCurrentTask = dr;
		mLock.unlock();
	}

	private void addNormalTask(OnDecodeListener task) {
		synchronized (mDecodeQueue) {
			mDecodeQueue.add(task);
		}
	}

	/**
	 * Medium tasks are pushed to the front of the normal queue, so they run before every queued
	 * normal task, newest first.
	 */
	private void addMediumTask(OnDecodeListener task) {
		synchronized (mDecodeQueue) {
			mDecodeQueue.addFirst(task);
		}
	}

	/**
	 * addFirst makes high-priority tasks last-in first-out: adding A and then B runs B before A.
	 */
	private void addHighTask(OnDecodeListener task) {
		synchronized (mHighPriorityQueue) {
			mHighPriorityQueue.addFirst(task);
		}
	}

	private OnDecodeListener getHighTask() {
		synchronized (mHighPriorityQueue) {
			if (mHighPriorityQueue.size() > 0) {
				return mHighPriorityQueue.remove();
			}

			return null;
		}
	}

	private boolean removeHighTask(OnDecodeListener task) {
		synchronized (mHighPriorityQueue) {
			return mHighPriorityQueue.remove(task);
		}
	}

	private OnDecodeListener getTask() {
		synchronized (mDecodeQueue) {
			if (mDecodeQueue.size() > 0) {
				return mDecodeQueue.remove();
			}
			return null;
		}
	}

	private boolean removeTask(OnDecodeListener task) {
		synchronized (mDecodeQueue) {
			return mDecodeQueue.remove(task);
		}
	}

	/**
	 * Sets mDone after cancelling and then notifies, so a waiting worker wakes and the loop stops
	 * at its next check of mDone.
	 */
	public void stopGetter() {
		cancelTask();
		mDone = true;
		startGetter();
		
	}
	
	@Override
	public void run() {
		while (!mDone) {
			synchronized (this) {
				notify();
				// Waits only when both queues are empty; an interrupt restarts the loop so mDone
				// is checked again.
				if (mDecodeQueue.size() <= 0 && mHighPriorityQueue.size() <= 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
			
			OnDecodeListener task = getHighTask();
			if (task == null)
				task = getTask();
			if (task != null) {
				setCurrentTask(task);
				try {
					// A false result calls onFail(null), a thrown exception calls onFail with that
					// exception, and onComplete runs only on true.
					if (task.onDecode())
						task.onComplete();
					else
						task.onFail(null);
				} catch (Exception e) {
					task.onFail(e);
				}
			}

		}
	}
	
	public void cancelTask() {
		mLock.lock();
		if (mCurrentTask != null) {
			mCurrentTask.onCancel();
		}
		mLock.unlock();
	}
	
	/**
	 * Tries the high queue first and the normal queue only if the task was not found there; a task
	 * the worker has already taken is in neither queue and keeps running.
	 */
	public void remove(OnDecodeListener task) {
		if(!removeHighTask(task))
			removeTask(task);
	}
	
	public void setTask(OnDecodeListener task, int priority) {
		if (task == null) {
			return;
		}
		// Tasks with a negative getIndex() or a priority other than the three constants are
		// dropped silently; queuing does not wake the worker, so call startGetter afterwards.
		if (task.getIndex() >= 0) {
			if (priority == PRIOR_HIGH) addHighTask(task);
			else if (priority == PRIOR_MEDIUM) addMediumTask(task);
			else if (priority == PRIOR_NORMAL) addNormalTask(task);
		}
	}
	
	public void startGetter() {
		synchronized (this) {
			notify();
		}
	}

}
