/**
 * Draws a scrolling, wrap-around tile map from a tile sheet, keeping the visible tiles in an
 * offscreen ring buffer so that a one-tile scroll repaints only the newly exposed row or column.
 * load must run first to read the map and tile attributes. configure then derives the visible tile
 * counts and scroll limits, and createBuffer allocates the offscreen image. scrollTo moves the
 * cached top-left tile and redraws into that buffer through drawTile, and render copies the buffer
 * to the canvas in up to four pieces to undo the ring wrap.
 */
public final class TileMap {

    // <editor-fold defaultstate="collapsed" desc="Variable Declarations">
    private boolean loaded = false;
    /**
     * This is static, so a value read by load applies to every instance.
     */
    public static int tileSize = 20;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Tile ids in row-major order, mapWidth * mapHeight bytes, used as unsigned values.
     */
    private byte[] tileIndices;
    private int mapWidth;
    private int mapHeight;
    byte formatVersion;
    private byte[] tileFlags;
    private byte[] tileExtra;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private int[] tileIndexTable;
    public OffscreenImage tileSheet;
    private OffscreenImage buffer;
    private Painter painter;
    public static int tilesPerRow;
    private int viewWidth;
    private int viewHeight;
    /**
     * Map column and row of the tile held in the buffer's logical top-left slot.
     */
    private int cachedCol;
    private int cachedRow;
    /**
     * Ring offset in tiles: buffer slot offsetX holds column cachedCol, and the following columns
     * come after it modulo visibleCols.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Buffer size in tiles, one more than fits the view, so a partly shown tile at each edge is
     * covered.
     */
    private int visibleCols;
    private int visibleRows;
    // </editor-fold>

    public final void createBuffer( int w, int h ) {
        if ( loaded ) {
            // Example: w = 176 with tileSize 20 gives 8 + 1 + 1 = 10 columns, a 200-pixel-wide
            // image.
            int cols = w / tileSize + 1 + ( ( w % tileSize != 0 ) ? 1 : 0 );
            int rows = h / tileSize + 1 + ( ( h % tileSize != 0 ) ? 1 : 0 );
            // The image is created only once, so later calls with other sizes keep the first
            // image.
            if ( buffer == null ) {
                buffer = Platform.createMutableImage( cols * tileSize, rows * tileSize );
                painter = buffer.createPainter();
            }
        }
    }

    /**
     * Maps any x into 0..limit-1; for example wrap(-3, 5) = 2 and wrap(12, 5) = 2. limit must be
     * positive.
     */
    private static int wrap( int x, int limit ) {
        while ( x < 0 ) x += limit;
        if ( x >= limit ) x %= limit;
        return x;
    }

    public TileMap( int w, int h ) {
        viewWidth = w;
        viewHeight = h;
    }

    public final boolean scrollTo( int x, int y ) {
        if ( loaded ) {
            int oldcx = cachedCol;
            int oldcy = cachedRow;
            cachedCol = x / tileSize;
            cachedRow = y / tileSize;
            // Clamping keeps the cached window within the scroll limits set by configure.
            if ( cachedCol < minCol ) cachedCol = minCol;
            if ( cachedRow < minRow ) cachedRow = minRow;
            if ( cachedCol > maxCol ) cachedCol = maxCol;
            if ( cachedRow > maxRow ) cachedRow = maxRow;
            int dtx = cachedCol - oldcx;
            int dty = cachedRow - oldcy;
            if ( dtx == 0 && dty == 0 ) return false;
            int endCol = cachedCol + visibleCols;
            int endRow = cachedRow + visibleRows;
            int i;
            // A jump of two or more tiles repaints the whole window and resets the ring offsets.
            // This includes the first call after configure, because of the very negative cachedCol
            // it sets.
            if ( Math.abs( dtx ) >= 2 || Math.abs( dty ) >= 2 ) {
                offsetX = 0;
                offsetY = 0;
                for ( int j = cachedCol; j < endCol; ++j ) {
                    for ( i = cachedRow; i < endRow; ++i ) {
                        drawTile( j, i );
                    }
                }
                return true;
            }
            // The ring rotates by the one-tile step, so the slot that held the departing line is
            // reused. Example: with visibleCols 10, offsetX 0 and a move from column 5 to 6,
            // offsetX becomes 1, and drawTile(15, row) lands in slot wrap(15 - 6 + 1, 10) = 0,
            // which column 5 had occupied.
            offsetX = wrap( offsetX + dtx, visibleCols );
            offsetY = wrap( offsetY + dty, visibleRows );
            // Only the exposed edge is redrawn: the bottom row when moving down, the top row when
            // moving up, and likewise for columns; a diagonal step redraws one row and one column.
            if ( dty > 0 ) {
                for ( int j = cachedCol; j < endCol; ++j ) {
                    drawTile( j, endRow - 1 );
                }
            }
            if ( dty < 0 ) {
                for ( int j = cachedCol; j < endCol; ++j ) {
                    drawTile( j, cachedRow );
                }
            }
            if ( dtx > 0 ) {
                for ( i = cachedRow; i < endRow; ++i ) {
                    drawTile( endCol - 1, i );
                }
            }
            if ( dtx < 0 ) {
                for ( i = cachedRow; i < endRow; ++i ) {
                    drawTile( cachedCol, i );
                }
            }
            return true;
        }
        return false;
    }

    public final void render( int x, int y ) {
        int vcx = 0;
        int vcy = 0;
        int vcw = 0;
        int vch = 0;
        if ( loaded ) {
            // xx and yy are the view's pixel offsets inside the cached top-left tile.
            int xx = x - ( cachedCol * tileSize );
            int yy = y - ( cachedRow * tileSize );
            // vcw is how much of the view the buffer's tail, from slot offsetX to the image end,
            // can fill; the rest, vcx, comes from the buffer start. Example: tileSize 20,
            // visibleCols 10, offsetX 3, xx 7 and a view 176 wide give vcw = min(176, 133) = 133
            // and vcx = 43.
            vcw = Math.min( viewWidth, ( ( visibleCols - offsetX ) * tileSize ) - xx );
            vch = Math.min( viewHeight, ( ( visibleRows - offsetY ) * tileSize ) - yy );
            vcx = viewWidth - vcw;
            vcy = viewHeight - vch;
            if ( vcw > 0 && vch > 0 ) {
                Platform.getCanvas().setClip( 0, 0, vcw, vch );
                // Shifting by xx plus offsetX tiles puts the logical first pixel at screen 0, and
                // the clip stops the copy at the image end.
                Platform.getCanvas().drawImage( buffer, -( xx + offsetX * tileSize ), -( yy + offsetY * tileSize ), 20 );
            }
            if ( vcx > 0 && vch > 0 ) {
                Platform.getCanvas().setClip( vcw, 0, vcx, vch );
                // The wrapped part starts at buffer pixel 0, so it is drawn at the seam x = vcw.
                Platform.getCanvas().drawImage( buffer, vcw, -( yy + offsetY * tileSize ), 20 );
            }
            if ( vcw > 0 && vcy > 0 ) {
                Platform.getCanvas().setClip( 0, vch, vcw, vcy );
                Platform.getCanvas().drawImage( buffer, -( xx + offsetX * tileSize ), vch, 20 );
            }
            if ( vcx > 0 && vcy > 0 ) {
                Platform.getCanvas().setClip( vcw, vch, vcx, vcy );
                Platform.getCanvas().drawImage( buffer, vcw, vch, 20 );
            }
        } else {
            // When not loaded, tiles are drawn straight onto the canvas, translated by the
            // sub-tile offset, and the translation is undone afterwards.
            cachedCol = x / tileSize;
            cachedRow = y / tileSize;
            if ( cachedCol < minCol ) cachedCol = minCol;
            if ( cachedRow < minRow ) cachedRow = minRow;
            if ( cachedCol > maxCol ) cachedCol = maxCol;
            if ( cachedRow > maxRow ) cachedRow = maxRow;
            int endCol = cachedCol + visibleCols;
            int endRow = cachedRow + visibleRows;
            painter = Platform.getCanvas();
            offsetX = 0;
            offsetY = 0;
            int xx = x - ( cachedCol * tileSize );
            int yy = y - ( cachedRow * tileSize );
            painter.translate( -xx, -yy );
            for ( int j = cachedCol; j < endCol; ++j ) {
                for ( int i = cachedRow; i < endRow; ++i ) {
                    drawTile( j, i );
                }
            }
            Platform.getCanvas().translate( xx, yy );
        }
    }

    private void drawTile( int col, int row ) {
        // Row and column wrap around the map, so positions outside the map repeat it.
        int tile = tileIndices[ wrap( col, mapWidth ) + wrap( row, mapHeight ) * mapWidth ] & 0xFF;
        // The top two flag bits choose the transform passed to drawRegion.
        int mask = tileFlags[ tile ] & 0xC0;
        int destX = wrap( col - cachedCol + offsetX, visibleCols ) * tileSize;
        int destY = wrap( row - cachedRow + offsetY, visibleRows ) * tileSize;
        int cell = tile - 1;
        // Id 0 draws nothing, and ids 1 and 2 use sheet cells 0 and 1.
        if ( tile == 0 ) return;
        // load stores cell minus 3, so adding 2 yields cell minus 1, the same shift as ids 1 and
        // 2. For example, a stored cell 10 becomes 7, then 9.
        if ( tile > 2 ) cell = tileIndexTable[ tile - 3 ] + 2;
        int transform = 0;
        switch ( mask ) {
        case 64: {
            transform = 2;
            break;
        }
        case 128: {
            transform = 1;
            break;
        }
        case 192: {
            transform = 3;
            break;
        }
        }
        // Clipping to the destination slot keeps the draw from spilling into neighbouring slots.
        painter.setClip( destX, destY, tileSize, tileSize );
        // Sheet cells run row by row, tilesPerRow to a row. For example, cell 9 with 4 per row
        // comes from column 1, row 2.
        painter.drawRegion(
                tileSheet,
                ( cell % tilesPerRow ) * tileSize,
                ( cell / tilesPerRow ) * tileSize,
                tileSize,
                tileSize,
                transform,
                destX,
                destY,
                20
        );
    }

    public final void load( DataReader reader ) {
        // Read order is fixed: version, tile size, one skipped byte, width, height, tile ids,
        // table, flags, extra bytes, then a trailing short that is discarded.
        formatVersion = reader.readByte();
        tileSize = reader.readByte();
        reader.readByte();
        mapWidth = reader.readShort();
        mapHeight = reader.readShort();
        loaded = true;
        int k;
        tileIndices = new byte[ mapWidth * mapHeight ];
        reader.readFully( tileIndices );
        int entryCount = reader.readByte() & 0xFF;
        // The table is one longer than the stored byte, and the flag arrays below add 3 more, so
        // ids up to tableSize + 2 can be indexed.
        int tableSize = ( reader.readByte() & 0xFF ) + 1;
        tileIndexTable = new int[ tableSize ];
        for ( k = entryCount; k > 0; --k ) {
            int cell = reader.readShort();
            // Each entry is a cell short followed by an id byte. Ids start at 3, which the index
            // subtracts.
            tileIndexTable[ ( reader.readByte() & 0xFF ) - 3 ] = cell - 3;
        }
        byte defaultFlag = reader.readByte();
        tileFlags = new byte[ tableSize + 3 ];
        tileExtra = new byte[ tableSize + 3 ];
        // Every id gets the default flag, then ids 0 to 2 are cleared so they are drawn
        // untransformed.
        for ( k = tileFlags.length - 1; k >= 0; --k ) {
            tileFlags[ k ] = defaultFlag;
        }
        tileFlags[ 0 ] = 0x0;
        tileFlags[ 1 ] = 0x0;
        tileFlags[ 2 ] = 0x0;
        // Each override list is a short count followed by that many pairs of id byte and value
        // byte.
        for ( k = reader.readShort(); k-- > 0; ) {
            int index = reader.readByte() & 0xFF;
            tileFlags[ index ] = reader.readByte();
        }
        for ( k = reader.readShort(); k-- > 0; ) {
            int index = reader.readByte() & 0xFF;
            tileExtra[ index ] = reader.readByte();
        }
        reader.readShort();
    }

    public final void configure( int w2t, int h2t, int w, int h ) {
        int dwidth = 1;
        int dheight = 1;
        int numTilesWide = mapWidth * dwidth;
        int numTilesHigh = mapHeight * dheight;
        pixelWidth = numTilesWide * tileSize;
        pixelHeight = numTilesHigh * tileSize;
        // Uses the same rounding as createBuffer, then the counts are capped at the map size.
        visibleCols = viewWidth / tileSize + 1 + ( ( viewWidth % tileSize != 0 ) ? 1 : 0 );
        visibleRows = viewHeight / tileSize + 1 + ( ( viewHeight % tileSize != 0 ) ? 1 : 0 );
        if ( visibleCols > numTilesWide ) visibleCols = numTilesWide;
        if ( visibleRows > numTilesHigh ) visibleRows = numTilesHigh;
        minCol = 0 * mapWidth;
        minRow = 0 * mapWidth;
        // Scrolling stops when the window's last column meets the map edge. For example, a 30-wide
        // map with 10 visible columns gives maxCol 20.
        maxCol = 1 * mapWidth - visibleCols;
        maxRow = 1 * mapHeight - visibleRows;
        // This far-off column makes the next scrollTo see a jump of at least two tiles and repaint
        // the whole buffer.
        cachedCol = 0xC0000000;
    }
}
