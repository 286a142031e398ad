/*
 * Application-scoped helper with a single emptiness check for collections.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.Serializable;
import java.util.Collection;

/**
 * Outils sur les collections
 */
@ApplicationScoped
public class CollectionHelper implements Serializable {

	/**
	 * A null collection counts as empty, so callers need no null check of their own.
	 */
	public boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
