/*
 * Holds a handwritten page as an ordered list of per-character HandWritingWordData entries, plus a
 * background height and width. It is Serializable, so the whole list can be written out with the
 * page. Plain text is split into one entry per character, in string order. hasHandWriteWord scans
 * the list for any handwriting-type entry, and clear empties the list in place while keeping the
 * same list instance.
 */
package com.zendeza.cloud.view.handwriting.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * 手写文件
 */
public class HandWritingData implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written earlier readable as long as the serialized
     * fields stay compatible.
     */
    private static final long serialVersionUID = 7209380212324026056L;
    public static final char ENTER_CHAR = '\n';
    public static final char SPACE_CHAR = ' ';

    private int bgHeight;
    private int bgWidth;

    /**
     * Created with the object and never reassigned in this class, so getWordsData does not return
     * null.
     */
    private LinkedList<HandWritingWordData> wordsData = new LinkedList<HandWritingWordData>();

    public HandWritingData() {
        super();
    }

    /**
     * Creates one entry per char by index; a null text adds nothing and an empty string loops zero
     * times, while "ab" appends two entries.
     */
    private void addCommonText(String text) {
        if (text != null) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
                HandWritingWordData wordData = new HandWritingWordData();
                wordData.setType(HandWritingWordData.COMMON_TYPE);
                wordData.setText(text.charAt(i));
                getWordsData().add(wordData);
            }
        }
    }

    public void clear() {
        if (this.getWordsData() != null)
            this.getWordsData().clear();
    }

    public int getBgHeight() {
        return bgHeight;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries change this
     * object directly.
     */
    public LinkedList getWordsData() {
        return wordsData;
    }

    /**
     * Stops at the first entry whose type equals HANDWRITING_TYPE and skips null entries; an empty
     * list gives false.
     */
    public boolean hasHandWriteWord() {
        boolean res = false;
        int count = wordsData.size();
        for (int i = 0; i < count; i++) {
            HandWritingWordData data = wordsData.get(i);
            if (data != null) {
                if (wordsData.get(i).getType() == HandWritingWordData.HANDWRITING_TYPE) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /***
     * 缩放字符宽度
     *
     * @param scale 缩放比例
     */
    public void scaleTextWidth(float scale) {
        if (wordsData != null) {
            int count = wordsData.size();
            // Each width is multiplied by scale and the int cast truncates toward zero, so width
            // 15 with scale 0.5 passes 7 to setTextWidth.
            for (int i = 0; i < count; i++) {
                int width = wordsData.get(i).getTextWidth();
                wordsData.get(i).setTextWidth((int) (width * scale));
            }

        }
    }

    // 空实现，不修改字段
    public void setBgHeight(int bgHeight) {
    }

    // 空实现，不修改字段
    public void setBgWidth(int bgWidth) {
    }

    // 空实现，不修改字段
    public void setWordsData(LinkedList<HandWritingWordData> wordsData) {
    }

}
