/*
 * Loads a frame animation from a binary resource with a JACK010 header and draws it with MIDP
 * images. The constructor calls load, which checks the header and then reads image paths, sprite
 * regions, per-frame boxes, per-frame parts and sequences in that order. It finishes by calling
 * computeSizes, which stores each frame's width and height. paint loads images lazily the first
 * time a sprite needs one. paint, getFrameSize, getAttackBox and getBodyBox all resolve a
 * (sequence, frame) pair to a frame index through sequence, and replace values at or past the end
 * with 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {

    /**
     * Images DataModel
     */
    private Image[] images = null;
    /**
     * load reads this as a signed byte and then uses it as the length of images and imagePaths.
     */
    private int imageCount = 1;
    /**
     * Each entry is the animation file's directory followed by the stored name, and entries are
     * indexed by a sprite's image index.
     */
    public String[] imagePaths = null;

    /**
     * Sprites DataModel
     */
    private short[][] sprites = null;
    /**
     * Each frame has eight shorts: [0..3] is the body box as x1,y1,x2,y2 and [4..7] is the attack
     * box in the same layout, as getBodyBox and getAttackBox read them.
     */
    private short[][] frames = null;
    /**
     * Each frame has a list of parts {spriteIndex, offsetX, offsetY, transformCode}. paint draws
     * them in array order, so later parts cover earlier ones.
     */
    private short[][][] frameParts = null;
    /**
     * Each row lists the frame indexes of one sequence; paint's seq picks the row and its frame
     * picks the position.
     */
    public short[][] sequence = null;

    /**
     * Holds {width, height} for each frame as filled by computeSizes, indexed by frame index like
     * frames and frameParts.
     */
    private int[][] sizes = null;

    /**
     * The boolean from load is not checked, so a failed load leaves whichever tables were filled
     * before the failure.
     */
    public Animation(String str) {
        load(this, str);
    }

    /**
     * Does nothing when a is null. sizes and imageCount are left as they are.
     */
    static void clear(Animation a) {
        if (a == null) {
            return;
        }

        a.images = null;
        a.imagePaths = null;
        a.sprites = null;
        a.frames = null;
        a.frameParts = null;
        a.sequence = null;
    }

    /**
     * Returns 0 for a null animation; otherwise returns the number of sequences.
     */
    static int getSequenceCount(Animation a) {
        if (a == null) {
            return 0;
        }
        return a.sequence.length;
    }

    /**
     * Unlike paint, this does not range-check i.
     */
    static int getFrameCount(Animation a, int i) {
        if (a == null) {
            return 0;
        }
        return a.sequence[i].length;
    }

    /**
     *
     * @param a
     * @param g
     * @param x 坐标
     * @param y 坐标
     * @param seq 动画数据
     * @param frame 帧数
     * @param dir 是否水平翻转
     */
    public static void paint(Animation a, Graphics g, int x, int y, int seq, int frame, boolean dir) {
        if (a == null) {
            return;
        }

        // A sequence or frame index past the end falls back to 0 instead of failing.
        if (seq >= a.sequence.length) {
            seq = 0;
        }

        if (frame > a.sequence[seq].length - 1) {
            frame = 0;
        }

        // frameId is the index into frames, frameParts and sizes.
        int frameId = a.sequence[seq][frame];

        for (int p = 0; p < a.frameParts[frameId].length; p++) {
            // 首先定位区域
            int shiftX = 0, shiftY = 0;
            // part is {spriteIndex, x offset, y offset, transform code}, and sprite is {source x,
            // source y, width, height, image index}.
            short[] part = a.frameParts[frameId][p]; // 遍历单帧每个部分，选出了块部分的数据
            short[] sprite = a.sprites[part[0]]; // 选出了图片区域
            int transform = 0; // 翻转

            // File transform codes map to MIDP transform constants here. Rotating or mirroring
            // moves the drawn region, so shiftX and shiftY shift it back by the sprite width sprite[2] or
            // height sprite[3]. For example, code 2 maps to ROT180, and a 10x20 sprite is drawn shifted
            // by (-10, -20).
            switch (part[3]) {
                // byte transform
                // #define TRANS_NONE 0
                // #define TRANS_ROT90 5
                // #define TRANS_ROT180 3
                // #define TRANS_ROT270 6
                // #define TRANS_MIRROR 2
                // #define TRANS_MIRROR_ROT90 7
                // #define TRANS_MIRROR_ROT180 1
                // #define TRANS_MIRROR_ROT270 4
                case 0:
                    transform = Sprite.TRANS_NONE;
                    break;
                case 1:
                    transform = Sprite.TRANS_ROT90;
                    shiftX = -sprite[3];
                    break;
                case 2:
                    transform = Sprite.TRANS_ROT180;
                    shiftX = -sprite[2];
                    shiftY = -sprite[3];
                    break;
                case 3:
                    transform = Sprite.TRANS_ROT270;
                    shiftY = -sprite[2];
                    break;
                case 4:
                    transform = Sprite.TRANS_MIRROR;
                    shiftX = -sprite[2];
                    break;
                case 5:
                    transform = Sprite.TRANS_MIRROR_ROT90;
                    shiftX = -sprite[3];
                    shiftY = -sprite[2];
                    break;
                case 6:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    shiftY = -sprite[3];
                    break;
                case 7:
                    transform = Sprite.TRANS_MIRROR_ROT270;
                    break;
            }

            Image image;
            // Each image is loaded on first use and cached in images, so only the first paint that
            // needs it pays the loading cost.
            if ((image = a.images[sprite[4]]) == null) {
                a.images[sprite[4]] = ImageUtil.loadImage(a.images[sprite[4]], a.imagePaths[sprite[4]]);
                image = a.images[sprite[4]];
            }
            // A horizontal flip XORs the mirror into the transform, negates the x offset and
            // anchors at TOP|RIGHT (24) instead of TOP|LEFT (20). The right edge then lands where
            // the left edge was. Some cases swap the correction to +sprite[2] or +sprite[3] because the
            // anchor side changed.
            if (dir) {
                switch (transform) {
                    case Sprite.TRANS_NONE:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case Sprite.TRANS_MIRROR_ROT180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case Sprite.TRANS_MIRROR:
                        transform = Sprite.TRANS_NONE;
                        shiftX = sprite[2];
                        break;
                    case Sprite.TRANS_ROT180:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        shiftX = sprite[2];
                        break;
                    // Cases that set no shift keep the values from the first switch, such as 0 for
                    // NONE and -height in shiftY for MIRROR_ROT180.
                    case Sprite.TRANS_MIRROR_ROT270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case Sprite.TRANS_ROT90:
                        transform = Sprite.TRANS_MIRROR_ROT270;
                        shiftX = sprite[3];
                        break;
                    case Sprite.TRANS_ROT270:
                        transform = Sprite.TRANS_MIRROR_ROT90;
                        break;
                    case Sprite.TRANS_MIRROR_ROT90:
                        transform = Sprite.TRANS_ROT270;
                        shiftX = sprite[3];
                        break;
                }
                // The x offset is negated, so a part at +10 in the unflipped frame lands 10 pixels
                // left of x. The flip never changes shiftY.
                ImageUtil.drawRegion(g, image, sprite[0], sprite[1], sprite[2], sprite[3], transform, -part[1] + x + shiftX, part[2] + y + shiftY, Graphics.TOP | Graphics.RIGHT); // 转向
            } else {
                ImageUtil.drawRegion(g, image, sprite[0], sprite[1], sprite[2], sprite[3], transform, part[1] + x + shiftX, part[2] + y + shiftY, Graphics.TOP | Graphics.LEFT); // 这个是块的绘制
            }
        }

        // 绘制判定块

        if (GameSettings.showHitBoxes) {
            // Debug overlay: the body box is drawn in green and the attack box in red, both
            // relative to (x, y). They are never mirrored by dir.
            Bounds box = getBodyBox(a, seq, frame);

            g.setColor(0, 255, 0);
            if (box != null) {
                g.drawRect(x + box.x, y + box.y, box.width, box.height);
            }

            box = getAttackBox(a, seq, frame);

            g.setColor(255, 0, 0);
            if (box != null) {
                g.drawRect(x + box.x, y + box.y, box.width, box.height);
            }
        }
    }

    // 加载动画文件
    private static boolean load(Animation a, String str) {

        // A missing resource gives null here. The first read then fails and is reported by the
        // catch, and the failing close in finally is swallowed.
        InputStream is = Animation.class.getResourceAsStream(str);
        try {
            DataInputStream dis = new DataInputStream(is);
            int i = 0, valid = 1;
            // Image names in the file are relative, so each stored path is dir followed by the
            // name.
            String dir = ImageUtil.getDirectory(str), // 动画文件路径
                    name; // 第i文件名

            // 计算出路径

            byte fileHead[] = new byte[7]; // 文件头
            byte magic[] = {
                'J', 'A', 'C', 'K' // 文件头
            };
            byte version[] = {'0', '1', '0' // JACK010
            };

            // The seven header bytes are four magic bytes at offsets 0 to 3 followed by three
            // version bytes at offsets 4 to 6.
            dis.readFully(fileHead);

            // 验证文件头
            for (i = 0; i < magic.length; i++) {
                if (magic[i] != fileHead[i]) {
                    valid = 0;
                }
            }
            for (i = 0; i < version.length; i++) {
                if (version[i] != fileHead[i + 4]) {
                    valid = 0;
                }
            }

            if (valid == 0) {
                System.out.println("not this ani type");
                return false;
            }

            // 读取图片资源
            {
                // Every field after the header is read in this fixed order and width, so changing
                // any single read misaligns every later field.
                a.imageCount = dis.readByte();

                a.images = new Image[a.imageCount];	// 图片长度
                a.imagePaths = new String[a.imageCount];

                for (i = 0; i < a.imageCount; i++) {
                    // 读取每张图片的名字
                    name = dis.readUTF();
                    // 装入图片名，将完整的图片路径名拼装好，拼装的图片只是个路径
                    a.imagePaths[i] = (new StringBuffer()).append(dir).append(name).toString();
                }

            }

            // 读取sprite清单
            {
                // dis.read() returns one unsigned byte, so there can be at most 255 sprites. Each
                // sprite is stored as an image-index byte followed by four shorts: x, y, width and
                // height.
                a.sprites = new short[dis.read()][5]; // sprites数量,单位：byte
                // 读取抠图集合
                for (i = 0; i < a.sprites.length; i++) {
                    a.sprites[i][4] = dis.readByte();
                    a.sprites[i][0] = dis.readShort();
                    a.sprites[i][1] = dis.readShort();
                    a.sprites[i][2] = dis.readShort();
                    a.sprites[i][3] = dis.readShort();
                }
            }

            // 读取帧数据
            {
                // The frame count is a signed short. Each frame holds four body-box bytes and four
                // attack-box shorts, then an unsigned-byte part count and that many parts of three
                // shorts and one byte.
                a.frames = new short[dis.readShort()][8]; // 帧数量
                a.frameParts = new short[a.frames.length][][];
                for (i = 0; i < a.frames.length; i++) {
                    // 第i帧
                    a.frames[i][0] = dis.readByte();
                    a.frames[i][1] = dis.readByte();
                    a.frames[i][2] = dis.readByte();
                    a.frames[i][3] = dis.readByte();
                    a.frames[i][4] = dis.readShort();
                    a.frames[i][5] = dis.readShort();
                    a.frames[i][6] = dis.readShort();
                    a.frames[i][7] = dis.readShort();
                    // 第i帧的数据
                    a.frameParts[i] = new short[dis.read()][4];
                    // 遍历第i帧的数据
                    for (int k = 0; k < a.frameParts[i].length; k++) {
                        // 第k层数据
                        a.frameParts[i][k][0] = dis.readShort();
                        a.frameParts[i][k][1] = dis.readShort();
                        a.frameParts[i][k][2] = dis.readShort();
                        a.frameParts[i][k][3] = dis.readByte();
                    }
                }
            }

            // 读取帧编号列表
            {
                // The sequence count and each sequence length are unsigned bytes, and each entry
                // is a frame index stored as a short.
                a.sequence = new short[dis.read()][];
                for (i = 0; i < a.sequence.length; i++) {
                    a.sequence[i] = new short[dis.read()];
                    for (int j = 0; j < a.sequence[i].length; j++) {
                        a.sequence[i][j] = dis.readShort();
                    }
                }
            }

            // Sizes depend on both sprites and frameParts, so this must run after both are read.
            computeSizes(a);

            System.gc();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("ani load error ").append(str).append("   ").append(exception.toString()).toString());
            return false;
        } finally {
            // The stream is closed on every return, also after a bad header or a read error.
            try {
                is.close();
            } catch (Exception exception) {
            }
        }

        return true;
    }

    /**
     * For each frame, takes the bounding box of its parts and stores maxX - minX as the width and
     * maxY - minY as the height. The min side uses the raw part offsets; the max side adds the
     * sprite width or height plus the same shift that paint uses. For example, one part at (4,
     * -30) with a 10x20 sprite and code 0 gives 10x20. A frame with no parts keeps the sentinels
     * and gets -1998 for both values.
     */
    private static void computeSizes(Animation a) {
        a.sizes = new int[a.frameParts.length][2];
        for (int i = 0; i < a.sizes.length; i++) {
            // #define TRANS_NONE 0
            // #define TRANS_ROT90 5
            // #define TRANS_ROT180 3
            // #define TRANS_ROT270 6
            // #define TRANS_MIRROR 2
            // #define TRANS_MIRROR_ROT90 7
            // #define TRANS_MIRROR_ROT180 1
            // #define TRANS_MIRROR_ROT270 4
            short minX = 999, minY = 999;
            int maxX = -999, maxY = -999;
            // 遍历帧数据
            for (int j = 0; j < a.frameParts[i].length; j++) {
                short[] part = a.frameParts[i][j]; // 遍历各块数据部分
                int shiftX = 0, shiftY = 0;
                short[] sprite = a.sprites[part[0]];

                // 计算块位置偏移
                switch (part[3]) {
                    case 0:
                        break;
                    case 1:
                        shiftX = -sprite[3];
                        break;
                    case 2:
                        shiftX = -sprite[2];
                        shiftY = -sprite[3];
                        break;
                    case 3:
                        shiftY = -sprite[2];
                        break;
                    case 4:
                        shiftX = -sprite[2];
                        break;
                    case 5:
                        shiftX = -sprite[3];
                        shiftY = -sprite[2];
                        break;
                    case 6:
                        shiftY = -sprite[3];
                        break;
                    case 7:
                        break;
                }

                if (part[1] < minX) {
                    minX = part[1];
                }

                if (part[2] < minY) {
                    minY = part[2];
                }

                if ((part[1] + sprite[2] + shiftX) > maxX) {
                    maxX = (part[1] + sprite[2] + shiftX);
                }

                if ((part[2] + sprite[3] + shiftY) > maxY) {
                    maxY = (part[2] + sprite[3] + shiftY);
                }
            }

            a.sizes[i][0] = maxX - minX;
            a.sizes[i][1] = maxY - minY;
        }
    }

    /**
     * return a int[2], 0 is w, 1 is h
     */
    static int[] getFrameSize(Animation a, int i, int j) {
        if (a == null) {
            return null;
        }

        if (i >= a.sequence.length) {
            i = 0;
        }

        // The empty if-body means only the else branch acts: a j at or past the row length falls
        // back to 0.
        if (j < a.sequence[i].length) {
        } else {
            j = 0;
        }

        int k = 0;
        int rect[] = null;

        // Any exception while indexing, such as a frame index past the end of sizes, is swallowed
        // and null is returned. On success the stored row itself is returned, so writing to it
        // changes later results.
        try {
            k = a.sequence[i][j];
            rect = a.sizes[k];
        } catch (Exception exception) {
        }

        return rect;
    }

    /**
     * 块判定数据
     */

    static Bounds getAttackBox(Animation a, int i, int j) {
        if (a == null) {
            return null;
        }

        if (i >= a.sequence.length) {
            i = 0;
        }

        if (j < a.sequence[i].length) {
        } else {
            j = 0;
        }

        // Turns the attack corners [4],[5] and [6],[7] of frame k into x, y, width and height. For
        // example, corners (-8,-40) and (12,0) give width 20 and height 40.
        int k = a.sequence[i][j]; // 帧序
        short bx = a.frames[k][4];
        short by = a.frames[k][5];
        int bw = a.frames[k][6] - a.frames[k][4];
        int bh = a.frames[k][7] - a.frames[k][5];

        Bounds b = new Bounds(bx, by, bw, bh);

        b.x = bx;
        b.y = by;
        b.width = bw;
        b.height = bh;

        // Returns null only when both width and height are zero; a box with only one of them zero
        // is still returned.
        if (b.width == 0 && b.height == 0) {
            b = null;
        }

        return b;
    }

    /**
     * Works like getAttackBox but reads body corners [0] to [3], which load reads as single bytes
     * and so range from -128 to 127.
     */
    public static Bounds getBodyBox(Animation a, int i, int j) {
        if (i >= a.sequence.length) {
            i = 0;
        }

        if (j < a.sequence[i].length) {
        } else {
            j = 0;
        }

        int k = a.sequence[i][j];
        short bx = a.frames[k][0];
        short by = a.frames[k][1];
        int bw = a.frames[k][2] - a.frames[k][0];
        int bh = a.frames[k][3] - a.frames[k][1];

        Bounds b = new Bounds(bx, by, bw, bh);

        b.x = bx;
        b.y = by;
        b.width = bw;
        b.height = bh;

        if (b.width == 0 && b.height == 0) {
            b = null;
        }
        return b;
    }
}
