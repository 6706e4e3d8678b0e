/*
 * Celebration effects drawn over a controller's view. For the score, a white bubble label sits in
 * a full-size AbsoluteLayout added to the controller's root view. The label starts at the anchor's
 * window position at double size and follows a curve to the destination point while its scale
 * moves toward the target. The host layout is removed when the animation ends. showConfetti passes
 * six asset name and colour pairs to showConfettiWithAsset, which asks IconFactory for a drawable
 * of that asset tinted that colour. showAll runs confetti first and then the score animation.
 */
package com.dordanor.Utilities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Controller;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class Gamification {

    private static final int CONFETTI_COLOR_1 = 0xfffecc64;
    private static final int CONFETTI_COLOR_2 = 0xfff0b233;
    private static final int CONFETTI_COLOR_3 = 0xfffc4550;
    private static final int CONFETTI_COLOR_4 = 0xff8cdae0;
    private static final int CONFETTI_COLOR_5 = 0xff895891;

    /**
     * The duration is in milliseconds, the label size is in dp before conversion, and START_SCALE
     * is the label's scale when the flight begins.
     */
    private static final int ANIMATION_DURATION = 2000;
    private static final int SCORE_LABEL_SIZE = 100;
    private static final int START_SCALE = 2;

    private Gamification() {
    }

    public static void showConfetti(View anchorView) {
        showConfetti(anchorView, (ViewGroup) null);
    }

    public static void showConfetti(View anchorView, Controller controller) {
        // The controller's view is cast to ViewGroup, so a view of any other type throws here.
        showConfetti(anchorView, (ViewGroup) controller.getView());
    }

    /**
     * Colour 4 is used twice, for the full circle and the line circle assets.
     */
    public static void showConfetti(View anchorView, ViewGroup rootView) {
        showConfettiWithAsset(anchorView, rootView, "gamificationline_game", CONFETTI_COLOR_1);
        showConfettiWithAsset(anchorView, rootView, "gamificationfull_circle_game", CONFETTI_COLOR_2);
        showConfettiWithAsset(anchorView, rootView, "gamificationfull_circle_game", CONFETTI_COLOR_4);
        showConfettiWithAsset(anchorView, rootView, "gamificationhalf_circle_game", CONFETTI_COLOR_3);
        showConfettiWithAsset(anchorView, rootView, "gamificationline_circle_game", CONFETTI_COLOR_4);
        showConfettiWithAsset(anchorView, rootView, "gamificationpluse_game", CONFETTI_COLOR_5);
    }

    private static void showConfettiWithAsset(View anchorView, ViewGroup rootView, String asset, int iconColor) {
        IconFactory.getIconDrawable(asset, iconColor);
    }

    public static void animateScore(View anchorView, Controller controller, int destX, int destY, int score) {
        animateScore(anchorView, controller, destX, destY, score, 1);
    }

    public static void animateScore(View anchorView, Controller controller, int destX, int destY, int score, int destScale) {
        Context context = anchorView.getContext();
        ViewGroup rootView = (ViewGroup) controller.getView();
        final Label label = new Label(context);
        label.setSingleLine(true);
        label.setBackground(new ColorCircleDrawable(Color.WHITE));
        label.setGravity(Gravity.CENTER);
        // The same 10 dp padding is applied on all four sides, so the circular background has
        // equal space around the text.
        final int verticalBubblePadding = (int) UIUtils.dpToPx(10, context);
        label.setPadding(verticalBubblePadding, verticalBubblePadding, verticalBubblePadding, verticalBubblePadding);
        // Only positive scores get a "+": 5 shows "+5", 0 shows "0", and -3 shows "-3" from
        // valueOf.
        String prefix = score > 0 ? "+" : "";
        label.setText(prefix + String.valueOf(score));
        label.setStyle(StyleGuide.Style.H);
        label.setScaleX(START_SCALE);
        label.setScaleY(START_SCALE);
        final int[] pnt = new int[2];
        // The anchor's top-left in window coordinates becomes both the label's starting frame and
        // the start point of the path.
        anchorView.getLocationInWindow(pnt);

        AbsoluteLayout hostLayout = new AbsoluteLayout(context);
        hostLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(hostLayout);
        hostLayout.addView(label);
        int scoreLabelSize = (int) UIUtils.dpToPx(SCORE_LABEL_SIZE, context);
        label.setLayoutParams(new ViewGroup.LayoutParams(scoreLabelSize, scoreLabelSize));
        // The label is measured first so that setFrame and the scale below can use its measured
        // size.
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        hostLayout.setFrame(label, pnt[0], pnt[1], pnt[0] + label.getMeasuredWidth(), pnt[1] + label.getMeasuredHeight());
        // destScale acts as the final width in pixels: with a measured width of 200 px and
        // destScale 40, scale is 0.2 and the label ends 40 px wide.
        final float scale = destScale / (float)label.getMeasuredWidth();
        final int yDistance = Math.abs(pnt[1] - destY);

        Path path = new Path();
        path.moveTo(pnt[0], pnt[1]);
        // Both control points sit at the start x and the destination y, so the curve heads mostly
        // downward or upward first and then sweeps sideways to (destX, destY).
        path.cubicTo(pnt[0], destY, pnt[0], destY, destX, destY);
        // The two property names make the animator call setX and setY with the path's coordinates
        // on each frame.
        ValueAnimator animator = ObjectAnimator.ofFloat(label, "x", "y", path);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(0.9f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scale goes from START_SCALE to the target as the label's vertical progress goes
                // from 0 to 1. If start and dest Y are equal, yDistance is 0 and the animated
                // fraction is used instead.
                float ratio = yDistance == 0 ? animation.getAnimatedFraction() : Math.abs((label.getY() - pnt[1]) / yDistance);
                // With scale 0.2 and a ratio of 0.5, the label's scale is 2 - 1.8 * 0.5 = 1.1.
                label.setScaleX(START_SCALE - (START_SCALE - scale) * ratio);
                label.setScaleY(START_SCALE - (START_SCALE - scale) * ratio);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) controller.getView()).removeView(hostLayout);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    public static void showAll(View anchorView, Controller controller, int destX, int destY, int points, int destScale) {
        // Confetti is requested first, then the score bubble starts its flight.
        showConfetti(anchorView, controller);
        animateScore(anchorView, controller, destX, destY, points, destScale);
    }
}
