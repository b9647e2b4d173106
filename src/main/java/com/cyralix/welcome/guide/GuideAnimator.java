/*
 * Repaints one control on the display timer at about 30 frames per second, with run rescheduling
 * itself until stop is called or the control is disposed. While any visible ProgressMonitorDialog
 * shell exists, it only polls every 250 ms. It skips painting while the control is hidden.
 * startMillis is a separate clock that callers read through elapsed and reset through restart;
 * start and stop never touch it.
 */
package com.cyralix.welcome.guide;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

final class GuideAnimator implements Runnable {

    private static final int FRAME_MS = 33;
    private static final int MIN_IDLE_MS = 15;
    private static final int BUSY_POLL_MS = 250;

    private final Display display;
    private final Control target;
    private boolean running;
    private long startMillis;

    GuideAnimator(Control target) {
        this.target = target;
        this.display = target.getDisplay();
        this.startMillis = System.currentTimeMillis();
    }

    void start() {
        if (running || target.isDisposed()) {
            return;
        }
        running = true;
        display.timerExec(FRAME_MS, this);
    }

    void stop() {
        running = false;
        if (!display.isDisposed()) {
            // A negative delay cancels the pending timer for this runnable.
            display.timerExec(-1, this);
        }
    }

    void restart() {
        startMillis = System.currentTimeMillis();
    }

    long elapsed() {
        return System.currentTimeMillis() - startMillis;
    }

    public void run() {
        if (!running || target.isDisposed()) {
            running = false;
            return;
        }

        int delay = FRAME_MS;
        if (isProgressDialogShowing()) {
            delay = BUSY_POLL_MS;
        } else if (target.isVisible()) {
            long frameStarted = System.currentTimeMillis();
            target.redraw();
            target.update();
            // Synchronous painting can run code that calls stop or disposes the target, so this is
            // checked again before rescheduling.
            if (!running || target.isDisposed()) {
                running = false;
                return;
            }

            long frameCost = System.currentTimeMillis() - frameStarted;
            // A cheap frame keeps the 33 ms cadence; for example, cost 10 gives max(23, 15) = 23.
            // A slow frame waits at least half its cost; for example, cost 40 gives max(-7, 20) =
            // 20.
            delay = (int) Math.max(FRAME_MS - frameCost, Math.max(MIN_IDLE_MS, frameCost / 2));
        }

        display.timerExec(delay, this);
    }

    private boolean isProgressDialogShowing() {
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++) {
            Shell shell = shells[i];
            // The progress dialog is recognised by its shell's data being the dialog object.
            if (!shell.isDisposed() && shell.isVisible()
                    && shell.getData() instanceof ProgressMonitorDialog) {
                return true;
            }
        }
        return false;
    }
}
