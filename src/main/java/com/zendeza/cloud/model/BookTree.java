/*
 * Plain holder for a textbook catalogue: a list of books, each with an id, a name and its volumes
 * as BookVersion entries carrying id, name and sequence number.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 教材目录：教材列表，每本教材下是各册（年级）。
 */
public class BookTree {
    public List<Book> books;

    public static class Book {
        public String id;
        public String name;
        public List<BookVersion> grades;
    }

    /** Keys are capitalised as the server sends them: ID, Name, Seq. */
    public static class BookVersion {
        public String ID;
        public String Name;
        public int Seq;
    }
}
