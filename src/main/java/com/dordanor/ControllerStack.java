package com.dordanor;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Utilities.Promise;
import com.dordanor.Views.WindowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of an activity, bottom to top. Each controller's view is added to the window layout
 * above the one beneath it; pushing, popping and replacing run the controllers' will/did
 * appear/disappear and before/after push/pop hooks in the order Controller documents, around an
 * optional Transition that animates the views.
 * <p>
 * Starting an operation while a transition still runs first ends that transition, so the stack is
 * always in a known state. A popped controller keeps its reference to the stack.
 */
public class ControllerStack {

    private static final long TRANSITION_DURATION_MS = 250;

    /**
     * Told by a transition once its animation is over.
     */
    public interface TransitionCallbacks {
        void onComplete();
    }

    /**
     * Animates a controller's view onto the screen (animateIn) or off it (animateOut). In both
     * calls pushedView is the view underneath (null for the root) and poppingView is the view of
     * the controller coming in or going out. Each call must end with callbacks.onComplete().
     */
    public static abstract class Transition {
        public abstract void animateIn(View pushedView, View poppingView, TransitionCallbacks callbacks);

        public abstract void animateOut(View pushedView, View poppingView, TransitionCallbacks callbacks);

        /**
         * Ends a running animation at once with the views in their final state. The built-in
         * transitions override it; others just get their completion run.
         */
        void finishNow(View pushedView, View poppingView) {
        }
    }

    private static final class Entry {
        final Controller controller;
        final View view;
        final Transition transition;

        Entry(Controller controller, View view, Transition transition) {
            this.controller = controller;
            this.view = view;
            this.transition = transition;
        }
    }

    /**
     * A transition in flight. Its completion runs once, either from the transition or when the
     * next operation ends it early.
     */
    private final class PendingTransition implements TransitionCallbacks {
        private final Transition mTransition;
        private final View mUnder;
        private final View mMoving;
        private final Runnable mCompletion;
        /**
         * Guards against a second completion, e.g. a custom transition that calls onComplete after
         * finishNow has already ended it.
         */
        private boolean mDone;

        PendingTransition(Transition transition, View under, View moving, Runnable completion) {
            mTransition = transition;
            mUnder = under;
            mMoving = moving;
            mCompletion = completion;
        }

        @Override
        public void onComplete() {
            if (mDone) return;
            mDone = true;
            // A completion may already have started a newer transition; that one stays pending.
            if (mPending == this) mPending = null;
            mCompletion.run();
        }

        void finishNow() {
            if (mDone) return;
            mTransition.finishNow(mUnder, mMoving);
            onComplete();
        }
    }

    private final WindowLayout mWindowLayout;
    private final ArrayList<Entry> mEntries = new ArrayList<>();
    private Controller mPopingController;
    private PendingTransition mPending;

    public ControllerStack(WindowLayout windowLayout) {
        mWindowLayout = windowLayout;
    }

    /**
     * The layout the controllers' views live in; also the parent to inflate their layouts with.
     */
    public ViewGroup getContainerView() {
        return mWindowLayout;
    }

    public int size() {
        return mEntries.size();
    }

    /**
     * The controller at the index (0 is the root), or null when there is none.
     */
    public Controller getController(int index) {
        if (index < 0 || index >= mEntries.size()) return null;
        return mEntries.get(index).controller;
    }

    public Controller getTopController() {
        return mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1).controller;
    }

    public int indexOf(Controller controller) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).controller == controller) return i;
        }
        return -1;
    }

    public boolean contains(Controller controller) {
        return indexOf(controller) >= 0;
    }

    /**
     * The controller being popped while the one beneath it reappears (set from its willAppear to
     * its didAppear); null otherwise, e.g. when a controller appears for the first time.
     */
    public Controller getPopingController() {
        return mPopingController;
    }

    /**
     * Puts the controller on top. The transition (null for none) is kept and used again when the
     * controller is popped. A controller already on the stack is ignored.
     */
    public void push(final Controller controller, Transition transition) {
        if (controller == null) return;
        // Any running transition ends first, so the contains check below sees the finished stack.
        finishPendingTransition();
        if (contains(controller)) return;

        final Controller below = getTopController();
        final View belowView = viewOf(below);

        // The stack is set before beforePush so the hook can reach it. The view is fetched only
        // after the hook.
        controller.setControllerStack(this);
        controller.beforePush();
        final View view = controller.getView();
        attachView(view);
        // The entry is added before willAppear, so getTopController in the hooks returns the new
        // controller.
        mEntries.add(new Entry(controller, view, transition));

        if (below != null) below.willDisappear();
        controller.willAppear();

        runTransition(transition, belowView, view, true, new Runnable() {
            @Override
            public void run() {
                if (below != null) below.didDisappear();
                controller.didAppear();
                controller.afterPush();
            }
        });
    }

    /**
     * Pops the top controller with the transition it was pushed with. The promise fails at once
     * when only the root is left, and otherwise finishes with the new top once the transition
     * is over.
     */
    public Promise<Controller> pop() {
        // With one controller this asks for index -1 and with none -2, so the promise fails.
        return popToIndex(mEntries.size() - 2, null, true);
    }

    /**
     * Pops the top n controllers at once with the given transition.
     */
    public Promise<Controller> popN(int n, Transition transition) {
        // n = 0 finishes at once with the current top, and n ≥ size fails.
        return popToIndex(mEntries.size() - 1 - n, transition, false);
    }

    /**
     * Pops every controller above the given one, animating the top one out with the transition
     * it was pushed with. Fails when the controller is not on the stack.
     */
    public Promise<Controller> popTo(Controller controller) {
        return popToIndex(indexOf(controller), null, true);
    }

    public Promise<Controller> popTo(Controller controller, Transition transition) {
        return popToIndex(indexOf(controller), transition, false);
    }

    public Promise<Controller> popTo(int index) {
        return popToIndex(index, null, true);
    }

    public Promise<Controller> popTo(int index, Transition transition) {
        return popToIndex(index, transition, false);
    }

    /**
     * Takes the controller off the stack at once. Removing the top controller is a pop without
     * animation; one lower down just goes, with no appear/disappear calls. Unknown ones are
     * ignored.
     */
    public void remove(Controller controller) {
        finishPendingTransition();
        int index = indexOf(controller);
        if (index < 0) return;

        if (index < mEntries.size() - 1) {
            removeQuietly(mEntries.get(index));
        } else if (mEntries.size() > 1) {
            // With a null transition and useStored false, the pop runs synchronously.
            popToIndex(index - 1, null, false);
        } else {
            // The last controller: nothing reappears.
            Entry entry = mEntries.get(0);
            controller.beforePop();
            controller.willDisappear();
            controller.didDisappear();
            mEntries.remove(entry);
            detachView(entry.view);
            controller.afterPop();
        }
    }

    /**
     * Puts the controller in place of the top one, animating it in over it.
     */
    public void replace(Controller controller, Transition transition) {
        if (controller == null) return;
        finishPendingTransition();
        if (contains(controller) || mEntries.isEmpty()) {
            // A controller already on the stack reaches push, which ignores it.
            push(controller, transition);
            return;
        }
        List<Entry> replaced = new ArrayList<>();
        replaced.add(mEntries.get(mEntries.size() - 1));
        replaceEntries(controller, transition, replaced);
    }

    /**
     * Makes the controller the only one on the stack, animating it in over the current top.
     */
    public void replaceAll(Controller controller, Transition transition) {
        if (controller == null) return;
        finishPendingTransition();

        int index = indexOf(controller);
        if (index >= 0) {
            // Already on the stack: drop everything beneath it and return to it.
            for (int i = index - 1; i >= 0; i--) {
                removeQuietly(mEntries.get(i));
            }
            // Everything beneath it is gone, so it sits at index 0 and everything above it is
            // popped. If it was the top, the promise just finishes.
            popToIndex(0, transition, false);
            return;
        }

        if (mEntries.isEmpty()) {
            push(controller, transition);
            return;
        }

        // Controllers under the top go at once; the top one is animated over.
        while (mEntries.size() > 1) {
            // Always removes index 0 until only the current top is left.
            removeQuietly(mEntries.get(0));
        }
        List<Entry> replaced = new ArrayList<>();
        replaced.add(mEntries.get(0));
        replaceEntries(controller, transition, replaced);
    }

    /**
     * Swaps the given top entries for the controller: it is pushed over them and they are popped
     * once the transition is over.
     */
    private void replaceEntries(final Controller controller, Transition transition, final List<Entry> replaced) {
        final Entry old = replaced.get(replaced.size() - 1);

        controller.setControllerStack(this);
        controller.beforePush();
        final View view = controller.getView();
        // The view is attached while the replaced entries are still listed, so attachView puts it
        // above their views.
        attachView(view);

        for (Entry entry : replaced) {
            entry.controller.beforePop();
        }
        // The entries leave the stack now, but their views stay attached until the transition ends
        // so the old screen remains visible beneath.
        mEntries.removeAll(replaced);
        mEntries.add(new Entry(controller, view, transition));

        old.controller.willDisappear();
        controller.willAppear();

        runTransition(transition, old.view, view, true, new Runnable() {
            @Override
            public void run() {
                for (Entry entry : replaced) {
                    detachView(entry.view);
                }
                old.controller.didDisappear();
                controller.didAppear();
                controller.afterPush();
                for (Entry entry : replaced) {
                    entry.controller.afterPop();
                }
            }
        });
    }

    /**
     * Pops down to the controller at the index. useStored picks the top controller's own push
     * transition instead of the given one.
     */
    private Promise<Controller> popToIndex(int index, Transition transition, boolean useStored) {
        finishPendingTransition();
        final Promise<Controller> promise = new Promise<>();
        final int size = mEntries.size();

        if (index < 0 || index >= size) {
            promise.fail(new IllegalStateException("Nothing to pop to (index " + index + ", size " + size + ")"));
            return promise;
        }

        final Entry targetEntry = mEntries.get(index);
        if (index == size - 1) {
            promise.finish(targetEntry.controller);
            return promise;
        }

        final Entry topEntry = mEntries.get(size - 1);
        final Controller top = topEntry.controller;
        final Controller target = targetEntry.controller;
        // With useStored, a null stored transition means no animation.
        Transition usedTransition = useStored ? topEntry.transition : transition;

        // Controllers between the target and the top are already hidden: they just go.
        for (int i = size - 2; i > index; i--) {
            removeQuietly(mEntries.get(i));
        }

        top.beforePop();
        // The top leaves mEntries at once, but its view is detached only in the completion.
        mEntries.remove(topEntry);
        mPopingController = top;

        top.willDisappear();
        target.willAppear();

        runTransition(usedTransition, targetEntry.view, topEntry.view, false, new Runnable() {
            @Override
            public void run() {
                detachView(topEntry.view);
                top.didDisappear();
                target.didAppear();
                top.afterPop();
                // Cleared only if no later pop has taken over the field.
                if (mPopingController == top) mPopingController = null;
                promise.finish(target);
            }
        });
        return promise;
    }

    private void removeQuietly(Entry entry) {
        entry.controller.beforePop();
        mEntries.remove(entry);
        detachView(entry.view);
        entry.controller.afterPop();
    }

    private void runTransition(Transition transition, View under, View moving, boolean in, Runnable completion) {
        // Without a transition or view, the completion runs synchronously before this returns.
        if (transition == null || moving == null) {
            completion.run();
            return;
        }
        PendingTransition pending = new PendingTransition(transition, under, moving, completion);
        // Set before animating, so a transition that completes synchronously clears it again
        // through onComplete.
        mPending = pending;
        if (in) {
            transition.animateIn(under, moving, pending);
        } else {
            transition.animateOut(under, moving, pending);
        }
    }

    private void finishPendingTransition() {
        // Ending one transition may start another (e.g. a push from a completion), so loop.
        int guard = 0;
        // Capped at 8 rounds so completions that keep starting transitions can't loop forever; one
        // may be left pending.
        while (mPending != null && guard++ < 8) {
            mPending.finishNow();
        }
    }

    private View viewOf(Controller controller) {
        if (controller == null) return null;
        for (Entry entry : mEntries) {
            if (entry.controller == controller) return entry.view;
        }
        return null;
    }

    /**
     * Adds the view right above the views of the controllers already on the stack, below
     * anything else the window layout holds.
     */
    private void attachView(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        // addView refuses a view that already has a parent.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        // One past the highest stack view in the layout, or 0 when none is attached. Other
        // children of the layout stay above.
        int index = 0;
        for (Entry entry : mEntries) {
            if (entry.view != null && entry.view.getParent() == mWindowLayout) {
                index = Math.max(index, mWindowLayout.indexOfChild(entry.view) + 1);
            }
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // Without its own params, the view fills the layout.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mWindowLayout.addView(view, index, params);
    }

    private void detachView(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    // Transitions
    ///////////////

    /**
     * Cross-fades the controller's view in and out.
     */
    public static Transition fadeTransition() {
        return new BuiltInTransition(BuiltInTransition.FADE);
    }

    /**
     * The next step of a wizard: slides in from the side while the screen beneath moves aside,
     * and back out the same way.
     */
    public static Transition wizardScreenTransition() {
        return new BuiltInTransition(BuiltInTransition.WIZARD);
    }

    /**
     * Fades in while rising a little from the bottom; fades out sinking back.
     */
    public static Transition fadeSlideBottomTransition() {
        return new BuiltInTransition(BuiltInTransition.FADE_SLIDE_BOTTOM);
    }

    private static final class BuiltInTransition extends Transition {
        static final int FADE = 0;
        static final int WIZARD = 1;
        static final int FADE_SLIDE_BOTTOM = 2;

        private static final float WIZARD_UNDER_SHIFT = 0.3f;
        private static final float SLIDE_BOTTOM_SHIFT = 0.08f;

        private final int mKind;

        BuiltInTransition(int kind) {
            mKind = kind;
        }

        @Override
        public void animateIn(final View pushedView, final View poppingView, final TransitionCallbacks callbacks) {
            // A view not laid out yet has size 0; widthOf and heightOf then fall back to the
            // parent or the screen.
            float width = widthOf(poppingView);
            float height = heightOf(poppingView);

            if (mKind == WIZARD) {
                // Starts one full width off the trailing edge. The view beneath moves 30% the
                // other way, e.g. -324 px for a width of 1080.
                poppingView.setTranslationX(rtl(poppingView) ? -width : width);
                poppingView.animate().translationX(0).setDuration(TRANSITION_DURATION_MS)
                        .setInterpolator(new DecelerateInterpolator());
                if (pushedView != null) {
                    pushedView.animate().translationX((rtl(pushedView) ? width : -width) * WIZARD_UNDER_SHIFT)
                            .setDuration(TRANSITION_DURATION_MS).setInterpolator(new DecelerateInterpolator());
                }
            } else {
                poppingView.setAlpha(0f);
                // Starts 8% of the height lower, e.g. 160 px for a height of 2000, and rises to 0.
                if (mKind == FADE_SLIDE_BOTTOM) poppingView.setTranslationY(height * SLIDE_BOTTOM_SHIFT);
                poppingView.animate().alpha(1f).translationY(0).setDuration(TRANSITION_DURATION_MS)
                        .setInterpolator(new DecelerateInterpolator());
            }

            // animate() returns the animator just configured, so the end action attaches to that
            // same animation.
            poppingView.animate().withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (pushedView != null) pushedView.setTranslationX(0);
                    callbacks.onComplete();
                }
            });
        }

        @Override
        public void animateOut(final View pushedView, final View poppingView, final TransitionCallbacks callbacks) {
            float width = widthOf(poppingView);
            float height = heightOf(poppingView);

            if (mKind == WIZARD) {
                poppingView.animate().translationX(rtl(poppingView) ? -width : width).setDuration(TRANSITION_DURATION_MS)
                        .setInterpolator(new AccelerateInterpolator());
                if (pushedView != null) {
                    // The view beneath starts where the push left it, 30% aside, and slides back.
                    pushedView.setTranslationX((rtl(pushedView) ? width : -width) * WIZARD_UNDER_SHIFT);
                    pushedView.animate().translationX(0).setDuration(TRANSITION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator());
                }
            } else {
                poppingView.animate().alpha(0f).setDuration(TRANSITION_DURATION_MS)
                        .translationY(mKind == FADE_SLIDE_BOTTOM ? height * SLIDE_BOTTOM_SHIFT : 0)
                        .setInterpolator(new AccelerateInterpolator());
            }

            poppingView.animate().withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The completion detaches the view first, so the reset below is never seen on
                    // screen.
                    callbacks.onComplete();
                    // The view is off the stack now; leave it ready to be shown again.
                    resetView(poppingView);
                    if (pushedView != null) pushedView.setTranslationX(0);
                }
            });
        }

        @Override
        void finishNow(View pushedView, View poppingView) {
            if (poppingView != null) {
                // cancel() skips the withEndAction runnable, so PendingTransition.finishNow runs
                // the completion itself.
                poppingView.animate().cancel();
                resetView(poppingView);
            }
            if (pushedView != null) {
                pushedView.animate().cancel();
                resetView(pushedView);
            }
        }

        private static void resetView(View view) {
            view.setAlpha(1f);
            view.setTranslationX(0);
            view.setTranslationY(0);
        }

        private static boolean rtl(View view) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        private static float widthOf(View view) {
            // A laid-out view uses its own width, then its parent's, and finally the screen width.
            if (view.getWidth() > 0) return view.getWidth();
            if (view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0) {
                return ((View) view.getParent()).getWidth();
            }
            return view.getResources().getDisplayMetrics().widthPixels;
        }

        private static float heightOf(View view) {
            if (view.getHeight() > 0) return view.getHeight();
            if (view.getParent() instanceof View && ((View) view.getParent()).getHeight() > 0) {
                return ((View) view.getParent()).getHeight();
            }
            return view.getResources().getDisplayMetrics().heightPixels;
        }
    }
}
