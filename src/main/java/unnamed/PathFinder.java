/*
 * Runs an A* search over a grid of up to 32 by 32 cells, bounded by mapWidth and mapHeight.
 * terrainCost gives each cell's entry cost, and 0 blocks the cell. All state is static: nodeData
 * packs per-cell search data into one long, and heap is a min-priority queue of cell indices keyed
 * on that data. findPath writes its result into pathX and pathY. Moves go in the eight DIRECTIONS,
 * with diagonals costing the same as straight steps.
 */
package unnamed;

public final class PathFinder
{
	private static short ROW_SHIFT = 5;
    static byte[] pathX = new byte[126];
    static byte[] pathY = new byte[126];
    private static byte pathLength;
    public static byte[][] terrainCost = new byte[32][32];
    /**
     * Per cell, indexed y * 32 + x: bits 0-15 hold the estimated total cost, 16-31 the cost so
     * far, 32-39 the parent x, 40-47 the parent y, and from bit 48 the search stamp.
     */
    private static long[] nodeData = new long[1024];  //marks the state for each node
    private static boolean searchAborted = false;
    /**
     * searchStamp marks cells open in the current search and closedStamp marks closed ones. Both
     * step by 2 per search, so marks left by earlier searches match neither.
     */
    private static long searchStamp = 1L;
    private static long closedStamp = 2L;
    private static short heuristic = 0;
    private static short currentNode = 0;
    private static byte curX = 0;
    private static byte curY = 0;
    private static short neighborNode = 0;
    private static byte nx = 0;
    private static byte ny = 0;
    private static short targetNode = 0;
    private static short newCost = 0;
    private static byte expanded = 0;
    private static boolean found = false;
    public static byte[][] DIRECTIONS = {
        { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 }
    };

    static int mapWidth = 0; //columns
    static int mapHeight = 0; //rows

    private static short[] heap = new short[1025];
    private static int heapSize = 0;

    // forgets the map of the last level: every cell free, no search marks
    static void reset()
    {
        for (int i = 0; i < 32; i++)
            for (int j = 0; j < 32; j++)
                terrainCost[i][j] = 1;
        for (int i = 0; i < nodeData.length; i++)
            nodeData[i] = 0L;
    }

    // finds a way over the 16-px cells from (startX, startY) to (destX, destY) into pathX/pathY, from the destination
    // (or, when the search gives up, its best open cell) back to the start; returns its length
    public static int findPath(int startX, int startY, int destX, int destY)
    {
		found = false; // found
		searchAborted = false; //searchAborted
		expanded = 0;
		searchStamp += 2L;
			closedStamp += 2L;
			// Stamps are read through a 7-bit mask, so they wrap back to 1 and 2 well before they
			// could outgrow it.
			if (searchStamp > 50)
			{
				searchStamp = 1;
				closedStamp = 2;
				// marks of old searches would read as this one's
				for (int i = 0; i < nodeData.length; i++)
					nodeData[i] = 0L;
			}
			heapSize = 0;
			currentNode = (short)((startY << ROW_SHIFT) + startX);
			targetNode = (short)((destY << ROW_SHIFT) + destX);
			nodeData[currentNode] = 0L;
			// The start cell is its own parent, which tells the path walk below where to stop; its
			// low bits give it an estimated cost of 2.
			nodeData[currentNode] = (2L | ((long)startX << 32) | ((long)startY << 40) | (searchStamp << 48));
			heapPush(currentNode);
			while(heapSize > 0 && !searchAborted)
			{
			currentNode = heapPop();
			curX = (byte)(currentNode & (1 << ROW_SHIFT) - 1);
			curY = (byte)(currentNode >> ROW_SHIFT);
			// A cell can sit in the heap more than once; copies popped after it is closed are
			// skipped.
			if( ((nodeData[currentNode] >> 48) & 127L) == closedStamp)
			continue;
			if (currentNode == targetNode)
			{
				nodeData[currentNode] &= ~0xff000000000000L;
				nodeData[currentNode] |= closedStamp << 48;
				found = true;
				break;
			  }

			  // After 127 expansions the search gives up, and the lowest-cost open cell becomes
			  // the end of the path.
			  if (expanded > 126)
			  {
				searchAborted = true;
				  break;
			  }
			  for (int i = 0; i < 8; i++)
			  {
				nx = (byte)(curX + DIRECTIONS[i][0]);
				ny = (byte)(curY + DIRECTIONS[i][1]);//recorre las 8 posiciones que podria tenerir a su alrededor
				neighborNode = (short)((ny << ROW_SHIFT) + nx);
			
				  if (nx < mapWidth && ny < mapHeight && nx >= 0 && ny >= 0 && ((nodeData[currentNode] >> 48) & 127L) != closedStamp && terrainCost[ny][nx] != 0)
				  {
					newCost = (short)(((nodeData[currentNode] >> 16) & 65535L) + terrainCost[ny][nx]);
					long stateBits;
					  // A neighbor is rewritten when this search has not stamped it yet, or when
					  // the new route is cheaper than its stored cost, which can reopen a closed
					  // cell.
					  if (((stateBits = (nodeData[neighborNode] >> 48) & 127L) != searchStamp && stateBits != closedStamp) || ((nodeData[neighborNode] >> 16) & 65535L) > newCost)
					  {
						// The heuristic is twice the Manhattan distance; e.g. a neighbor 3 columns
						// and 4 rows from the target gets 14.
						heuristic = (short) (2L * ((Math.abs(nx - destX) + Math.abs(ny - destY))));
						nodeData[neighborNode] = 0L;
						nodeData[neighborNode] = ((long)curX << 32) | ((long)curY << 40) | ((long)newCost << 16) | (newCost + heuristic & 65535L) | (searchStamp << 48);
						heapPush(neighborNode);
					  }
				  }
			  }
			  expanded++;
			  nodeData[currentNode] &= ~0xff000000000000L;
			  nodeData[currentNode] |= closedStamp << 48;
		}

		pathLength = 0;
		if (found || (!found && heapSize > 0))
		{
			byte curX, curY, nx, ny;
			if (!found)
			{
				currentNode = heapPop();
				curX = (byte)(currentNode & (1 << ROW_SHIFT) - 1);
				curY = (byte)(currentNode >> ROW_SHIFT);
				new StringBuffer().append("destination nowhere: ").append(curX).append("  ").append(curY).toString();
			}
			else
			{
				curX = (byte)destX;
				curY = (byte)destY;
			}
			pathX[pathLength] = curX;
			pathY[pathLength] = curY;
			pathLength++;
			// Follows parent coordinates back until it reaches a cell that is its own parent.
			nx = (byte)((nodeData[(curY << ROW_SHIFT) + curX] >> 32) & 255L);
			ny = (byte)((nodeData[(curY << ROW_SHIFT) + curX] >> 40) & 255L);
	
			while (curX != nx || curY != ny)
			{
				pathX[pathLength] = curX;
				pathY[pathLength] = curY;
				pathLength++;
				curX = nx;
				curY = ny;
				nx = (byte)((nodeData[(curY << ROW_SHIFT) + curX] >> 32) & 255L);
				ny = (byte)((nodeData[(curY << ROW_SHIFT) + curX] >> 40) & 255L);
			}

			pathX[pathLength] = curX;
			pathY[pathLength] = curY;
			pathLength++;
		}
		return pathLength;

	}

	private static void heapPush(short node)
	{
		// 1-based heap with slot 0 unused, hence 1025 slots. The new node rises while its key is
		// smaller than its parent's.
		int hole = ++heapSize;
		for (; hole != 1 && (nodeData[node] & 65535L) < (nodeData[heap[hole >> 1]] & 65535L); hole >>= 1)
		{
			heap[hole] = heap[hole >> 1];
		}

		heap[hole] = node;
	}

	private static short heapPop()
	{
		short top = heap[1];
		short last = heap[heapSize];
		heapSize--;
		int hole;
        int child;
		// Sifts the former last node down from the root, comparing it against the smaller child.
		for (hole = 1; hole << 1 <= heapSize; hole = child)
		{
			if ((child = hole << 1) < heapSize && (nodeData[heap[child]] & 65535L) > (nodeData[heap[child + 1]] & 65535L))
			{
				child++;
			}

			if ((nodeData[last] & 65535L) <= (nodeData[heap[child]] & 65535L))
			{
				break;
			}

			heap[hole] = heap[child];
		}

		heap[hole] = last;
		return top;
	}
}
