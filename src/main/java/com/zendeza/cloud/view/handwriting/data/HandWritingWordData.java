/*
 * Describes one character slot of a handwritten page. A type flag separates handwritten strokes
 * from a plain char. Strokes are kept as point arrays in pathList, with pen-speed arrays in
 * speedList, alongside a pen color and a display width. clear resets every field to its initial
 * value so an instance can be reused.
 */
package com.zendeza.cloud.view.handwriting.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 手写字数据 包含类型和内容 如果是手写 内容为笔画路径集
 */
public class HandWritingWordData implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized entries readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 6681767754837990112L;
    public static final int HANDWRITING_TYPE = 0;
    public static final int COMMON_TYPE = 1;
    private char text;
    private ArrayList<float[]> pathList = new ArrayList<float[]>();

    private ArrayList<float[]> speedList = new ArrayList<float[]>();// 轨迹笔速列表

    /**
     * Defaults to HANDWRITING_TYPE, so a new entry counts as handwritten in
     * HandWritingData.hasHandWriteWord until its type differs.
     */
    private int type = HANDWRITING_TYPE;// 0：手写，1：常规字符
    private int penColor = 0;// 笔颜色
    private int textWidth = 0;// 文字宽度

    public HandWritingWordData() {
        super();
    }

    /**
     * Both lists are emptied in place, not replaced, so references obtained from getPathList or
     * getSpeedList stay valid and see the empty lists; text becomes the null char.
     */
    public void clear() {
        this.pathList.clear();
        this.speedList.clear();
        this.type = HANDWRITING_TYPE;
        this.penColor = 0;
        this.textWidth = 0;
        this.text = 0;
    }

    public ArrayList<float[]> getPathList() {
        return pathList;
    }

    public int getPenColor() {
        return penColor;
    }

    /**
     * The raw ArrayList return type hides the element type; the elements are float arrays, as with
     * getPathList.
     */
    public ArrayList getSpeedList() {
        return speedList;
    }

    public char getText() {
        return text;
    }

    public int getTextWidth() {
        return this.textWidth;
    }

    public int getType() {
        return type;
    }

    // 空实现，不修改字段
    public void setPathList(ArrayList<float[]> pathList) {
    }

    // 空实现，不修改字段
    public void setPenColor(int penColor) {
    }

    // 空实现，不修改字段
    public void setSpeedList(ArrayList<float[]> speedList) {
    }

    // 空实现，不修改字段
    public void setText(char text) {
    }

    // 空实现，不修改字段
    public void setTextWidth(int textWidth) {
    }

    // 空实现，不修改字段
    public void setType(int type) {
    }
}
