/**
 * Runs path and sight searches on a hex map stored row by row as width times height cells, where
 * the neighbor offsets depend on row parity. The cost of entering a cell comes from moveCost,
 * indexed by a movement kind and the cell's terrain, and a negative entry means the cell can't be
 * entered. relaxDistance fills the shared distance and bestDirection arrays one cell at a time.
 * markReachable, chooseMoveDirection and findClosestReachable read distance, so it must be filled
 * before they run. findClosestReachable also floods tempCost and tempDirection out from a start
 * cell, and hasLineOfSight walks a straight line in a skewed coordinate space.
 */
public final class HexPathGrid {

    /**
     * Direction d and d+3 (mod 6) are opposite. For example, from an even row direction 0 moves to
     * (col, row-1) on an odd row, and direction 3 from there, using oddRowDx, returns to (col,
     * row).
     */
    public static final int[] oddRowDx = {1, 1, 1, 0, -1, 0};
    public static final int[] evenRowDx = {0, 1, 0, -1, -1, -1};
    public static final int[] rowDy = {-1, 0, 1, 1, 0, -1};
    public int width;
    public int height;
    public int cellCount;
    public SpriteSheet pathStateA;
    public SpriteSheet pathStateB;
    /**
     * Indexed as [kind][terrain id]; a negative entry marks terrain that kind cannot enter, which
     * isPassable tests.
     */
    public byte[][] moveCost;
    public byte[] terrainTypes;
    public byte[] terrainFlags;
    /**
     * Terrain id of each cell at index x + y*width; hasLineOfSight treats id 2 as blocking sight.
     */
    public short[] cellTerrain;
    /**
     * Same four-short layout as unitPositions; findClosestReachable reads only its first moveLimit
     * entries, as cells its flood may not enter.
     */
    public short[] blockers;
    /**
     * Four shorts per unit: x, y, then a word whose low 13 bits index unitKinds and movePoints. This
     * field and unitCount are not set by the constructor and must be assigned before searching.
     */
    public short[] unitPositions;
    /**
     * Number of blockers entries that findClosestReachable consults.
     */
    public int moveLimit;
    public int unitCount;
    /**
     * Capacity of the frontier arrays in the flood searches, so one search level can hold at most
     * this many cells.
     */
    public int quarterCells;
    /**
     * Scratch state for hasLineOfSight: computeRingOffset writes startX and startY, locateRingCell
     * writes ringX, ringY and ringIndex, and both read the dimension copies below.
     */
    private int ringX;
    private int ringY;
    private int startX;
    private int startY;
    private int rowWidth;
    private int doubleWidth;
    private int mapHeight;
    private int halfRow;
    private int centerRow;
    private int ringIndex;
    /**
     * advanceCursor lets cursorX and cursorY leave the grid; cursorIndex is then -1 while the
     * coordinates keep their off-grid values.
     */
    public int cursorX;
    public int cursorY;
    public int cursorIndex;
    /**
     * Set by findClosestReachable to the flood cost of the cell it picks, and left unchanged when
     * it finds none.
     */
    public int cursorCost;
    /**
     * Per-cell path cost, where -1 means not yet known; relaxDistance lowers it, and the other
     * searches accept only values of 0 and up.
     */
    public short[] distance;
    public short[] tempCost;
    /**
     * findClosestReachable skips cells whose entry here is above 0 unless ignoreSteps is set; no
     * method of this class writes it.
     */
    public short[] tempSteps;
    /**
     * For each cell, the direction that leads from the neighbor that gave its current distance
     * into the cell, as stored by relaxDistance.
     */
    public byte[] bestDirection;
    /**
     * Direction of the last step into each cell on its cheapest flood route, or -1 if the flood
     * never reached it.
     */
    public byte[] tempDirection;
    /**
     * Summed proximity weights, cleared and refilled on each markReachable call.
     */
    private short[] reachCount;
    public GameLogic game;

    public HexPathGrid(GameLogic game, int widthCells, int heightCells, short[] cellTerrain,
                       SpriteSheet pathStateA, SpriteSheet pathStateB) {
        width = widthCells;
        height = heightCells;
        this.game = game;
        // These tables are shared with game by reference, not copied.
        moveCost = this.game.moveCostTable;
        terrainTypes = this.game.terrainTypeData;
        terrainFlags = this.game.terrainFlagData;
        this.cellTerrain = cellTerrain;
        this.pathStateA = pathStateA;
        this.pathStateB = pathStateB;
        cellCount = width * height;
        // The frontier holds a quarter of the cells, so a map of 10 by 8 cells gives 20 slots.
        quarterCells = cellCount >> 2;
        distance = new short[cellCount];
        bestDirection = new byte[cellCount];
        tempCost = new short[cellCount];
        tempDirection = new byte[cellCount];
        tempSteps = new short[cellCount];
        reachCount = new short[cellCount];
        rowWidth = width;
        doubleWidth = width << 1;
        mapHeight = height;
        // hasLineOfSight reassigns both of these, setting centerRow to height/2 + width and
        // halfRow to (height-1)/2 + width, before it uses them.
        halfRow = mapHeight / 2 + rowWidth;
        centerRow = (mapHeight - 1) / 2 + rowWidth;
        startX = 0;
        startY = 0;
        ringX = 0;
        ringY = 0;
        ringIndex = 0;
    }

    /**
     * Scores each cell by the units near it, picks the best free cell whose distance is within
     * maxDistance, and returns targetCell unless that pick scores strictly higher.
     */
    public final int markReachable(int kind, int moveRange, int maxDistance, int targetCell, int excludeUnit) {
        for (int cell = 0; cell < cellCount; ++cell) {
            reachCount[cell] = 0;
        }

        for (int unit = 0; unit < unitCount; ++unit) {
            int word = unit << 2;
            int unitType = unitPositions[word + 2] & 8191;
            // A unit counts if its movement kind equals kind. With kind 6, every unit except
            // excludeUnit counts as well.
            if (pathStateB.unitKinds[unitType] == kind || kind == 6 && unit != excludeUnit) {
                short unitX = unitPositions[word];
                short unitY = unitPositions[word + 1];
                short[] stack = new short[quarterCells];
                short[] visit = new short[quarterCells];
                // True means the cell has not been visited yet by this unit's walk.
                boolean[] visitedFlags = new boolean[cellCount];
                int start = unitX + unitY * width;

                for (int i = 0; i < cellCount; ++i) {
                    visitedFlags[i] = true;
                }

                visit[0] = (short) start;
                short visitCount = 1;
                // Cells closer to the unit receive a higher weight.
                int weight = moveRange + 2;
                reachCount[start] = (short) (reachCount[start] + weight);
                visitedFlags[start] = false;
                // Ring r adds moveRange+1-r to each new cell, ignoring terrain. With moveRange 2,
                // the unit's cell gets 4, its neighbors 3, cells two steps away 2 and cells three
                // steps away 1.
                for (int ring = 0; ring <= moveRange && visitCount > 0; ++ring) {
                    --weight;
                    for (int i = 0; i < visitCount; ++i) {
                        stack[i] = visit[i];
                    }

                    short stackCount = visitCount;
                    visitCount = 0;

                    // Each level pops the previous frontier and gathers its unvisited neighbors as
                    // the next one.
                    while (stackCount > 0) {
                        --stackCount;
                        short cellIdx = stack[stackCount];
                        for (int dir = 0; dir <= 5; ++dir) {
                            int nb;
                            if ((nb = neighborIndex(cellIdx, dir)) >= 0 && visitedFlags[nb]) {
                                reachCount[nb] = (short) (reachCount[nb] + weight);
                                visitedFlags[nb] = false;
                                visit[visitCount++] = (short) nb;
                            }
                        }
                    }
                }
            }
        }

        // Starting at 0 with a strict comparison means a cell with no weight is never picked, and
        // ties go to the lowest index.
        short bestCount = 0;
        int bestPlaceIndex = -1;

        int cell;
        for (cell = 0; cell < cellCount; ++cell) {
            if (isUnoccupied(cell, unitCount, unitPositions)
                    && bestCount < reachCount[cell]
                    && distance[cell] <= maxDistance
                    && distance[cell] >= 0) {
                bestCount = reachCount[cell];
                bestPlaceIndex = cell;
            }
        }

        // No free cell within maxDistance scored, so the limit is dropped for a second pass.
        if (bestPlaceIndex < 0) {
            for (cell = 0; cell < cellCount; ++cell) {
                if (isUnoccupied(cell, unitCount, unitPositions)
                        && bestCount < reachCount[cell]
                        && distance[cell] >= 0) {
                    bestCount = reachCount[cell];
                    bestPlaceIndex = cell;
                }
            }
        }

        int chosenCell;
        // targetCell is returned on a tie and whenever no cell was picked.
        if (bestPlaceIndex >= 0 && bestCount > reachCount[targetCell]) {
            chosenCell = bestPlaceIndex;
        } else {
            chosenCell = targetCell;
        }

        return chosenCell;
    }

    /**
     * Tries curDir, then one turn either way. It returns the first direction whose opposite
     * neighbor of fromCell is passable and has a distance within the steps left after paying
     * targetCell's terrain cost, or -1 if none qualifies; curDir 5 tries 5, 0 and 4.
     */
    public final int chooseMoveDirection(int targetCell, int fromCell, int curDir, int kind, int remainingSteps) {
        int[] dirOffsets = {0, 1, -1};

        int remaining = remainingSteps - moveCost[kind][cellTerrain[targetCell]];

        for (int attempt = 0; attempt < 3; ++attempt) {
            int nextDir;
            // The wrap corrects only one step past either end, so curDir must lie in 0 to 5.
            if ((nextDir = curDir + dirOffsets[attempt]) < 0) {
                nextDir = 5;
            } else if (nextDir > 5) {
                nextDir = 0;
            }

            // Opposite direction of nextDir.
            int backDir = nextDir - 3;
            if (backDir < 0) {
                backDir += 6;
            }

            int idx;
            if ((idx = neighborIndex(fromCell, backDir)) != -1
                    && isPassable(idx, kind)
                    && distance[idx] >= 0 && distance[idx] <= remaining) {
                return nextDir;
            }
        }

        return -1;
    }

    /**
     * Returns -1 when the step leaves the grid. With width 10, cell 23 is row 2, column 3, and
     * direction 0 on that even row gives column 3, row 1, which is index 13.
     */
    public final int neighborIndex(int cell, int dir) {
        int row = cell / width;
        int col = cell % width;
        int offX;
        if ((row & 1) != 0) {
            offX = col + oddRowDx[dir];
        } else {
            offX = col + evenRowDx[dir];
        }

        row += rowDy[dir];
        return offX >= 0 && offX < width && row >= 0 && row < height ? offX + row * width : -1;
    }

    /**
     * Row parity is taken before the move, as in neighborIndex.
     */
    public final void advanceCursor(int dir) {
        if ((cursorY & 1) != 0) {
            cursorX += oddRowDx[dir];
        } else {
            cursorX += evenRowDx[dir];
        }

        cursorY += rowDy[dir];
        if (cursorX >= 0 && cursorX < width && cursorY >= 0 && cursorY < height) {
            cursorIndex = cursorX + cursorY * width;
        } else {
            cursorIndex = -1;
        }
    }

    /**
     * Bounds are checked first, so a -1 from neighborIndex is rejected before any array access.
     */
    public final boolean isPassable(int idx, int kind) {
        return idx >= 0 && idx < cellCount && moveCost[kind][cellTerrain[idx]] >= 0;
    }

    /**
     * Matches idx against the x and y of the first units entries in a four-short-per-unit list; a
     * negative idx counts as occupied.
     */
    public final boolean isUnoccupied(int idx, int units, short[] unitList) {
        int row;
        if (idx < 0) {
            return false;
        } else {
            row = idx / width;
            int col = idx % width;
            boolean occupied = false;

            for (int i = 0; i < units && !occupied; ++i) {
                int word = i << 2;
                if (unitList[word] == col && unitList[word + 1] == row) {
                    occupied = true;
                }
            }

            return !occupied;
        }
    }

    /**
     * Lowers distance[cell] to the cheapest neighbor distance plus that neighbor's terrain cost; a
     * neighbor at distance 3 whose terrain costs 2 gives 5. Every later improvement is lower, so
     * the result is the new distance, or -1 if nothing improved.
     */
    public final int relaxDistance(int cell, int kind) {
        int bestCost = -1;
        for (int dir = 0; dir <= 5; ++dir) {
            int nb = neighborIndex(cell, dir);
            if (isPassable(nb, kind) && distance[nb] != -1) {
                int cand = distance[nb] + moveCost[kind][cellTerrain[nb]];
                if (distance[cell] < 0 || cand < distance[cell]) {
                    bestCost = cand;
                    bestDirection[cell] = (byte) ((dir + 3) % 6);
                    distance[cell] = (short) cand;
                }
            }
        }
        return bestCost;
    }

    /**
     * Smallest number of one-step turns between two of the six directions, from 0 to 3; directions
     * 0 and 5 differ by 5, which becomes 1.
     */
    public static int turnCount(int srcDir, int targetDir) {
        int raw = srcDir > targetDir ? srcDir - targetDir : targetDir - srcDir;
        if (raw > 3) {
            raw = 6 - raw;
        }
        return raw;
    }

    /**
     * Floods costs out from cell for the unit's kind, then returns the cell with the lowest flood
     * cost whose distance is within the unit's move points and which is free or is the unit's own
     * cell. On an equal cost the larger distance wins, and the result is -1 if no cell qualifies.
     */
    public final int findClosestReachable(int cell, int unit, boolean ignoreSteps) {
        for (int i = 0; i < cellCount; ++i) {
            tempCost[i] = -1;
            tempDirection[i] = -1;
        }

        int word = unit << 2;
        int unitCell = unitPositions[word] + unitPositions[word + 1] * width;
        int unitType = unitPositions[word + 2] & 8191;
        byte kind = pathStateB.unitKinds[unitType];
        byte moveRange = game.movePoints(unit, unitType, false);
        // While the game is busy the flood is skipped, so tempCost stays -1 everywhere and the
        // result is -1.
        if (!GameLogic.isBusy()) {
            short[] stack = new short[quarterCells];
            short[] visit = new short[quarterCells];
            boolean[] notQueued = new boolean[cellCount];
            visit[0] = (short) cell;
            short visitCount = 1;
            tempCost[cell] = 0;

            while (visitCount > 0) {
                for (int i = 0; i < visitCount; ++i) {
                    stack[i] = visit[i];
                }

                short stackCount = visitCount;

                // Reset per level, so a cell is queued at most once per level but can come back in
                // a later level after a cheaper cost reaches it.
                for (int i = 0; i < cellCount; ++i) {
                    notQueued[i] = true;
                }

                int nextCount = 0;

                while (stackCount > 0) {
                    --stackCount;
                    short from = stack[stackCount];
                    short previousCost = tempCost[from];

                    for (int candidateDir = 0; candidateDir <= 5; ++candidateDir) {
                        int index = neighborIndex(from, candidateDir);
                        if (isPassable(index, kind) && isUnoccupied(index, moveLimit, blockers)) {
                            byte candidateCost = moveCost[kind][cellTerrain[index]];
                            // A cost that would exceed the unit's move points is never stored,
                            // which bounds the flood.
                            if ((tempCost[index] < 0 || previousCost + candidateCost < tempCost[index])
                                    && previousCost + candidateCost <= moveRange) {
                                tempCost[index] = (short) (previousCost + candidateCost);
                                tempDirection[index] = (byte) candidateDir;
                                if (notQueued[index]) {
                                    visit[nextCount] = (short) index;
                                    nextCount++;
                                    notQueued[index] = false;
                                }
                            }
                        }
                    }
                }

                visitCount = (short) nextCount;
            }

            // The start cell itself is excluded from the choice.
            tempCost[cell] = -1;
        }

        int bestIndex = -1;
        short bestDistance = -1;
        short bestCost = -1;

        for (int i = 0; i < cellCount; ++i) {
            if (tempCost[i] >= 0
                    && distance[i] >= 0
                    && distance[i] <= moveRange
                    && (isUnoccupied(i, unitCount, unitPositions) || i == unitCell)
                    && (ignoreSteps || tempSteps[i] <= 0)) {
                if (bestIndex < 0) {
                    bestIndex = i;
                    bestDistance = distance[i];
                    bestCost = tempCost[i];
                    cursorCost = bestCost;
                } else if (tempCost[i] <= bestCost && (distance[i] > bestDistance || tempCost[i] < bestCost)) {
                    bestIndex = i;
                    bestDistance = distance[i];
                    bestCost = tempCost[i];
                    cursorCost = bestCost;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Turns a packed skewed index back into grid coordinates. With width 5 and height 4,
     * hasLineOfSight sets centerRow 7 and halfRow 6, and index 21 gives i 3, j 3, ringY 1, ringX 2
     * and ringIndex 7.
     */
    private void locateRingCell(int idx) {
        int i = idx / halfRow;
        int j = idx % halfRow;
        ringY = centerRow + halfRow - rowWidth - i - j - 1;
        ringX = centerRow - i - (ringY + 1 >> 1) - 1;
        ringIndex = ringX + ringY * width;
    }

    /**
     * Maps grid x, y into the skewed pair that hasLineOfSight walks. With width 5 and height 4,
     * cell (2,1) becomes (3,3), which packs as 3 + 3*6 = 21 and maps back to (2,1).
     */
    private void computeRingOffset(int x, int y) {
        startX = x + (mapHeight - 1 - y >> 1);
        startY = centerRow - 1 - x - (y + 1 >> 1);
    }

    /**
     * Returns false when any cell on the walked line has terrain 2, either endpoint included, and
     * true otherwise.
     */
    public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        boolean clear = false;

        try {
            // The endpoints are ordered so the walk starts from the point with the larger or equal
            // x.
            if (x0 < x1 || x0 == x1 && y0 == y1) {
                int tmp = x0;
                x0 = x1;
                x1 = tmp;
                tmp = y0;
                y0 = y1;
                y1 = tmp;
            }

            // Writes the shared dimension fields that computeRingOffset and locateRingCell read.
            rowWidth = width;
            doubleWidth = width << 1;
            mapHeight = height;
            centerRow = (mapHeight >> 1) + rowWidth;
            halfRow = (mapHeight - 1 >> 1) + rowWidth;
            computeRingOffset(x0, y0);
            int startRingX = startX;
            int startRingY = startY;
            computeRingOffset(x1, y1);
            int endRingX = startX;
            int endRingY = startY;
            int dyAbs = endRingY - startRingY;
            int dxAbs = endRingX - startRingX;
            int ringDy;
            if (dyAbs < 0) {
                dyAbs = -dyAbs;
                // One step in skewed y moves the packed index by halfRow.
                ringDy = -halfRow;
            } else {
                ringDy = halfRow;
            }

            int ringDx;
            if (dxAbs < 0) {
                dxAbs = -dxAbs;
                ringDx = -1;
            } else {
                ringDx = 1;
            }

            int stepY = dyAbs << 1;
            int stepX = dxAbs << 1;
            int logicalY = startRingY * halfRow;
            int endLogicalY = endRingY * halfRow;
            locateRingCell(startRingX + logicalY);
            int prevRingIndex = ringIndex;
            if (cellTerrain[ringIndex] == 2) {
                return clear;
            }

            // Bresenham-style walk; a diagonal step also checks the cell it passes between.
            int cumulative;
            // The axis with the larger span steps every iteration, and the other steps when the
            // error term cumulative turns non-negative.
            if (stepX > stepY) {
                cumulative = stepY - (stepX >> 1);

                for (int curRingX = startRingX; curRingX != endRingX; startRingX = curRingX) {
                    if (cumulative >= 0) {
                        logicalY += ringDy;
                        cumulative -= stepX;
                    }

                    curRingX += ringDx;
                    cumulative += stepY;
                    locateRingCell(curRingX + logicalY);
                    // A move of two rows at once passes between cells, so the cell in the skipped
                    // row is checked as well.
                    if (ringIndex == prevRingIndex + doubleWidth) {
                        if (cellTerrain[ringIndex - rowWidth] == 2) {
                            return clear;
                        }
                    } else if (ringIndex + doubleWidth == prevRingIndex && cellTerrain[ringIndex + rowWidth] == 2) {
                        return clear;
                    }

                    if (cellTerrain[ringIndex] == 2) {
                        return clear;
                    }

                    prevRingIndex = ringIndex;
                }

                return !clear;
            } else {
                cumulative = stepX - (stepY >> 1);

                while (logicalY != endLogicalY) {
                    if (cumulative >= 0) {
                        startRingX += ringDx;
                        cumulative -= stepY;
                    }

                    logicalY += ringDy;
                    cumulative += stepX;
                    locateRingCell(startRingX + logicalY);
                    if (ringIndex == prevRingIndex + doubleWidth) {
                        if (cellTerrain[ringIndex - rowWidth] == 2) {
                            return clear;
                        }
                    } else if (ringIndex + doubleWidth == prevRingIndex && cellTerrain[ringIndex + rowWidth] == 2) {
                        return clear;
                    }

                    if (cellTerrain[ringIndex] == 2) {
                        return clear;
                    }

                    prevRingIndex = ringIndex;
                }

                return !clear;
            }
        } catch (Exception e) {
            return !clear;
        }
    }
}
