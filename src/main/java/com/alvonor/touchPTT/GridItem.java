/*
 * Mutable holder for one row of a shortcut list: a code, a title, an optional span string and an
 * int section. The two-argument constructor leaves span null. Neither constructor sets section, so
 * it stays 0 until setSection is called.
 */
package com.alvonor.touchPTT;

/*
 * GridItem类
 * 描述快捷键列表中每一行的项目。
 */
public class GridItem {
    private String code;
    private String title;
    private String span;
    private int section;

    public GridItem(String code, String title) {
        this.code = code;
        this.title = title;
    }

    public GridItem(String code, String title, String span) {
        this.title = title;
        this.code = code;
        this.span = span;
    }

    public String getCode() {
        return code;
    }

    public int getSection() {
        return section;
    }

    public String getSpan() {
        return span;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
