/*
 * Reads a tile map from a binary resource and then updates and draws it layer by layer. load opens
 * the resource and read parses it: after a fixed header come the cell size, a label, and the layer
 * count and grid size. Each layer then brings its optional cell grid, its objects, its zones and
 * its trigger zones. When a label reader is given, it supplies each label object while the stored
 * string is still read past. Images are attached after loading through bindImages, and update and
 * draw forward to each layer in array order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // 成员变量
    public final int width;
    public final int height;
    public final TileLayer[] layers;
    /**
     * Either the map's UTF string or, when a label reader is used, the object it returned.
     */
    public Object label;

    // 构造方法
    private TileMap(Object label, short mapCols, short mapRows, short cellWidth, short cellHeight, int background, TileLayer[] layers) {
        this.label = label;
        this.layers = layers;
        // Pixel size is cells times cell size: for example, 20 columns of 16-pixel cells gives a
        // width of 320.
        this.width = mapCols * cellWidth;
        this.height = mapRows * cellHeight;
    }

    // 加载方法
    public static final TileMap load(String resName, SpriteSet sprites, RolePlayingCanvas cellFilter) throws IOException, IllegalArgumentException {
        return loadResource(resName, sprites, cellFilter, null);
    }

    private static TileMap loadResource(String resName, SpriteSet sprites, RolePlayingCanvas cellFilter, ObjectReader labels) throws IOException, IllegalArgumentException {
        // The resource is resolved through the class of the resName string itself.
        return read(resName.getClass().getResourceAsStream(resName), sprites, cellFilter, labels);
    }

    private static TileMap read(InputStream inputStream, SpriteSet sprites, RolePlayingCanvas cellFilter, ObjectReader labels) throws IOException, IllegalArgumentException {
        DataInputStream dis = new DataInputStream(new BufferedSource(inputStream));
        try {
            // 校验文件头
            if ((dis.readByte() & 0xFF) != 0x88 || dis.readByte() != 0x4D || dis.readByte() != 0x41 || dis.readByte() != 0x50 || (dis.readByte() & 0xFF) != 5) {
                throw new IllegalArgumentException("\u573a\u666f\u6570\u636e\u4e0d\u6b63\u786e\u3002");
            }
            // This flag is read only to keep the stream aligned; its value is ignored.
            dis.readBoolean();
            int background = dis.readInt();
            short cellWidth = dis.readShort();
            short cellHeight = dis.readShort();
            Object label;
            if (labels == null) {
                label = dis.readUTF();
            } else {
                // The stored string must still be consumed even though the reader supplies the
                // label; otherwise every later field would be read from the wrong offset.
                dis.readUTF();
                label = labels.readObject();
            }
            // The count is an unsigned byte, so 0xC8 gives 200 layers rather than -56.
            TileLayer[] layers = new TileLayer[dis.readByte() & 0xFF];
            short mapCols = dis.readShort();
            short mapRows = dis.readShort();
            for (int i = 0; i < layers.length; ++i) {
                String layerName = dis.readUTF();
                TileLayer layer;
                if (dis.readBoolean()) {
                    // Cells are stored row-major: with 3 columns, the fourth short read lands at
                    // column 0 of row 1.
                    short[][] cells = new short[mapRows][mapCols];
                    // The last argument is true only for the first layer.
                    layer = new TileLayer(cells, mapCols, mapRows, cellWidth, cellHeight, layerName, background, i == 0);
                    for (int row = 0; row < mapRows; ++row) {
                        for (int col = 0; col < mapCols; ++col) {
                            layer.setCell(col, row, dis.readShort());
                        }
                    }
                } else {
                    layer = new TileLayer(mapCols, mapRows, cellWidth, cellHeight, layerName, background, i == 0);
                }

                // 读取图层对象
                short objectCount = dis.readShort();
                for (int j = 0; j < objectCount; ++j) {
                    Sprite obj;
                    if (sprites == null) {
                        // Java evaluates arguments left to right, so the short index and the two
                        // ints are read in file order.
                        obj = new ImageSprite(dis.readShort(), dis.readInt(), dis.readInt());
                    } else {
                        obj = new Actor(AnimSprite.copyOf(sprites.sequences[dis.readShort()]), dis.readInt(), dis.readInt());
                    }
                    Object data;
                    if (dis.readBoolean()) {
                        if (labels == null) {
                            data = dis.readUTF();
                        } else {
                            dis.readUTF();
                            data = labels.readObject();
                        }
                    } else {
                        data = null;
                    }
                    obj.tag = data;
                    // The filter may return a different object, which is then added in place of
                    // the original, or null to drop it.
                    if (cellFilter == null || (obj = cellFilter.filter(obj)) != null) {
                        layer.addObject(obj);
                    }
                }

                // 读取区域
                short zoneCount = dis.readShort();
                for (int j = 0; j < zoneCount; ++j) {
                    int zx = dis.readInt();
                    int zy = dis.readInt();
                    int zw = dis.readInt();
                    int zh = dis.readInt();
                    Object data;
                    // Plain zones always carry a data string, unlike objects and trigger zones,
                    // which have a presence flag first.
                    if (labels == null) {
                        data = dis.readUTF();
                    } else {
                        dis.readUTF();
                        data = labels.readObject();
                    }
                    layer.addZone(new Effect(zx, zy, zw, zh, data));
                }

                // 读取触发区域
                short triggerCount = dis.readShort();
                for (int j = 0; j < triggerCount; ++j) {
                    int zx = dis.readInt();
                    int zy = dis.readInt();
                    int zw = dis.readInt();
                    int zh = dis.readInt();
                    Object data;
                    if (dis.readBoolean()) {
                        if (labels == null) {
                            data = dis.readUTF();
                        } else {
                            dis.readUTF();
                            data = labels.readObject();
                        }
                    } else {
                        data = null;
                    }
                    layer.addTriggerZone(new Effect(zx, zy, zw, zh, data));
                }
                layers[i] = layer;
            }
            return new TileMap(label, mapCols, mapRows, cellWidth, cellHeight, background, layers);
        } finally {
            // Failure to close is swallowed, so it cannot hide the result or an exception from
            // parsing.
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    // 绑定图像
    public final void bindImages(Image[] imageCache) {
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i].bindImages(imageCache);
        }
    }

    // 通过图层名查找
    public final TileLayer findLayer(String name) {
        for (int i = 0; i < this.layers.length; ++i) {
            // Returns the first layer with an equal name, or null when there is none.
            if (this.layers[i].name.equals(name)) {
                return this.layers[i];
            }
        }
        return null;
    }

    // 更新各图层
    public final void update() {
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i].update();
        }
    }

    // 绘制地图
    public final void draw(Graphics g, Image[] imageCache, int x, int y, int w, int h, int adjust, int extra, boolean flip) {
        // Each layer's objects are drawn right after its tiles, so a later layer's tiles paint
        // over an earlier layer's objects.
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i].drawTiles(g, imageCache, x, y, w, h, adjust, extra, flip);
            this.layers[i].drawObjects(g, x, y, w, h, adjust, extra);
        }
    }
}
