/*
 * Holds a novel's title, description, author and chapter list, built by appending chapters in
 * order.
 */
package com.garvovex.novel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示小说
 */
public class Book {

    /**
     * 标题
     */
    public String title;

    /**
     * 描述
     */
    public String descr;

    /**
     * 作者
     */
    public String author;

    /**
     * 目录
     */
    public List<Chapter> chapterList = new ArrayList<Chapter>();


    /**
     * Keeps call order; duplicates and nulls are stored as given.
     */
    public void addChapter(Chapter chapter) {
        chapterList.add(chapter);
    }
}
