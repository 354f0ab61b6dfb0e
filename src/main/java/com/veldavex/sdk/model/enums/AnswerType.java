package com.veldavex.sdk.model.enums;

/**
 * How a question is answered: several options, one option, free text or a number.
 */
public enum AnswerType {
    MULTI_PUNCH, SINGLE_PUNCH, OPEN, NUMERIC
}
