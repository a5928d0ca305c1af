/*
 * Plain holder for one list row: the shown name, its section letter and the Teacher it stands for.
 * All three are set after construction and may be null.
 */
package com.zendeza.cloud.widgets.sortlistview;

import com.zendeza.cloud.model.Teacher;

/**
 * A teacher in the letter-sorted list: shown name and the letter of its section ("#" for names
 * not starting with a letter).
 */
public class SortModel {
    private String name;
    /**
     * PinyinComparator treats a null value as "#", and SortAdapter treats it as having no section.
     */
    private String sortLetters;
    private Teacher teacher;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public Teacher getTeacher() {
        return teacher;
    }

    public void setTeacher(Teacher teacher) {
        this.teacher = teacher;
    }
}
