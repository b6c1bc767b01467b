package app.browser;

public interface HandlerUIIFace {

	/**
	 * Resumes handler activities.
	 */
	public void resume();
	
	/**
	 * Loads the feature flags from the settings.
	 */
	public void loadFlags();
}
