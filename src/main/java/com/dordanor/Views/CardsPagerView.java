package com.dordanor.Views;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A deck of {@link Card}s: the current card in front, with the next two peeking out below it,
 * each a little smaller. {@link #nextCard()} (or a swipe to the side) throws the front card off
 * and brings the next one forward; after the last card the deck starts again from the first.
 * The deck is as tall as its tallest card plus the peeking edges.
 */
public class CardsPagerView extends ViewGroup {

    private static final String TAG = "CardsPagerView";
    private static final int VISIBLE_BEHIND = 2;
    private static final float PEEK_DP = 8;
    private static final float SIDE_MARGIN_DP = 15;
    private static final float SCALE_STEP = 0.05f;
    private static final long ANIM_DURATION_MS = 300;

    private final List<Card> mCards = new ArrayList<>();
    private final int mPeek;
    private final int mSideMargin;
    private final GestureDetector mGestureDetector;
    private final int mTouchSlop;
    private int mCurrent;
    private float mDownX, mDownY;
    private boolean mSwiping;

    public CardsPagerView(Context context, JSONArray cards, Card.OnCardActionListener listener) {
        super(context);

        mPeek = UIUtils.dpToPxi(PEEK_DP, context);
        mSideMargin = UIUtils.dpToPxi(SIDE_MARGIN_DP, context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
        setClipToPadding(false);
        // Without this, getChildDrawingOrder below is never called.
        setChildrenDrawingOrderEnabled(true);

        // A null array gives an empty deck. Entries that are not objects are skipped, and so are
        // cards that throw while being built, so card positions can differ from positions in the
        // JSON.
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject json = cards.optJSONObject(i);
            if (json == null) continue;
            try {
                Card card = new Card(context, json, listener);
                mCards.add(card);
                addView(card);
            } catch (Exception e) {
                Log.w(TAG, "Skipping bad card " + json + ": " + e);
            }
        }

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector tracking the gesture, so it can
                // report the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are ignored. A fling to the left always means next and to
                // the right previous, in every language.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                if (velocityX < 0) nextCard();
                else previousCard();
                return true;
            }
        });

        placeCards(false);
    }

    /**
     * Throws the front card off to the side and brings the next one forward.
     */
    public void nextCard() {
        // With fewer than two cards, there is nothing to page to.
        if (mCards.size() < 2) return;

        final Card leaving = mCards.get(mCurrent);
        leaving.clearEditorFocus();
        // The index wraps, so the card after the last is the first.
        mCurrent = (mCurrent + 1) % mCards.size();

        float direction = StyleGuide.isRTLLanguage() ? 1 : -1;
        leaving.animate().cancel();
        // The card travels the full width while fading out.
        leaving.animate().translationX(direction * getWidth()).alpha(0).setDuration(ANIM_DURATION_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Back to the end of the deck, fading in at its place there.
                        leaving.setTranslationX(0);
                        // placeCards now moves this card to its new depth, which is the number of
                        // cards minus 1. With three cards or fewer it fades back in behind; with
                        // more it stays hidden.
                        placeCards(true);
                    }
                }).start();

        // The leaving card is skipped so placeCards does not cancel its animation.
        placeCards(true, leaving);
        invalidate();
    }

    private void previousCard() {
        if (mCards.size() < 2) return;

        mCards.get(mCurrent).clearEditorFocus();
        // Adding the size keeps the result non-negative. For example, going back from 0 with 4
        // cards gives 3.
        mCurrent = (mCurrent - 1 + mCards.size()) % mCards.size();

        // The card comes back in from the side it left to.
        Card coming = mCards.get(mCurrent);
        float direction = StyleGuide.isRTLLanguage() ? 1 : -1;
        coming.animate().cancel();
        // The card starts fully visible at the side cards leave to. placeCards then slides its
        // translation back to 0.
        coming.setTranslationX(direction * getWidth());
        coming.setAlpha(1);
        placeCards(true);
        invalidate();
    }

    /**
     * Sets the field text of the card with this tag; no card has it, nothing happens.
     */
    public void setEditorText(String tag, String text) {
        Card card = findCard(tag);
        if (card != null) card.setEditorText(text);
    }

    /**
     * The field text of the card with this tag, or null when no card has it.
     */
    public String getEditorText(String tag) {
        Card card = findCard(tag);
        return card != null ? card.getEditorText() : null;
    }

    private Card findCard(String tag) {
        if (tag == null) return null;
        for (Card card : mCards) {
            // Tags match ignoring case. With duplicate tags, the first card wins.
            if (tag.equalsIgnoreCase(card.getCardTag())) return card;
        }
        return null;
    }

    /** How many places behind the front card the card at index is. */
    private int depthOf(int index) {
        // For example, with 5 cards and the front card at 3, the card at index 1 is (1 - 3 + 5) %
        // 5 = 3 places behind.
        return (index - mCurrent + mCards.size()) % mCards.size();
    }

    private void placeCards(boolean animate) {
        placeCards(animate, null);
    }

    /**
     * Puts every card (but skip, which is animating on its own) at its place for its depth: the
     * front card at full size, the ones behind lower and smaller, the rest hidden.
     */
    private void placeCards(boolean animate, View skip) {
        for (int i = 0; i < mCards.size(); i++) {
            Card card = mCards.get(i);
            if (card == skip) continue;

            int depth = depthOf(i);
            boolean shown = depth <= VISIBLE_BEHIND;
            // Depth is capped at VISIBLE_BEHIND, so hidden cards sit at the depth-2 place at scale
            // 0.9, ready to fade in there.
            float scale = 1 - SCALE_STEP * Math.min(depth, VISIBLE_BEHIND);
            float translationY = mPeek * Math.min(depth, VISIBLE_BEHIND);
            float alpha = shown ? 1 : 0;
            // Only the front card is offered to accessibility services.
            card.setImportantForAccessibility(depth == 0 ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            if (animate) {
                // Cancelling first stops an earlier animation from overriding the new targets.
                card.animate().cancel();
                card.animate().scaleX(scale).scaleY(scale).translationX(0).translationY(translationY).alpha(alpha)
                        .setDuration(ANIM_DURATION_MS).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                card.setScaleX(scale);
                card.setScaleY(scale);
                card.setTranslationX(0);
                card.setTranslationY(translationY);
                card.setAlpha(alpha);
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // The deepest card is drawn first and the front card last, so it covers the others (and
        // gets the touches first).
        int count = mCards.size();
        // If the children are not exactly the cards, the default order is used.
        if (count != childCount) return drawingPosition;
        // For example, with 3 cards and the front card at 1: position 0 draws index 0 (depth 2)
        // and position 2 draws index 1 (the front).
        int depth = count - 1 - drawingPosition;
        return (mCurrent + depth) % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The card width is the width without both side margins and the padding, and never
        // negative.
        int cardWidth = Math.max(0, width - 2 * mSideMargin - getPaddingLeft() - getPaddingRight());
        int cardWidthSpec = MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY);

        int cardHeight = 0;
        for (Card card : mCards) {
            // The first pass lets each card choose its height, to find the tallest.
            card.measure(cardWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cardHeight = Math.max(cardHeight, card.getMeasuredHeight());
        }

        // Every card gets the height of the tallest one, so the deck keeps one shape.
        int cardHeightSpec = MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY);
        for (Card card : mCards) {
            card.measure(cardWidthSpec, cardHeightSpec);
        }

        int peeks = Math.min(VISIBLE_BEHIND, Math.max(0, mCards.size() - 1));
        // This is one peek per visible card behind, plus one more split above and below the deck.
        // For example, 300 px cards, 8 px peeks and 5 cards give 300 + 16 + 8 = 324 px before
        // padding.
        int height = cardHeight + peeks * mPeek + getPaddingTop() + getPaddingBottom() + mPeek;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft() + mSideMargin;
        // The cards start half a peek down, the upper half of the extra peek.
        int top = getPaddingTop() + mPeek / 2;
        for (Card card : mCards) {
            card.layout(left, top, left + card.getMeasuredWidth(), top + card.getMeasuredHeight());
            // Cards shrink towards their bottom edge, so the ones behind peek out below.
            card.setPivotX(card.getMeasuredWidth() / 2.0f);
            card.setPivotY(card.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // The detector is fed the down event here because a swipe intercepted later never
                // passes it to onTouchEvent, and a fling needs it.
                mGestureDetector.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // A clear sideways drag is a swipe of the deck, not a touch on the card.
                if (dx > mTouchSlop && dx > dy) {
                    mSwiping = true;
                    // The parent stops intercepting for the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Returning true takes the gesture from the card, which then receives a cancel.
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The swipe flag is cleared when the gesture ends, ready for the next one.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mSwiping = false;
        return handled || super.onTouchEvent(event);
    }
}
