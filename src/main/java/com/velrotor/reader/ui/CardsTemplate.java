package com.velrotor.reader.ui;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluator;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluatorExpression;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout together with the evaluators that rate how well the layout fits a group of articles.
 */
public class CardsTemplate
{


	private static final String TAG = CardsTemplate.class.getSimpleName();

	private int mLayout;
	private ArrayList<TemplateSetEvaluator> mEvaluators;


	/**
	 * Template from a layout and evaluator definitions.
	 * Null or empty definitions are skipped.
	 */
	public CardsTemplate(int layout, String ... args ){
		setLayout( layout );
		ArrayList<TemplateSetEvaluator> evaluatorsList = new ArrayList<TemplateSetEvaluator>();
		for ( int i=0; i<args.length ; i++ ){
			if ( args[i] != null && args[i].length()>0 ){
				evaluatorsList.add( new TemplateSetEvaluator( args[i] ) );
			}
		}
		setEvaluators( evaluatorsList );
	}


	/**
	 * S. CardsTemplate(int layout, String ... args )
	 * but with ArrayList instead of String[] args
     */
	public CardsTemplate(int layout, ArrayList<TemplateSetEvaluator> evaluators ){
		setLayout( layout );
		setEvaluators( evaluators );
	}


	/**
	 * Evaluate the Template over the list of Articles.
	 * Returns -1 if a mandatory evaluator fails, 0.5 if there are no evaluators.
	 */
	public float evaluate( List<Article> aArticles ){

		if ( mEvaluators.size() == 0 ){
			return 0.5f;
		}

		float levelTotal = 0f;

		for( TemplateSetEvaluator evaluator: mEvaluators ){
			
			// evaluate Index
			if ( "index".equals( evaluator.getMapper() ) ) {
				try{
					int index =  evaluator.getMapperParameter();
					// An index outside the list returns -1 even when the evaluator is optional.
					if ( index>-1 && index < aArticles.size() ){
						if( evaluator.matches( aArticles.get(index) )){
							levelTotal += 1 * evaluator.getBoost();
						}else{
							if (!evaluator.isOptional()){
								return -1f; // stop engine
							}
						}
					}else{
						return -1f; // stop engine
					}
				}catch(NumberFormatException e){
					L.e(TAG, "NumberFormatException on mapper parameter or boost", e);
					return -1f; // stop engine
				}
			}
			else if ( "any".equals( evaluator.getMapper() ) ) { // evaluate ANY of the Articles match
				boolean match = false;
				for( Article article: aArticles ){
					if( evaluator.matches( article )){
						match = true;
						break;
					}
				}
				if (match){
					levelTotal += 1 * evaluator.getBoost();
				}else{

					if (!evaluator.isOptional()){
						return -1f; // stop engine
					}
				}
			}
			else if ( "all".equals( evaluator.getMapper() ) ) { // evaluate ALL of the Articles match
				// With an empty list, "all" counts as a match.
				boolean match = true;
				for( Article article: aArticles ){
					if( !evaluator.matches( article )){
						match = false;
						break;
					}
				}
				if (match){
					levelTotal += 1 * evaluator.getBoost();
				}else{
					if (!evaluator.isOptional()){
						return -1f; // stop engine
					}
				}
			}
			else if (	"atleast".equals( evaluator.getMapper() ) ||
						"atmost".equals( evaluator.getMapper() ) ||
						"exactly".equals( evaluator.getMapper() ) ){
				int count = 0;
				for( Article article: aArticles ){
					if( evaluator.matches( article )){
						count++;
					}
				}
				try{
					if ("exactly".equals( evaluator.getMapper() )){
						if (count == evaluator.getMapperParameter() ){
							levelTotal += 1 * evaluator.getBoost();
						}else{
							if (!evaluator.isOptional()) {
								return -1f; // stop engine
							}
						}
					}else
					if ("atmost".equals( evaluator.getMapper() )){
						if (count <= evaluator.getMapperParameter() ){
							levelTotal += 1 * evaluator.getBoost();
						}else{
							if (!evaluator.isOptional()) {
								return -1f; // stop engine
							}
						}
					}else
					if ("atleast".equals( evaluator.getMapper() )){
						if (count >= evaluator.getMapperParameter() ){
							levelTotal += 1 * evaluator.getBoost();
						}else{
							if (!evaluator.isOptional()) {
								return -1f; // stop engine
							}
						}
					}
				}catch(NumberFormatException e){
					L.e(TAG, "NumberFormatException on mapper parameter", e);
					return -1f; // stop engine
				}
			}
			else if ( "divisor".equals( evaluator.getMapper() ) ) {
				// evaluate divisibility of the first article's value
				int div = evaluator.getMapperParameter();
				TemplateSetEvaluatorExpression evaluatorExpressions = null;
				if (evaluator.getExpressions().size() > 0){
					evaluatorExpressions = evaluator.getExpressions().get(0);
				}
				if (evaluatorExpressions!=null && aArticles.size()>0){
					Article article = aArticles.get(0);
					String key = evaluatorExpressions.getKey();
					int value = 0 ;
					if ("priority".equals(key)){
						value = article.getPriority();
					}else if ("originPage".equals(key)){
						value = article.getPage();
					}
					if (value>0) {
						// A divisor of 0 throws ArithmeticException, which is not caught here.
						if (value % div == 0) {
							levelTotal += .5f;
						}else{
							if (!evaluator.isOptional()) {
								return -1f; // stop engine
							}
							levelTotal += -.5f;
						}
					}
				}
			}
		}
		return levelTotal;
	}
	
	
	/**
	 * Get layout
	 * @return Layout of this template
	 */
	public int getLayout() {
		return mLayout;
	}
	/**
	 * Set layout
	 * @param layout Select layout for this evaluation
	 */
	public void setLayout(int layout) {
		this.mLayout = layout;
	}
	/**
	 * Get the layout evaluators
	 * @return evaluators selected for this layout
	 */
	public ArrayList<TemplateSetEvaluator> getEvaluators() {
		return mEvaluators;
	}
	/**
	 * The Layout evaluators set
	 * @param evaluators evaluators for this layout
	 */
	public void setEvaluators(ArrayList<TemplateSetEvaluator> evaluators) {
		this.mEvaluators = evaluators;
	}



}
