package tw.melmemex.map;

import android.graphics.Point;

class RouteNode {
    private int gridX;
    private int gridY;
    private int fCost;
    private int gCost;
    private int hCost;
    private RouteNode parent;
    private int penaltyFlag = 0;
    private int direction;
    private String boothNo;

    /**
     * The start node has no parent, so its costs stay 0. Each later node adds _G to its parent's
     * cost, plus turnCost when the direction changes.
     */
    public RouteNode(int _mX, int _mY,String boothNo, int _G, int _H, int _PS, int _DIR, RouteNode _P,int turnCost)
    {
        gridX = _mX;
        gridY = _mY;
        this.boothNo = boothNo;
        parent = _P;
        penaltyFlag = _PS;
        direction = _DIR;

        if(_P != null) {
            gCost = _P.getGCost() + _G;
            if(direction!=_P.getDirection()){
                gCost = gCost + turnCost;
            }
            hCost = _H;
            fCost = gCost + hCost;
        }
    }

    public int getGridX(){
        return gridX;
    }
    public int getGridY(){
        return gridY;
    }
    public String getBoothNo(){
        return boothNo;
    }
    public int getFCost(){
        return fCost;
    }
    public int getGCost(){
        return gCost;
    }
    public RouteNode getParent(){
        return parent;
    }
    public boolean isPenalized(){
        return (penaltyFlag == 1);
    }
    public int getDirection(){
        return direction;
    }
    public Point toPoint(){
        return new Point(gridX, gridY);
    }
    @Override
    public String toString(){
        return Integer.toString(gridX) + "," + Integer.toString(gridY);
    }
}
