package com.zalnolio.camera.generatedocument.task;

/**
 * 管理图片的wrapper接口定义，重要的包括增 删 拖拽 重置
 */

public interface ImageManager {

    ImageTaskSet getItem(int position);

    ImageTaskSet removeItem(int position);

    /**
     * Clears every item and returns any state the manager holds to its initial values.
     */
    void reset();

    /**
     * 从尾部添加
     */
    boolean addItem(ImageTaskSet item);

    /**
     * move the item from position to destination
     */
    boolean moveItem(int from, int to);

    int size();

    void startAll();
}
