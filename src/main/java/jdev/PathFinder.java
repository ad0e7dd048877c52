/*
 * Finds a grid route with an A*-style search as soon as it is constructed. initNodes builds one
 * node per cell of the cost grid and opens a separate start node. search expands neighbours by the
 * move offsets until the target is closed or the open list empties. buildPath then walks parent
 * links back from the target. The result is left in path as byte pairs {x, y}, from the first step
 * to the target, with the start cell excluded; it stays empty when the target was not closed.
 */
package jdev;

import java.util.Vector;

public final class PathFinder {

    PathNode current;
    /**
     * Indexed [y][x], like costs; a node's state is 0 while unseen, 1 while open and 2 once
     * closed.
     */
    PathNode nodes[][];
    /**
     * A cell whose cost exceeds 256 cannot be entered; smaller costs do not change the step cost,
     * which is always 1 in computeCost.
     */
    protected int costs[][];
    /**
     * Each row is a {dx, dy} offset tried from the current node.
     */
    protected byte moves[][];
    byte startX;
    byte startY;
    byte targetX;
    byte targetY;
    Vector open;
    Vector closed;
    Vector path;
    /**
     * Cells as byte[]{x, y} that cannot be entered, though a cell equal to the target is never
     * treated as blocked.
     */
    Vector blocked;

    public PathFinder(Unit owner, Vector obstacles, byte sx, byte sy, byte tx, byte ty, byte moveSet[][], int costMap[][]) {

        startX = sx;
        startY = sy;
        targetX = tx;
        targetY = ty;
        moves = moveSet;
        costs = costMap;
        open = new Vector(10);
        closed = new Vector(10);
        blocked = obstacles;

        initNodes();
        search();
        buildPath();
    }

    /**
     * add new node to open
     */
    private void addOpen(PathNode node) {
        // Only the front element is compared: a node whose fCost does not exceed it is inserted
        // first, any other is appended, so the rest of the list keeps insertion order.
        node.state = 1;
        if (open.size() == 0) {
            open.addElement(node);
            return;
        }
        if (node.fCost <= ((PathNode) open.elementAt(0)).fCost) {
            open.insertElementAt(node, 0);
            return;
        } else {
            open.addElement(node);
            return;
        }
    }

    private PathNode peekBest() {
        if (open.size() == 0) {
            return null;
        } else {
            return (PathNode) open.elementAt(0);
        }
    }

    private void initNodes() {
        open.removeAllElements();
        closed.removeAllElements();
        nodes = new PathNode[costs.length][costs[0].length];
        for (byte row = 0; row < costs.length; row++) {
            for (byte col = 0; col < costs[0].length; col++) {
                nodes[row][col] = new PathNode(this, null, col, row);
            }
        }

        // The start node is its own object, not nodes[startY][startX]; its null parent is what
        // stops buildPath, and its gCost of 0 gives its neighbours gCost 1.
        current = new PathNode(this, null, startX, startY);
        // Makes every neighbour added while the start node is still in open go in front of it.
        current.fCost = Integer.MAX_VALUE;
        addOpen(current);
    }

    /**
     * Drops the references to the search data; blocked and costs are left as they are.
     */
    final void dispose() {
        open = null;
        closed = null;
        path = null;
        nodes = null;
        current = null;
        moves = null;
    }

    /**
     * build the route, needed after the search()
     */
    private void buildPath() {
        path = new Vector(10);
        // The loop runs only if the grid target was closed; each step prepends its node, so the
        // list ends up start-to-target, and the parentless start node is left out.
        for (PathNode node = nodes[targetY][targetX]; nodes[targetY][targetX].state == 2; ) {
            if (node.parent == null) {
                break;
            } else {
                path.insertElementAt(new byte[]{
                        node.x, node.y
                }, 0);
                node = node.parent;
            }
        }
    }

    private void search() {
        boolean isBlocked;
        do {
            // Closing the target lets buildPath see state 2; if start equals target, current is
            // the separate start node, the grid target stays unclosed and the path is empty.
            if (current.x == targetX && current.y == targetY) {
                if (current.state != 2) {
                    current.state = 2;
                    closed.addElement(current);
                }
                return;
            }
            for (int m = 0; m < moves.length; m++) {
                byte nx = (byte) (moves[m][0] + current.x);
                byte ny = (byte) (moves[m][1] + current.y);
                // Keeps the neighbour inside the grid, off the current cell, and on a cell with
                // cost at most 256.
                if (nx >= 0
                        && nx < costs[0].length
                        && ny >= 0
                        && ny < costs.length
                        && (nx != current.x || ny != current.y)
                        && costs[ny][nx] <= 256) {
                    isBlocked = false;

                    // blocked cells, except the target itself
                    for (int i = 0; i < blocked.size(); i++) {
                        byte cell[] = (byte[]) blocked.elementAt(i);
                        if (nx != cell[0] || ny != cell[1]
                                || cell[0] == targetX && cell[1] == targetY)
                            continue;

                        isBlocked = true;
                        break;
                    }

                    if (!isBlocked) {
                        PathNode node = nodes[ny][nx];
                        if (node.state == 2) {
                            continue;
                        }
                        if (node.state == 0) {
                            node.state = 1;
                            node.parent = current;
                            computeCost(node);
                        } else {
                            // An open neighbour is tentatively reparented to current and rescored;
                            // if the new fCost is not higher, it is taken out of open and
                            // reinserted by addOpen below.
                            PathNode parent = node.parent;
                            node.parent = current;

                            int oldCost = node.fCost;
                            computeCost(node);

                            // keep the old parent when the new route is worse
                            if (node.fCost > oldCost) {
                                node.parent = parent;
                                computeCost(node);
                                continue;
                            } else {
                                open.removeElement(node);
                            }
                        }
                        addOpen(node);
                    }
                }
            }
            // Current leaves open before the empty check, so when nothing is left the search ends
            // without closing current.
            open.removeElement(current);
            if (open.size() == 0) {
                return;
            }
            closed.addElement(current);
            current.state = 2;
            current = peekBest();
        } while (true);
    }

    private void computeCost(PathNode pathnode) {
        // Manhattan distance to the target; e.g. parent gCost 3, node (2,5), target (6,2):
        // heuristic 4 + 3 = 7, gCost 4, fCost 11.
        int heuristic = (Math.abs(pathnode.x - targetX) + Math
                .abs(pathnode.y - targetY));
        pathnode.gCost = pathnode.parent.gCost + 1;
        pathnode.fCost = pathnode.gCost + heuristic;
    }

}
