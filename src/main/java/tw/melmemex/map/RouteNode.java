/*
 * A grid cell on a planned route. It links back to the cell it was reached from, so the path can
 * be rebuilt by following parents, and it stores the accumulated cost g, the given estimate h and
 * their sum f.
 */
package tw.melmemex.map;

import android.graphics.Point;

class RouteNode {
    private int gridX;
    private int gridY;
    private int fCost;
    private int gCost;
    private int hCost;
    private RouteNode parent;
    /**
     * Only the value 1 counts as penalized; RoutePlanner gives that value to a cell of the end
     * booth so the search can stop there.
     */
    private int penaltyFlag = 0;
    private int direction;
    private String boothNo;

    /**
     * The start node has no parent, so its costs stay 0. Each later node adds stepCost to its
     * parent's cost, plus turnCost when the direction changes.
     */
    public RouteNode(int x, int y,String boothNo, int stepCost, int heuristic, int penalty, int direction, RouteNode parent,int turnCost)
    {
        gridX = x;
        gridY = y;
        this.boothNo = boothNo;
        this.parent = parent;
        penaltyFlag = penalty;
        this.direction = direction;

        if(parent != null) {
            gCost = parent.getGCost() + stepCost;
            if(direction!=parent.getDirection()){
                gCost = gCost + turnCost;
            }
            hCost = heuristic;
            // Example: parent g 20, stepCost 10, a change of direction with turnCost 10 gives g
            // 40; with heuristic 30, f becomes 70.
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
        // Prints the cell as "x,y", with no spaces.
        return Integer.toString(gridX) + "," + Integer.toString(gridY);
    }
}
