/*
 * Keeps a column-major grid of tile codes and paints it once into a 176 by 1024 off-screen image,
 * which draw then blits with a vertical scroll offset each frame. After init sizes the grid,
 * loadTileSheet must load the tile graphics before loadMap reads the map stream and paints each
 * tile. scrollBy and setScrollPosition move scrollY, and draw wraps the image so the map repeats
 * vertically.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

        int viewWidth;
        int viewHeight;
        Image[] tileImages;
        Image tileSheet;
        /** 整张地图的完整图像，渲染后复用 */
        Image mapImage;
        /**
         * Indexed [column][row]; -1 marks an empty cell.
         */
        public byte[][] tiles;
        byte[][] tileCache;

        int mapIndex = 1;
        int cols = 8;
        int rows = 32;
        int spacing = 16;
        int tileSize = 16;
        public int scrollX;
        public int scrollY;

        int pointerX = 0;
        int pointerY = 0;
        int lastX = 0;
        int lastY = 0;
        int holdX = 0;
        int holdY = 0;
        int curCol = 0;
        int curRow = 0;

        public TileMap() {
                // Mutable so loadMap can paint into it; 176 by 1024 is 11 columns by 64 rows of
                // 16-pixel tiles.
                mapImage = Image.createImage(176, 1024);
        }

        public void init(int viewWidth, int viewHeight, int cols, int rows, int spacing, int tileSize, int mapIndex, int scrollX, int scrollY) {
                this.viewWidth = viewWidth;
                this.viewHeight = viewHeight;
                this.scrollX = scrollX;
                this.scrollY = scrollY;
                this.tileSize = tileSize;
                this.spacing = spacing;
                this.cols = cols;
                this.rows = rows;
                this.mapIndex = mapIndex;
                this.tiles = new byte[cols][rows];
                for(int col = 0; col < cols; ++col) {
                        for(int row = 0; row < rows; ++row) {
                                this.tiles[col][row] = -1;
                        }
                }
        }

        public void resetState() {
                this.pointerX = 0;
                this.pointerY = 0;
                this.lastX = 0;
                this.lastY = 0;
                this.holdX = 0;
                this.holdY = 0;
                this.curCol = 0;
                this.curRow = 0;
        }

        /**
         * Nulls the first count entries of tileImages, so count must not exceed that array's
         * length; the other two arguments are ignored.
         */
        public void clearImages(int count, int unused1, int unused2) {
                for(int i = 0; i < count; ++i) {
                        this.tileImages[i] = null;
                }
        }

        /**
         * 复用整图做一次 drawImage。
         * 滚屏时分两段绘制实现循环地图。
         */
        public void draw(Graphics g) {
                try {
                        // Up to scrollY 819 (1024 - 205) one copy is drawn; past that, the image's
                        // bottom edge is in view, so a second copy fills in below it. Anchor 20 is
                        // TOP | LEFT.
                        if (scrollY <= 1024 - 205) {
                                g.drawImage(mapImage, 0, -scrollY, 20);
                        } else {
                                // Example: scrollY 900 puts this copy at y 124 and the next at y
                                // -900, so rows 900 to 1023 fill the screen top and map row 0
                                // follows.
                                g.drawImage(mapImage, 0, -(scrollY - 1024), 20);
                                g.drawImage(mapImage, 0, -scrollY, 20);
                        }
                } catch (Exception ex) {
                        System.out.println("1 " + tiles[curCol][curRow]);
                }
        }

        public void loadMap() {
                DataInputStream stream = null;

                try {
                        InputStream in = this.getClass().getResourceAsStream("map" + this.mapIndex + ".png");
                        stream = new DataInputStream(in);

                        Graphics g = mapImage.getGraphics();
                        g.setColor(0);

                        // Reads 11 columns of 64 bytes each, column by column. So tiles must be at
                        // least 11 by 64, and tileSheet must be loaded first. Otherwise the
                        // exception closes the stream and is thrown on to the caller.
                        for(int i = 0; i < 11; ++i) {
                                for(int j = 0; j < 64; ++j) {
                                        byte tile = stream.readByte();
                                        // Code -2 marks an empty cell in the stream and is stored
                                        // as -1. Sizes here are fixed at 16 pixels, independent of
                                        // the tileSize and spacing fields.
                                        if (tile != -2) {
                                                tiles[i][j] = tile;
                                                g.setClip(i * 16, j * 16, 16, 16);
                                                // Shifting the sheet left by tile * 16 aligns its
                                                // tile-th 16-pixel column with the clipped cell: for
                                                // tile 3 at column 2 the sheet lands at x -16,
                                                // showing sheet x 48 to 63 in cell x 32 to 47.
                                                g.drawImage(tileSheet, -tiles[i][j] * 16 + i * 16, j * 16, 20);
                                                g.setClip(0, 0, 176, 1024);
                                        } else {
                                                tiles[i][j] = -1;
                                        }
                                }
                        }

                        stream.close();
                        stream = null;
                } catch (Exception x) {
                        System.out.println("map_load()Error" + x);
                        try {
                                // stream is null if the failure came before it was assigned; that
                                // exception is swallowed here so the wrapped error still reaches
                                // the caller.
                                stream.close();
                        } catch (Exception e) {
                        }
                        throw new RuntimeException("map_load()Error" + x);
                }
        }

        public void loadTileSheet(int unused1, int unused2, int unused3) {
                try {
                        // A failure is only logged and tileSheet keeps its old value; while that
                        // is null, loadMap fails on its first drawn tile.
                        this.tileSheet = Image.createImage("/m" + this.mapIndex + ".png");
                } catch (Exception x) {
                        System.out.println("createCellImageError" + x);
                }
        }

        public void scrollBy(int amount) {
                // Positive amounts move toward the map top. Below zero the position jumps to 1024
                // instead of wrapping the remainder: 2 minus 5 gives 1024, which draw renders the
                // same as 0.
                this.scrollY -= amount;
                if (this.scrollY < 0) {
                        this.scrollY = 1024;
                }
        }

        public void setScrollPosition(int scrollX, int scrollY) {
                this.scrollX = scrollX;
                this.scrollY = scrollY;
        }

        public int getScrollY() {
                return this.scrollY;
        }
}
