/*
 * Plain holder wrapping a list of EvaluationEntity records.
 */
package com.zendeza.cloud.model;

import java.util.List;

public class EvaluationReportEntity {
    public List<EvaluationEntity> evaluations;
}
