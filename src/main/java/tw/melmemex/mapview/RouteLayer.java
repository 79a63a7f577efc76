package tw.melmemex.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.Data.RoutePoint;

class RouteLayer extends RelativeLayout {
    private List<RoutePoint> points = new ArrayList<>();
    private Paint paint = new Paint();
    private Path path = new Path();

    public RouteLayer(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, so drawing has to be enabled for the route to appear.
        setWillNotDraw(false);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF0000"));
        paint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Takes the lock of setRoute and clearRoute, so the route can't change while it is drawn.
        synchronized (RouteLayer.class) {
            // First, find the first valid point
            int startIndex = 0;
            for (int i = 0; i < points.size(); ++i) {

                // Start drawing from the user location point
                if (points.get(i).getType() == RoutePoint.Type.USER) {
                    startIndex = i;
                    break;
                }
            }
            for (int i = startIndex; i < points.size(); ++i) {
                // A jump of more than 1 in index from the point before starts a new segment, so
                // gaps in the sequence are not joined by a straight segment.
                if (i == startIndex || points.get(i).getIndex() - points.get(i - 1).getIndex() > 1) {
                    path.moveTo(points.get(i).getPointF().x, points.get(i).getPointF().y);
                } else {
                    path.lineTo(points.get(i).getPointF().x, points.get(i).getPointF().y);
                }
            }

            // The path is rebuilt on every draw and only reset by setRoute or clearRoute. Repeated
            // draws therefore append the same segments again.
            canvas.drawPath(path, paint);
        }
    }

    public void setRoute(List<RoutePoint> points, Paint paint) {
        // The lock is on the class, so it is shared by all instances; onDraw takes it too.
        synchronized (RouteLayer.class) {
            if (paint != null) {
                this.paint = paint;
            }
            if (points != null) {
                // The caller's list is copied, so clearRoute leaves that list alone.
                this.points = new ArrayList<>(points);
            }
            if (path != null) {
                path.reset();
            }
            postInvalidate();
        }
    }

    public void clearRoute() {
        synchronized (RouteLayer.class) {
            if (points != null) {
                points.clear();
            }
            if (path != null) {
                path.reset();
            }
            postInvalidate();
        }
    }
}
