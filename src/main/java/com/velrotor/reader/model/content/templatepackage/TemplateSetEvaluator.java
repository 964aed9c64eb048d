package com.velrotor.reader.model.content.templatepackage;

import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule that rates how well a card layout fits a group of articles. The definition is a
 * space-separated list: first the mapper with its optional parameter ("index:0", "any", "all",
 * "atleast:2", "atmost:1", "exactly:3", "divisor:2"), then the expressions an article has to meet
 * (see {@link TemplateSetEvaluatorExpression}), and optionally "boost=&lt;number&gt;" (default 1)
 * and "optional". Example: "index:0 priority>=3 boost=2 optional".
 */
public class TemplateSetEvaluator {

    private static final String BOOST = "boost=";
    private static final String OPTIONAL = "optional";

    private final String mMapper;
    private final String mMapperParameter;
    private String mBoost = "1";
    private boolean mOptional = false;
    private final List<TemplateSetEvaluatorExpression> mExpressions = new ArrayList<>();

    public TemplateSetEvaluator(String definition) {
        // Runs of whitespace separate the parts. The first part is always the mapper, even when it
        // looks like an expression. An empty definition gives one empty part, so the mapper is ""
        // and there are no expressions.
        String[] parts = definition.trim().split("\\s+");
        String mapper = parts[0];
        int colon = mapper.indexOf(':');
        // The split is at the first colon: "atleast:2" gives mapper "atleast" and parameter "2".
        // Without a colon the parameter is "", which getMapperParameter cannot parse.
        if (colon >= 0) {
            mMapperParameter = mapper.substring(colon + 1);
            mapper = mapper.substring(0, colon);
        } else {
            mMapperParameter = "";
        }
        mMapper = mapper;

        for (int i = 1; i < parts.length; i++) {
            // Boost and optional are checked before anything else, so they never become
            // expressions. A later boost= replaces an earlier one. The boost stays text until
            // getBoost parses it.
            if (parts[i].startsWith(BOOST)) {
                mBoost = parts[i].substring(BOOST.length());
            } else if (OPTIONAL.equals(parts[i])) {
                mOptional = true;
            } else {
                // A non-numeric compared value throws NumberFormatException out of this
                // constructor.
                mExpressions.add(new TemplateSetEvaluatorExpression(parts[i]));
            }
        }
    }

    public String getMapper() {
        return mMapper;
    }

    /**
     * @throws NumberFormatException when the mapper has no numeric parameter
     */
    public int getMapperParameter() {
        return Integer.parseInt(mMapperParameter);
    }

    /**
     * @throws NumberFormatException when the boost is not a number
     */
    public float getBoost() {
        return Float.parseFloat(mBoost);
    }

    public boolean isOptional() {
        return mOptional;
    }

    public List<TemplateSetEvaluatorExpression> getExpressions() {
        return mExpressions;
    }

    /**
     * True when the article meets every expression; an evaluator without expressions matches any
     * article.
     */
    public boolean matches(Article article) {
        for (TemplateSetEvaluatorExpression expression : mExpressions) {
            if (!expression.matches(article)) {
                return false;
            }
        }
        return true;
    }
}
