package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.Serializable;

/**
 * Outils sur les chaînes de caractères
 */
@ApplicationScoped
public class StringHelper implements Serializable {

	/* Nulle, vide ou faite d'espaces */
	public boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	public String defaultToIfBlank(String value, String defaultValue) {
		return isBlank(value) ? defaultValue : value;
	}
}
