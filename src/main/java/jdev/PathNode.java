package jdev;

final class PathNode {

    PathNode parent;
    int fCost;
    int gCost;
    byte x;
    byte y;
    byte state;

    public PathNode(PathFinder finder, PathNode pathnode, byte x, byte y) {
        state = 0;
        fCost = 0;
        gCost = 0;
        parent = pathnode;
        this.x = x;
        this.y = y;
    }

}
