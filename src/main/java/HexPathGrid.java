public final class HexPathGrid {

    /**
     * Steps for directions 0..5 on a grid where odd rows are shifted. The x step depends on the
     * parity of the current row. Direction d and (d + 3) % 6 are always opposite.
     */
    public static final int[] oddRowDx = {1, 1, 1, 0, -1, 0};
    public static final int[] evenRowDx = {0, 1, 0, -1, -1, -1};
    public static final int[] rowDy = {-1, 0, 1, 1, 0, -1};
    public int width;
    public int height;
    public int cellCount;
    public SpriteSheet pathStateA;
    public SpriteSheet pathStateB;
    public byte[][] moveCost;
    public byte[] terrainTypes;
    public byte[] terrainFlags;
    public short[] cellTerrain;
    /**
     * Same four-short layout as unitPositions; only the x and y slots are read here.
     */
    public short[] blockers;
    /**
     * Four shorts per unit: x, y, then a word whose low 13 bits index cellKinds and stepCost. This
     * field and unitCount are not set by the constructor and must be assigned before searching.
     */
    public short[] unitPositions;
    public int moveLimit;
    public int unitCount;
    public int quarterCells;
    private int ringX;
    private int ringY;
    private int startX;
    private int startY;
    private int halfWidth;
    private int doubleWidth;
    private int mapHeight;
    private int halfRow;
    private int centerRow;
    private int ringIndex;
    public int cursorX;
    public int cursorY;
    public int cursorIndex;
    public int cursorCost;
    /**
     * A negative value means the cell has no known distance; every selection here requires it to
     * be at least 0.
     */
    public short[] distance;
    public short[] tempCost;
    public short[] tempSteps;
    public byte[] bestDirection;
    public byte[] tempDirection;
    private short[] reachCount;
    public GameLogic level;

    public HexPathGrid(GameLogic level, int widthCells, int heightCells, short[] cellTerrain,
                       SpriteSheet pathStateA, SpriteSheet pathStateB) {
        width = widthCells;
        height = heightCells;
        this.level = level;
        // These tables are shared with level by reference, not copied.
        moveCost = this.level.moveCostTable;
        terrainTypes = this.level.terrainTypeData;
        terrainFlags = this.level.terrainFlagData;
        this.cellTerrain = cellTerrain;
        this.pathStateA = pathStateA;
        this.pathStateB = pathStateB;
        cellCount = width * height;
        // Bounds the per-ring buffers used by both flood fills.
        quarterCells = cellCount >> 2;
        distance = new short[cellCount];
        bestDirection = new byte[cellCount];
        tempCost = new short[cellCount];
        tempDirection = new byte[cellCount];
        tempSteps = new short[cellCount];
        reachCount = new short[cellCount];
        halfWidth = width;
        doubleWidth = width << 1;
        mapHeight = height;
        halfRow = mapHeight / 2 + halfWidth;
        centerRow = (mapHeight - 1) / 2 + halfWidth;
        startX = 0;
        startY = 0;
        ringX = 0;
        ringY = 0;
        ringIndex = 0;
    }

    /**
     * Scores every cell by how many matching units can reach it, weighted by closeness, then
     * returns the best free cell or targetCell.
     */
    public final int markReachable(int moveMask, int moveRange, int maxDistance, int targetCell, int excludeKey) {
        for (int cell = 0; cell < cellCount; ++cell) {
            reachCount[cell] = 0;
        }

        for (int unit = 0; unit < unitCount; ++unit) {
            int word = unit << 2;
            int unitKey = unitPositions[word + 2] & 8191;
            // A unit counts if its kind equals moveMask. With moveMask 6, every unit except index
            // excludeKey counts as well.
            if (pathStateB.cellKinds[unitKey] == moveMask || moveMask == 6 && unit != excludeKey) {
                short unitX = unitPositions[word];
                short unitY = unitPositions[word + 1];
                int limit = moveRange;
                short y = unitY;
                short x = unitX;
                HexPathGrid grid = this;
                // One ring of more than cellCount / 4 cells would overflow these buffers.
                short[] stack = new short[grid.quarterCells];
                short[] visit = new short[grid.quarterCells];
                boolean[] visitedFlags = new boolean[grid.cellCount];
                int start = x + y * grid.width;

                // In visitedFlags, true means the cell has not been reached yet.
                for (int i = 0; i < grid.cellCount; ++i) {
                    visitedFlags[i] = true;
                }

                visit[0] = (short) start;
                short visitCount = 1;
                // Cells closer to the unit receive a higher weight.
                int weight = limit + 2;
                // With moveRange 3 the unit's cell gets 5, then cells 1 to 4 steps away get 4, 3,
                // 2 and 1.
                grid.reachCount[start] = (short) (grid.reachCount[start] + weight);
                visitedFlags[start] = false;
                for (int ring = 0; ring <= limit && visitCount > 0; ++ring) {
                    --weight;
                    for (int i = 0; i < visitCount; ++i) {
                        stack[i] = visit[i];
                    }

                    short stackCount = visitCount;
                    visitCount = 0;

                    while (stackCount > 0) {
                        --stackCount;
                        short cellIdx = stack[stackCount];
                        for (int dir = 0; dir <= 5; ++dir) {
                            int nb;
                            if ((nb = grid.neighborIndex(cellIdx, dir)) >= 0 && visitedFlags[nb]) {
                                grid.reachCount[nb] = (short) (grid.reachCount[nb] + weight);
                                visitedFlags[nb] = false;
                                visit[visitCount++] = (short) nb;
                            }
                        }
                    }
                }
            }
        }

        // Starting at 0 admits only positive totals; ties keep the lowest index.
        short bestCount = 0;
        int bestPlaceIndex = -1;

        int count;
        for (count = 0; count < cellCount; ++count) {
            if (isUnoccupied(count, unitCount, unitPositions)
                    && bestCount < reachCount[count]
                    && distance[count] <= maxDistance
                    && distance[count] >= 0) {
                bestCount = reachCount[count];
                bestPlaceIndex = count;
            }
        }

        // Second pass drops the maxDistance limit.
        if (bestPlaceIndex < 0) {
            for (count = 0; count < cellCount; ++count) {
                if (isUnoccupied(count, unitCount, unitPositions)
                        && bestCount < reachCount[count]
                        && distance[count] >= 0) {
                    bestCount = reachCount[count];
                    bestPlaceIndex = count;
                }
            }
        }

        int chosenCell;
        // targetCell is kept unless another cell beats its total strictly.
        if (bestPlaceIndex >= 0 && bestCount > reachCount[targetCell]) {
            chosenCell = bestPlaceIndex;
        } else {
            chosenCell = targetCell;
        }

        return chosenCell;
    }

    /**
     * Tries to keep heading curDir, then turns by +1, then -1; returns the first direction that
     * works, or -1.
     */
    public final int chooseMoveDirection(int targetCell, int fromCell, int curDir, int moveMask, int remainingSteps) {
        int[] dirOffsets = {0, 1, -1};

        // Budget left after paying the terrain cost of targetCell.
        int remaining = remainingSteps - moveCost[moveMask][cellTerrain[targetCell]];

        for (int attempt = 0; attempt < 3; ++attempt) {
            int nextDir;
            // This wrap only covers -1 and 6, so curDir must be 0..5.
            if ((nextDir = curDir + dirOffsets[attempt]) < 0) {
                nextDir = 5;
            } else if (nextDir > 5) {
                nextDir = 0;
            }

            // Opposite direction of nextDir.
            int nb = nextDir - 3;
            if (nb < 0) {
                nb += 6;
            }

            int idx;
            // Checks the cell behind fromCell relative to nextDir.
            if ((idx = neighborIndex(fromCell, nb)) != -1
                    && isPassable(idx, moveMask)
                    && distance[idx] >= 0 && distance[idx] <= remaining) {
                return nextDir;
            }
        }

        return -1;
    }

    /**
     * Returns -1 for off-grid neighbours; dir must be 0..5.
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

    public final void advanceCursor(int dir) {
        // Parity is taken from the row before the step; off-grid positions are kept and
        // cursorIndex becomes -1.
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

    public final boolean isPassable(int idx, int moveMask) {
        // A negative move cost marks terrain impassable. The bounds check also rejects the -1 from
        // neighborIndex.
        return idx >= 0 && idx < cellCount && moveCost[moveMask][cellTerrain[idx]] >= 0;
    }

    /**
     * Linear scan over the first units entries, four shorts each.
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
     * Lowers distance[cell] through any passable neighbour with a known distance; returns the last
     * improved cost, or -1.
     */
    public final int relaxDistance(int cell, int moveMask) {
        int bestCost = -1;
        for (int dir = 0; dir <= 5; ++dir) {
            int nb = neighborIndex(cell, dir);
            if (isPassable(nb, moveMask) && distance[nb] != -1) {
                int cand = distance[nb] + moveCost[moveMask][cellTerrain[nb]];
                if (distance[cell] < 0 || cand < distance[cell]) {
                    bestCost = cand;
                    // Stores the direction from the neighbour back to this cell.
                    bestDirection[cell] = (byte) ((dir + 3) % 6);
                    distance[cell] = (short) cand;
                }
            }
        }
        return bestCost;
    }

    /**
     * Turn count between two directions, 0..3; for example, 1 and 5 give 2.
     */
    public static int hexDistance(int srcDir, int targetDir) {
        int raw = srcDir > targetDir ? srcDir - targetDir : targetDir - srcDir;
        if (raw > 3) {
            raw = 6 - raw;
        }
        return raw;
    }

    /**
     * Floods from cell within the unit's move budget, avoiding blockers, then picks the cheapest
     * qualifying cell. Returns -1 if none qualifies.
     */
    public final int findClosestReachable(int cell, int unit, boolean ignoreSteps) {
        for (int i = 0; i < cellCount; ++i) {
            tempCost[i] = -1;
            tempDirection[i] = -1;
        }

        int word = unit << 2;
        int unitCell = unitPositions[word] + unitPositions[word + 1] * width;
        int terrainKey = unitPositions[word + 2] & 8191;
        byte movemask = pathStateB.cellKinds[terrainKey];
        byte mp = level.stepCost(unit, terrainKey, false);
        byte moveRange = mp;
        int startCell = cell;
        byte mode = movemask;
        HexPathGrid grid = this;
        // While busy no fill happens, tempCost stays -1 and the result is -1.
        if (!GameLogic.isBusy()) {
            short[] stack = new short[grid.quarterCells];
            short[] visit = new short[grid.quarterCells];
            boolean[] notQueued = new boolean[grid.cellCount];
            visit[0] = (short) startCell;
            short visitCount = 1;
            grid.tempCost[startCell] = 0;

            while (visitCount > 0) {
                for (int i = 0; i < visitCount; ++i) {
                    stack[i] = visit[i];
                }

                short stackCount = visitCount;

                // Reset each wave, so a cell whose cost drops later is queued again in the next
                // wave.
                for (int i = 0; i < grid.cellCount; ++i) {
                    notQueued[i] = true;
                }

                int nextCount = 0;

                while (stackCount > 0) {
                    --stackCount;
                    short from = stack[stackCount];
                    short previousCost = grid.tempCost[from];

                    for (int candidateDir = 0; candidateDir <= 5; ++candidateDir) {
                        int index = grid.neighborIndex(from, candidateDir);
                        if (grid.isPassable(index, mode) && grid.isUnoccupied(index, grid.moveLimit, grid.blockers)) {
                            byte candidateCost = grid.moveCost[mode][grid.cellTerrain[index]];
                            if ((grid.tempCost[index] < 0 || previousCost + candidateCost < grid.tempCost[index])
                                    && previousCost + candidateCost <= moveRange) {
                                grid.tempCost[index] = (short) (previousCost + candidateCost);
                                // Direction of the step into the cell.
                                grid.tempDirection[index] = (byte) candidateDir;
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

            // Cleared so the start cell is never chosen.
            grid.tempCost[startCell] = -1;
        }

        int bestIndex = -1;
        short bestDistance = -1;
        short bestCost = -1;

        for (int dir = 0; dir < cellCount; ++dir) {
            if (tempCost[dir] >= 0
                    && distance[dir] >= 0
                    && distance[dir] <= moveRange
                    && (isUnoccupied(dir, unitCount, unitPositions) || dir == unitCell)
                    && (ignoreSteps || tempSteps[dir] <= 0)) {
                if (bestIndex < 0) {
                    bestIndex = dir;
                    bestDistance = distance[dir];
                    bestCost = tempCost[dir];
                    cursorCost = bestCost;
                } else if (tempCost[dir] <= bestCost && (distance[dir] > bestDistance || tempCost[dir] < bestCost)) {
                    bestIndex = dir;
                    bestDistance = distance[dir];
                    bestCost = tempCost[dir];
                    cursorCost = bestCost;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Decodes a packed index back to grid cell ringX, ringY and ringIndex. It inverts
     * computeRingOffset using the values set in hasLineOfSight.
     */
    private void locateRingCell(int idx) {
        int i = idx / halfRow;
        int j = idx % halfRow;
        ringY = centerRow + halfRow - halfWidth - i - j - 1;
        ringX = centerRow - i - (ringY + 1 >> 1) - 1;
        ringIndex = ringX + ringY * width;
    }

    /**
     * With width 4 and height 6, cell (1,1) maps to (3,4); packed as 3 + 4 * 6 = 27, it decodes
     * back to cell 5.
     */
    private void computeRingOffset(int x, int y) {
        startX = x + (mapHeight - 1 - y >> 1);
        startY = centerRow - 1 - x - (y + 1 >> 1);
    }

    /**
     * Returns false if any cell on the line, including both ends, has terrain 2; returns true
     * otherwise.
     */
    public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        boolean clear = false;

        try {
            // Ordering the endpoints makes the answer independent of argument order when the x
            // values differ.
            if (x0 < x1 || x0 == x1 && y0 == y1) {
                int tmp = x0;
                x0 = x1;
                x1 = tmp;
                tmp = y0;
                y0 = y1;
                y1 = tmp;
            }

            // Recomputed here so the transforms below always use these values.
            halfWidth = width;
            doubleWidth = width << 1;
            mapHeight = height;
            centerRow = (mapHeight >> 1) + halfWidth;
            halfRow = (mapHeight - 1 >> 1) + halfWidth;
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
                // One row in the packed index is halfRow wide.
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
                    // A move of two rows in one step passes between cells, so the cell in between
                    // is checked too.
                    if (ringIndex == prevRingIndex + doubleWidth) {
                        if (cellTerrain[ringIndex - halfWidth] == 2) {
                            return clear;
                        }
                    } else if (ringIndex + doubleWidth == prevRingIndex && cellTerrain[ringIndex + halfWidth] == 2) {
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
                        if (cellTerrain[ringIndex - halfWidth] == 2) {
                            return clear;
                        }
                    } else if (ringIndex + doubleWidth == prevRingIndex && cellTerrain[ringIndex + halfWidth] == 2) {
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
            // Any exception during the walk counts as a clear line.
            return !clear;
        }
    }
}
