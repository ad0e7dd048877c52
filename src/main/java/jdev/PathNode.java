/*
 * One search cell for PathFinder: grid position, parent link, gCost and fCost, and open or closed
 * state.
 */
package jdev;

final class PathNode {

    PathNode parent;
    int fCost;
    int gCost;
    byte x;
    byte y;
    byte state;

    public PathNode(PathFinder finder, PathNode parentNode, byte x, byte y) {
        state = 0;
        fCost = 0;
        gCost = 0;
        parent = parentNode;
        this.x = x;
        this.y = y;
    }

}
