/*
 * Shows a large map that can be panned, pinch-zoomed and rotated, with tiles, a route and markers
 * drawn over a base image. The constructor stacks the base image, tile grid, route layer and
 * marker layer inside one MapParent, and the whole parent is moved, scaled and rotated as a unit.
 * dispatchTouchEvent feeds every event to a TouchHelper, turns drags into parent x/y and pinches
 * into scale and rotation, and handleTouchGesture derives click, double-click and long-press
 * callbacks from delayed Handler runnables. Screen and map points convert through the inverse of
 * the parent's matrix, the layout offset and a one-map-size margin on each side. onSizeChanged
 * reads the map size given to setMapSize to derive fitScale and the layer sizes.
 */
package tw.melmemex.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.List;

import tw.melmemex.map.Data.RoutePoint;
import tw.melmemex.map.Model.Marker;
import tw.melmemex.utils.BitmapLoader;
import tw.melmemex.utils.Logger;
import tw.melmemex.utils.TouchHelper;

public class MapView extends FrameLayout implements MapParent.MapParentListener {

    private View baseImage;
    private MapParent mapParent;
    private TileGridLayout tileGrid;
    private MarkerLayer markerLayer;
    private RouteLayer routeLayer;
    /**
     * Top-left and bottom-right corners of the map in map coordinates, set by setMapSize to (0,0)
     * and (mapWidth,mapHeight); it stays null until then, which turns off the out-of-bounds check.
     */
    private Pair<PointF,PointF> boundary;
    private MapListener listener;
    private TouchHelper touchHelper;
    /**
     * Both runnables are kept in fields so later events can take them back off the Handler before
     * they fire.
     */
    private Runnable clickRunnable;
    private Runnable longPressRunnable;

    /**
     * mapParent is this many times the map size, leaving a margin of (3-1)/2 = 1 map size on each
     * side; a 1000 px wide map gets a 3000 px wide parent whose content starts at x = 1000.
     */
    private final float contentScaleFactor = 3f; //地圖內容寬高放大倍數
    private final int longPressTimeout = 700; //長按觸發超時時間
    private final int clickDelay = 250; //等待連點連點觸發等待時間
    private final int doubleClickSlop = 100; //連點最大位移
    private int mapWidth = 0; //地圖原始寬度
    private int mapHeight = 0; //地圖原始高度
    private boolean scaleEnabled = true; //縮放開關旗標
    private boolean rotateEnabled = true; //旋轉開關旗標
    /**
     * The scale on screen is always fitScale*mapScale, so mapScale 1 means the map just fits the
     * view.
     */
    private float fitScale = 1f; //自動適配螢幕縮放倍率
    private float mapScale = 1f; //地圖縮放倍率
    private float maxScale = 5f; //地圖最大縮放倍率
    private float mapRotation = 0f; //地圖旋轉角度
    private long lastRefreshTime; //最近一次呼叫更新貼圖的時間
    private int pendingRefreshCount; //待更新次數
    /**
     * Refreshed on every dispatched touch event and before each tile refresh, so the drag offset
     * is applied to the position taken at the start of the current event.
     */
    private int savedX; //記住觸控開始時地圖左上角X座標
    private int savedY; //記住觸控開始時地圖左上角Y座標
    /**
     * Cleared at the start of each event and set only while dragging or pinching, so
     * onInterceptTouchEvent takes that event away from child views.
     */
    private boolean interceptTouch = false; //攔截觸控旗標
    private boolean longPressPending = false; //等待長按事件觸發旗標
    private boolean waitingDoubleClick = false; //等待連點觸發旗標
    private PointF lastTapPoint; //上次點擊點
    /**
     * Map coordinates of the view centre, recomputed on finger-up and used by onMapLayout to
     * recentre after a new layout.
     */
    private PointF mapCenter; //地圖中心點
    /**
     * Layout position (left, top) of mapParent inside this view; View.getMatrix leaves out the
     * layout position, so conversions add or subtract this offset themselves.
     */
    private PointF mapOffset; //地圖與螢幕的位移量
    private PointF pinchPivot = null; //捏合放大/縮小的中央點

    private boolean canTouch = true; //可否觸發觸控旗標

    public MapView(Context context, MapListener mapListener) {
        super(context);
        listener = mapListener;
        // mapParent wraps its content and is centred, so its size comes from the params set in
        // onSizeChanged.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mapParent = new MapParent(context, this);
        addView(mapParent, 0, params);

        LayoutParams params_match = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tileGrid = new TileGridLayout(context);

        //內容的大小均完整放大到原始地圖大小的三倍，
        //所以要求填充的view至少為原始地圖大小的三倍，
        //這邊用wrap_centent再center可以把剩餘空間置中
        //並且保留填充大小。
        LayoutParams params_wrap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_wrap.gravity = Gravity.CENTER;
        baseImage = new View(context);
        routeLayer = new RouteLayer(context);
        markerLayer = new MarkerLayer(context);

        // Child index gives drawing order: base image at the bottom, then tiles, route and markers
        // on top. The tile grid fills the enlarged parent, while the other three layers get the
        // map size later and are centred in the middle third.
        mapParent.addView(baseImage, 0, params_wrap);
        mapParent.addView(tileGrid, 1, params_match);
        mapParent.addView(routeLayer, 2, params_wrap);
        mapParent.addView(markerLayer, 3, params_wrap);

        //設置點擊監聽讓此View成為可點擊狀態
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            mapParent.requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns the flag set earlier in this same dispatch, because super.dispatchTouchEvent
        // runs after the drag and pinch handling below.
        return interceptTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Taken first so the drag below measures from where the parent sits before this event
        // moves it.
        saveViewPosition();

        if(touchHelper==null)
            touchHelper = new TouchHelper();

        // The helper is synced with the current scale and rotation on every event, so a pinch
        // continues from values that zoomAt or rotateTo may have changed in code.
        touchHelper.setTouchEnabled(canTouch);
        touchHelper.setScaleEnabled(scaleEnabled);
        touchHelper.setMaxScale(maxScale);
        touchHelper.setScale(mapScale);
        touchHelper.setRotateEnabled(rotateEnabled);
        touchHelper.setRotation(mapRotation);
        touchHelper.handleTouch(event);

        if(canTouch){
            int action = (event.getAction()) & MotionEvent.ACTION_MASK;

            switch (action){
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Moving the pivot to the pinch centre makes scaling and rotation happen
                    // around the fingers; setMapPivotXY shifts the parent back so the map does not
                    // jump.
                    pinchPivot = new PointF(touchHelper.getPinchCenter());
                    PointF pivotXY = screenToMatrixPoint(pinchPivot);
                    setMapPivotXY(pivotXY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(touchHelper.isDragging()){
                        interceptTouch = true;
                        Point newP = touchHelper.getDragOffset();
                        mapParent.setX(savedX - newP.x);
                        mapParent.setY(savedY - newP.y);
                    }
                    else if(touchHelper.isPinching()){
                        //正常顯示旋轉角度
                        interceptTouch = true;
                        applyScaleAndRotation(touchHelper.getScale(),touchHelper.getRotation());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(longPressRunnable!=null) {
                        getHandler().removeCallbacks(longPressRunnable);
                    }

                    // Example: boundary (0,0)-(1000,800) and centre (1200,400). x is out; its
                    // distance to the right edge (200) is not larger than to the left (1200), so x
                    // becomes 999 and y stays 400. The listener only receives (999,400); this view
                    // does not move itself.
                    mapCenter = screenToMap(new PointF(getWidth()/2f,getHeight()/2f));
                    //地圖中心式回報超出範圍中
                    if(listener != null && boundary!=null && (mapCenter.x<boundary.first.x || mapCenter.x>boundary.second.x || mapCenter.y<boundary.first.y || mapCenter.y>boundary.second.y)){
                        PointF movePoint = new PointF(mapCenter.x,mapCenter.y);
                        //找出x座標或y座標誰先超出範圍，直接將座標設置在邊界內1px的地方，
                        //比較x座標有沒有出界
                        if (mapCenter.x < boundary.first.x || mapCenter.x > boundary.second.x) {
                            if (Math.abs(mapCenter.x - boundary.second.x) > Math.abs(mapCenter.x - boundary.first.x)) {
                                movePoint.x = boundary.first.x + 1f;
                            } else
                                movePoint.x = boundary.second.x - 1f;
                        }
                        //比較y座標有沒有出界
                        if (mapCenter.y < boundary.first.y || mapCenter.y > boundary.second.y) {
                            if (Math.abs(mapCenter.y - boundary.second.y) > Math.abs(mapCenter.y - boundary.first.y)) {
                                movePoint.y = boundary.first.y + 1f;
                            } else
                                movePoint.y = boundary.second.y - 1f;
                        }
                        listener.onMapOutOfBounds(movePoint);
                    }

                    refreshMap();
                    break;
            }

            // Map motion is applied before the gesture callbacks, and super.dispatchTouchEvent
            // still runs when touch is disabled.
            if(canTouch) {
                handleTouchGesture(event);
                if (listener != null)
                    listener.onTouch(event);
            }
        }

        //super.dispatchTouchEvent統一接收MotionEvent送出事件
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log("MyMap onSizeChanged","width,height: "+w+","+h);

        // A portrait view fits the map width and a landscape one its height. Example: view
        // 1080×1920 and map 2000×1500 give fitScale = 1080/2000 = 0.54, a 6000×4500 parent and
        // 2000×1500 layers.
        if(h>w)
            fitScale = (float)w/mapWidth;
        else
            fitScale = (float)h/mapHeight;

        //地圖內容寬高放大3倍
        LayoutParams params_parent = (LayoutParams)mapParent.getLayoutParams();
        params_parent.width = (int)(mapWidth*contentScaleFactor);
        params_parent.height = (int)(mapHeight*contentScaleFactor);
        //同步地圖基本圖層大小
        LayoutParams params_base = (LayoutParams) baseImage.getLayoutParams();
        params_base.width= mapWidth;
        params_base.height = mapHeight;

        LayoutParams params_path = (LayoutParams) routeLayer.getLayoutParams();
        params_path.width = mapWidth;
        params_path.height = mapHeight;

        LayoutParams params_marker = (LayoutParams) markerLayer.getLayoutParams();
        params_marker.width = mapWidth;
        params_marker.height = mapHeight;

        //初始自動調整到符合螢幕
        mapParent.setScaleX(fitScale*mapScale);
        mapParent.setScaleY(fitScale*mapScale);

    }

    @Override
    public void onMapLayout(int l, int t, int r, int b) {
        Logger.log("MapParent onLayout","width,height: "+(r-l)+","+(b-t));
        // Layout passes are ignored until mapParent has its enlarged size, so mapOffset is only
        // taken from the final layout.
        if(r-l!=mapWidth*contentScaleFactor || b-t!=mapHeight*contentScaleFactor)
            return;

        mapOffset = new PointF(l,t);

        //沒有點要對齊時，直接置於左上角
        if(mapCenter==null) {
            // With x equal to the layout left, the parent has no extra translation and its
            // top-left sits at its centred layout position.
            mapParent.setX(mapOffset.x);
            mapParent.setY(mapOffset.y);
        }
        else
            moveToMapPoint(mapCenter);

        refreshMap();
    }

    /**
     * Turns raw events into click, double-click and long-press. A down arms a long press after
     * longPressTimeout; a second finger, a drag or a pinch cancels both pending click and long
     * press. A release shorter than the timeout posts a click after clickDelay and waits for a
     * second tap. A press held longer fires the long press and then yields no click. The point
     * captured at the press is used for every callback.
     */
    private void handleTouchGesture(MotionEvent event){
        if(touchHelper==null || touchHelper.getTouchPoint()==null)
            return;

        // Copied so the runnables below keep this touch's point even after the helper's point
        // changes.
        final PointF screenPoint = new PointF(touchHelper.getTouchPoint().x,touchHelper.getTouchPoint().y);

        int action = (event.getAction()) & MotionEvent.ACTION_MASK;
        switch (action){
            case MotionEvent.ACTION_DOWN: //手指下按
                // Set on every down, including the second tap of a double click, and cleared by
                // any cancelling event.
                longPressPending = true; //記下可以觸發長按的狀態
                longPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //這個觸發是保證這個觸發一定是單點觸發，只要觸發下去就代表那觸控點一定沒有變成第二點觸控
                        //因此如果有多點觸控(變成pointer down)就會卡在removeCallbacks裡面不執行
                        PointF mapPoint = screenToMap(screenPoint);
                        if(listener!=null)
                            listener.onMapLongPress(mapPoint);
                    }
                };
                getHandler().postDelayed(longPressRunnable,longPressTimeout);
                break;

            case MotionEvent.ACTION_CANCEL: // an aborted gesture neither clicks nor long-presses
                longPressPending = false;
                if(longPressRunnable!=null)
                    getHandler().removeCallbacks(longPressRunnable);
                break;

            case MotionEvent.ACTION_POINTER_DOWN: //移動中下按第二隻手指
                longPressPending = false;
                if(clickRunnable!=null)
                    getHandler().removeCallbacks(clickRunnable);
                // The removed click no longer waits for a second tap.
                waitingDoubleClick = false;
                if(longPressRunnable!=null)
                    getHandler().removeCallbacks(longPressRunnable);
                break;

            case MotionEvent.ACTION_MOVE:
                //拖曳或縮放旋轉時取消點擊與長按
                if(touchHelper.isDragging() || touchHelper.isPinching()){
                    longPressPending = false;
                    if(clickRunnable!=null)
                        getHandler().removeCallbacks(clickRunnable);
                    waitingDoubleClick = false;
                    if(longPressRunnable!=null)
                        getHandler().removeCallbacks(longPressRunnable);
                    break;
                }
                break;

            case MotionEvent.ACTION_UP: //手指離屏
                if(longPressRunnable!=null)
                    getHandler().removeCallbacks(longPressRunnable);
                if(longPressPending){
                    if(!waitingDoubleClick){
                        final PointF mapPoint = screenToMap(screenPoint);
                        // Press duration from down to up; for example 300 ms is under 700, so a
                        // click is scheduled.
                        long currentTapTime = event.getEventTime()-event.getDownTime();
                        if(currentTapTime<longPressTimeout) {
                            if (listener != null) {
                                clickRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        waitingDoubleClick = false;
                                        listener.onMapClick(mapPoint);
                                    }
                                };
                                getHandler().postDelayed(clickRunnable, clickDelay);
                            }
                            waitingDoubleClick = true;
                            lastTapPoint = screenPoint;
                        }
                        else
                            waitingDoubleClick = false;
                    }
                    else{
                        // A second release before the click runnable ran lands here. Taps within
                        // 100 px give a double click; farther taps give neither callback, because
                        // the first click was already removed.
                        getHandler().removeCallbacks(clickRunnable);
                        double moveDist = touchHelper.distance(lastTapPoint,screenPoint);
                        if(moveDist<=doubleClickSlop) {
                            PointF mapPoint = screenToMap(screenPoint);
                            if (listener != null)
                                listener.onMapDoubleClick(mapPoint);
                        }
                        waitingDoubleClick = false;
                        lastTapPoint = null;
                    }
                }
                break;
        }
    }

    private void applyScaleAndRotation(float scale,float angle){
        mapScale = scale;
        mapParent.setScaleX(fitScale*mapScale);
        mapParent.setScaleY(fitScale*mapScale);

        // Keeps the angle within (-360, 360): 370 becomes 10 and -370 becomes -10.
        mapRotation = angle % 360;
        mapParent.setRotation(mapRotation);

        // The listener gets the raw scale and the reduced rotation.
        if(listener!=null)
            listener.onMapZoomByTouch(scale,mapRotation);

        //mapParent旋轉marker跟着轉，並且轉正marker紙面向外，
        markerLayer.rotateMarkers(-mapRotation);
    }

    private void saveViewPosition(){
        //重置攔截觸控旗標並記住地圖位置
        interceptTouch = false;
        savedX = (int)mapParent.getX();
        savedY = (int)mapParent.getY();
    }

    /**
     * Throttles tile refreshes to one per second. Each call bumps the counter, but only a call at
     * least 1000 ms after the last immediate refresh redraws now and posts a follow-up. The
     * follow-up redraws again only if calls arrived in between. Example: calls at 0, 0.3 and 0.6 s
     * refresh at 0, leave the counter at 2, and refresh once more at 1.0 s, which zeroes it.
     * lastRefreshTime starts at 0, so the first call always refreshes.
     */
    private void refreshMap(){
        pendingRefreshCount++;
        long now = System.currentTimeMillis();
        long timeInterval = now-lastRefreshTime;
        if(timeInterval>=1000) {
            saveViewPosition();
            tileGrid.refresh(mapParent);
            //執行後待更新倒數減一
            pendingRefreshCount--;


            //至少lastRefresh後經過等待時間後再重整，如果在中間發生第二次更新，
            //原來的就應該不執行了，所以用一次性計數器
            //在等待執行緒中間這個變數要為0就關閉執行
            //也就是會以最後一次觸發等待為主
            if(getHandler()!=null)
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pendingRefreshCount>0) {
                        //切換到body中清晰高解析度圖片
                        saveViewPosition();
                        tileGrid.refresh(mapParent);

                        //執行時待更新歸零
                        pendingRefreshCount=0;
                    }
                }
            },1000);
            lastRefreshTime = now;
        }
    }

    //設置mapParent縮放與旋轉中心
    private void setMapPivotXY(PointF _pivotXY){
        //mapParent旋轉中心不會跟着mapParent.x,y改變
        //pivotXY也不見得一定在原地图範圍中，因此不能用比例來計算mapParent的x,y

        //1。記住現在的狀態
        int[] lOnScreenStart = new int[2];
        // Changing the pivot of a scaled or rotated view moves its image on screen, so the screen
        // location is taken before and after. The translation is shifted back by the difference,
        // rounded to whole pixels.
        mapParent.getLocationOnScreen(lOnScreenStart);

        //2。設置新旋轉中心
        mapParent.setPivotX(_pivotXY.x);
        mapParent.setPivotY(_pivotXY.y);

        //3。調整位移與縮放後的位移變化
        int[] lOnScreenEnd = new int[2];
        mapParent.getLocationOnScreen(lOnScreenEnd);
        float dX = lOnScreenEnd[0] - lOnScreenStart[0];
        float dY = lOnScreenEnd[1] - lOnScreenStart[1];
        mapParent.setX(mapParent.getX()-dX);
        mapParent.setY(mapParent.getY()-dY);
    }

    //正螢幕座標-->反矩陣
    private PointF screenToMatrixPoint(PointF _pinchPivot){
        // Before the first accepted layout the current x/y stand in for the layout offset.
        if(mapOffset ==null){
            mapOffset = new PointF(mapParent.getX(), mapParent.getY());
        }
        float[] mapPoint = new float[2];
        float[] screenPoint = new float[2];
        // The offset is removed before inverting because the matrix holds only translation, scale
        // and rotation about the pivot. The result is a point in mapParent's own unscaled
        // coordinates.
        screenPoint[0] = _pinchPivot.x-mapOffset.x;
        screenPoint[1] = _pinchPivot.y-mapOffset.y;
        Matrix inverseMatrix = new Matrix();
        Matrix mat = mapParent.getMatrix();
        mat.invert(inverseMatrix);
        inverseMatrix.mapPoints(mapPoint,screenPoint);
        return new PointF(mapPoint[0],mapPoint[1]);
    }
    //反矩陣-->正螢幕座標
    private PointF matrixToScreenPoint(PointF _mapPoint){
        if(mapOffset ==null){
            mapOffset = new PointF(mapParent.getX(), mapParent.getY());
        }
        float[] screenPoint = new float[2];
        float[] mapPoint = new float[2];
        mapPoint[0] = _mapPoint.x;
        mapPoint[1] = _mapPoint.y;
        Matrix mat = mapParent.getMatrix();
        // Forward matrix first, then the layout offset added back; this is the reverse of
        // screenToMatrixPoint.
        mat.mapPoints(screenPoint,mapPoint);
        screenPoint[0] += mapOffset.x;
        screenPoint[1] += mapOffset.y;
        return new PointF(screenPoint[0],screenPoint[1]);
    }

    public void setCanTouch(boolean flag){
        canTouch = flag;
    }
    public boolean isGesturing(){
        if(touchHelper != null)
            return touchHelper.isPinching();
        return false;
    }
    public PointF screenToMap(PointF _screenPoint){
        PointF matrixPoint = screenToMatrixPoint(_screenPoint);
        // Removes the one-map-size margin. Example: map 1000×800, parent-local point (1500,1200)
        // becomes map point (500,400), the map centre.
        matrixPoint.x-=mapWidth*(contentScaleFactor-1)/2;
        matrixPoint.y-=mapHeight*(contentScaleFactor-1)/2;
        return matrixPoint;
    }
    public PointF mapToScreen(PointF _mapPoint){
        PointF mapPoint = new PointF (_mapPoint.x+mapWidth*(contentScaleFactor-1)/2,_mapPoint.y+mapHeight*(contentScaleFactor-1)/2);
        PointF screenPoint = matrixToScreenPoint(mapPoint);
        return screenPoint;
    }

    public void setBaseImage(int resourceId){
        setBaseImage(ContextCompat.getDrawable(getContext(),resourceId));
    }
    //setBackground支援api = 16 的版本，api = 15以下需要使用setBackgroundDrawable
    public void setBaseImage(Bitmap baseBitmap){
        setBaseImage(new BitmapDrawable(getResources(), baseBitmap));
    }

    public void setBaseImage(Drawable baseImageDrawable){
        // baseImage has no content of its own; its background stretches to the map size given in
        // onSizeChanged.
        baseImage.setBackground(baseImageDrawable);
    }

    public void setMapSize(int w,int h){
        mapWidth = w;
        mapHeight = h;
        tileGrid.setMapSize(mapWidth,mapHeight,contentScaleFactor);
        // Resetting the size also resets the boundary to the whole map.
        boundary = Pair.create(new PointF(0,0),new PointF(mapWidth,mapHeight));
    }

    public void setBitmapDecoder(BitmapLoader decoder){
        tileGrid.setBitmapDecoder(decoder);
    }

    /**
     * Runs later on the Handler and does nothing while the view has no Handler. The view is
     * detached from any old parent first, since a View can have only one parent. It is positioned
     * after its first layout, when its width and height are known. x = point + anchor*width, so
     * with width 40 and anchorX -0.5 its left is point-20. The pivot of 20 sits on the point, so
     * rotation turns around it.
     */
    public void addAnchoredView(@NonNull final View view, final PointF markerPoint, final float anchorX, final float anchorY){
        if(getHandler()!=null)
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    //從舊的父View移除再新增到markerLayer
                    ViewGroup currentViewParent = (ViewGroup)view.getParent();
                    if(currentViewParent!=null){
                        currentViewParent.removeView(view);
                    }
                    markerLayer.addView(view);
                    //由於onLayout回呼第一次刷新時不曉得最後的View寬高以及markerLayer寬高，
                    //只能讓View在此時暫存在預設的左上角x,y，等待onLayout完成後再做位移調整
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.setX(markerPoint.x+anchorX*view.getWidth());
                            view.setY(markerPoint.y+anchorY*view.getHeight());
                            view.setPivotX(-anchorX*view.getWidth());
                            view.setPivotY(-anchorY*view.getHeight());
                            // Removed after the first pass so later layouts don't move the view
                            // back; moveAnchoredView handles later moves.
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            });
    }

    //將panel view從markerLayer上移除
    @Override
    public void removeView(@NonNull final View view){
        if(view!=null && getHandler()!=null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    markerLayer.removeView(view);
                }
            });
        }
    }

    public void moveAnchoredView(@NonNull final View view, @NonNull final PointF newPosition, final float anchorX, final float anchorY){
        if(view!=null && newPosition!=null && getHandler()!=null){
           getHandler().post(new Runnable() {
                @Override
                public void run() {
                    //這邊要先檢查view的parent有沒有被正確放到markerLayer裡
                    View vParent = (View)view.getParent();
                    // The view moves only if it is a direct child of markerLayer, for example
                    // after a posted addAnchoredView has run.
                    if(vParent!=null && vParent.equals(markerLayer)) {
                        view.setX(newPosition.x + anchorX * view.getWidth());
                        view.setY(newPosition.y + anchorY * view.getHeight());
                        view.setPivotX(-anchorX * view.getWidth());
                        view.setPivotY(-anchorY * view.getHeight());
                    }
                }
            });
        }
    }

    public void addMarker(@NonNull Marker _marker){
        markerLayer.addMarker(_marker);
    }
    public void addMarkerWithParams(@NonNull Marker _marker, @NonNull Marker.MarkerParams params){
        markerLayer.updateMarker(_marker,params);
    }
    public void removeMarker(@NonNull Marker _marker){
        markerLayer.removeMarker(_marker);
    }
    public List<Marker> getMarkerList(){
        return markerLayer.getMarkers();
    }
    public void clearMarkers(){
        markerLayer.clearMarkers();
    }
    public void moveToMapPoint(PointF _mapPoint){
        if(_mapPoint!=null){
            PointF mapCoord = mapToScreen(_mapPoint);
            // Shift that brings the point to the view centre. Example: view 1080×1920 and point at
            // screen (740,1000) give dX 200 and dY 40, so the parent moves 200 left and 40 up.
            float dX = mapCoord.x-getWidth()/2;
            float dY = mapCoord.y-getHeight()/2;
            mapParent.setX(mapParent.getX()-dX);
            mapParent.setY(mapParent.getY()-dY);
            refreshMap();
        }
    }

    public void addRoute(List<RoutePoint> routePointList, Paint paint){
        routeLayer.setRoute(routePointList,paint);
    }
    public void clearRoutes(){
        routeLayer.clearRoute();
        postInvalidate();
    }


    public void setMaxScale(float _maxScale){
        // Values below 1 are ignored and the previous maximum stays.
        if(_maxScale>=1)
            maxScale = _maxScale;
    }
    public float getMaxScale(){
        return maxScale;
    }
    public void setMapScaleEnable(boolean enable){
        scaleEnabled = enable;
    }
    public void zoomAt(final float scale, final PointF pivotXY){
        // A scale outside [1, maxScale], or a call while there is no Handler, is ignored without
        // notice.
        if(scaleEnabled && scale>=1 && scale<=maxScale && getHandler()!=null){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (pivotXY != null) {
                        // The pivot is given in map coordinates and shifted by the margin into
                        // mapParent coordinates.
                        PointF pivot = new PointF(pivotXY.x+mapWidth*(contentScaleFactor-1)/2,pivotXY.y+mapHeight*(contentScaleFactor-1)/2);
                        setMapPivotXY(pivot);
                    }

                    // The touch helper picks up this scale at the next touch event, when
                    // dispatchTouchEvent syncs it.
                    mapScale = scale;
                    mapParent.setScaleX(fitScale*mapScale);
                    mapParent.setScaleY(fitScale*mapScale);

                    if(listener!=null)
                        listener.onMapZoomByCode(mapScale,mapRotation);

                    refreshMap();
                }
            });
        }
    }
    public float getMapScale(){
        return mapScale;
    }
    public void setMapRotateEnable(boolean enable){
        rotateEnabled = enable;
    }
    public void rotateTo(final float angle,final PointF pivotXY){
        if(rotateEnabled && getHandler()!=null){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (pivotXY != null) {
                        PointF pivot = new PointF(pivotXY.x+mapWidth*(contentScaleFactor-1)/2,pivotXY.y+mapHeight*(contentScaleFactor-1)/2);
                        setMapPivotXY(pivot);
                    }

                    // Unlike the touch path, this angle is neither reduced modulo 360 nor
                    // range-checked.
                    mapRotation = angle;
                    mapParent.setRotation(mapRotation);

                    if(listener!=null)
                        listener.onMapZoomByCode(mapScale,mapRotation);

                    markerLayer.rotateMarkers(-mapRotation);
                    refreshMap();
                }
            });
        }
    }
    public float getMapRotation(){
        return mapRotation;
    }

    public void recycle(){
        tileGrid.cancelLoads();
    }

    public MapParent getMapParent(){
        return mapParent;
    }

    public MarkerLayer getMapMarkerManager(){
        return markerLayer;
    }
    public RouteLayer getMapPathManager(){
        return routeLayer;
    }

    /**
     * Points passed to these callbacks are map coordinates, where (0,0) to (mapWidth,mapHeight) is
     * the map. The ByTouch and ByCode zoom callbacks tell pinch changes apart from zoomAt and
     * rotateTo. onTouch receives every event while touch is enabled.
     */
    public interface MapListener{
        void onTouch(MotionEvent event);
        void onMapClick(PointF mapPoint);
        void onMapDoubleClick(PointF mapPoint);
        void onMapLongPress(PointF mapPoint);
        void onMapOutOfBounds(PointF targetPoint);
        void onMapZoomByCode(float mapScale,float mapRotation);
        void onMapZoomByTouch(float mapScale,float mapRotation);
    }
}
