package com.velrotor.reader.model.content.templatepackage;

import com.velrotor.reader.model.content.Article;

/**
 * One condition of a template set evaluator: an article value (key "priority" or "originPage"),
 * optionally compared with a number, e.g. "priority>=3" or "originPage==1". A bare key only names
 * the value, as the divisor mapper uses it.
 */
public class TemplateSetEvaluatorExpression {

    /**
     * Two-character operators must come before their one-character prefixes. With ">" first,
     * "priority>=3" would split at ">", and "=3" would fail to parse. The first listed operator
     * found anywhere wins, not the leftmost one.
     */
    private static final String[] OPERATORS = {">=", "<=", "!=", "==", ">", "<", "="};

    private final String mKey;
    private final String mOperator;
    private final int mValue;

    /**
     * @throws NumberFormatException when the compared value is not a number
     */
    public TemplateSetEvaluatorExpression(String definition) {
        String key = definition;
        String operator = null;
        int value = 0;
        for (String candidate : OPERATORS) {
            int index = definition.indexOf(candidate);
            // An operator at position 0 would leave an empty key, so it is not taken. ">=3"
            // therefore stays a bare key that matches every article.
            if (index > 0) {
                key = definition.substring(0, index);
                operator = candidate;
                value = Integer.parseInt(definition.substring(index + candidate.length()).trim());
                break;
            }
        }
        mKey = key.trim();
        mOperator = operator;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * A bare key and an unknown key never exclude an article.
     */
    boolean matches(Article article) {
        if (mOperator == null) {
            return true;
        }
        int actual;
        if ("priority".equals(mKey)) {
            actual = article.getPriority();
        } else if ("originPage".equals(mKey)) {
            actual = article.getPage();
        } else {
            return true;
        }
        switch (mOperator) {
            case ">=":
                return actual >= mValue;
            case "<=":
                return actual <= mValue;
            case "!=":
                return actual != mValue;
            case ">":
                return actual > mValue;
            case "<":
                return actual < mValue;
            // Reached for both "==" and "=", which mean equality.
            default:
                return actual == mValue;
        }
    }
}
