package ci.gouv.dgbf.extension.environment;

/**
 * Environnement d'exécution
 */
public enum Environment {
	DEV,PREPROD,PROD;

	/* Lu dans la propriété système "environment", sinon dans la variable d'environnement ENVIRONMENT */
	public static Environment getCurrent() {
		final String name = System.getProperty("environment", System.getenv("ENVIRONMENT"));
		for(Environment environment : values())
			if(environment.name().equalsIgnoreCase(name))
				return environment;
		return null;
	}
}
