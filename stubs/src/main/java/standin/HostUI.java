// Stand-in for the Azureus client: its SWT user interface (--ui), one window per plugin view.
package standin;

import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTView;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/** Runs a Display on its own daemon thread; every view call is carried out on that thread. */
final class HostUI implements UISWTInstance {
	private final Thread thread_;
	private Display display_;
	private Throwable failure_;

	HostUI() throws InterruptedException {
		CountDownLatch ready = new CountDownLatch(1);
		thread_ = new Thread(() -> {
			try {
				display_ = new Display();
			} catch (Throwable e) {
				failure_ = e;
				return;
			} finally {
				ready.countDown();
			}
			while (!display_.isDisposed())
				if (!display_.readAndDispatch())
					display_.sleep();
		}, "host-ui");
		thread_.setDaemon(true);
		thread_.start();
		ready.await();
		if (failure_ != null)
			throw new IllegalStateException("cannot open the display", failure_);
	}

	private record Event(int getType, UISWTView getView, Object getData) implements UISWTViewEvent {}

	/** Opens a window titled viewId: CREATE, INITIALIZE with the window, then REFRESH every second. */
	public void addView(String parentId, String viewId, UISWTViewEventListener l) {
		display_.asyncExec(() -> {
			Shell shell = new Shell(display_);
			shell.setText(viewId);
			UISWTView view = type -> {};
			l.eventOccurred(new Event(UISWTViewEvent.TYPE_CREATE, view, null));
			l.eventOccurred(new Event(UISWTViewEvent.TYPE_INITIALIZE, view, shell));
			shell.setSize(800, 400);
			shell.open();
			display_.timerExec(1000, new Runnable() {
				public void run() {
					if (shell.isDisposed())
						return;
					l.eventOccurred(new Event(UISWTViewEvent.TYPE_REFRESH, view, null));
					display_.timerExec(1000, this);
				}
			});
		});
	}

	public void removeViews(String parentId, String viewId) {
		display_.asyncExec(() -> {
			for (Shell shell : display_.getShells())
				if (shell.getText().equals(viewId))
					shell.dispose();
		});
	}

	/** Disposes the display and waits for its thread to end. */
	void close() {
		display_.asyncExec(() -> display_.dispose());
		try {
			thread_.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
