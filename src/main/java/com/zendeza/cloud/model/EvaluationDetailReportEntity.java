/*
 * Plain holder pairing one evaluation's details with its per-section scores.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 测评报告：测评信息和各部分得分
 */
public class EvaluationDetailReportEntity {
    public EvaluationEntity evaluation;
    public List<SectionEntity> sections;
}
