/*
 * Plain holder splitting a homework's students into done and notDone lists, plus a result code.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 作业完成情况：已完成和未完成的学生
 */
public class CompletionReport {
    public int code;
    public List<DoneEntity> done;
    public List<DoneEntity> notDone;
}
