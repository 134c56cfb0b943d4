package com.garvovex.novel.data;

/**
 * 表示章节
 */
public class Chapter {

    /**
     * 名称
     */
    public String name;

    /**
     * 链接
     */
    public String path;
}
