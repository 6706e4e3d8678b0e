/*
 * Draws a curved arrow that appears to be drawn on over time. drawArrow builds a quadratic curve
 * plus a two-stroke arrowhead into one path and measures it. startAnimation moves pathFraction
 * from 0 to 1, and each change triggers a redraw. onDraw strokes only the first pathFraction of
 * the measured length, so drawArrow must be called before the animation for anything to appear.
 */
package com.dordanor.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
    private Paint paint;
    private Path path;
    private Path segmentPath;
    private PathMeasure pathMeasure;
    /**
     * Starting at 0, the arrow draws nothing until the animation moves this forward.
     */
    private float pathFraction = 0.0f;

    public ArrowView(Context context) {
        super(context);
        initPaint();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(StyleGuide.COLOR.PRIMARY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        segmentPath = new Path();
        path = new Path();
        pathMeasure = new PathMeasure();
    }

    public void drawArrow(float startX, float startY, float endX, float endY) {
        // The control point sits level with the midpoint, pushed left of startX by half the
        // vertical span. For (100,100) to (100,300) it is (0,200), and the curve passes through x
        // = 50 at its middle.
        float controlX = startX - (endY - startY) / 2;
        float controlY = (startY + endY) / 2;
        path.moveTo(startX, startY);
        path.quadTo(controlX, controlY, endX, endY);
        // Set the arrowhead path
        float arrowHeadLength = 30;
        // The angle follows the curve's tangent at the end, from the control point to the end.
        float angle = (float) Math.atan2(endY - controlY, endX - controlX);
        // Each wing is 30 px long, turned 135 degrees either side of the end tangent so it points
        // backward. For the example above the angle is pi/4, and the wings end at (100,270) and
        // (70,300).
        path.lineTo((float) (endX + arrowHeadLength * Math.cos(angle - 3 * Math.PI / 4)), (float) (endY + arrowHeadLength * Math.sin(angle - 3 * Math.PI / 4)));
        // Returning to the tip before the second wing keeps the head as one continuous stroke.
        path.lineTo(endX, endY);
        path.lineTo((float) (endX + arrowHeadLength * Math.cos(angle + 3 * Math.PI / 4)), (float) (endY + arrowHeadLength * Math.sin(angle + 3 * Math.PI / 4)));
        // forceClosed is false, so the measured length excludes any closing line back to the
        // start.
        pathMeasure.setPath(path, false);
        // Trigger a redraw
        invalidate();
    }

    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setStartDelay(200);
        animator.setDuration(1000);
        animator.addUpdateListener(this::onAnimatorValue);
        animator.start();
    }

    private void onAnimatorValue(ValueAnimator animation) {
        setPathFraction((float) animation.getAnimatedValue());
    }

    private void setPathFraction(float pathFraction) {
        this.pathFraction = pathFraction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        segmentPath.reset();
        // getSegment appends to segmentPath, which is why it is reset first. The arrowhead is the
        // tail of the path, so it appears only near the end of the animation.
        pathMeasure.getSegment(0, pathMeasure.getLength() * pathFraction, segmentPath, true);
        canvas.drawPath(segmentPath, paint);
    }
}
