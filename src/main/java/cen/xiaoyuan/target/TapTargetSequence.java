/*
 * Shows tap targets one after another, each through TapTargetView.showFor, and uses the dismissal
 * callback of one target to decide whether the next is taken from the queue. The queue is used up
 * as the sequence runs, so a finished or cancelled sequence cannot be replayed. A second call to
 * start has no effect.
 */
package cen.xiaoyuan.target;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Shows targets one at a time over the activity's window. A tap on the target is a step; a tap
 * elsewhere cancels the step, which either moves on (continueOnCancel) or ends the sequence.
 */
public class TapTargetSequence {

    /**
     * Parameters are left unannotated on purpose, so Kotlin may override them as nullable or not.
     */
    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    private final Activity activity;
    /**
     * Filled by targets() and drained by showNext, so each added target is shown at most once and
     * in the order it was added.
     */
    private final Queue<TapTarget> targets = new ArrayDeque<>();
    @Nullable
    private Listener listener;
    private boolean continueOnCancel;
    private boolean started;

    public TapTargetSequence(@NonNull Activity activity) {
        this.activity = activity;
    }

    // Null targets are skipped.
    @NonNull
    public TapTargetSequence targets(TapTarget... targets) {
        if (targets == null) return this;
        for (TapTarget target : targets) {
            if (target != null) this.targets.add(target);
        }
        return this;
    }

    @NonNull
    public TapTargetSequence listener(@Nullable Listener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    public TapTargetSequence continueOnCancel(boolean continueOnCancel) {
        this.continueOnCancel = continueOnCancel;
        return this;
    }

    // Only the first call starts; an empty sequence finishes at once.
    public void start() {
        if (started) return;
        started = true;
        showNext();
    }

    private void showNext() {
        // poll returns null on an empty queue, which marks the end; with two targets, the third
        // call to showNext reports finish.
        final TapTarget target = targets.poll();
        if (target == null) {
            if (listener != null) listener.onSequenceFinish();
            return;
        }
        TapTargetView.showFor(activity, target, clicked -> {
            // A cancel with continueOnCancel still counts as a step, with clicked false, and the
            // sequence moves on. Without continueOnCancel the sequence stops: the remaining
            // targets stay queued and onSequenceFinish is never called.
            if (clicked || continueOnCancel) {
                if (listener != null) listener.onSequenceStep(target, clicked);
                showNext();
            } else if (listener != null) {
                listener.onSequenceCanceled(target);
            }
        });
    }
}
