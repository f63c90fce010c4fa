/*
 * Runs one ImageSource load on a shared two-thread pool and hands the bitmap back to the main
 * thread for an ImageView. execute wraps the load in a cancellable runnable. The worker stores the
 * result in the owning task and posts that task to a static Handler, whose applyResult sets the
 * bitmap only while the view still shows a LoadingDrawable. The view is held weakly, so a
 * collected view simply drops the result.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.widget.ImageView;

import com.telmemex.assistant.mobile.market.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步加载 Bitmap
 */
public class ImageLoadTask {
	// 定义线程池
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "BitmapDownloadAsyncTask #" + threadNumber.getAndIncrement());
		}
	};
	private static final Executor executor = Executors.newFixedThreadPool(2,
			threadFactory);

	// 使用 Handler更新UI
	private static final ResultHandler handler = new ResultHandler();

	private CancellableRunnable task;
	private LoadTask loadTask;
	/**
	 * tag holds the source key. ViewImageLoader compares it to decide whether a new request
	 * matches the load already in progress.
	 */
	Object tag;
	private Bitmap bitmap;

	public interface Callback {
		void onFinished();
	}

	private Callback callback;

	public ImageLoadTask(ImageView imageView, String tag) {
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.tag = tag;
	}

	// 弱引用 ImageView，防止内存泄露
	private final WeakReference<ImageView> imageViewRef;

	public void execute(ImageSource source, Context context) {
		loadTask = new LoadTask(source, this, context);
		task = new CancellableRunnable(loadTask);

		executor.execute(task);
	}

	public void cancel(boolean interrupt) {
		if (task != null) {
			task.cancel(interrupt);
		}
	}

	/**
	 * It is created with no Looper argument during class initialization, so it delivers to the
	 * looper of the thread that first uses this class. Results reach views only if that thread is
	 * the main thread.
	 */
	private static class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ImageLoadTask task = (ImageLoadTask) msg.obj;
			if (task != null) {
				task.applyResult();
			}
		}
	}

	// 将 Bitmap set 给 ImageView
	private void applyResult() {
		ImageView imageView = imageViewRef.get();
		if (imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		// 确保布局没有发生变化
		if (drawable instanceof LoadingDrawable) {
			LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
			// The bitmap comes from the task attached to the current drawable, which may be newer
			// than this one, so an older result never replaces a later request.
			ImageLoadTask loadTask = loadingDrawable.getLoadTask();

			if (loadTask != null && loadTask.bitmap != null) {
				Bitmap bitmap = loadTask.bitmap;
				imageView.setImageBitmap(bitmap);
				ImageUtils.sendFirstImageBroadcast(loadTask.loadTask.context, imageView, loadTask.bitmap);
			}
			if (callback != null) {
				callback.onFinished();
			}
		}
	}

	static class CancellableRunnable implements Runnable {
		boolean cancelled = false;
		Runnable delegate;

		CancellableRunnable(Runnable delegate) {
			this.delegate = delegate;
		}

		/**
		 * Cancelling only stops a load that has not started yet; a running load finishes and still
		 * posts its result.
		 */
		public void cancel(boolean interrupt) {
			cancelled = true;
		}

		@Override
		public void run() {
			if (!cancelled) {
				delegate.run();
			}
		}
	}

	private static class LoadTask implements Runnable {
		ImageSource source;
		ImageLoadTask owner;
		Context context;

		public LoadTask(ImageSource source, ImageLoadTask owner, Context context) {
			this.source = source;
			this.owner = owner;

			this.context = context;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// 这里调用load时要传入Context对象
			owner.bitmap = source.load(context);

			handler.obtainMessage(0, owner).sendToTarget();
		}
	}
}
