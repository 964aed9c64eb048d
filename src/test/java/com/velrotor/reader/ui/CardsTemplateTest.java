package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsTemplateTest {

    private static final Catalog CATALOG = new Catalog("nord", "Nord", "", "2026-12-13", 13, 40, 1, 1024, 1400, 1000, "", false, "Main");

    private static Article article(int page, int priority) {
        // Articles differ only in page and priority, the two fields the evaluator expressions
        // read.
        return new Article(CATALOG, "ref" + page, page, priority, 0, "", "", "Title", "", "", "", "", "");
    }

    /**
     * Pages 1, 2 and 4 carry priorities 5, 1 and 2. The expected scores below are worked from
     * these values.
     */
    private static final List<Article> ARTICLES = Arrays.asList(article(1, 5), article(2, 1), article(4, 2));

    @Test
    public void evaluateScoresArticlesByEvaluators() {
        // With no evaluators the score is 0.5.
        assertEquals(0.5f, new CardsTemplate(1).evaluate(ARTICLES), 0f);
        // index 1 + any 1 + atleast 2 + all (optional, fails) 0 + exactly 1 (boost 2) + divisor of priority 5 by 5 0.5
        CardsTemplate template = new CardsTemplate(1, "index:0 priority>=3", "any originPage==4", "atleast:2 priority<3",
                "all priority>1 optional", "exactly:1 originPage>3 boost=2", "divisor:5 priority");
        // The score is a float sum, so a small tolerance is allowed.
        assertEquals(5.5f, template.evaluate(ARTICLES), 0.0001f);
        // A failing mandatory evaluator stops the scoring.
        assertEquals(-1f, new CardsTemplate(1, "index:0 priority>=3", "atmost:1 priority<3").evaluate(ARTICLES), 0f);
    }

    @Test
    public void faultyEvaluatorsStopTheScoring() {
        // An index outside the list, a non-numeric parameter or boost: -1 even when optional.
        assertEquals(-1f, new CardsTemplate(1, "index:3 optional").evaluate(ARTICLES), 0f);
        // A non-numeric count fails the template even though the evaluator is marked optional.
        assertEquals(-1f, new CardsTemplate(1, "atleast:two optional").evaluate(ARTICLES), 0f);
        assertEquals(-1f, new CardsTemplate(1, "index:0 boost=high").evaluate(ARTICLES), 0f);
        // An optional divisor that does not divide costs 0.5; an evaluator with no expression matches every article.
        assertEquals(0.5f, new CardsTemplate(1, "divisor:2 originPage optional", "all").evaluate(ARTICLES), 0.0001f);
    }
}
